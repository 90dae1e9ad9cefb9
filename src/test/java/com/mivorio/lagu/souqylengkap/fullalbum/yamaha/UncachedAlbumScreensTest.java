/*
 * Runs every test once for each album screen, using Robolectric's parameterized runner. Each
 * parameter row gives a display name, the screen class, the titles of its first two bundled
 * tracks, and the name of a field that one test sets to the live stream's URL. Tests open the
 * screen through Screens.open, act on it with the Screens helpers, and read private fields by name
 * through reflection, so a renamed field fails only when the tests run. Track info is requested
 * through context-menu group 6, and row 2 is the live radio item.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** Every feature of the two album screens that keep no download cache, each through its own helper files. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UncachedAlbumScreensTest {
    /**
     * The name "{0}" labels each run with the first element; the runner passes each array to the
     * constructor in order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(
                new Object[]{"Audio365957", Audio365957.class, "Harbour Tone", "Night Tone", "lastLoadedHtml"},
                new Object[]{"Audio451713", Audio451713.class, "River Tone", "Evening Tone", "lastBadHtml"});
    }

    private final Class<? extends MivorioActivity> type;
    private final String first;
    private final String second;
    private final String badHtmlField;

    public UncachedAlbumScreensTest(String name, Class<? extends MivorioActivity> type, String first, String second, String badHtmlField) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.badHtmlField = badHtmlField;
    }

    private MivorioActivity open() throws Exception {
        return Screens.open(type).get();
    }

    private String name() {
        return type.getSimpleName();
    }
    @Test
    public void listShowsTheAlbumWithItsFeedExpanded() throws Exception {
        MivorioActivity screen = open();

        // Rows 0 and 1 are the bundled tracks, row 2 the live radio item and row 4 the second
        // episode of the expanded feed; row 3 is not checked.
        assertEquals(5, Screens.list(screen).getAdapter().getItemCount());
        assertEquals(first, Screens.rowTitle(screen, 0));
        assertEquals("Live Radio", Screens.rowTitle(screen, 2));
        assertEquals("Episode 2", Screens.rowTitle(screen, 4));
    }

    @Test
    public void tapPlaysThatTrackAndTheControlsDriveIt() throws Exception {
        MivorioActivity screen = open();

        // Row 1 is the second track, and tapTrack runs the services, so the bound AudioService is
        // already playing it.
        Screens.tapTrack(screen, 1);
        AudioService service = Screens.audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(second, service.getCurrentItem().title);
        assertTrue(Screens.text(screen, R.id.track_title).startsWith(second));

        Screens.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Previous from row 1 goes back to row 0, so the current title becomes first.
        Screens.click(screen, R.id.prev);
        assertEquals(first, service.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndTheLiveStreamStatus() throws Exception {
        MivorioActivity screen = open();
        // The host's retriever reads tags registered per data source; an asset is one.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Souqy");

        // Position 0 asks for info on the first row, and settle waits for the lookup and its
        // posted result.
        Screens.contextItem(screen, 6, 0);
        Screens.settle();
        assertTrue(Screens.<Boolean>field(screen, "showingTrackInfo"));
        assertEquals(first, Screens.field(screen, "trackInfoTitle"));
        assertEquals("Souqy", Screens.field(screen, "trackInfoArtist"));
        assertEquals("A bundled track.", Screens.field(screen, "trackInfoDescription"));

        // For the live stream on row 2, the title joins the item title with the stream's current
        // song, and the status starts with the online string.
        Screens.contextItem(screen, 6, 2);
        Screens.settle();
        assertEquals("Live Radio\n\nSouqy - Lagu Live, Bagian 1", Screens.field(screen, "trackInfoTitle"));
        assertTrue(Screens.<String>field(screen, "trackInfoShoutcast").startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheFailureToast() throws Exception {
        MivorioActivity screen = open();
        // The server is stopped after the screen has opened, so only the status request for the
        // stream fails.
        StubServer.stop();

        Screens.contextItem(screen, 6, 2);
        Screens.settle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.<Boolean>field(screen, "showingTrackInfo"));
    }

    @Test
    public void trackInfoOfAStreamThatFailedForGoodShowsTheItemsOwnInfo() throws Exception {
        MivorioActivity screen = open();
        // With this field set to the stream URL, the item's own title and an empty status are
        // expected instead of fetched info.
        ReflectionHelpers.setField(screen, badHtmlField, screen.getString(R.string.live_stream_url));

        Screens.contextItem(screen, 6, 2);
        Screens.settle();

        assertEquals("Live Radio", Screens.field(screen, "trackInfoTitle"));
        assertEquals("", Screens.field(screen, "trackInfoShoutcast"));
        assertTrue(Screens.<Boolean>field(screen, "showingTrackInfo"));
    }

    @Test
    public void refreshExpandsTheFeedAndALaterStartLoadsTheSavedList() throws Exception {
        MivorioActivity screen = open();
        Screens.option(screen, R.id.refresh);
        // The manager class is found by name, for example Audio365957 gives
        // Audio365957_PlaylistManager, and its static readStatus is called with the screen as the
        // context.
        assertEquals(PlaylistStatus.SAVED, ReflectionHelpers.callStaticMethod(Class.forName(type.getName() + "_PlaylistManager"), "readStatus",
                ReflectionHelpers.ClassParameter.from(android.content.ContextWrapper.class, screen)));

        // Renaming Episode 2 in the saved file lets the last assertion prove that a later start
        // loads this file and not the feed.
        File saved = screen.getFileStreamPath(name() + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Episode 2", "Saved Episode").getBytes(StandardCharsets.UTF_8));

        // A second open builds a new screen that reads the edited file; StubServer.start returns
        // at once because the server is still stored.
        MivorioActivity later = open();
        assertEquals("Saved Episode", Screens.rowTitle(later, 4));
    }
}
