package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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
import java.util.concurrent.TimeUnit;

/** Issue 7: every job of the album screen Audio365960, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class Audio365960Test {
    private static final String REMOTE_URI = "http://localhost:8765/remote01.mp3";

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The table of cache maps is static: drop what an earlier test left in it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @After
    public void restore() throws Exception {
        DataSource.reset();
        StubServer.start();
    }

    private static Audio365960 open() throws Exception {
        return Screens.open(Audio365960.class).get();
    }

    private static String shown(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void listShowsTheAlbum() throws Exception {
        Audio365960 screen = open();

        assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Night Tone", Screens.rowTitle(screen, 0));
        assertEquals("Live Radio", Screens.rowTitle(screen, 3));
    }

    @Test
    public void tapPlaysThatTrack() throws Exception {
        Audio365960 screen = open();

        Screens.tapTrack(screen, 1);

        AudioService service = Screens.audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Rain Tone", service.getCurrentItem().title);
        assertTrue(Screens.text(screen, R.id.track_title).startsWith("Rain Tone"));
    }

    @Test
    public void musicControlsDrivePlayback() throws Exception {
        Audio365960 screen = open();
        Screens.tapTrack(screen, 0);
        AudioService service = Screens.audioService();

        Screens.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        Screens.click(screen, R.id.next);
        assertEquals("Rain Tone", service.getCurrentItem().title);
        Screens.click(screen, R.id.prev);
        assertEquals("Night Tone", service.getCurrentItem().title);
        Screens.option(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void seekBarAndTimesFollowPlayback() throws Exception {
        Audio365960 screen = open();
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
        Audio365960 screen = open();
        Screens.click(screen, R.id.indicator_shuffle);
        Screens.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.audioService().getRepeatMode());
        Screens.option(screen, R.id.shuffle_mode_off);
        Screens.option(screen, R.id.shuffle_mode_on);
        Screens.option(screen, R.id.repeat_mode_all);

        Audio365960 restarted = open();

        Playlist playlist = Screens.field(restarted, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.audioService().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        Audio365960 screen = open();

        Screens.option(screen, R.id.goto_current_track);

        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        Audio365960 screen = open();
        Screens.tapTrack(screen, 1);

        Screens.option(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Rain Tone"));

        Screens.contextItem(screen, 4, 2);
        assertEquals("Listening to Night Tone (server) " + REMOTE_URI,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception {
        // Every asset descriptor reads as one data source, which carries the tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Souqy");
        Audio365960 screen = open();

        Screens.contextItem(screen, 6, 1);
        Screens.settle();

        assertEquals("Rain Tone", shown(R.id.title_text));
        assertEquals("Souqy", shown(R.id.artist_text));
        assertNull(screen.pendingTrackItem);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void trackInfoShowsTheLiveStreamStatus() throws Exception {
        Audio365960 screen = open();

        Screens.contextItem(screen, 6, 3);
        Screens.settle();
        String rn = System.getProperty("line.separator");
        assertEquals("Live Radio" + rn + rn + "Souqy - Lagu Live, Bagian 1", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheFailureToast() throws Exception {
        Audio365960 screen = open();
        StubServer.stop();

        Screens.contextItem(screen, 6, 3);
        Screens.settle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        Audio365960 screen = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] names = {"ringtone", "notification sound", "alarm sound"};

        for (int kind = 0; kind < 3; kind++) {
            Screens.contextItem(screen, kind + 1, 1);

            assertEquals("Rain Tone set as " + names[kind], ShadowToast.getTextOfLatestToast());
            assertTrue(Settings.System.getString(screen.getContentResolver(), settings[kind])
                    .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    @Test
    public void cacheActionsDownloadPlayFromTheCacheAndDelete() throws Exception {
        Audio365960 screen = open();

        Screens.contextItem(screen, 12, 2);
        Screens.settle();
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        File file = new File(cache.getPath(REMOTE_URI));
        assertTrue(cache.getItem(REMOTE_URI).cached);
        assertTrue(file.exists());

        Screens.contextItem(screen, 14, 2);
        MediaPlayer player = Screens.field(Screens.audioService(), "mediaPlayer");
        assertEquals("Night Tone (server)", Screens.audioService().getCurrentItem().title);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

        Screens.contextItem(screen, 19, 2);
        Screens.settle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(REMOTE_URI).cached);
    }

    @Test
    public void refreshIsNotOfferedForThisAlbumWhichDoesNotExpand() throws Exception {
        Audio365960 screen = open();

        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertFalse(screen.getFileStreamPath("Audio365960_playlist.json").exists());
    }
}
