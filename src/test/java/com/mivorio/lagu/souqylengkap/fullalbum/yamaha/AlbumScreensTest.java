/*
 * Runs one set of behaviour tests against each of six album screen classes. The screens are driven
 * through the Screens helpers and Host, and the tests check what the playback service, dialogs,
 * toasts, settings and files end up holding. For each screen, the parameter list gives the
 * expected titles of rows 0 and 1 and whether the list has the two feed rows. It also gives the
 * names that screen uses for its track-info, pending-task and player-connection fields, which the
 * tests read and write reflectively. setUp and restore reset the static cache-map table, the
 * data-source mapping and the stub server, so tests do not see each other's state.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Every feature of the album screens built from the template, from the launcher on. Each album lists two bundled
 * tracks, then the remote track "Night Tone (server)" (row 2) and the live stream "Live Radio" (row 3); an
 * expandable album's feed adds "Episode 1" and "Episode 2" (rows 4 and 5).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensTest {
    /**
     * The URI behind row 2. Both the share text and the cache map are expected to use it.
     */
    private static final String REMOTE_URI = "http://localhost:8765/remote01.mp3";
    private static final String REMOTE_TITLE = "Night Tone (server)";

    /** Screen, titles of rows 0 and 1, expandable, the screen's own track-info fields and player connection. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each field name must match a private field of that screen class exactly, or the
        // reflective access in the tests fails for that screen only.
        return Arrays.asList(
                screen(Audio365960.class, "Night Tone", "Rain Tone", false,
                        "trackInfoTitle", "trackInfoShoutcast", "trackInfoTask", "pendingTrackItem", "lastBadHtml", "serviceConnection"),
                screen(Audio375787.class, "River Tone", "Harbour Tone", true,
                        "infoTitle", "infoShoutcast", "trackInfoTask", "trackInfoItem", "lastFailedHtml", "playerConnection"),
                screen(Audio451700.class, "Morning Tone", "Harbour Tone", true,
                        "trackInfoTitle", "trackInfoShoutcast", "pendingTask", "pendingTrack", "lastBadHtml", "playerConnection"),
                screen(Audio451704.class, "Evening Tone", "River Tone", false,
                        "trackInfoTitle", "trackInfoShoutcast", "pendingTask", "pendingItem", "lastBadHtml", "playerConnection"),
                screen(Audio451718.class, "Night Tone", "Morning Tone", true,
                        "trackInfoTitle", "trackInfoShoutcast", "metadataTask", "pendingItem", "lastBadHtml", "serviceConnection"),
                screen(Audio451719.class, "Rain Tone", "Evening Tone", true,
                        "trackInfoTitle", "trackInfoShoutcast", "pendingTask", "pendingTrackItem", "lastBadHtml", "audioConnection"));
    }

    private static Object[] screen(Class<? extends Activity> type, String first, String second, boolean expandable,
            String titleField, String shoutcastField, String taskField, String pendingItemField, String badHtmlField,
            String connectionField) {
        // The simple name goes first because the runner labels each run with {0}. The array order
        // must match the constructor's parameters.
        return new Object[]{type.getSimpleName(), type, first, second, expandable,
                titleField, shoutcastField, taskField, pendingItemField, badHtmlField, connectionField};
    }

    private final Class<? extends Activity> type;
    private final String first;
    private final String second;
    private final boolean expandable;
    private final String titleField;
    private final String shoutcastField;
    private final String taskField;
    private final String pendingItemField;
    private final String badHtmlField;
    private final String connectionField;

    /**
     * name is only used by the runner's label and is not stored.
     */
    public AlbumScreensTest(String name, Class<? extends Activity> type, String first, String second, boolean expandable,
            String titleField, String shoutcastField, String taskField, String pendingItemField, String badHtmlField,
            String connectionField) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.expandable = expandable;
        this.titleField = titleField;
        this.shoutcastField = shoutcastField;
        this.taskField = taskField;
        this.pendingItemField = pendingItemField;
        this.badHtmlField = badHtmlField;
        this.connectionField = connectionField;
    }

    @Before
    public void setUp() {
        // Reported as mounted so that the cache and ringtone features find external storage
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The table of cache maps is static: drop what an earlier test left in it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @After
    public void restore() throws Exception {
        // Resets the data-source mapping that trackInfoShowsTheAssetTags changes, and restarts the
        // stub server after tests that stop it.
        DataSource.reset();
        StubServer.start();
    }

    private Activity open() throws Exception {
        return Screens.open(type).get();
    }

    private String name() {
        return type.getSimpleName();
    }

    /**
     * Reads from the latest dialog, so the track-info dialog must have been shown. With no dialog
     * this throws NullPointerException.
     */
    private static String shown(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void listShowsTheAlbum() throws Exception {
        Activity screen = open();

        // Two bundled tracks, the remote track and the live stream make 4; the feed's two episodes
        // make 6.
        assertEquals(expandable ? 6 : 4, Screens.list(screen).getAdapter().getItemCount());
        assertEquals(first, Screens.rowTitle(screen, 0));
        assertEquals(second, Screens.rowTitle(screen, 1));
        assertEquals(REMOTE_TITLE, Screens.rowTitle(screen, 2));
        assertEquals("Live Radio", Screens.rowTitle(screen, 3));
        if (expandable) {
            assertEquals("Episode 2", Screens.rowTitle(screen, 5));
        }
    }

    @Test
    public void tapPlaysThatTrack() throws Exception {
        Activity screen = open();

        Screens.tapTrack(screen, 1);

        AudioService service = Screens.audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(second, service.getCurrentItem().title);
        // Only the prefix is checked, so extra text after the title does not fail the test.
        assertTrue(Screens.text(screen, R.id.track_title).startsWith(second));
    }

    @Test
    public void musicControlsDrivePlayback() throws Exception {
        Activity screen = open();
        Screens.tapTrack(screen, 0);
        AudioService service = Screens.audioService();

        Screens.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        Screens.click(screen, R.id.next);
        assertEquals(second, service.getCurrentItem().title);
        Screens.click(screen, R.id.prev);
        assertEquals(first, service.getCurrentItem().title);
        Screens.option(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenIsLeftPaused() throws Exception {
        ActivityController<? extends Activity> controller = Screens.open(type);
        Screens.tapTrack(controller.get(), 0);
        Screens.click(controller.get(), R.id.pause);
        View time = controller.get().findViewById(R.id.time_current);

        // Leaving the screen while paused must stop the blinking. The view is checked after 500 ms
        // and again after another 500 ms, so a blink still toggling it would show in one of the
        // two samples.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int afterOneTick = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals(View.VISIBLE, afterOneTick);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void leavingAfterThePlayerServiceDiedReleasesItsBinding() throws Exception {
        ActivityController<? extends Activity> controller = Screens.open(type);
        ServiceConnection player = Screens.field(controller.get(), connectionField);
        // What the system calls when the service's process dies.
        player.onServiceDisconnected(new ComponentName(controller.get(), AudioService.class));

        // The screen must still unbind the connection it holds, even though the service reported
        // itself gone.
        controller.pause().stop();

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(player));
    }

    @Test
    public void seekBarAndTimesFollowPlayback() throws Exception {
        Activity screen = open();
        Screens.tapTrack(screen, 1);

        // Three seconds of main-looper time pass, so the played position and the screen's updates
        // move forward.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        // A lower bound rather than an exact value, since the bar shows the position from its
        // latest update.
        assertTrue(seekBar.getProgress() >= 2000);
        // 30000 ms formats as 0:30.
        assertEquals("0:30", Screens.text(screen, R.id.time_total));
        assertEquals(TimeFormatter.format(seekBar.getProgress()), Screens.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        Activity screen = open();
        // The indicator clicks change the service's repeat mode at once. The menu options then
        // leave shuffle on and repeat set to all tracks, which is the state a new screen must
        // load.
        Screens.click(screen, R.id.indicator_shuffle);
        Screens.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.audioService().getRepeatMode());
        Screens.option(screen, R.id.shuffle_mode_off);
        Screens.option(screen, R.id.shuffle_mode_on);
        Screens.option(screen, R.id.repeat_mode_all);

        Activity restarted = open();

        // A fresh screen's playlist field shows what was kept between starts.
        Playlist playlist = Screens.field(restarted, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.audioService().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        Activity screen = open();

        // No track was tapped, so the option only reports that none is playing.
        Screens.option(screen, R.id.goto_current_track);

        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        Activity screen = open();
        Screens.tapTrack(screen, 1);

        Screens.option(screen, R.id.share);
        // getNextStartedActivity removes the intent it returns, so the next call below sees only
        // the second share.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(second));

        // Group 4 on row 2 shares the chosen remote track, whose text is built from its title and
        // URI.
        Screens.contextItem(screen, 4, 2);
        assertEquals("Listening to " + REMOTE_TITLE + " " + REMOTE_URI,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception {
        // Every asset descriptor reads as one data source, which carries the tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The tags are registered under the same key the transform returns, so every asset read
        // finds the artist.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Souqy");
        Activity screen = open();

        // Group 6 on row 1 opens the track info; settle lets the load finish before the dialog is
        // read.
        Screens.contextItem(screen, 6, 1);
        Screens.settle();

        assertEquals(second, shown(R.id.title_text));
        assertEquals("Souqy", shown(R.id.artist_text));
        assertTrue(Screens.<Boolean>field(screen, "showingTrackInfo"));
        // After the load, the screen keeps the shown title and clears both its pending item and
        // its running task.
        assertEquals(second, Screens.field(screen, titleField));
        assertNull(Screens.field(screen, pendingItemField));
        assertNull(Screens.field(screen, taskField));
    }

    @Test
    public void trackInfoShowsTheLiveStreamStatus() throws Exception {
        Activity screen = open();

        Screens.contextItem(screen, 6, 3);
        Screens.settle();

        // The dialog title joins the item title and the stream's current song with a blank line,
        // using the platform separator.
        String rn = System.getProperty("line.separator");
        String online = screen.getString(R.string.metadata_status_online);
        assertEquals("Live Radio" + rn + rn + "Souqy - Lagu Live, Bagian 1", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith(online));
        assertTrue(Screens.<Boolean>field(screen, "showingTrackInfo"));
        assertEquals("Live Radio" + rn + rn + "Souqy - Lagu Live, Bagian 1", Screens.field(screen, titleField));
        assertTrue(Screens.<String>field(screen, shoutcastField).startsWith(online));
    }

    @Test
    public void trackInfoOfAStreamThatFailedBeforeShowsTheItemAlone() throws Exception {
        Activity screen = open();
        // Recording the stream URL as one whose page failed before makes the screen show the item
        // without its status. The stored status text is left empty.
        ReflectionHelpers.setField(screen, badHtmlField, "http://localhost:8765/live");

        Screens.contextItem(screen, 6, 3);
        Screens.settle();

        assertEquals("Live Radio", shown(R.id.title_text));
        assertEquals("", Screens.field(screen, shoutcastField));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheFailureToast() throws Exception {
        Activity screen = open();
        // With the server down the status load fails: the screen reports it with a toast, shows no
        // dialog and drops its task.
        StubServer.stop();

        Screens.contextItem(screen, 6, 3);
        Screens.settle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.<Boolean>field(screen, "showingTrackInfo"));
        assertNull(Screens.field(screen, taskField));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        Activity screen = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] names = {"ringtone", "notification sound", "alarm sound"};

        // Groups 1 to 3 on row 1 set the ringtone, the notification sound and the alarm sound in
        // turn. The three arrays are indexed alike.
        for (int kind = 0; kind < 3; kind++) {
            Screens.contextItem(screen, kind + 1, 1);

            assertEquals(second + " set as " + names[kind], ShadowToast.getTextOfLatestToast());
            // The stored setting must point at a row in the external audio media table, so a media
            // entry was created for the track.
            assertTrue(Settings.System.getString(screen.getContentResolver(), settings[kind])
                    .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[kind]));
        }
    }

    @Test
    public void cacheActionsDownloadPlayFromTheCacheStopAndDelete() throws Exception {
        Activity screen = open();

        // Group 12 downloads the remote track; settle waits for the cache service to finish
        // writing the file.
        Screens.contextItem(screen, 12, 2);
        Screens.settle();
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        File file = new File(cache.getPath(REMOTE_URI));
        assertTrue(cache.getItem(REMOTE_URI).cached);
        // The bound cache service must return the same path the map computes.
        assertEquals(file.getPath(), Host.bound(AudioCacheService.class).getItemPath(REMOTE_URI));
        assertTrue(file.exists());

        // Group 14 plays from the cache, so the player's source is the local file, not the remote
        // URI.
        Screens.contextItem(screen, 14, 2);
        MediaPlayer player = Screens.field(Screens.audioService(), "mediaPlayer");
        assertEquals(REMOTE_TITLE, Screens.audioService().getCurrentItem().title);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

        // Group 17 stops playback, and group 19 deletes the file and clears the cached flag.
        Screens.contextItem(screen, 17, 2);
        assertEquals(AudioService.PlaybackState.Stopped, Screens.audioService().getPlaybackState());
        Screens.contextItem(screen, 19, 2);
        Screens.settle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(REMOTE_URI).cached);
    }

    @Test
    public void refreshExpandsTheFeedAndALaterStartLoadsTheSavedList() throws Exception {
        Activity screen = open();
        // The saved list file is named after the screen class.
        File saved = screen.getFileStreamPath(name() + "_playlist.json");
        // A screen without a feed offers no refresh and never writes the saved list.
        if (!expandable) {
            assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            assertFalse(saved.exists());
            return;
        }

        Screens.option(screen, R.id.refresh);
        // The screen's generated playlist manager is found by its naming convention and asked,
        // with the screen as context, whether the refreshed list was saved.
        assertEquals(PlaylistStatus.SAVED, ReflectionHelpers.callStaticMethod(
                Class.forName(type.getName() + "_PlaylistManager"), "readStatus",
                ReflectionHelpers.ClassParameter.from(android.content.ContextWrapper.class, screen)));

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The saved file is edited so that the later start can only show Saved Episode by loading
        // this file rather than the feed.
        Files.write(saved.toPath(), json.replace("Episode 2", "Saved Episode").getBytes(StandardCharsets.UTF_8));

        Activity later = open();
        assertEquals("Saved Episode", Screens.rowTitle(later, 5));
    }
}
