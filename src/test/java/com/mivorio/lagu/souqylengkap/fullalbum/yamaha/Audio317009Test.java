/*
 * Exercises the album screen end to end under Robolectric: its list, tapping a track into
 * AudioService, the music controls and option menu, the seek bar and time display, kept shuffle
 * and repeat modes, sharing, and refreshing the playlist. Tests act through Screens and read back
 * views, toasts and started intents, or the bound AudioService and the screen's playlist.
 * ShadowMediaPlayer plays the tracks, so playback timing comes from its media info, and the time
 * assertions depend on how far the main looper is idled.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio317009Test {
    @Test
    public void listShowsTheAlbumWithItsFeedExpanded() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();

        // Six rows with the feed expanded; row 0 is the first track and row 5 the last feed
        // episode.
        assertEquals(6, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Morning Tone", Screens.rowTitle(screen, 0));
        assertEquals("Episode 2", Screens.rowTitle(screen, 5));
    }

    @Test
    public void tapPlaysThatTrack() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();

        // Position 1 is the second row, Evening Tone; the tap starts it in the service and the
        // screen's title view follows.
        Screens.tapTrack(screen, 1);

        AudioService service = Screens.audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        // startsWith, since the title view may hold more than the title itself.
        assertTrue(Screens.text(screen, R.id.track_title).startsWith("Evening Tone"));
    }

    @Test
    public void musicControlsDrivePlayback() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        Screens.tapTrack(screen, 0);
        AudioService service = Screens.audioService();

        Screens.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // next and then prev from Morning Tone move one row each way, so the pair ends back on the
        // first track.
        Screens.click(screen, R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        Screens.click(screen, R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        // Stop is a menu option rather than a button.
        Screens.option(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void pauseWhileTheTrackPreparesKeepsItPaused() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        // MediaInfo(30000, 1000) gives a 30 s track that takes 1 s to prepare, so right after the
        // tap the service is still Preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 1000));
        Screens.tapTrack(screen, 0);
        AudioService service = Screens.audioService();
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

        Screens.click(screen, R.id.pause);
        // Two seconds is past the 1 s preparation, so the track finishes preparing while paused
        // and must stay Paused rather than start.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        Screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void theTimeBlinksWhilePausedOnlyWhileTheScreenIsShown() throws Exception {
        // The controller is kept so the same screen can be paused, stopped and resumed around the
        // paused track.
        ActivityController<Audio317009> controller = Screens.open(Audio317009.class);
        Screens.tapTrack(controller.get(), 0);
        Screens.click(controller.get(), R.id.pause);
        View time = controller.get().findViewById(R.id.time_current);

        // While the screen is stopped the time view must not blink, so it reads VISIBLE at both
        // ticks.
        controller.pause().stop();
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), visibilityOverTwoTicks(time));

        controller.start().resume();
        // Runs pending service work so the resumed screen is in step with the paused service
        // before sampling.
        Host.runServices();
        // Samples 500 ms apart, so a running blink reads INVISIBLE and then VISIBLE.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), visibilityOverTwoTicks(time));
    }

    /**
     * Records the view's visibility after each of two 500 ms idles of the main looper; the
     * expected lists assume a blink period of 500 ms, so another rate gives other lists.
     */
    private static List<Integer> visibilityOverTwoTicks(View view) {
        List<Integer> seen = new ArrayList<>();
        for (int tick = 0; tick < 2; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            seen.add(view.getVisibility());
        }
        return seen;
    }

    @Test
    public void seekBarAndTimesFollowPlayback() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        Screens.tapTrack(screen, 0);

        // Idling three seconds lets the seek bar and time updates run while the track plays.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Max is the 30000 ms duration, shown as 0:30; progress of at least 2000 ms allows for the
        // start-up before playback, and the current time must be that progress run through
        // TimeFormatter.
        assertEquals(30000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:30", Screens.text(screen, R.id.time_total));
        assertEquals(TimeFormatter.format(seekBar.getProgress()), Screens.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        Screens.click(screen, R.id.indicator_shuffle);
        Screens.click(screen, R.id.indicator_repeat);
        // The repeat indicator is clicked first, then repeat-all is picked from the menu, leaving
        // the mode at ALL_TRACKS.
        Screens.option(screen, R.id.repeat_mode_all);

        // A second open builds a new activity instance, so the modes must come from something kept
        // outside the first instance.
        Audio317009 restarted = Screens.open(Audio317009.class).get();

        // Reads the new instance's playlist field by name.
        Playlist playlist = Screens.field(restarted, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // The repeat mode must also reach the service, not just the screen's playlist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.audioService().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();

        // Nothing has been tapped, so the option finds no current track and shows
        // no_current_track.
        Screens.option(screen, R.id.goto_current_track);

        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        Screens.tapTrack(screen, 0);

        // With a track playing, the share option sends that track's title in EXTRA_TEXT.
        Screens.option(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Morning Tone"));

        // Group 4 on position 1 shares the chosen row whatever is playing, giving exactly
        // Listening to Evening Tone.
        Screens.contextItem(screen, 4, 1);
        assertEquals("Listening to Evening Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAndALaterStartLoadsTheSavedList() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        // Refresh expands the feed and saves the list, which readStatus then reports as SAVED.
        Screens.option(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio317009_PlaylistManager.readStatus(screen));

        // Renames an episode inside the saved JSON, so the next open shows Saved Episode only if
        // it loads the file instead of expanding the feed again.
        File saved = screen.getFileStreamPath("Audio317009_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Episode 2", "Saved Episode").getBytes(StandardCharsets.UTF_8));

        Audio317009 later = Screens.open(Audio317009.class).get();
        // Row 5 is the renamed last episode.
        assertEquals("Saved Episode", Screens.rowTitle(later, 5));
    }
}
