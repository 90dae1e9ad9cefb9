package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio365957Test {
    @Test
    public void listShowsTheAlbumWithItsFeedExpanded() throws Exception {
        Audio365957 screen = Screens.open(Audio365957.class).get();

        assertEquals(5, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Harbour Tone", Screens.rowTitle(screen, 0));
        assertEquals("Live Radio", Screens.rowTitle(screen, 2));
        assertEquals("Episode 2", Screens.rowTitle(screen, 4));
    }

    @Test
    public void tapPlaysThatTrackAndTheControlsDriveIt() throws Exception {
        Audio365957 screen = Screens.open(Audio365957.class).get();

        Screens.tapTrack(screen, 1);
        AudioService service = Screens.audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Night Tone", service.getCurrentItem().title);
        assertTrue(Screens.text(screen, R.id.track_title).startsWith("Night Tone"));

        Screens.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        Screens.click(screen, R.id.prev);
        assertEquals("Harbour Tone", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndTheLiveStreamStatus() throws Exception {
        Audio365957 screen = Screens.open(Audio365957.class).get();
        // The host's retriever reads tags registered per data source; an asset is one.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Souqy");

        Screens.contextItem(screen, 6, 0);
        Screens.settle();
        assertTrue(Screens.<Boolean>field(screen, "showingTrackInfo"));
        assertEquals("Harbour Tone", Screens.field(screen, "trackInfoTitle"));
        assertEquals("Souqy", Screens.field(screen, "trackInfoArtist"));
        assertEquals("A bundled track.", Screens.field(screen, "trackInfoDescription"));

        Screens.contextItem(screen, 6, 2);
        Screens.settle();
        assertEquals("Live Radio\n\nSouqy - Lagu Live, Bagian 1", Screens.field(screen, "trackInfoTitle"));
        assertTrue(Screens.<String>field(screen, "trackInfoShoutcast").startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheFailureToast() throws Exception {
        Audio365957 screen = Screens.open(Audio365957.class).get();
        StubServer.stop();

        Screens.contextItem(screen, 6, 2);
        Screens.settle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.<Boolean>field(screen, "showingTrackInfo"));
    }

    @Test
    public void trackInfoOfAStreamThatFailedForGoodShowsTheItemsOwnInfo() throws Exception {
        Audio365957 screen = Screens.open(Audio365957.class).get();
        ReflectionHelpers.setField(screen, "lastLoadedHtml", screen.getString(R.string.live_stream_url));

        Screens.contextItem(screen, 6, 2);
        Screens.settle();

        assertEquals("Live Radio", Screens.field(screen, "trackInfoTitle"));
        assertEquals("", Screens.field(screen, "trackInfoShoutcast"));
        assertTrue(Screens.<Boolean>field(screen, "showingTrackInfo"));
    }

    @Test
    public void refreshExpandsTheFeedAndALaterStartLoadsTheSavedList() throws Exception {
        Audio365957 screen = Screens.open(Audio365957.class).get();
        Screens.option(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio365957_PlaylistManager.readStatus(screen));

        File saved = screen.getFileStreamPath("Audio365957_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Episode 2", "Saved Episode").getBytes(StandardCharsets.UTF_8));

        Audio365957 later = Screens.open(Audio365957.class).get();
        assertEquals("Saved Episode", Screens.rowTitle(later, 4));
    }
}
