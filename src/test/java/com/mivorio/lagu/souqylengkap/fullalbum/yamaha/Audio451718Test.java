package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio451718Test {
    private static Audio451718 open() throws Exception {
        return Screens.open(Audio451718.class).get();
    }

    @Test
    public void listShowsTheAlbumWithItsFeedExpanded() throws Exception {
        Audio451718 screen = open();

        assertEquals(6, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Night Tone", Screens.rowTitle(screen, 0));
        assertEquals("Episode 2", Screens.rowTitle(screen, 5));
    }

    @Test
    public void tapPlaysThatTrack() throws Exception {
        Audio451718 screen = open();

        Screens.tapTrack(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, Screens.audioService().getPlaybackState());
        assertEquals("Morning Tone", Screens.audioService().getCurrentItem().title);
        assertTrue(Screens.text(screen, R.id.track_title).startsWith("Morning Tone"));
    }

    @Test
    public void musicControlsDrivePlayback() throws Exception {
        Audio451718 screen = open();
        Screens.tapTrack(screen, 0);
        AudioService service = Screens.audioService();

        Screens.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        Screens.click(screen, R.id.next);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        Screens.click(screen, R.id.prev);
        assertEquals("Night Tone", service.getCurrentItem().title);
        Screens.option(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void seekBarAndTimesFollowPlayback() throws Exception {
        Audio451718 screen = open();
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
        Audio451718 screen = open();
        Screens.click(screen, R.id.indicator_shuffle);
        Screens.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.audioService().getRepeatMode());
        Screens.option(screen, R.id.shuffle_mode_off);
        Screens.option(screen, R.id.shuffle_mode_on);
        Screens.option(screen, R.id.repeat_mode_all);

        Audio451718 restarted = open();

        Playlist playlist = Screens.field(restarted, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.audioService().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        Audio451718 screen = open();

        Screens.option(screen, R.id.goto_current_track);

        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        Audio451718 screen = open();
        Screens.tapTrack(screen, 0);

        Screens.option(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Night Tone"));

        Screens.contextItem(screen, 4, 2);
        assertEquals("Listening to Night Tone (server) http://localhost:8765/remote01.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetAndTheLiveStreamStatus() throws Exception {
        Audio451718 screen = open();

        Screens.contextItem(screen, 6, 1);
        Screens.settle();
        assertTrue(Screens.<Boolean>field(screen, "showingTrackInfo"));
        assertEquals("Morning Tone", Screens.field(screen, "trackInfoTitle"));

        Screens.contextItem(screen, 6, 3);
        Screens.settle();
        assertEquals("Live Radio\n\nSouqy - Lagu Live, Bagian 1", Screens.field(screen, "trackInfoTitle"));
        assertTrue(Screens.<String>field(screen, "trackInfoShoutcast").startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheFailureToast() throws Exception {
        Audio451718 screen = open();
        StubServer.stop();

        Screens.contextItem(screen, 6, 3);
        Screens.settle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.<Boolean>field(screen, "showingTrackInfo"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        Audio451718 screen = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < groups.length; i++) {
            Screens.contextItem(screen, groups[i], 0);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Night Tone set as"));
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]) != null);
        }
    }

    @Test
    public void cacheActionsDownloadPlayFromTheCacheAndDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Audio451718 screen = open();
        String uri = "http://localhost:8765/remote01.mp3";

        Screens.contextItem(screen, 12, 2);
        Screens.settle();
        assertTrue(AudioCacheService.findCacheMap("audio_cache.dat").getItem(uri).cached);

        Screens.contextItem(screen, 14, 2);
        assertEquals("Night Tone (server)", Screens.audioService().getCurrentItem().title);

        Screens.contextItem(screen, 17, 2);
        Screens.contextItem(screen, 19, 2);
        Screens.settle();
        assertFalse(AudioCacheService.findCacheMap("audio_cache.dat").getItem(uri).cached);
    }

    @Test
    public void refreshExpandsTheFeedAndALaterStartLoadsTheSavedList() throws Exception {
        Audio451718 screen = open();
        Screens.option(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio451718_PlaylistManager.readStatus(screen));

        File saved = screen.getFileStreamPath("Audio451718_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Episode 2", "Saved Episode").getBytes(StandardCharsets.UTF_8));

        Audio451718 later = open();
        assertEquals("Saved Episode", Screens.rowTitle(later, 5));
    }
}
