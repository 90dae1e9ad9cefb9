/*
 * Shows one bundled audio collection as a playlist and mirrors a bound AudioService in a control
 * bar of play, pause, seek, shuffle and repeat. The playlist is built from resource arrays in
 * onCreate, or comes from Audio375787_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * replace the playlist field and pass it on through syncServicePlaylist. onStart binds the player
 * and cache services and registers four local receivers; onStop undoes all of it. Every use of
 * audioService must therefore allow null. The track context menu leads to track info dialogs,
 * sound settings behind a permission chain, sharing and cache actions, and CacheSyncTask matches
 * cache flags to the files on disk.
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
 * The activity is its own click listener for the control bar buttons and its own item and
 * context-menu listener for the PlaylistAdapter rows, so row taps reach onTrackSelected and long
 * presses reach onTrackContextMenu. Within onTrackContextMenu, the menu group chosen for each
 * entry is the value that onContextItemSelected switches on, and the menu item id carries the
 * track index.
 */
public class Audio375787 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Must match the menu group used for the track info entry in onTrackContextMenu.
     */
    private static final int ITEM_CONTEXT_SHOW_TRACK_INFO = 6;
    /**
     * Ids passed to showDialog and removeDialog. The progress id makes onPrepareDialog start the
     * metadata fetch, and the finished fetch swaps that dialog for the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * The keys from here down to LAST_BAD_HTML name entries that onSaveInstanceState writes and
     * onCreate reads back. EXTRA_AUTOPLAY_TRACK and EXTRA_FROM_NOTIFICATION are read from the
     * launching Intent instead. Changing a key string drops any state saved under the old one.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the fixed tag "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color of the control bar, set from onToolbarSwatchReady when it gets a color
     * other than -1.
     */
    private int toolbarColor;
    /**
     * The last text handed to setTrackTitle, kept even when the view is missing. Other code
     * compares it with the no_track string to decide whether a real title is already showing, and
     * it is saved across recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It stays null
     * until the first connection, so every caller checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect and in onStop. onStart binds
     * only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A fresh task is started on each cache connection and cancelled in onStop, so a scan never
     * outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    /**
     * The info dialog's content. These fields are package-private so that callbacks outside the
     * activity instance can set them, and all of them are saved in the instance state so a
     * recreated dialog shows the same text.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The track whose info is being fetched. Non-null means the progress dialog is pending; it is
     * saved as a Parcelable, so after recreation onCreate treats the dialog as still showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. Cancelling the progress dialog and onDestroy cancel it through
     * this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URI that isNewHtml rejects, restored from the instance state. It is volatile, so
     * a write from any thread is seen when the UI thread reads it.
     */
    volatile String lastFailedHtml;
    /**
     * True when the playlist is managed by Audio375787_PlaylistManager, loaded, expanded and saved
     * through it, rather than built directly from resources. It decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until onCreateOptionsMenu runs with the refresh action kept, and
     * reset to null when that action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu replays it and onSaveInstanceState keeps it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable playlists and
     * restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show. The dialog's OK button and its cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It can differ from the service's list;
     * isPlayingCurrentPlaylist compares the two, and most playback actions apply only when they
     * match.
     */
    private Playlist playlist;
    private AudioCacheApi cacheConnectionHolder;
    /**
     * Views are looked up lazily and cached. onStop clears seekBar and trackTitleView, and
     * playTrack clears trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it from AppNameProvider.getThemeColor. It is then passed to
     * AppNameProvider.getAppName for the share text used when no track text is available.
     */
    int appIconIndex = -1;
    /**
     * Carry a ringtone request across the permission dialog and the write-settings screen. -1
     * means nothing is pending, and codes 1, 2 and 3 stand for ringtone, notification sound and
     * alarm sound.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Icon and text tints for the control bar. These start values hold until applyThemeColors
     * replaces them; the shuffle and repeat indicators use activeTint when a mode is on and
     * inactiveTint when it is off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches that decide which context menu entries onTrackContextMenu adds and which
     * ones onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on that thread; the dialog work in
     * showTrackInfo and onPrepareDialog goes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotationIndex = -1;
    /**
     * Track index from the launch Intent's AutoPlayTrack extra, -1 when absent. It is used once,
     * by whichever of onServiceConnected or refreshPlaylistView has both a playlist and a service
     * first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Connecting refreshes the controls, reconciles the activity's
     * playlist with the service's playlist and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; get() can give null, which is why the
            // code after it checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Runs before the playlists are reconciled, so the controls show the service's state
            // as soon as it is reachable.
            refreshPlaybackUi();
            // A session found paused on this list resumes blinking the time label, as the Paused
            // broadcast would have done.
            if(audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // With an empty service, the service takes this activity's list. With a matching one,
            // the activity takes the service's object and gives it to the adapter, so both sides
            // share one current index and playback state. Any other service list is left playing
            // as it is.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if(playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit AutoPlayTrack index wins over pendingAutoStart, which starts track
                // 0, and both are cleared so the start happens only once per connection.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if(pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }
            // The indicators are redrawn after connecting because getShuffleMode and getRepeatMode
            // can fall back to the playlist or the service.
            Playlist.ShuffleMode sm = getShuffleMode();
            updateShuffleIndicator(sm);
            Playlist.RepeatMode rm = getRepeatMode();
            updateRepeatIndicator(rm);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Connecting loads the cache data and then starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;
            // The file is selected before the merge, and the sync task starts only after both
            // calls, so the scan reads the merged state.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio375787_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this field in doInBackground, so it must be set
            // before execute.
            cacheSyncTask.activity = Audio375787.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheConnectionHolder = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label. blinkVisible starts false, so the first tick after start
            // hides the label and the second shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time label to the service's position once a second. Each run
     * posts the next one only while the service is still playing, so the loop stops by itself on
     * pause or stop; refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int playPos = audioService.getCurrentPosition();
                    // A position of -1 means there is none; the label then shows "0:00".
                    if(playPos != -1) {
                        seekBar.setProgress(playPos);
                        setCurrentTime(TimeFormatter.format(playPos));
                    } else {
                        seekBar.setProgress(playPos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from a track's title, with any of artist, album and year in brackets, and
     * any link URI at the end, all wrapped in the listening_to string. With title "Song", artist
     * "A" and album "B" it gives "Song (A, B)". A link item then adds " " and its uri. A track
     * with no title gives only its uri.
     */
    private String buildListeningText(AudioItem aitem) {
        String msg = "";
        if(aitem != null) {
            if(aitem.title != null && aitem.title.length() > 0) {
                boolean hasArtist = aitem.artist != null && aitem.artist.length() > 0;
                boolean hasAlbum = aitem.album != null && aitem.album.length() > 0;
                boolean hasYear = aitem.year != null && aitem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    msg = aitem.title + " (";
                    if(hasArtist) {
                        msg += aitem.artist;
                        if(hasAlbum) {
                            msg += ", " + aitem.album;
                        }
                        if(hasYear) {
                            msg += ", " + aitem.year;
                        }
                    } else if(hasAlbum) {
                        msg += aitem.album;
                        if(hasYear) {
                            msg += ", " + aitem.year;
                        }
                    } else if(hasYear) {
                        msg += aitem.year;
                    }
                    msg += ")";
                } else {
                    msg = aitem.title;
                }
                // Links append their URI after the text, separated by a space.
                if(aitem.isLink()) {
                    if(msg.length() > 0) {
                        msg += " ";
                    }
                    msg += aitem.uri;
                }
            } else {
                if(aitem.uri != null && aitem.uri.length() > 0) {
                    msg = aitem.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Last step of setting a sound, reached once write-settings access is in place. With the
     * storage permission already granted it runs setRingtoneForItem at once and clears the pending
     * values. Otherwise it asks for the permission, first through a rationale dialog when the
     * system says one is due, and onRequestPermissionsResult finishes the request.
     */
    private void requestWriteStorageAndSetRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Request codes 1, 2 and 3 map to the three RingtoneManager types; any other code
            // changes nothing, but the pending values are still cleared.
            switch(requestCode) {
                case 1:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonCallback = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request reuses pendingRequestCode as its request
                                // code, so onRequestPermissionsResult can tell which sound type
                                // was asked for.
                                ActivityCompat.requestPermissions(Audio375787.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            // Cancel, back and any other button drop the pending request, so a
                            // later permission result does not act on a stale index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(text, buttonCallback, cancelCallback);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second one starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.action.LOAD", null, this, Audio375787_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio375787_playlist.json");
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for the dialog. An empty result is recognized by comparing it with the
     * same object LoadResult.empty() returns. A non-empty stream result adds its title after a
     * blank line, so "Radio" with stream title "Now" gives "Radio", a blank line, then "Now". It
     * also fills five lines of status, listeners, peak, maximum and bitrate. Artist, album and
     * year are always emptied here.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // The listener counts are boxed with Integer.valueOf because they are passed as format
            // arguments to getString.
            infoTitle = result.getTitle().length() > 0 ? item.title + separator + separator + result.getTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Ends a metadata fetch. The task state is cleared at once, and the dialog swap is posted to
     * handler, so it runs on the activity's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never show together and the next fetch gets a new progress dialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the inactive tint. SHUFFLE keeps the current
     * drawable and applies the active tint. Any other value gets the inactive look and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(view != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, shuffling each when the mode
     * is SHUFFLE. It then redraws the indicator, stores the mode name under PLAYLIST_MODE for
     * getShuffleMode, and shows the label if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the list just
                // shuffled, so a list that onServiceConnected made shared between both sides is
                // not shuffled a second time.
                boolean sameTracks = false;
                if(playlist != null) {
                    sameTracks = servicePlaylist.hasSameOrder(playlist);
                }
                if(!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. The
     * tint at the end is inactive for OFF and active otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the playlist, redraws the indicator, and stores the name
     * under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonCallback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, buttonCallback).setNegativeButton(android.R.string.cancel, buttonCallback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this list, so the bar shows play when another list is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean canPlay = playing && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(canPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(canPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI and for the one stored in lastFailedHtml, which
     * MetadataDownloadListener sets.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * First step of setting a sound when write-settings access is missing. It records the request,
     * asks for confirmation, and on OK opens the system screen for this package with request code
     * 50; onActivityResult picks the chain up again from there.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonCallback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open on this app's entry instead
                        // of the full list.
                        intent.setData(Uri.parse("package:com.mivorio.lagu.souqylengkap.fullalbum.yamaha"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(text, buttonCallback, cancelCallback);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is neither identical to the current field nor matching the new
        // list, the method returns and the service keeps the list it is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when the item there is the one
                    // the service is playing. Otherwise the playing item is found in the new list
                    // by item, then by URI. For example, a new list where that track moved from 3
                    // to 5 still selects 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service already had a list, so the new
                // list shows the service's state, such as Paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing; this is what lets receivers pass an extra that may be
     * missing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colors the control bar. A toolbarColor of -1 means no color is known, so the text color of
     * the toolbar theme is used. If that theme attribute is 0, activeTint keeps its earlier value.
     * The inactive tint is derived from the theme and the active one; play, pause, previous, next,
     * the title and both times get the active tint, and the two mode indicators start in the
     * inactive one.
     */
    private void applyThemeColors(int toolbarColor) {

        if(toolbarColor == -1) {
            int togglebar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (togglebar_theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, togglebar_theme));
                activeTint = toolbarColor;
            }
        } else {
            activeTint = toolbarColor;
        }

        // inactiveTint starts equal to activeTint, so without a toolbar theme both indicators show
        // in the active color.
        inactiveTint = activeTint;
        int togglebar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (togglebar_theme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, togglebar_theme), activeTint);
        }

        ImageView play_button = (ImageView) findViewById(R.id.play);
        if (play_button != null) {
            play_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_button = (ImageView) findViewById(R.id.pause);
        if (pause_button != null) {
            pause_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView ttitle = (TextView) findViewById(R.id.track_title);
        if (ttitle != null) {
            ttitle.setTextColor(activeTint);
        }

        TextView tcurr = (TextView) findViewById(R.id.time_current);
        if (tcurr != null) {
            tcurr.setTextColor(activeTint);
        }

        ImageView prev_button = (ImageView) findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next_button = (ImageView) findViewById(R.id.next);
        if (next_button != null) {
            next_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle_indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeTint);
        }

    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index with an item, not a
     * live stream, and, for the ringtone type only, a phone radio. Each failure shows a long toast
     * and stops. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and its outcome comes back through SetRingtoneReceiver.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(Audio375787.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only the ringtone is refused there.
                    if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio375787.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio375787.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio375787.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio375787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio375787.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a row: it moves the playlist's current index, hands the list to the service and sends
     * the play action with the index. Nothing happens without both an adapter item and a service.
     */
    private void playTrack(int id) {
        if(playlist != null) {
            playlist.setCurrentIndex(id);
        }
        // The item is read through the adapter, not the playlist, so the index must refer to the
        // adapter's rows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(id) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", id);

            startService(intent);

            // Clearing the cached title view forces setTrackTitle to look it up again, so the next
            // title lands in the current layout.
            trackTitleView = null;
            // Not being bound means no connection has arrived since the last onStop, so the same
            // play intent is used to bind. Otherwise the controls are refreshed at once.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always gives "audio_event". Its callers throw the result away, together with the value of
     * getActivityTitleForAnalytics.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the display name that the failure toasts use. Only the three RingtoneManager types are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into
     * onSaveInstanceState and back into onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the PlaylistManager service. An empty
     * playlist carrying the current modes is registered first as the manager's current playlist.
     * Then the EXPAND intent carries the four array ids and asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and both of those stop the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio375787_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio375787/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio375787_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio375787_track_files);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio375787_track_titles);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio375787_track_descriptions);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio375787_track_types);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio375787_playlist.json");
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter only the first time and swapping its
     * playlist afterwards. It then restores the saved scroll position and runs any autoplay that
     * is waiting.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio375787));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or is paused on a different list.
                // A session paused on this same list is not restarted. The requested track is
                // dropped in every case.
                if(audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay index or pendingAutoStart there is nothing more to do; the
                // return comes before pendingAutoStart is cleared, which leaves it false.
                if(!pendingAutoStart) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            pendingAutoStart = false;
        }
    }

    /**
     * A fixed preference file for the shuffle and repeat modes, kept apart from the activity's own
     * getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode.  If one was loaded from preferences, it takes
     * priority.  Otherwise the mode of a Playlist object owned by this object is
     * checked, if it has one.  When neither is available, the state of the
     * AudioService is checked.
     *
     * @return A Playlist.RepeatMode value
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the current shuffle mode.  If one was loaded from preferences, it takes
     * priority.  Otherwise the mode of a Playlist object owned by this object is
     * checked, if it has one.  When neither is available, the state of the
     * AudioService is checked.
     *
     * @return A Playlist.ShuffleMode value
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The default OFF is passed to getString, so whenever the preference file is available the
     * result is non-null. The fallbacks in getRepeatMode are then used only when getPrefs gives
     * null. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Try to load the repeat mode directly from the preferences.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Works like loadRepeatMode, with SEQUENTIAL as the default, so a stored mode always wins over
     * the playlist's or the service's mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Try to load the shuffle mode directly from the preferences.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the row index saved by saveListState, defaulting to 0, and scrolls the list to it.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row; NO_POSITION, for an empty list or one with no row
     * fully visible, is saved as 0. The playlist's playback state and current index are stored in
     * the same commit.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True when a service is bound whose list matches the activity's list, whether it is playing,
     * paused or stopped; most playback actions check this before they reach the service.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings access exists only from API 23 (M); earlier versions report true, so
     * the write-settings step is skipped there.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A phone type of NONE means no telephony; when the system gives no TelephonyManager the
     * device is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Without a menu item to animate, the request is kept in progressPending, and
     * onCreateOptionsMenu starts the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a finished refresh is not replayed
     * when the menu is built later.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up again every time
     * because onStop clears it. When the service holds this list the bar is enabled, sized to the
     * duration and positioned, and the update loop is restarted if playing. Otherwise everything
     * is reset to zero and no_track and the blinking stops.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            boolean canPlay = audioService != null && isPlayingCurrentPlaylist();
            if(canPlay) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is showing
                    // yet or the title is no_track, so text from a NOW_PLAYING broadcast is not
                    // overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playPos = audioService.getCurrentPosition();
                    if(playPos != -1) {
                        seekBar.setProgress(playPos);
                        String currTime = TimeFormatter.format(playPos);
                        setCurrentTime(currTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    // A duration of -1 means none is known, and the total then reads "0:00".
                    if(duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list;
                        // the label follows the thumb in either case. Progress changes made in
                        // code pass fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String dispTime = TimeFormatter.format(progress);
                            setCurrentTime(dispTime);
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Every row is redrawn so no row keeps showing a playing or paused marker for this
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is registered as the manager's current playlist before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.action.SAVE", null, this, Audio375787_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio375787_playlist.json");
        Audio375787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is made visible again after stopping, since the timer may have stopped on a tick
     * that hid it. Nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int id) {
        // Negative ids, such as a row without a position, are ignored.
        if(id < 0) {
            return;
        }
        playTrack(id);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id chooses the action in
     * onContextItemSelected: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4 share. The item
     * id carries the track index. A position without an item gets a generic header and no info
     * entry, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int id) {
        if(playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasPhoneService()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio375787_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // The tag "material" is the one thing passed to the shared checker.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * When access was granted, the storage step runs with the saved request; when it was not, the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    // pendingRequestCode and pendingTrackIndex will be reset by requestWriteStorageAndSetRingtone()
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's list to the service and starts it at the
     * current index, or 0 without a playlist. Pause and stop go straight to the service. Previous
     * and next go through the service only while it plays this list; otherwise they just move the
     * selection in the playlist and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, and the repeat button cycles
                // OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                switch(getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the track index set in onTrackContextMenu. -1 means no track.
        int pos = item.getItemId();
        if(pos != -1) {
            // Groups 1 to 4 and 6 match the entries that onTrackContextMenu adds. Groups 11 to 19
            // are cache and playback actions for one track, and any other group goes to the
            // superclass.
            switch(item.getGroupId()) {
                case ITEM_CONTEXT_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            trackInfoItem = track;
                            // Only the progress dialog is shown here; onPrepareDialog reads
                            // trackInfoItem and starts the fetch.
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Each sound type first needs write-settings access. Without it the
                        // request goes through requestWriteSettings and the system screen, and
                        // with it straight to the storage permission step.
                        if(canWriteSettings()) {
                            requestWriteStorageAndSetRingtone(1, pos);
                        } else {
                            requestWriteSettings(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if(canWriteSettings()) {
                            requestWriteStorageAndSetRingtone(2, pos);
                        } else {
                            requestWriteSettings(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if(canWriteSettings()) {
                            requestWriteStorageAndSetRingtone(3, pos);
                        } else {
                            requestWriteSettings(3, pos);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem aitem = playlist.getItem(pos);
                            if (aitem != null) {
                                String msg = buildListeningText(aitem);
                                // Falls back to a message naming the app when the built text is
                                // empty.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppNameProvider.getAppName(this, appIconIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Audio375787.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio375787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(pos);
                        // Group 11 downloads a track and then plays it. It is allowed only for
                        // downloadable items that are not live streams.
                        if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                            // A fresh request code for each download keeps the PendingIntents
                            // apart; PendingIntent.getService with flags 0 returns the existing
                            // one, with its old extras, when an equal intent is registered under
                            // the same code.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = aitem.title;

                            Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY", null, Audio375787.this, AudioService.class);
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", pos);
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_MANAGER_PREFIX", Audio375787_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio375787_PlaylistManager.createLoadIntent(Audio375787.this, "Audio375787_playlist.json");
                            // The play intent also carries a PendingIntent that reloads the
                            // playlist file, with its own fresh request code.
                            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio375787.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(Audio375787.this, requestId, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Without one, the same
                                // request goes out as a DOWNLOAD intent with autoplay on and the
                                // play PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(aitem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", aitem.uri);
                                    downloadIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio375787.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(pos);
                        if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                            // Group 12 downloads without playing afterwards, through the bound
                            // service when there is one or through a DOWNLOAD intent otherwise.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", aitem.uri);
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(aitem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download and needs the bound cache service; without it
                    // the tap does nothing but still counts as handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem aitem = playlist.getItem(pos);
                        if (aitem != null) {
                            audioCacheService.cancelDownload(aitem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the tapped row is the current track
                    // of the list the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio375787.this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio375787.this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 rewinds the current track of the playing list to 0 and resets its
                    // cached size to 0. For any other track only the size is reset, which needs
                    // the cache service. The rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean selectionCleared = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(pos), 0);
                            }
                            selectionCleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(pos), 0);
                            selectionCleared = true;
                        }
                        if (selectionCleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(pos);
                        if (aitem != null) {
                            // Group 19 deletes the cached file, through the bound service or
                            // through a DELETE intent when there is none.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", aitem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(aitem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle instanceState)
    {
        super.onCreate(instanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio375787_activity_title);

        // The control bar is inflated into a ViewStub. With NO_ID the inflated root keeps the id
        // from its own layout, and a failed inflation hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if(inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The RecyclerView is required; the code after this uses it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appIconIndex == -1) {
            appIconIndex = AppNameProvider.getThemeColor(this);
        }

        boolean showingInfo;
        // A saved trackInfoItem means a fetch was running at recreation. showingInfo then counts
        // as true, so the playlist below is loaded with a max age of 0.
        if(instanceState != null) {
            showingInfo = instanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastFailedHtml = instanceState.getString(LAST_BAD_HTML);

            trackInfoItem = (AudioItem) instanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            infoTitle = instanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = instanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = instanceState.getString(TRACK_INFO_ARTIST);
            infoYear = instanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = instanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = instanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = instanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = instanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = instanceState.getBoolean(START_PROGRESS);
            needRefreshAction = instanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = instanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null) {
            // The autoplay index is read on every creation; refreshPlaylistView or
            // onServiceConnected uses it and resets it.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingAutoStart = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built from the resource arrays right away and shown.
        if(!Audio375787_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio375787_track_types, R.array.Audio375787_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Cached playlist may be up to one day old unless the track info dialog is being restored.
                long maxAge = 86400000L;
                if(showingTrackInfo || showingInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio375787/playlist_3";

                // fromResources returns the builder to use from then on, so the result is assigned
                // back before the source and modes are set.
                expander = expander.fromResources(this,
                        R.array.Audio375787_track_files,
                        R.array.Audio375787_track_titles,
                        R.array.Audio375787_track_descriptions,
                        R.array.Audio375787_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy no new request is made; the broadcast of the
            // running request fills the list. The flags are worked out only on a fresh start,
            // since a restored state already holds them.
            if(instanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio375787_track_types, R.array.Audio375787_track_files);
            }
            // An expansion in progress gets its animation back, or has it deferred until the menu
            // exists.
            if(Audio375787_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager scr_man = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = scr_man.getDefaultDisplay();
        if(display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 derives the tints from the theme until onToolbarSwatchReady supplies the toolbar
        // colors.
        applyThemeColors(-1);

    }

    /**
     * Dialogs are built once per id and reused until removeDialog; showTrackInfo removes the
     * progress dialog each time, so each fetch gets a fresh one. Both ways of closing the info
     * dialog clear showingTrackInfo, and cancelling the progress dialog cancels the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio375787.this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio375787.this)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves trackInfoItem and the dialog
                        // registration as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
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

        // The share entry is always shown as an action with the share icon; when sharing is off it
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists. Keeping its MenuItem lets
        // startRefreshAnimation expand its action view, and a pending animation is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so it cannot post dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            // This entry only shows a toast; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The scroll position is saved before expanding, so the rebuilt list can scroll back
            // to the same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // The share text prefers the service's now-playing text, followed by the link URI for
            // link items. Without a service track it uses the playlist's current item, and with
            // neither it names the app.
            case R.id.share:
                String msg = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem aitem = audioService.getCurrentItem();
                    if(aitem != null && aitem.isLink()) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += aitem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem aitem = playlist.getCurrentItem();
                    msg = buildListeningText(aitem);
                }
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNameProvider.getAppName(this, appIconIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                consumed = true;
                break;
            // The shuffle entries leave consumed false, so the selection is still passed on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so returning from another screen or process
        // restores it through restoreListIndex.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            default:
                break;
            // Fills the info dialog from the info fields each time it is shown; nothing is filled
            // while showingTrackInfo is false or the view was never inflated. A missing title
            // shows the track_has_no_title string.
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo) {
                    break;
                }
                if (infoDialogView == null) {
                    break;
                }
                TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (infoTitle != null && infoTitle.length() > 0) {
                        text = infoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                View heading;
                View line;
                TextView field;
                heading = infoDialogView.findViewById(R.id.artist_heading);
                line = infoDialogView.findViewById(R.id.artist_line);
                field = (TextView) infoDialogView.findViewById(R.id.artist_text);
                // Each optional row, made of heading, divider and text, is hidden when its value
                // is null or empty. fillTrackInfo always empties artist, album and year, so those
                // rows show only for the tags of an asset or a file, or when restored.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                field = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                field = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                field = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                field = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoDescription);
                        field.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; an
                            // earlier scrollTo would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the metadata fetch for the progress dialog. A live stream URI is fetched
            // unless it is the last one that failed, which shows the dialog without stream data.
            // An asset is read through a file descriptor, and any other track by its URI. Without
            // an item the progress dialog is just removed.
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final DataSourceCallbacks.DownloadListener listener = new MetadataDownloadListener(this, item);
                            DataSourceCallbacks shoutcastTask = new DataSourceCallbacks(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoListener trackInfoCallback = new com.mivorio.lagu.souqylengkap.fullalbum.yamaha.TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The path is relative to the assets root. With folder "music" and
                                // uri "a.mp3" it is "music/a.mp3"; a null or empty folder leaves
                                // "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if(handler != null) {
                        handler.post(new NoItemCallback(this));
                    }
                }
                break;
        }
    }

    /**
     * Puts the check mark on the submenu entries for the current modes each time the menu opens;
     * any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if(selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if(selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestWriteStorageAndSetRingtone and finish the sound setting when
     * the first result is a grant. A denial or an empty result does nothing. The pending values
     * are cleared after any code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back from a stop, an expandable playlist is refreshed: a manager status of
     * EXPANDED runs the expansion again, and SAVED reloads the file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio375787_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastFailedHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(START_PROGRESS, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * onStart and onStop are paired: binding and receiver registration here, release there. The
     * player service is bound with a START action only when no binding exists or is on its way.
     * The cache service is bound while it is not connected, and each receiver is registered only
     * while its field is null.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when it is not running, so the connection
            // arrives even on a cold start.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intFilt = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR");
            intFilt.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intFilt);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intFilt = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR");
            intFilt.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intFilt);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intFilt = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intFilt.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.ERROR");
            intFilt.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intFilt);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // Runs before any connection arrives, so at first the bar usually shows the reset state
        // until onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        stopBlinking();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(playlistExpandable && (!Audio375787_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache bind that onStart made is released, whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;
        // A completed or pending binding is released. Both flags are reset so onStart binds again.
        if(serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The cleared views are looked up again on next use; refreshPlaybackUi does this for the
        // seek bar in onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch color, so only the foreground is applied.
     * applyThemeColors treats a foreground of -1 the same way and derives the tints from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if(background != -1) {
            toolbarColor = background;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
    }

    /**
     * Overridden with an empty body, so the superclass version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Posted through handler when the progress dialog was prepared without an item; it only
     * removes that dialog.
     */
    private static class NoItemCallback implements Runnable {

        private Audio375787 activity;

        public NoItemCallback(final Audio375787 owner) {
            activity = owner;
        }

        public void run() {
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        }
    }

    private static class ErrorCallback implements Runnable {

        private Audio375787 activity;
        private AudioItem item;

        public ErrorCallback(final Audio375787 owner, final AudioItem track) {
            activity = owner;
            item = track;
        }

        public void run() {
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            activity.fillTrackInfo(item, LoadResult.empty());
            activity.infoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    private static class TrackInfoCallback {
        private Audio375787 activity;
        private AudioItem item;

        public TrackInfoCallback(final Audio375787 owner, final AudioItem track) {
            activity = owner;
            item = track;
        }

        public void cleanup() {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
        }

        public void setResult(LoadResult result) {
            activity.showTrackInfo(item, result);
        }

        public void setError() {
            activity.handler.post(new ErrorCallback(activity, item));
        }
    }

    private static class MetadataListener {
        private Audio375787 activity;
        private AudioItem info;

        public MetadataListener(final Audio375787 owner, final AudioItem track) {
            info = track;
            activity = owner;
        }

        public void setLastHtml(final String html) {
            activity.lastFailedHtml = html;
        }

        public void setInfo(final LoadResult result) {
            activity.showTrackInfo(info, result);
        }
    }

    /**
     * Both the success and the error broadcast carry their text in the MESSAGE extra; a missing or
     * empty text shows no toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.MESSAGE"));
            }
        }
    }

    /**
     * Receives the PlaylistManager results. LOADED and EXPANDED replace the playlist, keep the
     * current modes, sync the service, redraw and update the indicators. LOADED also saves and
     * resumes blinking for a paused session, and EXPANDED stops the refresh animation. NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean pendingPlay = true;
            if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pendingPlay stays true when the service has no list or one matching the old
                // playlist; the new list is then also set on the service directly.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    pendingPlay = false;
                }
                // The modes are read before the field is replaced, because getRepeatMode and
                // getShuffleMode can fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio375787_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if(pendingPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if(state == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    pendingPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio375787_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(pendingPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Of the remaining actions only ERROR is handled; PLAYLIST_SAVED causes no change.
            if(!"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Errors show their message as a toast, and every broadcast, error or not, redraws the
            // rows.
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

    /**
     * Mirrors AudioService broadcasts in the control bar. Everything is ignored while the service
     * is not playing this list, so the bar and rows are left alone when another list is the one
     * playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) { return; }
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE");
                intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw, so the STATE extra must
                // name a PlaybackState constant.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch(ps)
                {
                    // Preparing already shows pause and clears the position, so the bar reacts
                    // before sound starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service clears a real title to blank but leaves the no_track
                        // text as it is.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi resets the seek bar range and restarts the one-second
                        // position loop for the new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time label; Playing, Preparing
                        // and Stopped stop the blinking.
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A real text that arrives while the
                // service is stopped and a real title is showing is replaced by blank, matching
                // the Stopped state's handling.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if(audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if(!"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio375787 activity;

        /**
         * Runs off the UI thread, reading the activity's fields through the activity reference,
         * and returns whether any cache entry changed. A missing playlist or cache service returns
         * false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled every fileExists test is false, so cached flags are
                // cleared and DOWNLOADED entries become NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cleanUp = CacheSettings.isAutoDownload();
                if(activity.audioService != null) {
                    boolean same = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service plays another list, current is AudioItem.empty(), and the
                    // current-track branch below is skipped because same is false.
                    if(same) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops it
                    // between tracks.
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String filename = track.uri;
                            boolean currentTrack = track.isSameAs(current);
                            if(activity.audioCacheService.isCached(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // A cached flag whose file is gone is cleared. A DOWNLOADED entry
                                // is marked cached when its file is found and reset to NONE when
                                // not.
                                if(cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        dirty = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started again only when auto-download is on,
                                // and never for live streams or items that are not downloadable.
                                if (cleanUp && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!same || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player. A current track that is neither playing nor paused
                            // keeps its status and does not count as a change.
                            if(same && currentTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run: cached flags with missing
                    // files are cleared, and DOWNLOADED entries are settled; all other entries are
                    // skipped.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String filename = track.uri;
                            if(activity.audioCacheService.isCached(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if(cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                    } else {
                                        continue;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                }

            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the scan changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if(!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
