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
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the player buttons and its own item and context-menu
 * listener for the PlaylistAdapter, which refreshList creates with this activity passed three
 * times; row taps arrive in onTrackSelected, menu building in onTrackContextMenu and menu picks in
 * onContextItemSelected.
 */
public class Audio451719 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * -1 means not yet set; onCreate fills it from AppNameProvider.getThemeColor only in that
     * case, and the value is later passed to AppNameProvider.getAppName to build the fallback
     * share text.
     */
    int stationId = -1;

    private static boolean debugEnabled = true;
    /**
     * One ParentChecker shared by every instance of this class; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed dialogs: DIALOG_STATION_TRACK is the indeterminate progress dialog whose
     * preparation starts the metadata fetch for pendingTrackItem, and DIALOG_TRACK_INFO shows the
     * fetched fields once showTrackInfo has filled them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STATION_TRACK = 3;

    /**
     * Remember which sound type (context menu group 1, 2 or 3) and which track the user picked
     * while a permission dialog or the system write-settings screen is open; -1 in either means
     * nothing is pending, and each grant, denial, cancel or settings result resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // playlist
    private Playlist playlist;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the instance state and compared against R.string.no_track to decide whether a track title is
     * showing.
     */
    private String statusText;

    /**
     * Starting tint values only; applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces primaryColor when a theme or swatch color is available and
     * then derives accentColor from it.
     */
    private int primaryColor = -536870913;       // color of the player controls and texts
    private int accentColor = -536870913;        // color of the shuffle/repeat indicators
    /**
     * Set only from onToolbarSwatchReady when its background color is not -1, and used as the
     * background of the inflated music controls.
     */
    private int toolbarColor;

    // audio service
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onServiceDisconnected or onStop; callers check it for null rather
     * than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and the next disconnect or onStop;
     * bindRequested marks a bind call already made so onStart does not bind twice, and onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The auto-play request from the launching intent: autoPlayTrack holds the index from the
     * "AutoPlayTrack" extra, -1 for none. Whichever of onServiceConnected and refreshList first
     * finds both a playlist and a service consumes it and resets both fields, so it is tried at
     * most once per activity instance.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    // cache service
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set on connection and cleared on disconnect and in onStop; while false,
     * onStart binds the cache service again.
     */
    private boolean cacheBound;
    private AudioCacheApi pendingCacheItem;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false it removes the item.
     */
    private boolean showShareIcon = true;

    // context menu options
    private boolean showRingtoneOption = true;
    /**
     * Each flag gates both the matching entry added in onTrackContextMenu and its handling in
     * onContextItemSelected, so turning one off hides the option and also ignores a pick of it.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    // receivers for broadcast messages from the services
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A null receiver means it is not registered: onStart registers each one only while null and
     * onStop unregisters and nulls it, so a start/stop pair leaves at most one registration per
     * receiver with the LocalBroadcastManager.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    // for refreshing cached items asynchronously
    private PlaylistCacheSyncTask cacheSyncTask;

    // ui
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListScroll can read the first fully visible row and restoreListScroll can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Views looked up lazily by id and cached; titleView is nulled in playTrackAt and onStop so
     * the next setTitleText finds it again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks make their dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    // delayed action
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    // toasts
    private Toast toast = null;

    // state transitions
    private boolean resumeFlag;

    // track info
    boolean showingTrackInfo;
    /**
     * Track info dialog contents and scroll offset, saved in onSaveInstanceState and read back in
     * onCreate so a recreated activity can show the same dialog; pendingTrackItem is the item
     * whose info is still being fetched and pendingTask the running fetch, cancelled on dialog
     * cancel and in onDestroy.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;

    // uri compared against before fetching html of a live stream
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager service must
     * expand; it decides whether onCreate loads through that service, whether onStop saves the
     * list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    // seek bar
    private SeekBar seekBar;

    /**
     * Connection for AudioService; onServiceConnected reconciles this activity's playlist with the
     * service's one and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so the activity calls service
            // methods directly in addition to sending it intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // service may still be active and playing this list,
            // so we set up based on info from service...
            updatePlayerUi();
            isSeekBarLogging();
            // While the service is paused on this list the blinking time display is stopped, as
            // the Paused branch of AudioServiceReceiver also does.
            if (null != audioService && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }

            // Reconciling needs both sides. If the service holds a non-empty list that does not
            // match this one, neither list changes and the service keeps its own.
            if (null != playlist && null != audioService) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (null != audioPlaylist && audioPlaylist.size() != 0) {
                    // From here on both sides share the service's object, so index and state
                    // changes made by either are seen by the other; the adapter is pointed at the
                    // same object so its rows follow it.
                    if (playlist.matches(audioPlaylist)) {
                        // use the service's copy of the same list
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        // shouldAutoplay returns false, so auto-resume is switched off here and in
                        // the else branch.
                        audioService.setAutoResume(shouldAutoplay());
                        shouldAutoplay();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // no list at all, so use one from this activity
                    audioService.setPlaylist(playlist);
                    // startIndex is reset to 0 every time this class hands a list to the service,
                    // here as in playTrackAt, onClick and the playlist receiver.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(shouldAutoplay());
                }
                shouldAutoplay();
                // check pending auto play
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored preferences first, then the playlist or service modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService and bindRequested keep their values, so
            // onStart does not bind again until onStop has unbound and reset bindRequested.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file is selected and this activity's cache file merged before the
            // sync task starts, so the task runs against what these two calls loaded; a new task
            // is created on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio451719_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            // owner must be set before execute because doInBackground reads the playlist, both
            // services and the recycler view through it.
            cacheSyncTask.owner = Audio451719.this;
            cacheSyncTask.execute();
            shouldAutoplay();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheItem = null;
            shouldAutoplay();
        }
    };

    // blink timer ui handler
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view: starting with blinkVisible false, the first tick
     * hides it, the next shows it, and so on. resetBlink starts the timer and forces the view
     * visible, stopBlink only stops the timer.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                int vis = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets the seek bar and current time once, then reposts itself 1000 ms later only while the
     * service reports playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * "0:00". With no service or no seek bar it returns without reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService)
                return;
            if (null == seekBar) {
                isSeekBarLogging();
                return;
            }

            // update position and queue another step
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String posStr = TimeFormatter.format(position);
                setCurrentTimeText(posStr);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    // fixed flags; most callers ignore the results
    private static boolean isAutoPlayAllowed() {
        return true;
    }

    private static boolean isSeekBarLogging() {
        return false;
    }

    private static boolean isNowPlayingLogging() {
        return true;
    }

    /**
     * shouldAutoplay returns false, so every setAutoResume(shouldAutoplay()) call in this class
     * passes false.
     */
    private static boolean shouldAutoplay() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and every caller in this class passes only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for one item, always wrapped in R.string.listening_to. With a
        // title, the present fields follow in parentheses in the order artist, album, year, joined
        // by ", ", and a link item appends its uri after a space; without a title the uri alone is
        // used, and a null item gives an empty inner text.
        String text = "";
        if (null != item) {
            // compose detailed string for the track
            if (null != item.title && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistAvail = (null != artist) && (artist.length() > 0);
                boolean albumAvail = (null != album) && (album.length() > 0);
                boolean yearAvail = (null != year) && (year.length() > 0);

                // Example: title "T", no artist, album "B" and year "Y" go through the albumAvail
                // branch and give "T (B, Y)"; a title with only artist "A" gives "T (A)".
                text = item.title;
                if (artistAvail || albumAvail || yearAvail) {
                    text += " (";
                    if (artistAvail) {
                        text += artist;
                        if (albumAvail) {
                            text += ", " + album;
                            if (yearAvail) {
                                text += ", " + year;
                            }
                        } else if (yearAvail) {
                            text += ", " + year;
                        }
                    } else if (albumAvail) {
                        text += album;
                        if (yearAvail) {
                            text += ", " + year;
                        }
                    } else if (yearAvail) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isLink()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (null != item.uri && item.uri.length() > 0) {
                // just show the uri
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; the cancel
        // listener covers back presses and outside touches, which reach neither button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(final int type, final int position) {
        // First step of setting a sound where WRITE_SETTINGS must be granted in system settings.
        // The choice is stored first because the flow leaves the activity: OK opens the system
        // screen for this package with request code 50, and onActivityResult picks the stored type
        // and track back up.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        // explain to user why we're asking
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.lagu.souqylengkap.fullalbum.yamaha"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // type is the context menu group, also used as permission request code
    private void checkPermissionThenSetAs(final int type, final int position) {
        // Second step, reached once settings may be written. The choice is stored before any
        // dialog so the rationale dialog and onRequestPermissionsResult can read it; the
        // permission request uses the group number 1, 2 or 3 as its request code, which
        // onRequestPermissionsResult maps back to a sound type.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        // if we don't have permission to write to external storage yet, ask for it...
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
            // if permission was denied previously, explain to user why we're asking
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionType, which equals type here
                                // since it was set on entry to the method.
                                ActivityCompat.requestPermissions(Audio451719.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // first time asking, so just open the standard permission request dialog
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission
                        .WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already held: group 1 sets a ringtone, 2 a notification sound and 3 an
            // alarm sound, while any other group does nothing. The pending choice is cleared at
            // once since no permission callback will follow.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state string
        // and is treated as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAsSound(int position, final int type) {
        // Checks run in order: storage mounted, playlist loaded, index valid, item not a live
        // stream, and for ringtones a telephony stack; each failure shows its own long toast. On
        // success SetRingtoneService gets the item, the playlist folder and the type, and
        // SetRingtoneReceiver shows the message of its RINGTONE_SET or ERROR broadcast.
        Intent intent;
        AudioItem selectedItem;

        if (isExternalStorageMounted()) {
            if (null != playlist) {
                // get selected item
                selectedItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (null != selectedItem) {
                    if (selectedItem.type.isLiveStream()) {
                        // can't set streams as sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // fire up the service that sets the sound
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage to write to
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none. The result hides the ringtone context option and blocks ringtone setting in
        // setAsSound.
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm) {
            // unknown, assume telephony
            result = true;
        } else if (TelephonyManager.PHONE_TYPE_NONE == tm.getPhoneType()) {
            // no telephony
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); on older versions the method returns
        // true, so the sound flow goes straight to the storage permission check.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void loadPlaylistDelayed(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist, passing the maximum
        // age it may have. The reply comes back as PLAYLIST_LOADED, which adopts the list, or
        // PLAYLIST_NOT_LOADED, which starts expandPlaylist.
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.action.LOAD",
                null, this, Audio451719_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME",
                "Audio451719_playlist.json");
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    private void playTrackAt(int position) {
        // The local current index moves first, even when nothing further happens because the
        // adapter or the service is missing. The track is looked up through the adapter so the
        // position matches the rows shown.
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (null != track && null != audioService) {
            // make sure this playlist gets played
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // start service actively playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTitleText look it up again.
            titleView = null;
            // The else branch runs with a service object but no live binding, as after
            // onServiceDisconnected; binding with the same play intent reconnects, and
            // onServiceConnected then refreshes the UI.
            if (serviceBound) {
                updatePlayerUi();
            } else {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Applies a shuffle mode to the local list, the service's list, the indicator and the
        // "PLAYLIST_MODE" preference that getPlaylistModeOrDefault reads; choosing SHUFFLE
        // reshuffles the local list on each call. A null or empty toastMsg shows nothing, which is
        // what the menu callers pass.
        Playlist listFromService;

        // update local playlist mode if we have a playlist loaded
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (null != audioService) {
            listFromService = audioService.getPlaylist();
        } else {
            listFromService = null;
        }

        // update playlist for audio service if there is one
        if (null != listFromService) {
            listFromService.shuffleMode = mode;
            // The service's list is shuffled again only when its play order differs from the local
            // list's, so a list shared by both is shuffled once. With no local list it always counts
            // as different.
            boolean different = (null != playlist) ? !listFromService.hasSameOrder(playlist) : true;
            if (mode == Playlist.ShuffleMode.SHUFFLE && different) {
                listFromService.shuffle();
            }
        }

        // adjust UI for mode
        updateShuffleIcon(mode);

        // save mode to preferences so we load it the right way next time
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastMsg && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The tint shows the mode: SEQUENTIAL and any other value use accentColor, SHUFFLE uses
        // primaryColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != indicator) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // One Toast is created lazily and reused, so a new message replaces the text of the one on
        // screen instead of queuing another; null or empty messages are dropped.
        if (null != msg && msg.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem descendant, submenuparent;
        SubMenu parent, submenu;
        Playlist.RepeatMode repeatMode;

        // check the current shuffle mode
        submenuparent = menu.findItem(R.id.shuffle_mode);
        if (null != submenuparent) {
            submenu = submenuparent.getSubMenu();
            if (null != submenu) {
                parent = submenu;
                Playlist.ShuffleMode mode = getPlaylistModeOrDefault();
                int dude = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                descendant = parent.findItem(dude);
                if (null != descendant) {
                    descendant.setChecked(true);
                }
            }
        }
        submenuparent = menu.findItem(R.id.repeat_mode);
        if (null != submenuparent) {
            submenu = submenuparent.getSubMenu();
            if (null != submenu) {
                parent = submenu;
                repeatMode = getRepeatModeOrDefault();
                int dude = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        dude = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        dude = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                descendant = parent.findItem(dude);
                if (null != descendant) {
                    descendant.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the plain icon, both ending with primaryColor under SRC_IN, so only the tint
        // tells OFF from ALL_TRACKS.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != indicator) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Repeat mode goes to the service, to the local list, to the icon and to the "REPEAT_MODE"
        // preference read by getRepeatModeOrDefault. Unlike shuffle, the service's list object is
        // not touched here.
        if (null != audioService)
            audioService.setRepeatMode(mode);
        if (null != playlist)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // save changes in preferences so we load them up that way next time
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastMsg && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored preferences first, then the playlist or service modes.
        updateShuffleIcon(getPlaylistModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller says playback is on and the service holds a
        // list matching this one; in every other case the play button shows. Both buttons are
        // found lazily and cached.
        boolean playingThisList;

        if (isPlaying && isPlayingThisPlaylist()) {
            playingThisList = true;
        } else {
            playingThisList = false;
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cacheFileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose path from getItemPath
        // exists on disk; it touches the file system and is called from the sync task's background
        // thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean hasNewHtml(String uri) {
        // A null lastBadHtml counts every non-null uri as new, and a null uri is never new.
        // onPrepareDialog uses this to choose between fetching the stream's page and showing
        // fallback info.
        boolean result = null != uri && !uri.equals(lastBadHtml);
        return result;
    }

    private void fillTrackInfo(AudioItem item, LoadResult result) {
        // A result that is null or is the very object LoadResult.empty() returns counts as no
        // data: the title is the item title alone and the server statistics text is empty. Artist,
        // album and year are always cleared and the description comes from the item, so
        // onPrepareDialog hides whichever sections end up empty.
        String shoutcastData;
        if (null != result && result != LoadResult.empty()) {
            String lf = System.getProperty("line.separator");
            // Example: item title "T" and result title "R" give "T", two line separators, then
            // "R"; an empty result title leaves just "T".
            trackInfoTitle = (result.getTitle().length() > 0) ? item.title + lf + lf +
                    result.getTitle() : item.title;

            // listeners and bitrate
            shoutcastData = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lf + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + lf + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + lf + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + lf + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastData = "";
        }
        // The statistics text is five lines joined by the line separator: online when status is
        // non-zero, else offline; current and unique listeners; peak; maximum; and bitrate.
        trackInfoShoutcast = shoutcastData;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The fetch is over, so its task and item are cleared at once; the dialog work is posted
        // through the handler so it runs on the main thread.
        pendingTask = null;
        pendingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_STATION_TRACK) creates and prepares a fresh one.
                    removeDialog(DIALOG_STATION_TRACK);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, since onPrepareDialog fills
                    // the track info views only when it is set; the scroll offset starts at the
                    // top for new content.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // The helper files' track-info paths clear the finished fetch, as showTrackInfo does.
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    // moves position and state from the service playlist to the new one
    private void syncWithServicePlaylist(Playlist newList) {
        // Acts only when a service and a new list exist; both callers have already assigned
        // newList to playlist, so isIdentical compares the service's list with the new list
        // itself.
        if (null != audioService && null != newList) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different list held by the service is left alone, and newList is not
                    // handed over.
                    if (!servicePlaylist.matches(newList)) {
                        return;
                    }
                    // same list, so keep the position
                    int pos = servicePlaylist.getCurrentIndex();
                    // When the service's list has no current index, or its current slot no longer
                    // holds the item the service is playing, that item is searched in the new
                    // list, first by item and then by uri; the result is -1 when nothing is
                    // playing or nothing matches. Example: service index 3, but the playing item
                    // sits at 5 in newList, gives 5.
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos),
                            audioService.getCurrentItem())) {
                        // use service current item
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (null != currentTrack) {
                            pos = newList.indexOf(currentTrack);
                            if (pos == -1) {
                                // fallback uses match by uri
                                pos = newList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An invalid position such as -1 leaves the new list's own index unchanged.
                    if (newList.isValidIndex(pos))
                        newList.setCurrentIndex(pos);
                }
                // set service player state to list
                newList.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, so the new list always ends up in
            // the service in that case.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while scroll and track position use
        // the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        // readPlaylistModePref supplies SEQUENTIAL as the default string, so it returns null only
        // when no preferences object comes back; only then do the playlist, the service and
        // finally SEQUENTIAL take over. A stored string naming no constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = readPlaylistModePref();
        if (null == mode)
            if (null != playlist)
                mode = playlist.shuffleMode;
            else if (null != audioService)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // Same order as for shuffle: stored preference, then playlist, then service, then OFF.
        Playlist.RepeatMode mode = readRepeatModePref();
        if (null == mode)
            if (null != playlist)
                mode = playlist.repeatMode;
            else if (null != audioService)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    private Playlist.ShuffleMode readPlaylistModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode value = (null != prefs) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        return value;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode value = (null != prefs) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        return value;
    }

    private void restoreListScroll() {
        int scrollIndex = 0;
        // Restores the first visible row saved by saveListScroll, 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveListScroll() {
        // Stores the first fully visible row, or 0 when none is fully visible yet, plus the
        // playlist's playback state name and current index when a list is loaded. Called from
        // onPause and before a manual refresh.
        if (null != layoutManager) {
            // get index of first complete item visible
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                // did not find one yet, so use first one
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    edit.putInt("listIndex", position);
                    if (null != playlist) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Finds and caches the seek bar if needed and zeroes it; the current time text is reset
        // even when no seek bar exists.
        if (null == seekBar)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // The service need not be playing; it only has to hold a list that matches this one, so a
        // paused or stopped service still counts.
        return (null != audioService) && (null != playlist)
                && playlist.matches(audioService.getPlaylist());
    }

    private void setTitleText(String text) {
        // statusText is stored before the view lookup, so the text is saved in instance state even
        // when the title view is missing.
        statusText = text;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    private void showRefreshAction() {
        // Before onCreateOptionsMenu has found the item, the request is only recorded;
        // onCreateOptionsMenu calls this again once the item exists, which expands it and clears
        // the flag.
        if (null == refreshMenuItem) {
            progressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    private void hideRefreshAction() {
        // Clears any deferred request too, so a menu created later does not show progress.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * These overrides are hooks read by the base activity: an analytics title and type, parent
     * class names from a resource array, a non-detail screen, a toolbar, no custom window color
     * handling and audio_main as the layout.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio451719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty and without a super call, so nothing runs here when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the recycler view are set up before the saved state is read, since
        // setTitleText and refreshList need them, and the intent's auto-play track is read before
        // the playlist is built or requested. audioService is still null during onCreate, so any
        // auto-play waits for onServiceConnected.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio451719_activity_title);

        // player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            // The stub becomes the music_controls layout; NO_ID keeps the inflated root's own
            // layout id instead of replacing it, and the stub is hidden if inflate returns null.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control is optional in the layout; each button found gets this activity as its
        // listener, and onClick tells them apart by id.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view has no null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppNameProvider.getThemeColor(this);
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when the info dialog was showing or a fetch was pending at
        // save time; it makes the playlist load below pass a maximum age of 0 instead of 24 hours.
        if (null != savedInstanceState) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // "LastBad7Html" must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackItem) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is pushed to the view right away.
            if (null != statusText) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (null != intent) {
            // -1 when the intent carries no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track index can start playback after creation; the generic pending flag
        // starts off.
        autoPlayPending = false;

        // Skipped while the manager service is already loading or expanding, as after a recreation
        // during a load; then only the spinner is restored below.
        if (!Audio451719_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio451719_track_types,
                    R.array.Audio451719_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with track info showing or being fetched, 0 is passed
                // instead.
                loadPlaylistDelayed(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path, source, modes and owner class name here match what expandPlaylist sets
                // for the expandable case.
                builder.path = "Audio451719/playlist_9";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio451719_track_files,
                        R.array.Audio451719_track_titles,
                        R.array.Audio451719_track_descriptions,
                        R.array.Audio451719_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences so the list opens in the mode last picked.
                resourceBuilder.shuffleMode = getPlaylistModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (null == savedInstanceState) {
                // On a fresh start the flags are computed here; after recreation the restored
                // values stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio451719_track_types, R.array.Audio451719_track_files);
            }
            if (Audio451719_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != defaultDisplay) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    // delayed ad load handler
    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container once the base class signals its delayed
        // load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The scroll offset is captured only while
        // the info dialog shows and its view exists; otherwise "TrackInfoScrollY" is not written
        // and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (null != pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                // capture scroll position
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (null != scroller) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // resumeFlag becomes true when the activity is kept across a configuration change and
        // false again in onPause.
        resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog as closed, so it is neither
                                // saved as showing nor refilled.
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
            }
            case DIALOG_STATION_TRACK: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and forgets the item so no info
                // dialog follows; with no task running the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_STATION_TRACK);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog; the track info case fills its views only while
        // showingTrackInfo is true.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of the five sections below follows one rule: heading, divider line and text
                // are visible only when the stored text is non-empty, otherwise all three are
                // GONE. An empty title shows R.string.track_has_no_title instead.
                if (showingTrackInfo && null != trackInfoView) {
                    // set title
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        textView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // set artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // no artist
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // no album
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // no year
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set shoutcast data (listeners and bitrate) if applicable
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // no shoutcast data
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set description if applicable
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // ensure it is scrolled to the read position
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the text has been laid out; it
                            // restores the offset saved across recreation and is applied only when
                            // a description exists.
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // no description
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_STATION_TRACK: {
                // Starting the fetch here means each showDialog(DIALOG_STATION_TRACK) starts one,
                // after the caller has set pendingTrackItem. Live streams with a new uri fetch the
                // stream page, live streams without one get fallback info, assets and other items
                // have their metadata read, and no item just removes the dialog.
                final AudioItem item = pendingTrackItem;
                final boolean stream = (null != item && item.type.isLiveStream());
                if (stream) {
                    // A stream uri equal to lastBadHtml is not fetched again.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // get updated track info from site
                        TrackMetadataListener callback = new TrackMetadataListener(this, item);
                        DataSourceCallbacks htmlTask = new DataSourceCallbacks(callback);
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        // there's no html to parse
                        handler.post(new ShowFallbackTrackInfoRunnable(this, item));
                    }
                } else if (null != item) {
                    pendingTrackItem = item;
                    TrackInfoReadyListener callback = new TrackInfoReadyListener(this, item);
                    // Assets are opened relative to the playlist folder: folder "f" and uri
                    // "t.mp3" give "f/t.mp3"; with no folder or an empty one, the uri is used as
                    // is.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        pendingTask = assetTask;
                        try {
                            String assetPath;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            assetPath = item.uri;
                            if (null != assetFolder && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // unable to open asset
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (null != handler) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                } else if (null != handler) {
                    // Nothing to fetch, so the progress dialog is removed on a later pass of the
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_STATION_TRACK);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // playerType is read afresh from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service
        if (!serviceBound && !bindRequested) {
            // The audio service is bound at most once per start, with the START action and player
            // type 0; BIND_AUTO_CREATE creates it if needed, and onStop undoes the binding.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound whenever it is not connected; its connection starts the
            // cache sync task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // set up filter for the audio service to report status
        if (null == audioServiceReceiver) {
            // The audio service reports state, now-playing text, position, track and error changes
            // through these actions.
            IntentFilter filter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // With no service object yet this shows the empty "no track" state; onServiceConnected
        // calls updatePlayerUi again once bound.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Blinking stops while the activity is not visible.
        stopBlink();

        // save the expanded playlist
        if (playlistExpandable) {
            // An expandable list is saved on each stop unless the manager service is already
            // saving or expanding.
            if (!Audio451719_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled because the cache binding it reads through owner is released
        // just below; a new one starts on the next cache connection.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache bind that onStart made is released, whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

        // This also releases a bind that was requested but never connected; both flags reset so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;

        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback position are saved on every pause.
        saveListScroll();
        resumeFlag = false;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped activity with an expandable list, ads are reset and the manager's
        // stored status decides: EXPANDED re-expands, SAVED reloads with a 24-hour maximum age,
        // and any other status changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio451719_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistDelayed(86400000L);
            }
        }
    }

    private void expandPlaylist() {
        // Starts the manager's EXPAND action. The manager's current playlist is first set to a
        // list carrying this activity's path, source, modes and owner, and the resource array ids
        // tell the service where the tracks come from; SAVE_AFTER_EXPANDING asks it to write the
        // JSON file afterwards. The reply arrives as PLAYLIST_EXPANDED, which hides the spinner
        // shown here.
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio451719_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio451719/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio451719_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio451719_track_files);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio451719_track_titles);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio451719_track_descriptions);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio451719_track_types);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME",
                "Audio451719_playlist.json");
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // start expanding playlist
        startService(intent);
        showRefreshAction();
    }

    // rebinds the list and handles a pending auto-play
    private void refreshList() {
        // Creates the adapter on first use with this activity as its three listeners, otherwise
        // swaps the current list in, then restores the scroll. Auto-play needs both a playlist and
        // a service; without them it stays pending for onServiceConnected.
        boolean sameList;

        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            // no previous list
            int itemLayout = R.layout.audio_list_row_audio451719;
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, itemLayout);
            recyclerView.setAdapter(adapter);
        } else {
            // previous list
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }

        // scroll to previous index
        restoreListScroll();

        if (null == playlist || null == audioService)
            return;

        // auto-play track if we were started with a track to play
        if (autoPlayTrack >= 0) {
            // Auto-play starts only when the service is stopped, or is paused on a different list.
            // A service paused on this same list stays paused. Both flags are cleared either way,
            // so an auto-play request from the intent is tried at most once.
            sameList = playlist.matches(audioService.getPlaylist());
            // Example: autoPlayTrack 2 with the service paused on another list plays track 2; with
            // the service paused on this list nothing plays, but the request is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
            return;
        }

        if (autoPlayPending) {
            sameList = playlist.matches(audioService.getPlaylist());
            // The generic pending flag follows the same rule but starts the first track.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        // The manager's current playlist is set before the SAVE intent so the service saves this
        // list; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.action.SAVE",
                null, this, Audio451719_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME",
                "Audio451719_playlist.json");
        Audio451719_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetBlink() {
        // Needs the current time view already looked up; the view is made visible right after the
        // timer starts.
        if (null == blinkController || null == currentTimeView)
            return;
        blinkController.start();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void stopBlink() {
        if (null != blinkController)
            blinkController.stop();
    }

    // AUDIO SERVICE BROADCAST RECEIVER
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds a list matching this one, so
         * messages about another list never touch this UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String title;
            String action = intent.getAction();

            // ignore anything not about our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE");
                intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing. Preparing shows the new
                // title and the pause button and zeroes progress; Stopped zeroes progress, shows
                // play and blanks a track title; Playing refreshes the whole player UI; Paused
                // shows play and stops blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (null != audioService) {
                            title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it is not already the "no track" text.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        isAutoPlayAllowed();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    default:
                        break;
                }
                // update list of tracks to reflect play/pause icons
                RecyclerView.Adapter adapter;
                // Rows are redrawn after any state change so their play and pause icons follow the
                // service.
                adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // Position defaults to 0 when the extra is missing; the same value drives the
                    // seek bar and the time text.
                    int position = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isSeekBarLogging();
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLogging();
                title = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows R.string.no_track. Otherwise, when the service is
                // stopped and some track title is already shown, the title is blanked instead of
                // replaced.
                if (null != title && title.length() != 0) {
                    // clear the text when stopped and a track text is showing
                    if (null != audioService && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
            } else if (!"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered in onStart but matches none of these branches, so
                // only ERROR gets here; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the controls' color as is; the text color is applied either
        // way, and -1 there makes applyThemeColors derive it from the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        ImageView imageView;
        TextView label;
        int color2;

        // primaryColor comes from textColor, or with -1 from the toolbar_theme attribute; if that
        // attribute resolves to 0, primaryColor keeps its earlier value. accentColor is the
        // theme's inactive variant of primary, or primary itself without a theme. Buttons and
        // texts get primary and the two indicators accent, until updateModeIcons tints the
        // indicators by mode.
        if (-1 == textColor) {
            color2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (0 != color2) {
                color2 = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, color2));
                primaryColor = color2;
            }
        } else {
            primaryColor = textColor;
        }

        accentColor = primaryColor;
        color2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (0 != color2) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, color2),
                    primaryColor);
        }

        // ui
        imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        label = (TextView) findViewById(R.id.track_title);
        if (null != label)
            label.setTextColor(primaryColor);

        label = (TextView) findViewById(R.id.time_current);
        if (null != label)
            label.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        label = (TextView) findViewById(R.id.time_total);
        if (null != label)
            label.setTextColor(primaryColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered for status change and error broadcasts; an error shows its message as a
         * toast, and a null message shows nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldAutoplay();

            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                showToast(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            }

            // Every row is redrawn so the list shows the new cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both outcomes of SetRingtoneService show the service's MESSAGE extra as a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.MESSAGE"));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies: loaded and expanded lists replace the displayed one, a
         * list that could not be loaded is expanded instead, and an expansion error hides the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameList;

            // sameList is computed before playlist is replaced, so it records whether the service
            // had no list or held the list shown until now; a null service gives false. When true,
            // the new list is handed to the service below.
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // does the service hold the list we are showing?
                sameList = (null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().matches(playlist)));

                // load current list with settings from preferences
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist currentList = Audio451719_PlaylistManager.getCurrentPlaylist();
                // If the manager holds no list, nothing changes and the old list stays displayed.
                if (null == currentList) {
                    return;
                }
                playlist = currentList;
                // Stored modes override whatever the loaded file carried.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncWithServicePlaylist(playlist);
                refreshList();
                updateModeIcons();

                // The loaded list is written straight back through the manager.
                savePlaylist();

                if (sameList) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                isAutoPlayAllowed();
                // The UI is refreshed after the hand-over so it reflects the service's state for
                // the new list.
                updatePlayerUi();
                isSeekBarLogging();
                if (null != audioService && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    stopBlink();
                }
                shouldAutoplay();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be loaded, so the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without a save, since expandPlaylist asked the
                // manager to save after expanding.
                sameList = (null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist currentList = Audio451719_PlaylistManager.getCurrentPlaylist();
                if (null != currentList) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldAutoplay();
                }

                // The spinner is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if (!"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451719.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here; the STATUS extra is parsed by valueOf, and only
                // ERROR_EXPANDING hides the spinner.
                String reason = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS");
                if (null != reason) {
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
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

    // Brings the cache state of the playlist's items in line with the files
    // present and with what the audio service is playing.
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; the task reads every field through it.
         */
        Audio451719 owner;

        /**
         * Runs on a background thread. With a service, each cache entry is reconciled with its
         * file and with playback: pinned entries without a file, or with auto caching off, are
         * unpinned; downloaded entries are pinned or return to NONE; queued downloadable non-live
         * items start downloading when auto download is on; stale PLAYING or STREAMING entries
         * become STOPPED; and the service's current track gets STREAMING, PLAYING or PAUSED.
         * Without a service only the pin reconciliation runs.
         */
        @Override
        protected Boolean doInBackground(Void... none) {
            boolean changesMade = false;
            Playlist theList = owner.playlist;
            if (null != theList && null != owner.audioCacheService) {
                boolean autoCaching = CacheSettings.isCacheEnabled();
                boolean autoDownloading = CacheSettings.isAutoDownload();
                if (null != owner.audioService) {
                    // When the service holds another list, currentItem is the empty item, so no
                    // row counts as the current track.
                    boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = (sameList) ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int cnt = owner.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null == item)
                            continue;

                        String uri = item.uri;
                        boolean matchesTrack = item.isSameAs(currentItem);
                        if (owner.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // unpin if the file is no longer available
                                if (!(autoCaching && owner.cacheFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changesMade = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // update status based on the file state
                                if (autoCaching && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                // if this item is a non-live stream, start the download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !matchesTrack)) {
                                // no longer playing this one
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changesMade = true;
                            }
                        }
                        // set status as playing/paused/streaming as appropriate
                        if (sameList && matchesTrack) {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // Neither playing nor paused: the current item's entry is left as
                                // is and the loop moves on.
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setItemStatus(uri, newState);
                            changesMade = true;
                        }
                    }
                } else {
                    int cnt = owner.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null == item)
                            continue;

                        String uri = item.uri;
                        if (owner.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // Here changesMade is set for each unpinned entry and each downloaded
                            // entry that is pinned or reset; for example, a downloaded entry whose
                            // file exists with auto caching on becomes pinned.
                            if (cacheItem.cached) {
                                // unpin if the file is no longer available
                                if (autoCaching && owner.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // update status based on the file state
                                if (autoCaching && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changesMade = true;
                        }
                    }
                }
            }

            return changesMade;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; rows redraw only when something changed and the task was
            // not cancelled. result cannot be null because doInBackground boxes a primitive.
            boolean changes = result.booleanValue();
            if (!isCancelled() && changes && null != owner.recyclerView) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // AUDIO CONTROLS/INFORMATION UI HANDLERS
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call and nothing happens without it. With no
        // service, or a service holding another list, the player shows an empty, disabled state
        // titled "no track". Otherwise the seek bar is enabled and, when the service has a track,
        // set from its duration and position.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null == seekBar)
            return;
        else if (null == audioService || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
            return;
        } else {
            // enable seek bar
            seekBar.setEnabled(true);
            // The title is replaced only when the cached title view is null, as after playTrackAt
            // or onStop, or when no track title is showing. Positions and durations of -1 display
            // "0:00", and the progress loop starts only while playing.
            if (audioService.hasTrack()) {
                // set duration
                seekBar.setMax(audioService.getDuration());

                // set current text
                if (null == titleView || null == statusText ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTitleText(title);
                }

                // set position if track, otherwise start over
                String posStr;
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    posStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    posStr = "0:00";
                }
                setCurrentTimeText(posStr);

                // set duration
                String durStr;
                int duration = audioService.getDuration();
                if (duration != -1) {
                    durStr = TimeFormatter.format(duration);
                } else {
                    durStr = "0:00";
                }
                setTotalTimeText(durStr);

                // kick off progress update task
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every call. Only user drags seek, and only
            // while the service holds this list; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && null != audioService) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String posStr = TimeFormatter.format(progress);
                        setCurrentTimeText(posStr);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept only while needRefreshAction is set; a progress request made
        // before the menu existed is carried out now through showRefreshAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // add refresh indicator if needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle picks leave result false, so the base class also receives them; repeat picks act
        // only with a loaded playlist.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text unless it is the "no track"
                // text, adding the current item's uri for links, then the local list's current
                // item, and finally the app name. Example: now playing "X" on a link item with uri
                // U gives listening_to("X") followed by " U".
                if (null != audioService && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (null != currentTrack && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isLink()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    text = buildNowPlayingText(track);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameProvider.getAppName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only tells the user there is no current track; the list does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.stop: {
                if (null != audioService)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll is saved before the list is rebuilt by expansion.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }
        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    // context menu; groups 1-3 also serve as permission request codes
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackPos) {
        // Each menu item's id is the track position and its group the action: 6 track info, 1
        // ringtone (only with telephony), 2 notification, 3 alarm, 4 share. An invalid position
        // adds nothing; a null item still gets the sound and share options under a generic header.
        if (null != playlist && playlist.isValidIndex(trackPos)) {
            // menu header is name of selected file
            AudioItem track = playlist.getItem(trackPos);
            if (null != track) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackPos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtone option if we have a telephony stack
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, trackPos, 0, R.string.audio_context_menu_ringtone);
            }

            // notification sound option
            if (showNotificationOption) {
                menu.add(2, trackPos, 0, R.string.audio_context_menu_notification_sound);
            }

            // alarm sound option
            if (showAlarmOption) {
                menu.add(3, trackPos, 0, R.string.audio_context_menu_alarm_sound);
            }

            // share option
            if (showShareOption) {
                menu.add(4, trackPos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index; -1 and unlisted groups go to the base class. Groups 1
     * to 3 start the sound flow (settings permission, then storage permission, then setAsSound), 4
     * shares, 6 opens track info, and 11 to 19 play, pause, stop, replay, download, cancel or
     * delete for that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the context menu item id holds the track position
        int trackIndex = item.getItemId(), type;
        Intent intent = null;
        if (-1 != trackIndex) {
            boolean logEvent = false;
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        // WRITE_SETTINGS comes first; once it is held, the storage permission is
                        // checked next.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, trackIndex);
                        } else {
                            checkPermissionThenSetAs(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, trackIndex);
                        } else {
                            checkPermissionThenSetAs(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, trackIndex);
                        } else {
                            checkPermissionThenSetAs(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // share
                    if (showShareOption) {
                        if (null != playlist) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (null != track) {
                                String text = buildNowPlayingText(track);
                                // The app name fallback applies only when buildNowPlayingText
                                // returns an empty string.
                                if (0 == text.length()) {
                                    String appName = AppNameProvider.getAppName(this, stationId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                type = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, type, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            type = R.string.error_no_playlist;
                            Toast.makeText(this, type, Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (null != item2) {
                            // The item must be stored before showDialog because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackItem = item2;
                            showDialog(DIALOG_STATION_TRACK);
                        }
                    }
                    break;
                case 11:
                    // download and play
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items can be downloaded.
                        if (null != item2 && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Fresh ids from IdGenerator become the request codes of the two
                            // PendingIntents, so each pick gets its own PendingIntent instead of
                            // matching an earlier one built from an equal intent.
                            int intentId = IdGenerator.next();
                            Playlist list = playlist;
                            String musicTitle = item2.title;
                            intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                            if (null != list) {
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID",
                                        list.id);
                            }
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio451719_PlaylistManager.getPrefix());
                            if (null != musicTitle && !musicTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TITLE", musicTitle);
                            }

                            Intent loadIntent;
                            loadIntent = Audio451719_PlaylistManager.createLoadIntent(this,
                                    "Audio451719_playlist.json");
                            // The playlist load intent travels inside the play intent as a
                            // PendingIntent extra.
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentId, intent, 0);
                            if (null == pendingPlayIntent) {
                                type = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, type, Toast.LENGTH_LONG).show();
                            } else {
                                // Without a bound cache service the download goes out as a
                                // DOWNLOAD intent carrying AUTOPLAY and the play PendingIntent;
                                // with one, download is called directly with the same
                                // PendingIntent.
                                if (null == audioCacheService) {
                                    intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(item2.uri, false, true,
                                            pendingPlayIntent);
                                }
                                logEvent = true;
                            }
                        }
                    }
                    break;
                case 12:
                    // download only
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (null != item2 && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Download only: the same bound/unbound split, with AUTOPLAY false on
                            // the intent path.
                            if (null == audioCacheService) {
                                intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(item2.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if (null != playlist && null != audioCacheService) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (null != item2) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    // play
                    playTrackAt(trackIndex);
                    logEvent = true;
                    break;
                case 16:
                    // pause
                    if (null != audioService && null != playlist
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Pause and stop act only when the service holds this list and the picked
                        // track is its current one.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // stop
                    if (null != audioService && null != playlist
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // replay from the start
                    if (null != audioService && null != playlist) {
                        // When the track is the service's current one in this list, playback seeks
                        // to 0 and the cached size is reset; otherwise only the cached size is
                        // reset, and only with a bound cache service. Rows redraw after either.
                        boolean needsRefresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            }
                            needsRefresh = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // delete cached file
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (null != item2) {
                            // Without a bound cache service the delete goes out as a DELETE
                            // intent; with one it is called directly.
                            if (null == audioCacheService) {
                                intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", item2.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item2.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            if (logEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackSelected(int pos) {
        // Negative positions from the adapter are ignored.
        if (pos < 0)
            return;
        playTrackAt(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups; the first grant result decides, and an
        // empty array, as from an interrupted request, counts as denied. The stored track index is
        // used since the callback carries none, and the pending choice is cleared for every
        // request code, including those passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. The permission is checked again and resultCode is not
        // consulted; when granted with a choice still pending, the flow continues with the storage
        // permission check, otherwise the choice is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkPermissionThenSetAs(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the service reference dropped; binding and
        // receivers were already released in onStop.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            // Play hands this list to the service and starts it at the local current index; a list
            // with no current index passes getCurrentIndex's value unchanged, and no list passes
            // 0.
            if (id == R.id.play) {
                if (null != audioService) {
                    // play prepared list
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // use playlist index if we have one
                    int cidx = 0;
                    if (null != playlist)
                        cidx = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", cidx);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it holds this list; otherwise they only
                // move the local current index and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String msg;
                // The toggle reads the stored mode: SEQUENTIAL turns shuffle on, anything else
                // turns it off, and the toast says which.
                Playlist.ShuffleMode mode = getPlaylistModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, msg);
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                String msg;
                switch (mode) {
                    case OFF:
                        // turn on repeat-one
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;
                    case ONE_TRACK:
                        // turn on repeat-all mode
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;
                    case ALL_TRACKS:
                        // turn off repeat mode
                        mode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
