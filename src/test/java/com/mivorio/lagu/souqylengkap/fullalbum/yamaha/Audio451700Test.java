package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio451700Test {
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void restore() throws Exception {
        DataSource.reset();
        StubServer.start();
    }

    private static Audio451700 open() throws Exception {
        return Screens.open(Audio451700.class).get();
    }

    private static String shown(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void listShowsTheAlbumWithItsFeedExpanded() throws Exception {
        Audio451700 screen = open();

        assertEquals(6, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Harbour Tone", Screens.rowTitle(screen, 1));
        assertEquals("Episode 2", Screens.rowTitle(screen, 5));
    }

    @Test
    public void tapPlaysThatTrack() throws Exception {
        Audio451700 screen = open();

        Screens.tapTrack(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, Screens.audioService().getPlaybackState());
        assertEquals("Harbour Tone", Screens.audioService().getCurrentItem().title);
        assertTrue(Screens.text(screen, R.id.track_title).startsWith("Harbour Tone"));
    }

    @Test
    public void musicControlsDrivePlayback() throws Exception {
        Audio451700 screen = open();
        Screens.tapTrack(screen, 0);
        AudioService service = Screens.audioService();

        Screens.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        Screens.click(screen, R.id.next);
        assertEquals("Harbour Tone", service.getCurrentItem().title);
        Screens.click(screen, R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        Screens.option(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void seekBarAndTimesFollowPlayback() throws Exception {
        Audio451700 screen = open();
        Screens.tapTrack(screen, 1);

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:30", Screens.text(screen, R.id.time_total));
        assertEquals(TimeFormatter.format(seekBar.getProgress()), Screens.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        Audio451700 screen = open();
        Screens.click(screen, R.id.indicator_shuffle);
        Screens.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.audioService().getRepeatMode());
        Screens.option(screen, R.id.shuffle_mode_off);
        Screens.option(screen, R.id.shuffle_mode_on);
        Screens.option(screen, R.id.repeat_mode_all);

        Audio451700 restarted = open();

        Playlist playlist = Screens.field(restarted, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.audioService().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        Audio451700 screen = open();

        Screens.option(screen, R.id.goto_current_track);

        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        Audio451700 screen = open();
        Screens.tapTrack(screen, 1);

        Screens.option(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Harbour Tone"));

        Screens.contextItem(screen, 4, 2);
        assertEquals("Listening to Night Tone (server) http://localhost:8765/remote01.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Souqy");
        Audio451700 screen = open();

        Screens.contextItem(screen, 6, 1);
        Screens.settle();

        assertEquals("Harbour Tone", shown(R.id.title_text));
        assertEquals("Souqy", shown(R.id.artist_text));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoShowsTheLiveStreamStatus() throws Exception {
        Audio451700 screen = open();

        Screens.contextItem(screen, 6, 3);
        Screens.settle();

        String rn = System.getProperty("line.separator");
        assertEquals("Live Radio" + rn + rn + "Souqy - Lagu Live, Bagian 1", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheFailureToast() throws Exception {
        Audio451700 screen = open();
        StubServer.stop();

        Screens.contextItem(screen, 6, 3);
        Screens.settle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingTask);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        Audio451700 screen = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] names = {"ringtone", "notification sound", "alarm sound"};

        for (int kind = 0; kind < 3; kind++) {
            Screens.contextItem(screen, kind + 1, 1);

            assertEquals("Harbour Tone set as " + names[kind], ShadowToast.getTextOfLatestToast());
            assertTrue(Settings.System.getString(screen.getContentResolver(), settings[kind])
                    .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    @Test
    public void cacheActionsDownloadPlayFromTheCacheAndDelete() throws Exception {
        Audio451700 screen = open();
        String uri = "http://localhost:8765/remote01.mp3";

        Screens.contextItem(screen, 12, 2);
        Screens.settle();
        CacheItem record = AudioCacheService.findCacheMap("audio_cache.dat").getItem(uri);
        assertTrue(record.cached);
        File file = new File(Host.bound(AudioCacheService.class).getItemPath(uri));
        assertTrue(file.exists());

        Screens.contextItem(screen, 14, 2);
        assertEquals("Night Tone (server)", Screens.audioService().getCurrentItem().title);

        Screens.contextItem(screen, 17, 2);
        Screens.contextItem(screen, 19, 2);
        Screens.settle();
        assertFalse(AudioCacheService.findCacheMap("audio_cache.dat").getItem(uri).cached);
        assertFalse(file.exists());
    }

    @Test
    public void refreshExpandsTheFeedAndALaterStartLoadsTheSavedList() throws Exception {
        Audio451700 screen = open();
        Screens.option(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio451700_PlaylistManager.readStatus(screen));

        File saved = screen.getFileStreamPath("Audio451700_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Episode 2", "Saved Episode").getBytes(StandardCharsets.UTF_8));

        Audio451700 later = open();
        assertEquals("Saved Episode", Screens.rowTitle(later, 5));
    }
}
