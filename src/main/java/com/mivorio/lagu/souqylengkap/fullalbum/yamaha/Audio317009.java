/*
 * Plays an audio track list from one screen: it obtains a Playlist, either built from resource
 * arrays or loaded and expanded through Audio317009_PlaylistManager, shows it in a RecyclerView,
 * and drives playback by sending action intents to a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers four local receivers, and onStop unbinds and
 * unregisters them again. The receivers carry service state, ringtone outcomes, playlist manager
 * results and cache changes back into the player bar and the rows. When a playlist arrives or the
 * service connects, the local list and the service's list are reconciled, and shuffle and repeat
 * modes are kept in shared preferences and pushed to both lists when changed. Context menu actions
 * set ringtones after a write-settings step and a storage permission step, share text, manage
 * cached downloads, and fetch track info in background tasks shown in managed dialogs whose state
 * is kept in the saved instance bundle.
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity to PlaylistAdapter in all three
 * roles. Playback lives in AudioService, so most controls here either send an action intent to
 * that service or read its state back through the bound reference.
 */
public class Audio317009 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the track list is expandable and is saved under NeedRefreshAction, so a rebuilt activity
     * whose playlist manager is still busy keeps the refresh action.
     */
    private boolean needRefreshAction;
    /**
     * Holds the result of Playlist.isExpandable for this activity's track type and file arrays.
     * When true the playlist comes from the playlist manager, loaded from
     * Audio317009_playlist.json or expanded, instead of being built directly from resources, and
     * onRestart and onStop then reload, expand or save it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that a refresh animation was asked for before the refresh menu item existed.
     * startRefreshAnimation sets it and clears it once the item is found; onCreateOptionsMenu
     * replays the request, and the flag is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog (id 2) should be on screen. onPrepareDialog fills the
     * dialog only while it is set, and the OK button and cancelling the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The track info texts are what dialog 2 shows. showTrackInfo or showTrackTags fill them
     * before showDialog(2), onPrepareDialog hides any section whose text is null or empty, and all
     * of them go into the saved instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the live view
     * while the dialog shows, and onPrepareDialog scrolls back to it in a posted runnable after
     * the description is set; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * URL of the last live stream whose status lookup failed with a bad-URL or not-a-status-page
     * error. isNewUrl refuses that URL, so the same lookup is not repeated. It is volatile so a
     * write made on another thread is seen by later reads, and it is kept in the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Item whose track info is being fetched while the progress dialog (id 3) is up. It is set
     * before showDialog(3), cleared when a result or an error arrives or the dialog is cancelled,
     * and saved as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching the info for pendingItem. Cancelling the progress dialog and
     * onDestroy both cancel it with interruption allowed and drop the reference.
     */
    TrackInfoTask pendingTask;
    /**
     * Ringtone request waiting for a permission step: type 1 is the ringtone, 2 the notification
     * sound, 3 the alarm sound, matching the context menu group ids and the permission request
     * codes. -1 in either field means nothing is pending, and each path that finishes or abandons
     * a request sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView first has both a playlist
     * and the service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 through the same code paths as autoPlayTrack. onCreate sets it false, and
     * autoPlayTrack takes precedence when both are set.
     */
    private boolean playFirstTrack;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updatePlayerUi
     * and the service receiver compare it with the no_track string to decide whether to overwrite
     * or clear the title, and it is saved with the instance state.
     */
    private String statusText;
    /**
     * The refresh menu item, or null before the menu is built or when refresh was removed from it.
     * The start and stop animation methods expand or collapse its action view only when it is set.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;

    /**
     * -1 means not yet resolved; onCreate then takes the theme color from AppNameProvider. It is
     * passed to AppNameProvider.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Tint for enabled controls and for active shuffle or repeat indicators. This and
     * inactiveColor start at the same fixed value and are replaced by applyToolbarColors, called
     * from onCreate and onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Bound AudioCacheService, set by cacheConnection. Several context menu actions call it
     * directly when set and fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True only between the cache connection's onServiceConnected and either its
     * onServiceDisconnected or onStop. onStart binds again while it is false.
     */
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciles cache states with the playlist in the background; started each time the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The four receivers are registered on the local broadcast manager in onStart, each only while
     * its field is null, and unregistered and nulled in onStop, so each is registered at most once
     * per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Last swatch color other than -1 from onToolbarSwatchReady, painted as the background of the
     * music controls.
     */
    private int toolbarColor;

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it with the key material.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    //Service managing current audio playback
    private AudioService audioService;
    //Bound?
    private boolean serviceBound = false;
    //Bind requested?
    private boolean serviceBindRequested = false;

    /**
     * Views of the player bar, found lazily with findViewById by the methods that use them. onStop
     * and playTrackAt set trackTitleView to null and onStop also seekBar, so the next use looks
     * them up again in the current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches for the context menu entries and the share action; each starts true and
     * none is changed here. onTrackContextMenu adds an entry only when its switch is on, and
     * onContextItemSelected checks it again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    //Toast
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Visibility for the next blink tick: when true the tick shows the current time, otherwise it
     * hides it, and each tick flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from the metadata
     * callbacks run on that thread, where the dialogs and toasts are handled.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and leaving out the
     * parentheses when all three are empty. For example, title "Song", album "A", no artist and
     * year "2001" give "Song (A, 2001)". Links get their URL appended after a space. Without a
     * title only the URL is used, and a null item or an item with neither gives empty text. The
     * result always goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;

                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useArtist = (artist != null) && (artist.length() > 0);
                boolean useGenre = (genre != null) && (genre.length() > 0);

                // Only reached with a non-empty title. The nested branches join the present parts
                // with commas in album, artist, year order; for example title Song with only
                // artist B gives Song (B), and with artist B and year 1999 gives Song (B, 1999).
                if (useAlbum || useArtist || useGenre) {
                    text = title + " (";
                    if (useAlbum) {
                        text += album;
                        if (useArtist) {
                            text += ", " + artist;
                            if (useGenre) {
                                text += ", " + genre;
                            }
                        } else {
                            if (useGenre) {
                                text += ", " + genre;
                            }
                        }
                    } else {
                        if (useArtist) {
                            text += artist;
                            if (useGenre) {
                                text += ", " + genre;
                            }
                        } else {
                            if (useGenre) {
                                text += genre;
                            }
                        }
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.isLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the string array activity_000_classes as the parent class names the base class
        // asks for.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the key material.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Second permission step of the ringtone flow, after write-settings access. It records the
     * request, then checks WRITE_EXTERNAL_STORAGE. Without it the permission is requested, with a
     * rationale dialog first when the platform says one should be shown, and the method returns
     * with the request still pending for onRequestPermissionsResult. With the permission, type 1,
     * 2 or 3 is mapped to its RingtoneManager type and handed to setRingtone, and the pending
     * request is cleared; any other type is only cleared.
     */
    private void setRingtoneAfterPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog answers later, so the field is read rather
                                        // than the parameter; it still holds the type recorded
                                        // above unless a cancel cleared it. The type doubles as
                                        // request code, so onRequestPermissionsResult cases 1 to 3
                                        // map it back.
                                        ActivityCompat.requestPermissions(Audio317009.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button, or any other button, drops the
                                        // pending request; cancelling the dialog is handled the
                                        // same way by the cancel listener.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

                // Leaves the pending fields set; they are cleared after the permission answer, or
                // by the dialog's negative button or cancel.
                return;
            } else {
                // Asks directly, again with the ringtone type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

            return;
        }

        // Type codes follow the context menu group ids; for example group 2 gives
        // TYPE_NOTIFICATION.
        switch (ringtoneType) {
            case 1: {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio317009_PlaylistManager, through its LOAD action, to read Audio317009_playlist.json
     * no older than the given age in milliseconds. Nothing comes back here:
     * PlaylistManagerReceiver installs the list on PLAYLIST_LOADED and falls back to
     * expandPlaylist on PLAYLIST_NOT_LOADED. onCreate passes 0 or 86400000 (24 hours), onRestart
     * 86400000.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.action.LOAD", null, this, Audio317009_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio317009_playlist.json");
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        //Connect to the service when it starts
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceReference; audioService is checked for null
            // below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            Playlist newPlaylist;

            // Refreshes the seek bar, times, title and buttons against the newly connected service
            // before the playlists are reconciled.
            updatePlayerUi();
            if (audioService != null) {
                // A track of this list left paused in the service gets its time blinking again,
                // since onStop stopped the blink.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the two lists. If the service holds a non-empty list matching this one,
            // its instance replaces the local one and is given to the adapter, so the service's
            // current index is shown. If the service has no list or an empty one, the local list
            // is handed over. A non-empty service list that does not match is left alone.
            if ((playlist != null) && (audioService != null)) {
                newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        // Each handover here resets startIndex to 0 and turns auto resume off.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Consumes a pending autoplay request that refreshPlaylistView left because no
                // service was connected yet. Unlike there, the track starts here without checking
                // what the service is doing; autoPlayTrack wins over playFirstTrack and both are
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }

            // Indicators are refreshed after the playlist may have been replaced, because
            // getShuffleMode and getRepeatMode can fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        //Disconnect from the service when it is destroyed
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference, and
            // playTrackAt uses the flag to decide whether to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        //Connect to the service when it starts
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Resolves the cache service, selects audio_cache.dat and then merges in the entries
            // of Audio317009_cache.dat, in that order, before the sync task reads cache states.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio317009_cache.dat");

            // A new sync task is made on each connection; owner gives it this activity's playlist
            // and services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio317009.this;
            cacheSyncTask.execute();
        }

        //Disconnect from the service when it is destroyed
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingLoader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    private AudioCacheApi pendingLoader;
    /**
     * Each tick toggles the current time view, so while a track is paused the time flashes;
     * stopTimeBlink stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Tints the shuffle button by mode: SHUFFLE gets activeColor and keeps its drawable, while
     * SEQUENTIAL and any other mode reset the shuffle drawable and get inactiveColor. Nothing
     * happens when the button is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, shuffling it when the mode is SHUFFLE, then to
     * the service's playlist, then updates the indicator, stores the mode under PLAYLIST_MODE and
     * shows message if it is not empty. The options menu passes null, so it shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist activePlaylist = playlist;
        Playlist pendingPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            pendingPlaylist = audioService.getPlaylist();
        } else {
            pendingPlaylist = null;
        }

        if (pendingPlaylist != null) {
            pendingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (activePlaylist != null) {
                    // The service's list is shuffled only when its order differs from the local
                    // list just shuffled; when the orders agree it is left as it is, so both keep
                    // the same order.
                    if (!pendingPlaylist.hasSameOrder(activePlaylist)) {
                        pendingPlaylist.shuffle();
                    }
                } else {
                    pendingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference to storage synchronously on this thread.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode: OFF and unknown modes use the plain repeat drawable in inactiveColor,
     * ONE_TRACK the repeat-one drawable in activeColor, and ALL_TRACKS the plain drawable in
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio317009.this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, updates the
     * indicator, stores it under REPEAT_MODE and toasts a non-empty message. Either target may be
     * missing; the preference is written regardless, and getRepeatMode reads it back first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows an OK and Cancel dialog. Both buttons call the same listener, which tells them apart
     * by its which argument; cancelling the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play when playing is true and the service's list matches this one; in
     * every other case play shows and pause hides. For example, while the service plays a
     * different list this bar keeps its play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playButtonVisible = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for that name. CacheSyncTask uses it to check cache flags against real files.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for null and for the URL remembered in lastBadUrl; any other URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * First permission step of the ringtone flow, used when system settings cannot be written. It
     * records the request, and on OK opens the system screen for managing write-settings access
     * for this package with request code 50, which onActivityResult picks up. Cancel drops the
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.lagu.souqylengkap.fullalbum.yamaha"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Brings the freshly loaded playlist in line with the one the service is playing
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing to sync without a service or a new list.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // When the service still holds the exact old local list, the index it carries is left
            // alone. Otherwise the service list has to match the new one, or the service keeps its
            // own list unchanged and this method returns.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                int currentTrack = servicePlaylist.getCurrentIndex();
                // The service list's index is used unless it is -1 or points at an item other than
                // the service's current one. Then the current item is looked up in the new list,
                // by equality and then by URI. For example, with the service list at index 2 but
                // the current item at index 5 of the new list, 5 is used; with no current item the
                // index is -1.
                if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }

                // An index outside the new list leaves its own current index unchanged.
                if (newPlaylist.isValidIndex(currentTrack)) {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }

            // Copies the service's playback state into the new list.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // The new list replaces the service's, also when the service had none.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Skips null or empty messages; the single toast is created on first use and its text replaced
     * each time.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks colors for the player bar. With -1 the active color becomes the text color of the
     * theme's toolbar_theme when that attribute resolves and stays as before otherwise; any other
     * value is used directly. The inactive color starts equal to the active one and is derived
     * from the toolbar theme when there is one. Play, pause, previous, next, the title and both
     * times get the active color; shuffle and repeat get the inactive color until their indicators
     * are updated by mode.
     */
    private void applyToolbarColors(int toolbarColor) {
        int themeId;

        if (toolbarColor == -1) {
            themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;

        themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone for TYPE_RINGTONE; each failure ends with a long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and SetRingtoneReceiver
     * shows its answer. The storage and live-stream toasts call getRingtoneTypeName, which accepts
     * only the three RingtoneManager types.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    boolean phoneCapable = isPhoneCapable();
                    // Devices without telephony can still set notification and alarm sounds; only
                    // the ringtone is refused.
                    if (!phoneCapable && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes trackIndex current in the local list, then starts it through the service. The item is
     * read from the adapter, so nothing plays when the adapter is missing or has no item at that
     * index, or when no service reference exists yet. The list is handed to the service and the
     * play action carries the track index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio317009.this, audioService.getClass());
            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;

            // After a dropped connection the same play intent is used to bind again; otherwise the
            // bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds the name audio_event.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Localized name of a RingtoneManager type for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts expanding the resource track list into a full playlist. The manager is first given an
     * empty playlist with the path, AUTOMATIC source, current modes and this class name, before
     * the service is started; the intent then names the four resource arrays and the output file
     * and asks for a save afterwards. The refresh animation runs until PlaylistManagerReceiver
     * gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        String filename;
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio317009_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio317009/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio317009_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317009_track_files);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317009_track_titles);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317009_track_descriptions);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317009_track_types);

        filename = "Audio317009_playlist" + ".json";
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls to the saved position. A pending autoplay is served here when the service is
     * connected: the track starts only when the service is stopped, or paused on a different list,
     * so reopening the screen neither restarts a track of this list nor interrupts another list
     * that is playing. The request is dropped either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317009));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else {
                if (playFirstTrack) {
                    boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                        playTrackAt(0);
                    }
                    playFirstTrack = false;
                }
            }
        }
    }

    /**
     * Modes live in a private preferences file under a fixed AudioActivity name, while the scroll
     * position uses this activity's own preferences.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when no preferences object is
     * available; then the playlist's mode, the service's mode, or OFF is used, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        return mode;
    }

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, SEQUENTIAL by default; an unknown name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        return mode;
    }

    /**
     * Scrolls to listIndex from this activity's own preferences, 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is, together with the playlist's
     * playback state name and current index. onPause and the refresh action call it.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Compares with matches, not identity, so a freshly loaded list equal to the service's still
     * counts as the one being played.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if ((audioService != null) && (playlist != null)) {
            playing = playlist.matches(audioService.getPlaylist());
        }

        return playing;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            capable = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return capable;
    }

    /**
     * Expands the refresh item's action view; before the item exists, the flag stays true so
     * onCreateOptionsMenu replays the request.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the action view if present and clears any pending replay.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the player bar in line with the service. The seek bar is looked up on each call and
     * nothing happens without it. While the service plays this list the bar is enabled, duration
     * and position are shown, and a progress tick is scheduled after 1000 ms if it is playing.
     * Otherwise the bar is disabled and reset, the title shows no_track, blinking stops and the
     * rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            int dur;
            int position;

            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Existing title text is kept unless the view was not yet found, no text was
                    // set, or no_track is shown, so text set by a broadcast is not overwritten on
                    // each refresh.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getCurrentPosition();
                    String timeText;
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    dur = audioService.getDuration();
                    if (dur != -1) {
                        timeText = formatTime(dur);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only while the
                // service plays this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {

                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, then sends the SAVE
     * action for Audio317009_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.action.SAVE", null, this, Audio317009_PlaylistManager.class);

        String filename = "Audio317009_playlist.json";
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", filename);

        Audio317009_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs both the timer and the time view; leaves the time visible so a stop mid-blink does not
     * leave it hidden.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress tick: shows the service's position, with -1 as 0:00, and schedules itself again in
     * 1000 ms while the service is playing, so the chain ends by itself once playback pauses or
     * stops. It does nothing once seekBar is null, which onStop sets.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions are ignored; other indices go to playTrackAt.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * track position, which onContextItemSelected reads back. Track info (group 6) is added only
     * when the item exists, ringtone (1) only on phones, and notification (2), alarm (3) and share
     * (4) by their switches. Nothing is added for an invalid position.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317009_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * access granted a pending request continues to the storage permission step; without it the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player bar's buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the local list to the service and starts its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio317009.this, audioService.getClass());
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio317009.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio317009.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service while it plays this list; otherwise
                // they only move the local current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio317009.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio317009.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (mode) {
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

    /**
     * Runs a context menu choice. The item id is the track position and the group id the action;
     * id -1 and unknown groups go to the base class, and each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id;
        AudioItem selectedItem;
        int groupId;

        id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();

        switch (groupId) {
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog starts
                        // the fetch from pendingItem.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: {//Audio Context Menu Dialog: Ringtone
                if (ringtoneEnabled) {
                    // Ringtone actions first make sure system settings can be written, then go on
                    // to the storage permission step.
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            }
            case 2: {//Audio Context Menu Dialog: Notification Sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }
            case 3: {//Audio Context Menu Dialog: Alarm Sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            }
            case 4: {//Audio Context Menu Dialog: Share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            // Falls back to the listening_to text with the app name when the built
                            // text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppNameProvider.getAppName(Audio317009.this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                if (playlist == null) {
                    break;
                }

                selectedItem = playlist.getItem(id);
                // Download with autoplay: for a downloadable, non-live item a PLAY intent for
                // AudioService is prepared with the track index, player type 0, playlist id,
                // manager prefix, title and a pending reload of Audio317009_playlist.json, then
                // wrapped in a PendingIntent handed to the download.
                if ((selectedItem != null) && selectedItem.isDownloadable()) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // created for an earlier download is not matched and reused for this one.
                        int requestCode = IdGenerator.next();
                        PendingIntent autoPlayIntent = null;

                        Playlist pendingPlaylist = playlist;
                        String autoPlayTitle = selectedItem.title;

                        Intent autoPlay = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", id);
                        autoPlay.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);

                        if (pendingPlaylist != null) {
                            autoPlay.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }

                        autoPlay.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_MANAGER_PREFIX", Audio317009_PlaylistManager.getPrefix());

                        if ((autoPlayTitle != null) && !autoPlayTitle.isEmpty()) {
                            autoPlay.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TITLE", autoPlayTitle);
                        }

                        Intent load = Audio317009_PlaylistManager.createLoadIntent(this, "Audio317009_playlist.json");
                        autoPlay.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));

                        autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                        if (autoPlayIntent != null) {
                            // The bound cache service is called directly; without it the same
                            // request goes out as a DOWNLOAD intent with the autoplay flag and
                            // pending intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", selectedItem.uri);
                                download.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist == null) {
                    break;
                }

                selectedItem = playlist.getItem(id);
                // Plain download without autoplay, for downloadable non-live items, through the
                // bound service or a DOWNLOAD intent.
                if ((selectedItem != null) && selectedItem.isDownloadable()) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri);
                        } else {
                            Intent download = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", selectedItem.uri);
                            download.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist == null) || (cacheService == null)) {
                    break;
                }

                selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            }
            case 14:
            // Groups 14 and 15 both play the track.
            case 15: {
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause applies only when the service plays this list and id is its
                        // current track; group 17 uses the same rule for stop.
                        boolean pausePlayback = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                        if (pausePlayback) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio317009.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean stopPlayback = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                        if (stopPlayback) {
                            //Create an intent to stop playback
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio317009.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            }
            case 18: {
                // Resets a track, given a service and a playlist: for the current track of this
                // list the service seeks to 0 and the cached size is set to 0 when the cache is
                // bound; for any other track only the size is reset, and only with a bound cache.
                // Rows are redrawn when something changed.
                boolean changed = false;

                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(id), 0);
                            }

                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(id), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist == null) {
                    break;
                }

                selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    // Deletes the cached file, through the bound service or a DELETE intent.
                    if (cacheService == null) {
                        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteCachedFile(selectedItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores saved state, reads the autoplay extra, then obtains the playlist. When the playlist
     * manager is idle, an expandable list is loaded from file and any other is built from
     * resources and shown at once; when the manager is busy only the flags are set and the
     * playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int color;
        Intent intent;
        ViewStub stub;

        setToolbarTitle(R.string.Audio317009_activity_title);

        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id set in its own layout instead of
            // getting one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all report to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNameProvider.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track info dialog state, the status text and the refresh flags written by
        // onSaveInstanceState; gettingTrackInfo records whether a fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        if (!Audio317009_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio317009_track_types, R.array.Audio317009_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMilliseconds;
                // A restored or running track info fetch makes the load use max age 0; otherwise
                // the file may be up to 86400000 ms (24 hours) old.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliseconds = 0L;
                } else {
                    maxAgeMilliseconds = 86400000L;
                }

                loadPlaylistFromFile(maxAgeMilliseconds);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio317009/playlist_1";
                builder = builder.fromResources(this,
                        R.array.Audio317009_track_files,
                        R.array.Audio317009_track_titles,
                        R.array.Audio317009_track_descriptions,
                        R.array.Audio317009_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Manager busy: a fresh start works the flags out itself while a recreation keeps the
            // restored ones, and the animation shows while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio317009_track_types, R.array.Audio317009_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio317009_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        //Specify that the audio plays through media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for theme colors until a toolbar swatch arrives.
        color = -1;
        applyToolbarColors(color);
    }

    /**
     * Builds the two managed dialogs. Id 2 shows track info from an inflated view kept in
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads; OK and cancel
     * clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the
     * pending task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {//"Track Info"
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {//"Getting Track Info"...
                ProgressDialog progressBar = new ProgressDialog(this);

                dialog = progressBar;

                progressBar.setMessage(getString(R.string.getting_track_info));

                progressBar.setIndeterminate(true);
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // removeDialog drops the managed dialog so a later showDialog(3)
                            // creates a fresh one.
                            removeDialog(3);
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

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * item only when needRefreshAction is set, replaying a refresh animation requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into contentAdLayout again when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    /**
     * Cancels any track info fetch and drops the service reference before the base class cleans
     * up.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle entries change the mode without a toast and leave
     * handled false, so the base class also sees them; the repeat entries need a playlist. Refresh
     * saves the scroll position and expands the list, share sends a text with ACTION_SEND, and
     * stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        Intent intent;
        switch (id) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";

                // The service's now-playing text is used whenever a track is prepared, whichever
                // list it belongs to, and links get their URL appended. Otherwise the current item
                // of this list is described. With no text at all, AppNameProvider.getAppName supplies the
                // fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String statusTitle = audioService.getNowPlayingText();
                    if ((statusTitle != null) && (statusTitle.length() > 0) && !statusTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, statusTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isLink()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    // With no service track, the list's current item is described when it has one.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem item2 = playlist.getCurrentItem();

                        text = buildNowPlayingText(item2);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNameProvider.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    //Create an intent to stop audio playback
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio317009.this, audioService.getClass());
                    //Start the service
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog right before it shows. For id 2 each section appears with its heading
     * and divider only when its text is non-empty, and the title falls back to track_has_no_title.
     * For id 3 the fetch for pendingItem starts here: a status lookup for live streams, a tag read
     * for assets and other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View headerView;
        View lineView;
        String s;

        switch (id) {
            case 2: {//"Track Info"
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            s = trackInfoTitle;
                            if ((s == null) || (s.length() <= 0)) {
                                s = getString(R.string.track_has_no_title);
                            }

                            textView.setText(s);
                        }

                        headerView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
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

                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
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

                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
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

                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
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

                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the description has been
                                // laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                    }
                }
                break;
            }
            case 3: {//"Getting Track Info"...
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        final AudioItem currentItem = pendingItem;

                        // A URL that failed before is not fetched again; the dialog then shows the
                        // item's own title and description with an empty result.
                        if (isNewUrl(currentItem.uri)) {
                            pendingItem = currentItem;

                            DataSourceCallbacks.DownloadListener cb = new DataSourceCallbacks.DownloadListener() {
                                public final void onResult(LoadResult metadata) {
                                    showTrackInfo(currentItem, metadata);
                                }

                                // Errors end the fetch: the pending fields are cleared at once,
                                // and the dialog removal and toast are posted to handler.
                                public final void onError(String url, int errorCode) {
                                    // A bad URL or a page that is no status page would
                                    // fail the same way again, so that URL is not fetched again.
                                    if (errorCode == DataSourceCallbacks.ERROR_NOT_STATUS_PAGE
                                            || errorCode == DataSourceCallbacks.ERROR_BAD_URL) {
                                        lastBadUrl = url;
                                    }
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                removeDialog(3);

                                                Toast.makeText(Audio317009.this, R.string.error_unable_to_get_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };

                            DataSourceCallbacks task = new DataSourceCallbacks(cb);

                            pendingTask = task;

                            task.execute(new String[]{currentItem.uri});
                        } else {
                            LoadResult metadata = LoadResult.empty();
                            showTrackInfo(currentItem, metadata);
                        }
                    } else {
                        final AudioItem currentItem = pendingItem;
                        pendingItem = currentItem;

                        TrackInfoListener cb = new TrackInfoListener() {
                            public final void onTrackInfo(TrackInfo tags) {
                                showTrackTags(currentItem, tags);
                            }
                        };

                        // Assets are opened by path, prefixed with the playlist folder when one is
                        // set; for folder music and uri a.mp3 the path is music/a.mp3.
                        if (currentItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(cb);
                            pendingTask = task;

                            try {
                                String assetPath = currentItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (final IOException ioe) {
                                ioe.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);

                                            Toast.makeText(Audio317009.this, getString(R.string.error_unable_to_get_track_info) + ": " + ioe.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its uri as a file path.
                            FileMetadataTask task = new FileMetadataTask(cb);
                            pendingTask = task;

                            String filePath = currentItem.uri;

                            task.execute(new String[]{filePath});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is closed and an unknown error is
                    // reported.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);

                                Context context = Audio317009.this;
                                Toast.makeText(context, context.getString(R.string.error_unable_to_get_track_info) + ": " + context.getString(R.string.error_unknown_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows a live stream's status. The pending fields are cleared at once and the UI work is
     * posted to handler. With a non-empty result the title becomes the item title, two line
     * separators and the stream title, for example Radio, a blank line, then Live Set, and the
     * shoutcast section lists status, listeners, peak, maximum and bitrate lines; otherwise only
     * the item title is used. Artist, album and year are emptied so those sections hide.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    if (metadata != null && metadata != LoadResult.empty()) {
                        StringBuilder builder = new StringBuilder();
                        String rn = System.getProperty("line.separator");

                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + rn + rn +
                                    metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = builder
                                .append(getString((metadata.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                )
                                .append(rn)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(rn)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(rn)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(rn)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog(2) because onPrepareDialog fills the
                    // dialog only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shows an asset's or a file's tags; without tags (null) only the item's own title and
     * description. Like showTrackInfo, the pending fields are cleared before the post.
     */
    private void showTrackTags(final AudioItem item, final TrackInfo tags) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    // Null tags give empty artist, album and year, which onPrepareDialog hides;
                    // the shoutcast section is emptied for these items.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens; repeat falls back to the off entry for unknown modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int checkedId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode;
                int checkedId;

                mode = getRepeatMode();

                checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types setRingtoneAfterPermission used. A grant sets
     * the pending track as that sound; the pending request is cleared afterwards whatever the
     * answer, also for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background with an expandable list, the manager's stored status
     * decides: EXPANDED runs the expansion again, SAVED reloads the file with a 24-hour limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus playlistStatus = Audio317009_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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
     * Marks the instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state, status text and refresh flags. pendingItem is saved only when
     * set, so onCreate can tell from its presence whether a fetch was under way. The scroll offset
     * is read from the live dialog only while it shows; otherwise the key is absent and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers. The audio bind uses the START action with
     * player type 0 and happens at most once until onStop resets the bind flags; the cache bind is
     * repeated while no connection has arrived. The final updatePlayerUi runs before any new
     * connection, with whatever audioService currently holds.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //Connect to the service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.START", null, Audio317009.this, AudioService.class);
            playIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blinking time starts again when the service reconnects to a paused track.
        stopTimeBlink();

        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio317009_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes the sync task's onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache bind that onStart made is released, whether or not it has connected.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // A bind still pending is released too. Both bind flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver is unregistered and its field cleared, so onStart registers a new one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Views are looked up again after a restart, and the progress tick stops at its next run
        // because seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh animation and any pending replay.
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar swatch: a color other than -1 is stored and painted behind the music
     * controls, and the action color, where -1 means theme colors, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarActionColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarActionColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses audio_main as the layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * From API 23 (M) write access is asked of Settings.System.canWrite; below it true is returned
     * without a check.
     */
    private boolean canWriteSettings() {
        boolean hasDangerousPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasDangerousPermission = Settings.System.canWrite(this);
        } else {
            hasDangerousPermission = true;
        }

        return hasDangerousPermission;
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service is playing, for each item of the owner's playlist. It reads the owner's fields from
     * a worker thread, stops early when cancelled, and returns whether any entry changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio317009 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist syncList = owner.playlist;

            if ((syncList != null) && (owner.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownload();
                AudioItem currentItem;
                boolean playingThisList = false;
                CacheItem.CacheState state;
                final int size;

                if (owner.audioService != null) {
                    // With a service, the current item counts only when the service plays this
                    // list; otherwise an empty item stands in, and isCurrentItem has no effect
                    // because each use pairs it with playingThisList.
                    playingThisList = owner.playlist.matches(owner.audioService.getPlaylist());

                    if (playingThisList) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    size = owner.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        CacheItem trackMetadata;
                        boolean isCurrentItem;

                        if (item != null) {
                            String itemUrl = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.isCached(itemUrl)) {
                                trackMetadata = owner.cacheService.getCacheItem(itemUrl);
                                // An entry flagged cached loses the flag when caching is off or
                                // its file is gone. An unflagged DOWNLOADED entry gets the flag
                                // when its file is there, or falls back to NONE. For example, an
                                // unflagged DOWNLOADED track whose file was deleted is set to NONE
                                // and the rows are redrawn.
                                if (trackMetadata.cached) {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(trackMetadata.fileName))) {
                                        owner.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (trackMetadata.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(trackMetadata.fileName)) {
                                        owner.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = trackMetadata.state;

                                // Queued downloadable, non-live items start downloading when auto
                                // download is on. PLAYING or STREAMING entries that are not the
                                // service's current item of this list become STOPPED.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingThisList || !isCurrentItem) {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current item of this list then gets STREAMING or PLAYING while
                            // the service plays, or PAUSED while it is paused.
                            if (playingThisList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cache flags are reconciled.
                    size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String itemUrl = item.uri;
                            CacheItem trackMetadata;

                            if (owner.cacheService.isCached(itemUrl)) {
                                trackMetadata = owner.cacheService.getCacheItem(itemUrl);
                                if (trackMetadata.cached) {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(trackMetadata.fileName))) {
                                        owner.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (trackMetadata.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(trackMetadata.fileName)) {
                                        owner.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * result is the changed flag from doInBackground; rows are redrawn only when it is true
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean success = (Boolean) result;

            if (!isCancelled()) {
                if (success) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Toasts cache errors, then redraws the rows for any status change or error.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Mirrors AudioService broadcasts in the player bar, ignoring all of them while the service's
     * list does not match this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE");
                intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state;
                // The state extra is the name of a PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(statusName);

                switch (state) {
                    // Preparing shows the service's now-playing text, the pause button and zero
                    // progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and clears the title to empty text unless it already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the progress tick.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows the play button and starts the time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after each state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the SEEK_POSITION extra, 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Text arriving while the service is stopped becomes
                // empty when the title is not no_track; for example a stopped player showing Song
                // A gets a blank title rather than the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE");

                // Playback errors are shown in the title line rather than in a toast.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shows the MESSAGE extra for both outcomes; showToast skips it when missing or empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.MESSAGE"));
            }
        }
    }

    /**
     * Takes in the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion instead, and an ERROR whose status is
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: true when the service has no list or its list
                // matches the old local one, and only when audioService is set.
                boolean arePlaylistsEqual = false;
                if (audioService != null) {
                    arePlaylistsEqual = ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                }

                // Modes are read before the swap, because getRepeatMode and getShuffleMode can
                // fall back to the playlist being replaced.
                Playlist.RepeatMode loadRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio317009_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back to the file through savePlaylist.
                    savePlaylist();

                    // arePlaylistsEqual can only be true when audioService was set above, so the
                    // service gets the new list in place of the matching one it held.
                    if (arePlaylistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean arePlaylistsEqual = false;
                if (audioService != null) {
                    arePlaylistsEqual = ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                }

                Playlist loadedPlaylist;

                Playlist.RepeatMode loadRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadShuffleMode = getShuffleMode();

                loadedPlaylist = Audio317009_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (arePlaylistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops after an expansion whether or not a playlist was available.
                stopRefreshAnimation();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect here.
                String statusName = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
