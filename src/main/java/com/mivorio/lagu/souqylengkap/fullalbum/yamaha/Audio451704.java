/*
 * An Android activity that lists one playlist in a RecyclerView, drives playback through a bound
 * AudioService and handles downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks the Audio451704_PlaylistManager service to load
 * or expand it; the manager replies with local broadcasts that swap in the new playlist and hand
 * it to the player. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes each of these steps. Player broadcasts update the seek bar, time labels, title and
 * play/pause buttons, but most updates are gated by isPlayingThisPlaylist, so a player busy with
 * another list leaves these controls alone. Shuffle and repeat modes are stored in a named
 * preferences file and take priority over the playlist's and the player's own values. Row context
 * menus lead to ringtone setting through a two-step permission chain, sharing, a track-info dialog
 * and cache actions.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the music control buttons and as the row-click and context-menu
 * listener for its list, since refreshAdapter passes the activity itself to PlaylistAdapter. State
 * is spread across fields declared between the methods. Many handlers dereference recyclerView
 * without a null check, so they rely on onCreate having found R.id.recycler.
 */
public class Audio451704 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
                   PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so every instance of this activity shares one helper; its only use is
     * isParentReachable, with the argument "material".
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means the colour has not been resolved yet. onCreate fills it from AppNameProvider only
     * while it is still -1, and the share code later passes it to AppNameProvider.getAppName.
     */
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a real colour (not -1), and used there as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, stored even when no title view exists. It is saved in
     * the instance state, and several handlers compare it with the no_track string to decide
     * whether the current title may be cleared or replaced.
     */
    private String statusText;
    /**
     * Builds "audio_event" by lowercasing "Audio" and adding a suffix; there is no state, so the
     * value is the same on every call.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event"; }

    //
    // Receiver for AudioService broadcasts
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the five player actions and unregistered in onStop. Every
         * broadcast is dropped while the service holds a different playlist (or none), because the
         * seek bar and title here describe only this activity's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Don't try to update anything if the service isn't
                // playing this playlist.
                return;
            }
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on an unknown name and on a missing (null) extra, and
                // nothing here catches that.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown, any blinking stops, and progress and elapsed time go back to zero
                    // until position broadcasts arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button only because isPlayingThisPlaylist
                        // already held at the top of onReceive; updatePlayPauseButtons checks it
                        // again.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshControls reads duration, position and title from the service and
                        // starts the one-second progress polling when the player reports it is
                        // playing.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // progress bar will already be started in refreshControls
                        break;

                    // While paused, the blinker flashes the elapsed-time label; stopTitleBlink in
                    // the other branches ends this.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // onStop sets seekBar to null, so a stop broadcast that arrives before
                    // refreshControls runs again has to look the view up here.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when something other than no_track is shown.
                        // If statusText is null, or already equals no_track, it is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // After any state change every row is rebound so the list can show the new player
                // state. This assumes recyclerView was set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is in the same units as the seek bar maximum, which
                // refreshControls sets from getDuration; a missing extra counts as 0.
                // TimeFormatter turns it into the elapsed-time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. Non-empty text is shown
                // unless the player is stopped and a real title is already on screen, in which
                // case the title is cleared.
                String npText = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT");
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // When the service is stopped and a track is already shown,
                    // clear the title instead of showing the new text.
                    npText = "";
                }
                setTrackTitle(npText);
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is; any other message replaces the
                // title until the next title change.
                final String errorMessage = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    //
    // Receiver for AudioCacheService broadcasts
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the status-change and error broadcasts redraw the list, but only errors show a
            // toast; showToast ignores null or empty messages.
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction()))
                showToast(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            // Every row is redrawn so the list shows the new cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    //
    // Receiver for SetRingtoneService broadcasts
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Success and error broadcasts share the MESSAGE extra, so both just show whatever
            // text the ringtone service sent.
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.MESSAGE"));
            }
        }
    }

    //
    // Receiver for PlaylistManager broadcasts
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // PLAYLIST_LOADED means the manager has published a playlist read from the saved file
            // through its static getCurrentPlaylist slot.
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field changes: this is false when no service is bound, or
                // when the service holds a playlist that does not match the old one. With no
                // service playlist, or a matching one, it stays true.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Read before playlist is replaced, so if the preference fallback is ever skipped,
                // the modes come from the list being replaced rather than from the loaded file.
                // The file's own modes are then overwritten.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result means the manager has published nothing; the broadcast is then
                // ignored apart from the checks above.
                Playlist newPlaylist = Audio451704_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Make sure new playlist has the correct shuffle and repeat modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // alignServicePlaylist hands the new object to the service, copying over the
                    // service's current track and state when the two lists match.
                    alignServicePlaylist(playlist);

                    refreshAdapter();

                    // Adjust the shuffle icon
                    updateShuffleIcon(getShuffleMode());

                    // Adjust the repeat icon
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back through the manager, so the saved file
                    // carries the modes set just above.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Re-reads duration, position and title now that the service may be holding
                    // this new playlist object.
                    refreshControls();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded from the saved file, the list is rebuilt from the
                // resource arrays by an expand request, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, but without a save (the expand request itself asks
                // for SAVE_AFTER_EXPANDING) and without refreshControls. The refresh action view
                // is collapsed even when no playlist was published.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio451704_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Make sure new playlist has the correct shuffle and repeat modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    alignServicePlaylist(playlist);

                    refreshAdapter();

                    // Adjust the shuffle icon
                    updateShuffleIcon(getShuffleMode());

                    // Adjust the repeat icon
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name and is parsed with valueOf, so an unknown
                // name throws. Only ERROR_EXPANDING has a reaction: it collapses the refresh
                // action view. Other statuses are ignored.
                final String statusName = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the service's
    // current track and state when both lists hold the same tracks.
    private void alignServicePlaylist(Playlist newPlaylist) {
        // Does nothing when no service is bound or the argument is null; in that case the service
        // keeps whatever list it had.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // isIdentical is checked against the playlist field, not newPlaylist. Both receivers
                // assign the field first, so there the two are the same object. When the service
                // already holds an equal list, its index is left alone and only the player state
                // below is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // When the service's list holds different tracks, it keeps that list and this
                    // method returns early, so the service is not handed newPlaylist.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The index is taken from the service's list if it still points at the item
                    // the player is on. Otherwise the player's current item is looked up in
                    // newPlaylist, first by identity and then by uri. Example: service index -1
                    // while playing uri U, which sits at position 5 in newPlaylist, gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        } else
                            index = -1;
                    }
                    // A result of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the player state lets rows and the saved list reflect what the service
                // is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all; it then simply takes
            // newPlaylist. startIndex is reset after every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each receiver field is null while its receiver is not registered. onStart creates and
     * registers one only when it is null, and onStop unregisters it and sets it back to null, so a
     * repeated onStart cannot register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcasts only reach receivers in this process; every register and unregister call
     * goes through this one instance, created at the start of onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Dispatches on the view id. Play, pause and stop need a bound service; prev and next fall
     * back to moving the local playlist; shuffle and repeat work without a service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the current playlist to the service and starts the service with its play
            // action and the playlist's current index, or 0 when there is no playlist. Because of
            // this, a prev/next done while the service was elsewhere decides which track plays.
            if (viewId == R.id.play) {
                // User clicked the play button
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value sent by onStart's bind intent and by the
                    // download-then-play action.
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // User clicked the pause button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // User clicked the stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // User clicked the prev button
                if (audioService != null && isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // User clicked the next button
                if (audioService != null && isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL is the advance reason for a user-pressed next, as opposed to an
                        // advance at the end of a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // User clicked the shuffle button
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // User clicked the repeat button
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId, itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        groupId = item.getGroupId();
        switch (groupId) {

            case 1:   // The user selected the "Set Ringtone" item
                // Setting a sound takes two steps: write-settings access first (API 23 and up),
                // then the storage permission. requestSettingsPermission stores the kind and track
                // so onActivityResult can continue the chain after the settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_PERMISSION, itemId);
                    } else {
                        requestSettingsPermission(RINGTONE_PERMISSION, itemId);
                    }
                }
                break;

            case 2:   // The user selected the "Set Notification Sound" item
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_PERMISSION, itemId);
                    } else {
                        requestSettingsPermission(NOTIFICATION_PERMISSION, itemId);
                    }
                }
                break;

            case 3:   // The user selected the "Set Alarm Sound" item
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_PERMISSION, itemId);
                    } else {
                        requestSettingsPermission(ALARM_PERMISSION, itemId);
                    }
                }
                break;

            case 4:   // The user selected the "Share" item
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // Sharing uses describeItem, which wraps the track text in the
                        // listening_to string; the app-name fallback below applies when that text
                        // comes back empty.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        AppNameProvider.getAppName(this, themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // given to the cache service to fire once the download ends. Taking each request code
            // from IdGenerator keeps it from matching an earlier PendingIntent with an equal
            // intent, which Android would otherwise reuse.
            case 11:   // Download the track and play it afterwards
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only items that report they can be downloaded and are not live streams
                    // qualify; others are ignored without any message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX",itemId);
                        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID",playlist.id);
                        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_MANAGER_PREFIX", Audio451704_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TITLE",title);
                        // A second PendingIntent, for loading the saved playlist file through the
                        // manager, travels inside the play intent as an extra.
                        Intent loadIntent = Audio451704_PlaylistManager.createLoadIntent(
                                this, "Audio451704_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD command intent, which also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent controlIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                controlIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", audioItem.uri);
                                controlIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", true);
                                controlIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(controlIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:   // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Plain download with the same eligibility test as the case above; the unbound
                    // path sends AUTOPLAY false, so no playback follows.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:   // Cancel the download
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:   // Play the track
            // Groups 14 and 15 both end in playTrack, which needs a bound service.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:   // Pause the track
                if (audioService != null && playlist != null) {
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // service holds. Auto-resume is turned off and startIndex reset first.
                    boolean allowPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (allowPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;

            case 17:   // Stop the track
                if (audioService != null && playlist != null) {
                    // The same guard as pause: the service must hold a matching list and the
                    // chosen row must be its current track.
                    boolean allowStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (allowStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;

            case 18:   // Reset the track position
                {
                   // didRemove becomes true when a cache record was reset or the current track was
                   // rewound, and only then is the list redrawn.
                   boolean didRemove = false;
                   if (audioService != null && playlist != null) {
                       // For the service's current track, playback is first moved to position 0.
                       // In both branches the cache record's stored size is set to 0 through the
                       // bound cache service.
                       boolean allowRemove = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                       if (allowRemove) {
                           audioService.startIndex = 0;
                           audioService.setAutoResume(false);
                           audioService.seekTo(0);
                           if (audioCacheService != null) {
                               audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                           }
                           didRemove = true;
                       } else {
                           if (audioCacheService != null) {
                               audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                               didRemove = true;
                           }
                       }
                       if (didRemove) {
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null)
                               adapter.notifyDataSetChanged();
                       }
                   }
                }
                break;

            case 19:   // Remove the track from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached copy of the track, either directly through the bound
                        // cache service or with a DELETE command intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 6:     // The user selected the "Track Info" item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The superclass call comes first, before findViewById; the broadcast manager is created
        // next so that onStart can register receivers with it.
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio451704_activity_title);
        // The control bar sits in a ViewStub and is inflated with the music_controls layout; the
        // button lookups below only work after this inflation.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id it declares instead of being given a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons are cached in fields; updatePlayPauseButtons looks them up again later if
        // they are still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The list view is required here: setHasFixedSize is called on it without a null check,
        // and many other methods use it without checking as well.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNameProvider.getThemeColor(this);
        }

        boolean reloadOfflineData = false;
        // Reads the keys written by onSaveInstanceState, so the two key sets must stay identical.
        // A restored pendingItem means a track-info fetch was under way, and it changes the
        // playlist load's maximum age below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            reloadOfflineData = pendingItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning none. refreshAdapter or onServiceConnected
            // plays it once and resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is neither loading nor expanding, this activity decides how to get its
        // list; otherwise it waits for the manager's broadcasts.
        if (!Audio451704_PlaylistManager.isLoadingOrExpanding(this)) {
            // Neither loading nor expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio451704_track_types,
                    R.array.Audio451704_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1440 minutes at 60000 ms each is 86,400,000 ms, one day, the same value
                // onRestart passes. It drops to 0 when track info is showing or was being fetched.
                long maxAge = showingTrackInfo || reloadOfflineData ? 0 : (1440 * 60000);
                requestPlaylistLoad(maxAge);
            } else {
                // Create a playlist from the default tracks
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio451704/playlist_2";
                expander = expander.fromResources(this, R.array.Audio451704_track_files,
                        R.array.Audio451704_track_titles,
                        R.array.Audio451704_track_descriptions,
                        R.array.Audio451704_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh flags are computed here;
            // after a recreation they came from the bundle above.
            if (bundle == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio451704_track_types,
                        R.array.Audio451704_track_files);
                playlistExpandable = needRefreshAction;
            }
            // An expansion already in progress shows the refresh progress right away; if the menu
            // does not exist yet, showRefreshItem sets progressWhenReady instead.
            if (Audio451704_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface.ROTATION_ values; the field keeps -1 when there
        // is no display.
        if (display != null)
            displayRotation = display.getRotation();
        // Passing -1 makes applyThemeColors take the text colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that count as parents of this screen, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio451704_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the "material" tag.
        return navHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content-ad load from onCreate into the same layout once the superclass calls
        // this delayed hook.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info fetch and drops the references, so a late result finds nothing
        // pending. Clearing audioService makes the null checks in later callbacks skip the player.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // An empty body with no super call, so none of the superclass handling for this event runs
        // here.
        return;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background colour was found; the text colour is still passed on, and -1
        // there makes applyThemeColors fall back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Track-info dialog state, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the views after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The uri whose info should not be fetched again; isDifferentFromLastBad compares against it.
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Created when the activity is constructed, so it posts to the main thread; dialog changes
     * from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    private boolean playlistExpandable;

    /**
     * Dialog id used with showDialog and removeDialog for the "getting track info" progress
     * dialog; TRACK_INFO_DIALOG (2) is the result dialog.
     */
    public static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each optional field (artist, album, year, station info, description)
                        // shows its heading, divider and text together when the value is
                        // non-empty, and hides all three otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (artistTextView != null)
                                artistTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (albumTextView != null)
                                albumTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (yearTextView != null)
                                yearTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (shoutcastTextView != null)
                                shoutcastTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The scroll restore is posted because the text has only just been
                                // set and the scroll view has not laid it out yet, so an immediate
                                // scrollTo could not reach trackInfoScrollY.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (descriptionTextView != null)
                                descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    // Live streams use a DataSourceCallbacks task; every other item uses a metadata task.
                    if (audioItem.type.isLiveStream()) {
                        // A uri whose last fetch failed for good (bad url, no status page) is not
                        // fetched again; empty info is shown at once.
                        boolean isNew = isDifferentFromLastBad(audioItem.uri);
                        if (!isNew) {
                            showTrackInfo(audioItem, LoadResult.empty());
                        } else {
                            pendingItem = audioItem;
                            TrackInfoTask task = new DataSourceCallbacks(new TrackInfoDownloadListener(this, audioItem));
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    } else {
                        pendingItem = audioItem;
                        final TrackInfoLoadedListener onCompletion = new TrackInfoLoadedListener(this, audioItem);
                        // Asset tracks are opened as file descriptors from the APK assets, with
                        // the playlist folder as a prefix when it is set. Example: folder "music"
                        // and uri "a.mp3" give "music/a.mp3".
                        if (audioItem.isAsset()) {
                            TrackInfoTask task = new AssetMetadataTask(onCompletion);
                            pendingTask = task;
                            try {
                                String mp3Name = audioItem.uri;
                                String audioDir = (playlist != null) ? playlist.folder : null;
                                String assetName;
                                if (audioDir == null || "".equals(audioDir))
                                    assetName = mp3Name;
                                else
                                    assetName = audioDir + "/" + mp3Name;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch below then shows the fallback info.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // After a failure the fallback runs through the handler, after
                                    // onPrepareDialog returns, and uses the item captured before
                                    // pendingItem was cleared.
                                    handler.post(new TrackInfoFallbackTask(this, audioItem));
                                }
                            }
                        } else {
                            TrackInfoTask task = new FileMetadataTask(onCompletion);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With nothing pending (for example after a cancel) the progress dialog is
                    // removed, posted so the removal runs after the current showDialog call has
                    // finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;


            default:
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Either closing path clears showingTrackInfo, so a later recreation does
                        // not bring the dialog back.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // creates a fresh one; with no task pending, the dialog is not removed
                        // here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(Audio451704.TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSomething = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a loaded playlist; without one nothing changes and the item
                // goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didSomething = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didSomething = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didSomething = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshAdapter, which runs when the
                // expanded list arrives, can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                didSomething = true;
                break;
            case R.id.share:
                // With a track in the service (from any playlist) the text is its now-playing
                // text, plus the uri for link items. Example: "Song" with link uri U gives the
                // listening_to text for "Song" followed by " U". Otherwise the local current item
                // is described.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String npText = audioService.getNowPlayingText();
                    if (npText != null && npText.length() > 0 && !npText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, npText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isLink()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // An empty text falls back to the listening_to string with the app name.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                                            AppNameProvider.getAppName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                didSomething = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didSomething = true;
                break;
        }
        if (!didSomething) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                // Each mode maps to its menu item; repeat_mode_off is also the starting value
                // before the switch.
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The scroll offset is stored only while the
        // info dialog is showing and its view exists; otherwise the last stored trackInfoScrollY
        // is kept.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind between bindService and onServiceConnected. onStop
        // clears both flags after unbinding.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                // The START action is part of the bind intent; BIND_AUTO_CREATE creates the
                // service if it is not running.
                Intent startIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.START",
                                            null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE",0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, so a repeated
        // onStart does not register it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // Cache status changes and errors both go to the same receiver, which redraws the
            // list.
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTitleBlink();

        if (playlistExpandable && !Audio451704_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache bind that onStart made is released, whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

        // The player is unbound when it is connected or a bind is still pending. The audioService
        // reference itself is kept.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so the next lookups go through findViewById again; this
        // also ends progress polling, since progressRunnable needs seekBar.
        trackTitleView = null;
        seekBar = null;
        // Besides collapsing the refresh item, this clears progressWhenReady, so a restart does
        // not show progress again unless an expand is running.
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio451704_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    private AudioService audioService;
    boolean autoPlayPending;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Connection to the player. When it connects, this activity and the service agree on one
     * playlist object where possible, and any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // serviceReference.get() may return null; the checks below allow for that, although
            // serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours, with auto-resume off
                // so nothing starts on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the lists match, the service's object is adopted, so current index and
                    // state are shared rather than copied; the adapter is switched to it as well.
                    if (playlist.matches(servicePlaylist)) {
                        // The player's playlist is the same as ours, so
                        // use the player's playlist with its current track and state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over the generic pending flag;
                // both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Adjust the shuffle icon
            updateShuffleIcon(getShuffleMode());

            // Adjust the repeat icon
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps the old reference, so calls made through
            // it after a disconnect still reach that object.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to the cache service. When it connects, the cache data is read and a
     * CacheSyncTask starts, which updates records against files on disk and the player's state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // selectFile is called before loadAndMerge, with the shared cache file name first and
            // this activity's own file name second.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio451704_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio451704.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            adHolder = null;
        }
    };

    /**
     * Set when the activity is asked for a retained configuration-change object.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null while no menu exists or when the refresh entry was removed; show and hide of the
     * refresh progress go through it.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh should show progress but no menu item existed yet; onCreateOptionsMenu
     * acts on it, and hideRefreshItem clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry stays in the menu; true for lists that can be expanded from the
     * resource arrays.
     */
    private boolean needRefreshAction;

    /**
     * The list shown in the adapter. After onServiceConnected or a manager broadcast it may be the
     * same object the service holds.
     */
    private Playlist playlist;
    private AudioCacheApi adHolder;
    /**
     * Read from preferences in onStart; STREAM is the default until then.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The item whose info is being fetched and its task. showTrackInfo, onDestroy and a
     * progress-dialog cancel clear both.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Preferences take priority. getSavedShuffleMode returns a value whenever the preferences
     * object exists, using SEQUENTIAL as its default, so the playlist and service fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode prefsShuffle = getSavedShuffleMode();
        if (prefsShuffle != null) {
            result = prefsShuffle;
        } else {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
        }
        return result;
    }

    /**
     * Same priority as getShuffleMode: the stored REPEAT_MODE first, defaulting to OFF, then the
     * playlist, then the player.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode prefsRepeat = getSavedRepeatMode();
        if (prefsRepeat != null) {
            result = prefsRepeat;
        } else {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
        }
        return result;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from this activity's own preferences file, defaulting to 0;
        // refreshAdapter calls this after each adapter update.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int prefsListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prefsListIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null)
            return;
        // The first fully visible row is stored; -1 (no row fully visible) becomes 0. The
        // playlist's state name and current index are stored beside it when a list exists.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the position is on disk before the expand
                // request below is sent.
                editor.commit();
            }
        }
    }

    private static boolean initialFlag = true;

    private void refreshAdapter() {
        // Creates the adapter on first use and afterwards only swaps in the current playlist, then
        // restores the scroll position and handles any pending autoplay.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio451704));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the player is stopped, or paused on a different list;
                // a paused player on this same list is left alone. Example: autoPlayTrack 2 with
                // the player paused on this list plays nothing, yet autoPlayTrack still resets to
                // -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending autoplay the method returns here; autoPlayPending is already
                // false on that path.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        // Asks the manager to save the list to Audio451704_playlist.json; the list itself goes
        // through the manager's static current-playlist slot.
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.action.SAVE",
                                    null, this, Audio451704_PlaylistManager.class);
        String filename = "Audio451704_playlist.json";
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", filename);
        // The playlist is handed over through static memory instead of the Intent
        Audio451704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The builder here gets no track arrays; their resource ids, the file name and the
        // save-after flag travel in the intent instead. The result arrives as a PLAYLIST_EXPANDED
        // or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(), Audio451704_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio451704/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The freshly built list is published to the manager's static slot before the intent is
        // sent.
        Playlist newPlaylist = expander.build();
        Audio451704_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451704_track_files);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451704_track_titles);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451704_track_descriptions);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451704_track_types);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio451704_playlist.json");
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a list that matches ours, whatever its playback state; most
        // controls use this to decide whether the service's state applies here.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String msg) {
        // The local list is reshuffled each time shuffle is switched on. The service's list is
        // shuffled as well only when hasSameOrder(playlist) is false, or when there is no local
        // list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean needsShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
            if (needsShuffle)
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored under "PLAYLIST_MODE" by name, which is what getSavedShuffleMode
        // parses back. A null or empty message (from the options menu) shows no toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on changes only the tint to activeColor and keeps the current drawable; off and
        // any other value restore the shuffle drawable with the inactive tint.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Fall back to SEQUENTIAL
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String msg) {
        // Applies the mode to the player and the local list, updates the icon and stores it under
        // "REPEAT_MODE" for getSavedRepeatMode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Off and all-tracks share the repeat drawable and one-track uses its own. The final
        // setColorFilter with tintColor applies to all three known modes, so all-tracks ends up
        // with activeColor; the default branch returns after its own inactive tint.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    // Fall back to OFF
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED; the ringtone path refuses to
        // continue otherwise.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // The stored value is a constant name written by setRepeatMode; valueOf throws on any
        // other text. A missing key gives OFF.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Parses "PLAYLIST_MODE", defaulting to SEQUENTIAL; the same valueOf rule applies.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // A named, private preferences file, so the stored modes are shared with any other code
        // that opens the same name, unlike the per-activity file used for the list position.
        String prefsName = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Hold a ringtone request (permission code and track position) across the settings screen and
     * the permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Feature switches, all true here: they decide which context entries are added and whether the
     * matching handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Request codes for requestPermissions, read back in onRequestPermissionsResult. They are not
     * the ringtone type numbers: ALARM_PERMISSION is 3, while the alarm type passed on is 4.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;

    private void startSetRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and, for type 1 only, telephony. Each failure shows its own toast and stops.
        // Example: type 2 on a device without a phone passes, since the test is false || 2 != 1.
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            Toast.makeText(this, getString(
                            R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(position)) {
            audioItem = this.playlist.getItem(position);
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                return;
            }
            boolean hasPhone = isPhoneAvailable() || type != 1;
            if (!hasPhone) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                return;
            }
            // The item, its folder and the type go to SetRingtoneService; the result comes back as
            // a RINGTONE_SET or ERROR broadcast handled by SetRingtoneReceiver.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE counts
        // as no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access needs no runtime grant, so this returns true there.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private void showPermissionDialog(String alertText, final DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // the cancel listener covers back-press or tapping outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(alertText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored first because the answer arrives later, in onActivityResult. OK
        // opens the system write-settings screen for this package; Cancel, any other button or
        // dismissal clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.lagu.souqylengkap.fullalbum.yamaha"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, dialogClickListener, cancelListener);
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Also stores the request; if storage is already granted, the sound is set at once and the
        // pending values are cleared. Otherwise the result arrives in onRequestPermissionsResult
        // under requestCode, after a rationale dialog when Android asks for one.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale path reads pendingRequestCode when OK is tapped,
                                // which still holds the value stored on entry unless another
                                // request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio451704.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Ringtone types: 1 = ringtone, 2 = notification, 4 = alarm
            switch (requestCode) {
                case RINGTONE_PERMISSION:
                    startSetRingtone(trackIndex, 1);
                    break;
            
                case NOTIFICATION_PERMISSION:
                    startSetRingtone(trackIndex, 2);
                    break;
            
                case ALARM_PERMISSION:
                    startSetRingtone(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps ringtone types 1, 2 and 4 to their labels for the toasts; any other value throws
        // IllegalArgumentException.
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            
            case 2:
                labelId = R.string.notification_sound;
                break;
            
            case 4:
                labelId = R.string.alarm_sound;
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If access is now allowed and a request
        // is pending, the chain continues to the storage permission; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;

            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;

            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onTrackSelected(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The local current index moves first; the item is then read through the adapter, so
        // adapter and playlist must hold the same list. Without a bound service only the index
        // changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                                    ? (AudioItem) adapter.getItem(index)
                                    : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this list and a play command for the index. If it is not bound
                // yet, the same intent is used to bind; otherwise the controls are refreshed right
                // away.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", index);
                startService(intent);

                // Forget the title view so the title is taken from the service again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "Intro", no album or year, artist "Side A" and no shareable url give "Intro
     * (Side A)" inside the listening_to text. Without a title the uri is used instead; if that is
     * empty too, the argument is "".
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String npText = audioItem.title;
            if (npText != null && npText.length() > 0) {
                String npHeader = "";
                String album = audioItem.album;
                String year = audioItem.year;
                String npFooter = audioItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasFooter = npFooter != null && npFooter.length() > 0;
                // A part is added only when non-empty, joined by ", " inside one pair of
                // parentheses. Example: title "Intro", album "Live" and artist "B" give "Intro
                // (Live, B)".
                if (hasAlbum || hasYear || hasFooter) {
                    npHeader += npText + " (";
                    if (hasAlbum) {
                        npHeader += album;
                        if (hasYear)
                            npHeader += ", " + year;
                        if (hasFooter)
                            npHeader += ", " + npFooter;
                    } else {
                        if (hasYear) {
                            npHeader += year;
                            if (hasFooter)
                                npHeader += ", " + npFooter;
                        } else {
                            if (hasFooter)
                                npHeader += npFooter;
                        }
                    }
                    npHeader += ")";
                    npText = npHeader;
                }
                // Link items get their uri after a space, so the share text carries the address.
                if (audioItem.isLink()) {
                    if (npText.length() > 0)
                        npText += " ";
                    npText += audioItem.uri;
                }
                result = npText;
            } else {
                String title = audioItem.uri;
                if (title != null && title.length() > 0)
                    result = audioItem.uri;
            }
        }
        // The result goes into the listening_to string on every path, including when it is still
        // empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    @Override
    public void onBackPressed() {
        // Only calls the superclass; no state is saved or cleared here.
        super.onBackPressed();
    }

    private void refreshControls() {
        // The seek bar is looked up on every call, because onStop drops it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The service's values are shown only when it holds this list. Otherwise every control
            // goes to the idle state: disabled seek bar, zero times, the no_track title and the
            // play button.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range equals the track duration, so progress values and seekTo
                    // share the player's position units.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no title view is cached,
                    // nothing is recorded, or no_track is showing, so an error message already on
                    // screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    String positionString;
                    // A position of -1 from the player counts as zero; the same goes for a
                    // duration of -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTime(positionString);
                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1)
                        durationString = TimeFormatter.format(duration);
                    setTotalTime(durationString);
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop in progressRunnable; it reschedules
                        // itself only while the player keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Dragging seeks only when the player holds
                // this list, but the elapsed-time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekbar, int progress,
                                                    boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String positionString = TimeFormatter.format(progress);
                            setCurrentTime(positionString);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the player position once a second while it is playing. It stops rescheduling when the
     * player stops playing, when the seek bar has been dropped (onStop), or when there is no
     * service.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int currentPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String positionString = TimeFormatter.format(currentPosition);
                        setCurrentTime(positionString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void requestPlaylistLoad(long maxAgeInMilliseconds) {
        // The manager reads Audio451704_playlist.json and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the max-age extra decides which file contents still count.
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.action.LOAD",
                                    null, this, Audio451704_PlaylistManager.class);
        String filename = "Audio451704_playlist.json";
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private void hideRefreshItem() {
        // Collapses the refresh action view and clears progressWhenReady, so a later menu creation
        // does not show progress again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void showRefreshItem() {
        // With no menu item yet, progressWhenReady records that progress should be shown when
        // onCreateOptionsMenu runs.
        boolean progressFlag = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressFlag = false;
        }
        progressWhenReady = progressFlag;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible when both exist. Pause shows only when the
        // caller says playing and the player holds this list.
        boolean isCurrentlyPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs off the main thread: it reads the activity's playlist and services and updates cache
     * records so they agree with files on disk and with the player. onPostExecute then redraws the
     * list if anything changed. Started when the cache service connects, cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio451704 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and the cache service; without them it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean doDownloads = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = null;
                    // When the player is on another list, both later uses of isSameItem also
                    // require isServicePlaylist, so the placeholder item has no effect there.
                    if (isServicePlaylist)
                        serviceItem = activity.audioService.getCurrentItem();
                    else
                        serviceItem = AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isSameItem = item.isSameAs(serviceItem);
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record marked cached keeps the mark only while caching is enabled
                            // and its file name points to an existing file; otherwise the mark is
                            // cleared.
                            if (cacheItem.cached) {
                                boolean itemIsDownloaded = keepCachedFiles && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!itemIsDownloaded) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                // A record with DOWNLOADED state but no cached mark is fixed
                                // either way: back to NONE when the file is gone, or marked cached
                                // when it exists.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCachedFiles && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only when auto-download is on and the
                            // item can be downloaded and is not a live stream.
                            if (doDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.startDownload(uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isServicePlaylist || !isSameItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The player's current item gets STREAMING, PLAYING or PAUSED from the
                        // service; a stopped player leaves its record unchanged.
                        if (isServicePlaylist && isSameItem) {
                            boolean updateState = true;
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                updateState = false;
                            }
                            if (updateState) {
                                activity.audioCacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; no play states are touched,
                    // and a row whose record is already consistent is skipped without marking a
                    // change.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = keepCachedFiles && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (fileExists)
                                    continue;
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCachedFiles && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Track to play once the player connects, from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Both colours start at the same fixed value until applyThemeColors replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private void applyThemeColors(int rgb) {
        // -1 means no colour was supplied: the toolbar theme's text colour is used if the theme
        // attribute resolves, and otherwise activeColor keeps its previous value. The inactive
        // colour is then derived from the active one.
        if (rgb == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                rgb = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeColor = rgb;
            }
        } else {
            activeColor = rgb;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }
        // Playback buttons and time and title labels get the active colour; shuffle and repeat
        // start with the inactive tint, and updateShuffleIcon and updateRepeatIcon retint them
        // later.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null)
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null)
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null)
            prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null)
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButtonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null)
            shuffleButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null)
            repeatButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated before the view lookup, so the text is recorded for saving and
        // comparisons even when the title view is missing.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        // The label is looked up once and cached; onStop does not clear this one.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        // Cached the same way as the elapsed-time label.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Set in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private Toast toast = null;

    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        // The pending fields are cleared at once, on the calling thread; the dialog work is posted
        // to the main thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    LoadResult dataSource = loadResult;
                    // LoadResult.empty() is compared by identity, so only that shared empty
                    // object, or null, leads to the plain branch with no station details.
                    if (dataSource != null && dataSource != LoadResult.empty()) {
                        String separator = System.getProperty ("line.separator");
                        String title = audioItem.title;
                        String npText = dataSource.getTitle();
                        // getTitle must not return null here; an empty title adds nothing.
                        if (npText.length() > 0) {
                            title += separator + separator + npText;
                        }
                        trackInfoTitle = title;

                        // A non-zero status selects the online label. The station text is five
                        // lines: status, current and unique listeners, peak, maximum, and bitrate.
                        String active = getString(dataSource.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String displayName = active + separator
                                + getString(R.string.metadata_current_listeners, dataSource.currentListeners, dataSource.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, dataSource.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, dataSource.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, dataSource.bitrate);
                        trackInfoShoutcast = displayName;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides their rows; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private static final int TRACK_INFO_DIALOG = 2;

    private boolean isDifferentFromLastBad(String item) {
        // True only for a non-null uri that differs from lastBadHtml; a null uri therefore counts
        // as already failed.
        boolean isNewItem = item != null
                && ! item.equals(lastBadHtml);
        return isNewItem;
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change, then returns the
        // superclass object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // The activity's content comes from the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    private void stopTitleBlink() {
        // Acts only when the elapsed-time label has been looked up; it stops the blinker and
        // leaves the label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visibility the label gets on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the elapsed-time label between visible and invisible; the Paused state
     * starts the timer and stopTitleBlink stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

}
