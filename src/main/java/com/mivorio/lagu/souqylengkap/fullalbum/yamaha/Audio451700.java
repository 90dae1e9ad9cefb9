/*
 * An activity that lists the tracks of one playlist, drives a separate playback service, and
 * mirrors that service's state in a control bar with a seek bar, times, title and shuffle/repeat
 * indicators. The playlist comes from resource arrays or from a playlist manager service. The
 * manager answers through local broadcasts, which PlaylistManagerReceiver hands over to the
 * playback service when that service holds the same list. onStart binds the playback and cache
 * services and registers four receivers, and onStop undoes all of it, so every service-dependent
 * path has to tolerate a null service. Context menu actions pass through write-settings and
 * storage permission steps before SetRingtoneService starts. Track info is fetched by a background
 * task behind a progress dialog and then shown in a second dialog. Each time the cache service
 * connects, a CacheSyncTask reconciles cache entries with the files on disk and with the player's
 * state.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons, and its own item and
 * context-menu listener for the PlaylistAdapter that refreshList creates. The adapter receives
 * this activity three times for that reason.
 */
public class Audio451700 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // Constants used to identify the dialog that is displayed.
    static final private int DIALOG_TRACK_INFO = 2;
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    static private boolean sEnabled = true;
    /**
     * Shared by every instance of the activity. isParentReachable asks it with the key "material".
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether to overwrite the title. It also
     * survives recreation through the saved instance state.
     */
    private String statusText;
    /**
     * Set from Playlist.isExpandable for this activity's resource arrays. When true, the playlist
     * is built by the manager service, onRestart reloads or re-expands it, and onStop saves it.
     */
    private boolean playlistExpandable;

    private boolean startPlayPending;
    /**
     * Index from the "AutoPlayTrack" intent extra, with -1 meaning none. onServiceConnected or
     * refreshList consumes it, whichever first sees both a service and a playlist, and then resets
     * it to -1 so the track plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Stays -1 until onCreate resolves it. It is then passed to AppNameProvider when a share text
     * falls back to the app name.
     */
    private int themeColor = -1;
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarTheme. Used for the play, pause and prev/next buttons, the time
     * and title texts, and the active state of the mode indicators.
     */
    private int textColor = -536870913;

    /**
     * Inflated once in onCreateDialog and kept so that onPrepareDialog can fill its fields and
     * onSaveInstanceState can read the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel. It is saved
     * across recreation, and in onCreate it forces a playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog. showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are written by fillTrackInfo and read by onPrepareDialog. An empty or
     * null field hides that section's heading, line and text. All of them are saved and restored
     * with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showing the
     * progress dialog, and onPrepareDialog reads it to pick a loader. showTrackInfo, a cancel, an
     * asset open failure and onDestroy clear it.
     */
    AudioItem pendingTrack;
    /**
     * The running info loader, held so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    private int displayRotation = -1;
    /**
     * A stream URL compared against in isNewHtml. A live stream whose uri equals it gets no online
     * lookup, only the empty info. It is restored from and saved to the key "LastBad7Html", which
     * must match in both places.
     */
    volatile String lastBadHtml;

    /**
     * Created in onCreate. Every register and unregister call in onStart and onStop goes through
     * it, so all four receivers are local to this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * it only when the field is null, and onStop unregisters it and nulls the field, so no
     * receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Remembers a refresh request made before the options menu existed. showRefreshAction sets it
     * when refreshItem is null, and onCreateOptionsMenu starts the progress once the item is
     * found.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item. It is kept only when needRefreshAction is true and is null otherwise,
     * so show/hideRefreshAction skip it when the menu lacks the item.
     */
    private MenuItem refreshItem;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindPending marks a bindService call
     * already made, so onStart does not bind again. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the player connection delivers the service through the binder's serviceReference,
     * and set back to null in onDestroy. onServiceDisconnected leaves it as it is.
     */
    private AudioService audioService;
    private AudioCacheApi audioLoader;
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // If set to true, show Ringtone in context menu.
    private boolean showRingtoneMenu = true;

    // If set to true, show Notification Sound in context menu.
    private boolean showNotificationMenu = true;

    // If set to true, show Alarm Sound in context menu.
    private boolean showAlarmMenu = true;

    // If set to true, show Share in context menu.
    private boolean showShareMenu = true;

    // If set to true, show the share action in the options menu.
    private boolean showShareAction = true;

    /**
     * A new instance starts every time the cache service connects. onStop cancels it, and its
     * loops check isCancelled on every track.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list that the adapter shows. When the playback service holds a matching list, this field
     * may be replaced by the service's own instance, so the two then share current index and
     * modes.
     */
    private Playlist playlist;
    /**
     * One Toast, reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Colour of the inactive shuffle/repeat indicators. applyToolbarTheme sets it to the theme's
     * inactive variant of textColor, or to textColor itself when there is no toolbar theme.
     */
    private int indicatorColor = -536870913;
    /**
     * Flipped on every blinker tick, so two ticks make one full hide-and-show cycle of the current
     * time.
     */
    private boolean blinkState = false;
    /**
     * The view fields are looked up lazily with findViewById. onStop nulls seekBar and
     * trackTitleView, and playTrack nulls trackTitleView, so the next access looks the view up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists, set in
     * onCreate or restored from the saved state.
     */
    private boolean needRefreshAction;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The pending ringtone action and the track index it applies to, with -1 meaning none. Type 1
     * is ringtone, 2 is notification and 3 is alarm, the same numbers as the context menu groups
     * and the permission request codes. They must survive the trip to the system settings screen
     * and the permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Built with the no-argument constructor during activity construction, so it posts to the main
     * thread's looper. Every dialog change from the info loaders goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Playback connection. Once connected, it syncs the UI and then decides which playlist
     * instance the activity and the service share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The service instance comes from its
            // serviceReference rather than from the binder itself.
            Audio451700.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio451700.this.serviceBound = true;
            // Runs only after audioService is assigned, because refreshPlayerUi decides between
            // the active and idle control bar from it.
            refreshPlayerUi();
            seekBarFlag();
            // A service that is paused on this playlist when the activity connects needs the
            // blinking time restarted, because no STATE_CHANGED broadcast arrives for an existing
            // pause.
            if (Audio451700.this.audioService != null && isPlayingCurrentPlaylist()
                    && Audio451700.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three outcomes. The service holds a matching, non-empty list: the activity adopts
            // the service's instance. The service holds no list or an empty one: the activity's
            // list is pushed to it. The service holds a different non-empty list: both lists are
            // left alone.
            if (Audio451700.this.playlist != null && Audio451700.this.audioService != null) {
                Playlist servicePlaylist = Audio451700.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio451700.this.playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state in the rows. The adapter is switched to the same instance so it
                        // renders that state.
                        Audio451700.this.playlist = servicePlaylist;
                        Audio451700.this.audioService.startIndex = 0;
                        Audio451700.this.audioService.setAutoResume(cacheFlag());
                        cacheFlag();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio451700.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio451700.this.audioService.setPlaylist(Audio451700.this.playlist);
                    Audio451700.this.audioService.startIndex = 0;
                    Audio451700.this.audioService.setAutoResume(cacheFlag());
                }
                cacheFlag();
                // An index from the intent wins over startPlayPending. Both are cleared after the
                // first play, so a reconnect does not start the track again.
                if (Audio451700.this.autoPlayTrack >= 0) {
                    playTrack(Audio451700.this.autoPlayTrack);
                    Audio451700.this.autoPlayTrack = -1;
                    Audio451700.this.startPlayPending = false;
                } else if (Audio451700.this.startPlayPending) {
                    playTrack(0);
                    Audio451700.this.startPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            Audio451700.this.serviceBound = false;
        }
    };

    /**
     * Cache connection. It opens the cache data and then starts a sync of every track's cache
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio451700.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio451700.this.cacheBound = true;
            // selectFile is called with the shared file name before loadAndMerge is called with
            // this activity's file name. The merge then works against the selected file.
            Audio451700.this.cacheService.selectFile("audio_cache.dat");
            Audio451700.this.cacheService.loadAndMerge("Audio451700_cache.dat");
            cacheFlag();

            // The activity reference has to be set before execute, because doInBackground
            // dereferences it right away.
            Audio451700.this.cacheTask = new CacheSyncTask();
            Audio451700.this.cacheTask.activity = Audio451700.this;
            Audio451700.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio451700.this.cacheBound = false;
            Audio451700.this.audioLoader = null;
            cacheFlag();
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the current time view has been found, and blinkState then
            // stays unchanged as well.
            if (Audio451700.this.currentTimeView != null) {
                if (Audio451700.this.blinkState) {
                    Audio451700.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio451700.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio451700.this.blinkState = !Audio451700.this.blinkState;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio451700.this.audioService != null) {
                if (Audio451700.this.seekBar != null) {
                    // A position of -1 means the service has no position. The else branch passes
                    // -1 to setProgress, which ProgressBar clamps to its minimum of 0, and shows
                    // "0:00".
                    int position = Audio451700.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio451700.this.seekBar.setProgress(position);
                        Audio451700.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio451700.this.seekBar.setProgress(position);
                        Audio451700.this.setCurrentTimeText("0:00");
                    }
                    // Reschedules itself only while playing, so pausing or stopping ends the loop.
                    // refreshPlayerUi posts it again when playback is running. With no seek bar
                    // the loop ends without a reschedule.
                    if (Audio451700.this.audioService.isPlaying()) {
                        Audio451700.this.seekBar.postDelayed(Audio451700.this.progressUpdater, 1000L);
                    }
                    return;
                }
                seekBarFlag();
            }
        }
    };

    private static String getEventKey() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean seekBarFlag() {
        return false;
    }

    private static boolean cacheFlag() {
        return false;
    }

    private static boolean playingFlag() {
        return true;
    }

    private static boolean nowPlayingFlag() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Is external storage mounted?
     *
     * @return true if mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Do we have a telephony device?
     *
     * @return true if we have a telephony device, false otherwise
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only a phone type of NONE, as on
        // Wi-Fi-only devices, returns false.
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return true;
        }

        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Can we write settings? Applies to API 23 (Marshmallow) and above.
     *
     * @return true if the application is allowed to write system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below API 23 the write-settings permission is granted at install time, so true is
        // returned without asking.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Registered in onStart for state, position, now-playing text, track change and error
     * broadcasts from the playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback started from another screen never moves this seek bar or title.
            if (!isPlayingCurrentPlaylist()) {
                return; // this is not for us
            }

            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE");

                intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // Reset the seek bar to the beginning
                        if (Audio451700.this.seekBar == null) {
                            // onStop nulls seekBar, so it may need to be looked up again before it
                            // can be reset.
                            Audio451700.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio451700.this.seekBar != null) {
                            Audio451700.this.seekBar.setProgress(0);
                        }
                        Audio451700.this.setCurrentTimeText("0:00");

                        // Handle play/pause button display
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // The title is cleared after a stop, but a no_track message is left in
                        // place.
                        if (Audio451700.this.statusText != null
                                && !Audio451700.this.statusText.equals(getString(R.string.no_track))) {
                            // And clear the text
                            Audio451700.this.setTrackTitle("");
                        }
                        break;

                    // While preparing, the title shows the service's now-playing text and the
                    // pause button is visible, but the progress stays at 0 until playback starts.
                    case Preparing:
                        if (Audio451700.this.audioService != null) {
                            Audio451700.this.setTrackTitle(Audio451700.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (Audio451700.this.seekBar != null) {
                            Audio451700.this.seekBar.setProgress(0);
                        }
                        Audio451700.this.setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerUi sets the seek bar maximum to the new duration, shows the
                    // position and total time, and starts the progressUpdater loop.
                    case Playing:
                        playingFlag();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause shows the play button and makes the current time blink until a stop,
                    // prepare or play stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing or paused
                // marking follows the service.
                RecyclerView.Adapter adapter = Audio451700.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio451700.this.seekBar != null) {
                    // The seek position is used as the progress and, formatted, as the current
                    // time text. Without a seek bar nothing is updated.
                    final int pos = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION", 0);

                    Audio451700.this.seekBar.setProgress(pos);
                    Audio451700.this.setCurrentTimeText(TimeFormatter.format(pos));
                    return;
                }
                seekBarFlag();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingFlag();
                final String text = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT");
                // This local shadows the field, so the checks below read the field through
                // Audio451700.this. setTrackTitle then writes the chosen value into the field.
                String statusText;

                // A null or empty text shows the no_track string.
                if (text == null || text.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    statusText = text;
                    // The player may already be stopped; if so, clear the text
                    // unless it currently shows No Track.
                    if (Audio451700.this.audioService != null
                            && Audio451700.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio451700.this.statusText != null
                            && !Audio451700.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }

                Audio451700.this.setTrackTitle(statusText);
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title. An ERROR broadcast without one
                // leaves the current title.
                String errorMsg = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio451700.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change and error broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheFlag();

            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                // showToast ignores a null or empty message, so an error broadcast without a
                // message only redraws the list.
                showToast(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            }

            // Every row is redrawn so the list shows the new cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both the success and the error broadcast of the ringtone service carry their text in the
     * same MESSAGE extra, which is shown as a toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.MESSAGE"));
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the load, expand and save requests this activity
     * sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before this.playlist is replaced, because after the swap
                // matches would compare against the new instance. A service that has no
                // playlist yet also counts as playing ours.
                boolean playingCurrentPlaylist = Audio451700.this.audioService != null
                        && (Audio451700.this.audioService.getPlaylist() == null
                        || Audio451700.this.audioService.getPlaylist().matches(Audio451700.this.playlist));

                // Save current shuffle/repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static accessor, not through the
                // intent. A null result means the whole broadcast is ignored.
                Playlist newPlaylist = Audio451700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio451700.this.playlist = newPlaylist;

                    // Restore shuffle/repeat modes
                    Audio451700.this.playlist.repeatMode = repeatMode;
                    Audio451700.this.playlist.shuffleMode = shuffleMode;

                    // mergePlaylist carries over the selected track from the service and gives the
                    // new list to the service, unless the service holds a different, non-matching
                    // list.
                    mergePlaylist(Audio451700.this.playlist);

                    // refreshList points the adapter at the new instance, restores the scroll
                    // position, and may start the auto-play track.
                    refreshList();

                    updateModeIndicators();

                    // Now save it to a file
                    savePlaylist();

                    // A service that was playing the old list, or had none, receives the new
                    // instance even when mergePlaylist returned early.
                    if (playingCurrentPlaylist) {
                        Audio451700.this.audioService.setPlaylist(Audio451700.this.playlist);
                        Audio451700.this.audioService.startIndex = 0;
                    }
                    playingFlag();
                    refreshPlayerUi();
                    // After the swap, the control bar and the blinking are resynced against the
                    // new instance, because isPlayingCurrentPlaylist now compares against it.
                    seekBarFlag();

                    if (Audio451700.this.audioService != null && isPlayingCurrentPlaylist() &&
                            Audio451700.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    cacheFlag();
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();

            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, minus savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playingCurrentPlaylist = Audio451700.this.audioService != null
                        && (Audio451700.this.audioService.getPlaylist() == null
                        || Audio451700.this.audioService.getPlaylist().matches(Audio451700.this.playlist));

                // Save current shuffle/repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio451700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio451700.this.playlist = newPlaylist;

                    // Restore shuffle/repeat modes
                    Audio451700.this.playlist.repeatMode = repeatMode;
                    Audio451700.this.playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio451700.this.playlist);

                    refreshList();

                    updateModeIndicators();

                    if (playingCurrentPlaylist) {
                        Audio451700.this.audioService.setPlaylist(Audio451700.this.playlist);
                        Audio451700.this.audioService.startIndex = 0;
                    }
                    cacheFlag();
                }

                // The refresh progress is hidden even when the manager returns no playlist, so the
                // progress never stays up.
                hideRefreshAction();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect here: it hides the refresh spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);

                    // ERROR_EXPANDING is the only status handled. All other statuses only reach
                    // the default branch.
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callback for when an item is clicked.
     *
     * @param position The position of the item within the adapter's data set whose row was clicked.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return; // safety net
        }

        // Negative positions were rejected above because playTrack would pass them to
        // setCurrentIndex.
        this.playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /*
     * Callback method to populate the context menu
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The Track Info entry (group 6) is added only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only show ringtone if we have a telephony device
            if (this.showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Callback that will be called when an item in the context menu is selected
     *
     * @param item The selected menu item
     * @return <code>true</code> to consume this item and not propagate it further
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID carries the track position that onTrackContextMenu stored.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group selects the action. Groups 1 to 4 and 6 are added in onTrackContextMenu.
        // The other groups arrive here with the same position convention.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm all follow the same route. Without the
                // write-settings permission, the system screen comes first, and onActivityResult
                // continues with the storage permission check. With it, checkStoragePermission
                // runs now. All three groups return true, even when the menu flag is off.
                if (this.showRingtoneMenu) {
                    // If we don't have permission, ask for it
                    if (canWriteSettings()) {
                        this.checkStoragePermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        this.checkStoragePermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        this.checkStoragePermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingTrack is set before showDialog because onPrepareDialog reads it
                        // to choose and start the info loader.
                        this.pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            case 4:
                if (this.showShareMenu) {
                    Intent sendIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText always passes its result through the
                            // listening_to string, so the share text is that formatted string.
                            String statusText = buildNowPlayingText(audioItem);

                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to,
                                        AppNameProvider.getAppName(this, themeColor));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            case 16:
                // Pause and stop (groups 16 and 17) act only when the service is playing this
                // playlist and the position is its current track. Otherwise they are swallowed
                // with true.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent pauseMediaIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                    startService(pauseMediaIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent stopMediaIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                    startService(stopMediaIntent);
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    // Group 18 resets a track. On the playing track it seeks to 0 and sets the
                    // cached size to 0. On another track only the cached size is reset, which
                    // needs the cache service. Either way the rows are redrawn.
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    boolean refresh = false;

                    if (playingCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-and-play is offered only for downloadable items that are not live
                    // streams. Everything else returns true with no effect.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntent matching ignores extras, so with equal codes a second
                        // request would reuse the first one's intent and its track index.
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio451700_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TITLE",
                                    trackTitle);
                        }

                        // Playback waits until the playlist has been loaded
                        Intent loadPlaylistIntent =
                                Audio451700_PlaylistManager.createLoadIntent(this, "Audio451700_playlist.json");
                        playIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // Queue the song -- the download service will play it once available
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadServiceIntent = new Intent(
                                        "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI",
                                        audioItem.uri);
                                downloadServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY",
                                        true);
                                downloadServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadServiceIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Groups 14 and 15 both play the track at the stored position.
            case 14:
            case 15:
                this.playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            case 13:
                // Cancelling a download needs a bound cache service. Without one, group 13 does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download is sent with AUTOPLAY false, so it only caches the
                        // file.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            // Start the download service
                            Intent downloadServiceIntent = new Intent(
                                    "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI",
                                    audioItem.uri);
                            downloadServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY",
                                    false);
                            startService(downloadServiceIntent);
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Group 19 deletes the cached file, directly through the bound cache
                        // service or otherwise with a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Start the cache service
                            Intent deleteServiceIntent = new Intent(
                                    "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteServiceIntent);
                        }
                    }
                }
                return true;
            default:
                break;
        }

        // Group IDs not listed above reach the superclass with the original item.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart and onStop need this manager, so it is created before anything else.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // This will set the toolbar title, if available
        setToolbarTitle(R.string.Audio451700_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout. NO_ID leaves the inflated root
            // with its own ID instead of the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. There is no null check here, and refreshList and
        // playTrack use the view as well.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = AppNameProvider.getThemeColor(this);
        }

        // The restore keys mirror the ones in onSaveInstanceState. A restored status text is
        // pushed to the title right away, before any service is connected.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we have an intent telling us what to do
        Intent intent = getIntent();

        if (intent != null) {
            // Defaults to -1, meaning no track to auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlayPending = false;

        // A request to the manager is made only when the manager is idle. A load or expansion
        // still running from before is left to finish and to broadcast its result.
        if (!Audio451700_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if we have any track data
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio451700_track_types, R.array.Audio451700_track_files);

            if (this.playlistExpandable) {
                // Flag refresh required, it needs to be done
                this.needRefreshAction = true;

                // Load the last playlist if available
                long freshInterval = this.showingTrackInfo || this.pendingTrack != null ?
                        0L : 86400000L;
                loadPlaylist(freshInterval);
            } else {
                // Copy in our static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio451700/playlist_4";
                // Just use the tracks specified here as the basis for our play list
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio451700_track_files,
                        R.array.Audio451700_track_titles,
                        R.array.Audio451700_track_descriptions,
                        R.array.Audio451700_track_types
                );
                // Set the playlist source
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Set the shuffle/repeat modes if available
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();

                // Just use our class name as the ID
                trackBuilder.ownerClassName = getClass().getName();

                this.playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // The playlist manager is in progress
            if (savedInstanceState == null) {
                // On a fresh start the flags come from the resource data. After recreation the
                // restored values are kept.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio451700_track_types, R.array.Audio451700_track_files
                );
            }

            // Show the refresh progress while the playlist manager is still working
            if (Audio451700_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to derive the colours from the toolbar theme.
        // onToolbarSwatchReady applies them again once a swatch is known.
        applyToolbarTheme(-1); // toolbar color not known yet
    }

    /**
     * Managed dialogs. Each ID is built here once and then reused until removeDialog discards it.
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the state saved
                                // afterwards no longer reports the dialog as open.
                                Audio451700.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio451700.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel listener acts only while a loader is running. It cancels the
                        // loader, forgets the request, and removes the dialog so a later request
                        // gets a new one.
                        if (Audio451700.this.pendingTask != null) {
                            Audio451700.this.pendingTask.cancel(true);
                            Audio451700.this.pendingTask = null;
                            Audio451700.this.pendingTrack = null;
                            Audio451700.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar as an action with its
        // icon. When it is disabled the item is removed from the menu.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A progress requested before the
        // menu existed is started now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // No need to show a refresh button
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info loader is cancelled and the pending request dropped along with the
        // service reference. Unbinding itself happened earlier, in onStop.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String statusText = "";

                // Share text, first choice: the service's now-playing text, unless it is empty or
                // no_track, with a link item's uri appended after a space. Second choice: the
                // selected track of this playlist. Last resort: the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    // Share the current track of the player
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track)))) {
                        statusText = getString(R.string.listening_to, title);
                    }

                    // Append the link, if any
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isLink()) {
                        if (statusText.length() > 0) {
                            statusText = statusText + " ";
                        }

                        statusText = statusText + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Not playing, so use the selected track
                    statusText = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (statusText.length() == 0) {
                    // Just go with the program name
                    statusText = getString(R.string.listening_to,
                            AppNameProvider.getAppName(this, this.themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so the superclass also sees these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Only change if we actually have a playlist
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Only change if we actually have a playlist
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Only change if we actually have a playlist
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Force the playlist to expand
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                // Stop needs a connected service. Without one the item is still reported as
                // handled.
                if (this.audioService != null) {
                    Intent stopMediaIntent =
                            new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());

                    startService(stopMediaIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, playback state and current index are written to the activity's own
        // preferences every time the activity leaves the foreground.
        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not marked as shown or its view was never
                // inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. An earlier scrollTo would be clamped against a smaller content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView
                                            .scrollTo(0, Audio451700.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingAudioItem = this.pendingTrack;
                // The dialog can be restored with no pending request, for example after
                // recreation. It is then removed in a posted runnable rather than during its own
                // preparation.
                if (pendingAudioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio451700.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (pendingAudioItem.type.isLiveStream()) {
                    // Live stream, the info is retrieved online unless it failed before
                    if (isNewHtml(pendingAudioItem.uri)) {
                        this.pendingTrack = pendingAudioItem;

                        DataSourceCallbacks.DownloadListener trackInfoCallbacks =
                                new Audio451700_TrackInfoDownloadListener(this, pendingAudioItem);

                        // The stream lookup task receives the uri as its only parameter. Its
                        // listener calls back into this activity with the result.
                        DataSourceCallbacks shoutcastTask = new DataSourceCallbacks(trackInfoCallbacks);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingAudioItem.uri});
                    } else {
                        showTrackInfo(pendingAudioItem, LoadResult.empty());
                    }
                } else {
                    // Local track, get metadata
                    this.pendingTrack = pendingAudioItem;

                    TrackInfoListener trackInfoCallbacks =
                            new Audio451700_TrackInfoLoadedListener(this, pendingAudioItem);

                    if (pendingAudioItem.isAsset()) {
                        // From the assets folder
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallbacks);
                        this.pendingTask = assetTask;

                        try {
                            String fileName = pendingAudioItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Asset names are relative to the playlist folder. With folder "music"
                            // and uri "a.mp3" the opened file is "music/a.mp3". An empty or null
                            // folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the request is dropped and the
                            // progress dialog gives way to the failure toast.
                            this.pendingTask = null;
                            this.pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio451700_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // External track
                        FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallbacks);
                        this.pendingTask = fileTask;
                        fileTask.execute(new String[]{pendingAudioItem.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entry of the current mode. Any shuffle mode other than SEQUENTIAL maps to
     * shuffle_mode_on, and any repeat mode other than ALL_TRACKS or ONE_TRACK maps to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem submenuItem = submenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem submenuItem = submenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     *
     * @param requestCode  The request code passed in
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes are the pending permission types. Type 3 (alarm) becomes ringtone type 4,
        // the value getSoundTypeName accepts for alarms, while 1 and 2 pass through unchanged. The
        // track is the one stored before the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // No matter what happened, reset it
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system settings
        // screen. The result code is ignored and the permission is checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    // The pending action continues with the storage permission step only when both
                    // the type and the track survived.
                    checkStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. The manager's status decides: EXPANDED
        // starts a new expansion, SAVED reloads the saved list with a 24-hour maximum age, and
        // other statuses change nothing.
        if (this.playlistExpandable) {
            AdManager.reset();

            // Reload the playlist if it changed
            PlaylistStatus status = Audio451700_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is being re-created for a configuration change.
     *
     * @return Whatever the superclass returns
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise the field keeps its last value and no scroll key is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();

                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The pending flag stops a second bind while the first is still connecting. The START
        // action carries PLAYER_TYPE 0.
        if (!this.serviceBound && !this.serviceBindPending) {
            // Start the now playing service
            this.serviceBindPending = true;
            Intent startIntent =
                    new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.START",
                            null,
                            this, AudioService.class);
            startIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // onStop always unbinds the cache connection, so each start binds it again.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // When no service is known yet this shows the idle control bar. onServiceConnected
        // refreshes it again later.
        refreshPlayerUi();
    }


    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (this.playlistExpandable &&
                !Audio451700_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache connection goes away.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // The cache bind that onStart made is released, whether or not it has connected.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        // The player connection is unbound when it is bound or its bind is still pending.
        if (this.serviceBound || this.serviceBindPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // These views are forgotten so that the next access looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stops the refresh progress and clears startProgressWhenReady, so a restart does not show
        // a stale spinner.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 keeps the current controls background. The text colour always goes to
        // applyToolbarTheme, where -1 again means "derive it from the theme".
        if (color != -1) {
            this.toolbarColor = color;

            // Change the background color of the playlist controls
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do not finish()
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Method that is called when a button is clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(final View view) {

        // A null view leaves the ID at 0, which matches none of the branches below.
        int buttonId = 0;
        if (view != null) {
            buttonId = view.getId();
        }

        if (buttonId == R.id.play) {
            // Play hands this playlist to the service, replacing whatever it held, and starts at
            // the playlist's current index, or at 0 when there is no playlist.
            if (this.audioService != null) {
                // Set the playlist in the service, to prepare
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                // Play from the service
                Intent playMediaIntent =
                        new Intent(this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());

                int startIndex = 0;
                if (this.playlist != null) {
                    startIndex = this.playlist.getCurrentIndex();
                }
                playMediaIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX",
                        startIndex);
                playMediaIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);

                startService(playMediaIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseMediaIntent =
                        new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());

                startService(pauseMediaIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (this.audioService != null) {
                Intent stopMediaIntent =
                        new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());

                startService(stopMediaIntent);
            }
        } else if (buttonId == R.id.prev) {
            // Prev and next are sent to the service only while it plays this playlist. Otherwise
            // only the selection in the list moves, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevMediaIntent =
                        new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass());

                startService(prevMediaIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextMediaIntent =
                        new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass());

                startService(nextMediaIntent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
            // state in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio451700_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text from title, album, artist and year. Title "Song", album "Best" and
     * year "1999" give "Song (Best, 1999)", and artist "X" alone gives "Song (X)". A link item
     * gets its uri appended after a space. Without a title only the uri is used. The result is
     * always wrapped in the listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String statusText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String details = audioItem.year;

                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasDetails = details != null && details.length() > 0;

                if (hasAlbumName || hasArtistName || hasDetails) {
                    String text = title + " (";

                    if (hasAlbumName) {
                        text += albumName;
                        if (hasArtistName) {
                            text += ", " + artistName;
                        }
                        if (hasDetails) {
                            text += ", " + details;
                        }
                    } else if (hasArtistName) {
                        text += artistName;
                        if (hasDetails) {
                            text += ", " + details;
                        }
                    } else {
                        text += details;
                    }

                    title = text + ")";
                }

                if (audioItem.isLink()) {
                    statusText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    statusText = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    statusText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, statusText);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and playing this playlist. In every other case the play
        // button is visible and pause is gone.
        boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The field is updated even when the view cannot be found, because later decisions compare
        // against it.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's list is shuffled right away when shuffle turns on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The activity playlist and the service playlist are set separately
        Playlist audioServicePlaylist = this.audioService != null ?
                this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when the activity has no list or the two
                // orders differ. A service list already in the activity's new order keeps it.
                if (this.playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by name with a synchronous commit. loadSavedShuffleMode reads
                // it back and getShuffleMode prefers it over the playlist's own mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service, to this playlist and to the preferences under
        // REPEAT_MODE. Toggling it never requires a running service.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text. Later calls only replace its text and
            // show it again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the
                // repeat-one icon in the active text colour, and ALL_TRACKS shows the plain icon
                // in the text colour.
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.
                            resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only recolours the indicator and keeps whatever drawable it already
                    // shows.
                    shuffleIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the effective modes, which the saved preferences decide, and redraws both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key falls back to SEQUENTIAL. A stored name that is not an enum constant makes
        // valueOf throw IllegalArgumentException.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key falls back to OFF, and an unknown stored name throws, the same as for the
        // shuffle mode.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's mode, then OFF are used
     * only when the preferences return null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylist() {
        // The playlist goes to the manager through the static setter before startService. The
        // manager then saves whatever instance is set when it handles the intent, under
        // "Audio451700_playlist.json".
        Intent saveIntent =
                new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.SAVE",
                        null,
                        this, Audio451700_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME",
                "Audio451700_playlist.json");

        // Hand the playlist to the manager
        Audio451700_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the receiver then adopts the list or falls back to
        // expandPlaylist.
        Intent loadIntent =
                new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.LOAD",
                        null,
                        this, Audio451700_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME",
                "Audio451700_playlist.json");
        loadIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named preferences file. List position and playback state go to the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioActivity", MODE_PRIVATE);
    }

    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio451700_PlaylistManager.class);

        // The built playlist only carries the path, source, modes and owner that the manager
        // starts from. The tracks come from the four resource array IDs in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio451700/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // Set the shuffle/repeat modes if available
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // Just use our class name as the ID
        builder.ownerClassName = getClass().getName();

        Audio451700_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio451700_track_files);
        expandIntent.putExtra(
                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio451700_track_titles);
        expandIntent.putExtra(
                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio451700_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio451700_track_types);
        expandIntent.putExtra(
                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME",
                "Audio451700_playlist.json");

        // Save it
        expandIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        // Starts the refresh progress now, or as soon as the options menu creates the refresh
        // item.
        showRefreshAction();
    }

    private void refreshList() {
        // Calls before onCreate has found the RecyclerView do nothing.
        if (this.recyclerView == null) {
            return; // not initialized yet
        }

        if (this.recyclerView.getAdapter() == null) {
            // Create it for the first time
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio451700));
        } else {
            // Just update the existing one
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Every refresh scrolls back to the saved first-visible row, 0 when none was saved.
        restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                // Since && binds tighter than ||, the track plays when the service is stopped, or
                // paused on another playlist. A service paused on this playlist, or playing, is
                // left alone. autoPlayTrack is cleared either way.
                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !playingCurrentPlaylist) { // not playing
                    playTrack(this.autoPlayTrack);
                }
                // Clear this so we don't do it again
                this.autoPlayTrack = -1;
            } else if (this.startPlayPending) {
                boolean playingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !playingCurrentPlaylist) { // not playing
                    // Play the first track
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns before startPlayPending is
                // touched.
                return;
            }
            this.startPlayPending = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which is -1, occurs when no row is completely visible. It is stored as
            // 0 so the restore always gets a valid index.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        // When the menu is not there yet, the request is remembered for onCreateOptionsMenu.
        // Otherwise the refresh item's action view is expanded now.
        this.startProgressWhenReady = (this.refreshItem == null);
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time view, and leaves it visible so a stop in mid-blink never leaves
        // it hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyToolbarTheme(int textColor) {
        // With -1 the text colour comes from the toolbar theme attribute. When the theme has none,
        // this.textColor keeps its previous value.
        if (textColor == -1) {
            // Derive the text color from the toolbar theme, if there is one
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeAttr));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        this.indicatorColor = this.textColor;
        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            // The inactive colour is derived from the toolbar theme and the current text colour.
            // Without a theme the indicators use the text colour.
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeAttr), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    private boolean isNewHtml(String url) {
        // A null url returns false, so a live stream with no uri gets the empty info without a
        // lookup.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // The cache service maps a file name to a path. A missing service or an empty name counts
        // as no file, without touching the disk.
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getItemPath(path)).exists();
    }

    private void fillTrackInfo(final AudioItem trackInfo, LoadResult trackingMetaData) {
        // Only the exact instance returned by LoadResult.empty() counts as empty, because the
        // comparison is by reference. With metadata, the stream title is placed after the item
        // title, separated by two line separators.
        if (trackingMetaData != null && trackingMetaData != LoadResult.empty()) {
            String CR = System.getProperty("line.separator");

            if (trackingMetaData.getTitle().length() > 0) {
                this.trackInfoTitle =
                        trackInfo.title + CR + CR + trackingMetaData.getTitle();
            } else {
                this.trackInfoTitle = trackInfo.title;
            }

            // A non-zero status reads online. The listener counts, peak, maximum and bitrate
            // follow, one per line.
            this.trackInfoShoutcast = getString(
                    trackingMetaData.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            this.trackInfoShoutcast +=
                    CR + getString(R.string.metadata_current_listeners,
                            trackingMetaData.currentListeners,
                            trackingMetaData.uniqueListeners);
            this.trackInfoShoutcast +=
                    CR + getString(R.string.metadata_peak_listeners,
                            trackingMetaData.peakListeners);
            this.trackInfoShoutcast +=
                    CR + getString(R.string.metadata_max_listeners,
                            trackingMetaData.maxListeners);
            this.trackInfoShoutcast +=
                    CR + getString(R.string.metadata_bitrate,
                            trackingMetaData.bitrate);
        } else {
            this.trackInfoTitle = trackInfo.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // and only title, stream info and description can show.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackInfo.description;
    }

    /**
     * Called by the info loaders' listeners. The pending fields are cleared at once, and the
     * dialog swap is posted to the main thread, because it may be called from outside it.
     */
    void showTrackInfo
            (final AudioItem trackInfo, final LoadResult trackingMetaData) {

        this.pendingTask = null;
        this.pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    // The scroll offset is reset so each new info dialog opens at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(trackInfo, trackingMetaData);
                    Audio451700.this.trackInfoScrollY = 0;
                    Audio451700.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackInfo.uri);
                }
            });
        }
    }

    /**
     * Determine whether the player is using the playlist of this activity.
     *
     * @return true if the player uses this playlist, false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Service and playlist must both exist. matches decides the rest.
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The pending type and track are stored first, because every path through the permission
     * request reads them again later. The permission request code equals the type.
     */
    private void checkStoragePermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first. Its OK button sends the
            // actual request. Cancel, back or dismissal clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio451700.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio451700.this.pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio451700.this.pendingPermissionType = -1;
                                        Audio451700.this.pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio451700.this.pendingPermissionType = -1;
                                Audio451700.this.pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }

        // With storage permission granted, the action runs at once, type 3 becoming ringtone type
        // 4 as in onRequestPermissionsResult, and the pending fields are reset.
        switch (permissionType) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Rejects the request with a toast when storage is not mounted, the index is invalid, the item
     * is a live stream, or a ringtone (type 1) is asked for on a device without telephony.
     * Notification and alarm sounds are allowed there.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem audioItem = null;
        Intent intent;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                audioItem = this.playlist.getItem(position);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == 1) {
                    // If we are on a wifi-only device, ringtone is not possible
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Start the background ringtone setter
                    intent =
                            new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService receives the item, the playlist folder and the type. Its
                    // answer arrives as a broadcast for SetRingtoneReceiver.
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The current index is moved before the service gets the playlist, so the rows mark
            // the new track even when no service is connected.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is taken from the adapter. Without an adapter or service nothing is sent.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && this.audioService != null) {
            // Set the playlist in the service, to prepare
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);

            // Play from the service
            Intent playMediaIntent =
                    new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());

            playMediaIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX",
                    trackIndex);

            startService(playMediaIntent);

            // Forgetting the title view makes refreshPlayerUi look it up again and set the
            // now-playing title.
            this.trackTitleView = null;

            // Now make sure we have a connection to the service
            if (!this.serviceBound) {
                // When not yet bound, the play intent is also used to bind, and onServiceConnected
                // does the UI refresh that would otherwise happen below.
                this.serviceBindPending = true;
                bindService(playMediaIntent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, because onStop nulls it. Without a seek bar in
        // the layout nothing is updated.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // Only set the title if it is missing or shows No Track
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // Not ready
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist. The time
                // text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio451700.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio451700.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // Not playing anything
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's selected track. A service
     * holding a different, non-matching list is left alone.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // See if the service has a playlist we can use
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {

                // Carrying the selection over is needed only when the service holds a list other
                // than the activity's current one.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the selected track, found by index, item or URI
                    int selectedTrackIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index does not point at the service's current item, the
                    // track is found in the new list by item and then by uri. A service index of 3
                    // whose item differs from the current item is thus replaced by the new list's
                    // position of that item.
                    if (selectedTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(selectedTrackIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            selectedTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (selectedTrackIndex == -1) {
                                selectedTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            selectedTrackIndex = -1;
                        }
                    }

                    // An index that is not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own selection.
                    if (newPlaylist.isValidIndex(selectedTrackIndex)) {
                        newPlaylist.setCurrentIndex(selectedTrackIndex);
                    }
                }

                // Update state while we're at it
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private String getSoundTypeName(int soundType) {
        int resourceId;

        // Accepted values are 1 (ringtone), 2 (notification) and 4 (alarm). Any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    private void requestWriteSettingsPermission(final int permissionType,
                                                final int trackIndex) {
        // Stores the pending action before the dialog, so onActivityResult can resume it after the
        // settings screen returns.
        this.pendingPermissionType = permissionType;
        this.pendingPermissionTrack = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go to Manage Write Settings and turn it on
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.lagu.souqylengkap.fullalbum.yamaha"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio451700.this.pendingPermissionType = -1;
                                Audio451700.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio451700.this.pendingPermissionType = -1;
                        Audio451700.this.pendingPermissionTrack = -1;
                    }
                });
    }

    private void showConfirmDialog
            (String msg, DialogInterface.OnClickListener okListener,
             DialogInterface.OnCancelListener onCancel) {
        // The same listener serves both buttons, so the callers tell OK from Cancel by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Synchronizes the cache states of the playlist tracks with the player and the cached files.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio451700 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // When the cache is not enabled, every cached file counts as missing.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (this.activity.audioService != null) {
                    // For a service playing another list, AudioItem.empty() stands in for the
                    // selected track, so no track of this playlist is treated as selected.
                    boolean playingCurrentPlaylist =
                            this.activity.playlist.matches(
                                    this.activity.audioService.getPlaylist());
                    AudioItem selectedTrack =
                            playingCurrentPlaylist ?
                                    this.activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            boolean isSelectedTrack = audioItem.isSameAs(selectedTrack);

                            if (this.activity.cacheService.isCached(cacheKey)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(cacheKey);

                                // Check for missing cached files
                                if (cacheItem.cached) {
                                    boolean fileExists =
                                            storageAvailable &&
                                                    this.activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(cacheKey, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            storageAvailable &&
                                                    this.activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                // This state was read before the updates above, so a track reset
                                // to NONE here is judged by its old state.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable non-live track
                                // starts downloading. A PLAYING or STREAMING mark on a track the
                                // player is not on becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !isSelectedTrack)) {
                                    // Remove the playing status of a track that is not playing
                                    this.activity.cacheService.setItemStatus
                                            (cacheKey, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Reflect the state of the player for the selected track
                            if (playingCurrentPlaylist && isSelectedTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus
                                                (cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus
                                                (cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus
                                            (cacheKey, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player, only check the cached files
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (this.activity.cacheService.isCached(cacheKey)) {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getCacheItem(cacheKey);

                                if (cacheItem.cached) {
                                    boolean fileExists =
                                            storageAvailable &&
                                                    this.activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists =
                                            storageAvailable &&
                                                    this.activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            // Redraws the rows only when the task was not cancelled, something changed, and the
            // activity still has its RecyclerView.
            if (!isCancelled() && playlistChanged && this.activity.recyclerView != null) {
                // Refresh the playlist
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
