/*
 * Checks the track info context entry: a background task loads a track's tags or a live stream's
 * status page while a progress dialog shows, and a managed dialog then shows the result. Tests
 * pick the entry with group 6 and read the dialog's text views, or hold the task's runnables with
 * ShadowPausedAsyncTask to act while it is pending. screen.pendingTask marks a running load and
 * showingTrackInfo the shown info dialog. DataSource and the stub server are static, so they are
 * put back after each test.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The track's context menu entry "track info" (group 6) on Audio317009. Robolectric's
 * activity keeps managed dialogs in a table of its own: removeDialog only drops the dialog from it
 * (a device also dismisses it), and a recreated activity gets none back (a device shows those that
 * were showing again). The tests check the screen's part of both.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317009TrackInfoTest {
    @After
    public void restore() throws Exception {
        // The descriptor transform is static and one test stops the server, so both are reset here
        // for the next test.
        DataSource.reset();
        StubServer.start();
    }

    /** Asks for the track's info and waits until its load is over. */
    private static void trackInfo(Audio317009 screen, int position) throws Exception {
        // Group 6 is the track info entry.
        Screens.contextItem(screen, 6, position);
        // Settles up to 30 times while a load is pending; the cap keeps the loop from running
        // forever if the task never ends.
        for (int i = 0; (i < 30) && (screen.pendingTask != null); i++) {
            Screens.settle();
        }
    }

    private static String shown(int viewId) {
        // Reads from the latest dialog, so it only gives the info text once the info dialog is the
        // last one shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Every asset descriptor reads as one data source, which carries the tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Tags are registered under that same key, so the retriever finds them whatever descriptor
        // the asset is opened with.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Souqy");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lengkap");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio317009 screen = Screens.open(Audio317009.class).get();

        trackInfo(screen, 0);

        // The title comes from the playlist, as no title tag is registered.
        assertEquals("Morning Tone", shown(R.id.title_text));
        assertEquals("Souqy", shown(R.id.artist_text));
        assertEquals("Lengkap", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        // A remote track is keyed by its URL on the stub server, so no descriptor transform is
        // needed.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote01.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Server Artist");
        Audio317009 screen = Screens.open(Audio317009.class).get();

        trackInfo(screen, 2);

        assertEquals("Night Tone", shown(R.id.title_text));
        assertEquals("Server Artist", shown(R.id.artist_text));
        // The description is the playlist's own text for position 2.
        assertEquals("A track from the server.", shown(R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();

        trackInfo(screen, 3);

        // The dialog joins lines with the platform separator, so the expected text is built with
        // it too.
        String rn = System.getProperty("line.separator");
        // The stream title and the song title are split by a blank line; the status text gives
        // current (unique) listeners, then peak, maximum and bitrate, as the parser fills them.
        assertEquals("Live Radio" + rn + rn + "Souqy - Lagu Live, Bagian 1", shown(R.id.title_text));
        assertEquals("Stream is online" + rn + "Listeners: 3 (2 unique)" + rn + "Peak listeners: 12" + rn
                + "Maximum listeners: 100" + rn + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamWhoseServerDoesNotAnswerSaysSoAndClosesTheProgress() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        // With the server down the status page cannot be fetched.
        StubServer.stop();

        trackInfo(screen, 3);

        assertEquals(screen.getString(R.string.error_unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog 3 is the progress dialog; null means it was removed from the activity's table,
        // not only hidden.
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressCancelsTheLoad() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        List<Runnable> held = new ArrayList<>();
        // Queued runnables are held instead of run, so the task stays pending while the progress
        // is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        Screens.contextItem(screen, 6, 3);
        // Kept here because the screen clears pendingTask once the load ends.
        TrackInfoTask task = screen.pendingTask;
        ProgressDialog progress = (ProgressDialog) shadowOf(screen).getDialogById(3);
        // cancel rather than dismiss, so the dialog's cancel listener runs.
        progress.cancel();
        ShadowLooper.idleMainLooper();
        // The held work runs only after the cancel, so the task finds itself cancelled instead of
        // delivering the info.
        held.forEach(Runnable::run);
        Screens.settle();

        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        assertFalse(progress.isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void theDialogSurvivesARotation() throws Exception {
        ActivityController<Audio317009> controller = Screens.open(Audio317009.class);
        trackInfo(controller.get(), 3);

        // recreate replaces the instance; the new one gets no managed dialogs back under
        // Robolectric.
        controller.recreate();
        Audio317009 rotated = controller.get();
        // What the system does with a managed dialog that was showing.
        rotated.showDialog(2);

        // The text must come from what the first instance loaded, as no settle follows the
        // recreate.
        assertTrue(rotated.showingTrackInfo);
        assertTrue(shown(R.id.title_text).endsWith("Souqy - Lagu Live, Bagian 1"));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void theProgressComesBackAfterARotationBeforeTheListDoes() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Souqy");
        ActivityController<Audio317009> controller = Screens.open(Audio317009.class);
        List<Runnable> held = new ArrayList<>();
        // Holds the task so it is still pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Screens.contextItem(controller.get(), 6, 0);

        // The load is still pending across the recreate, and the new instance must end up showing
        // its result.
        controller.recreate();
        Audio317009 rotated = controller.get();
        // The progress is shown again while the manager still loads the expandable list.
        rotated.showDialog(3);
        // The held load runs only now and its result has to reach the rotated screen.
        held.forEach(Runnable::run);
        Screens.settle();

        assertTrue(rotated.showingTrackInfo);
        assertEquals("Souqy", shown(R.id.artist_text));
    }

    @Test
    public void statusPageParser() {
        // The body holds seven comma-separated fields: current listeners, status, peak, maximum,
        // unique, bitrate and title; the title keeps any further commas.
        LoadResult result = DataSourceCallbacks.parse("<html><body>3,1,12,100,2,128,Song, with comma</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Song, with comma", result.getTitle());

        // null for only six fields, a status that is not a number, or a page without a body.
        assertNull(DataSourceCallbacks.parse("<body>3,1,12,100,2,128</body>"));
        assertNull(DataSourceCallbacks.parse("<body>3,on,12,100,2,128,Song</body>"));
        assertNull(DataSourceCallbacks.parse("<html><title>404 Not Found</title></html>"));
    }
}
