package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as an IntentService, so queued load, expand and save requests are handled one at a time on
 * a single worker thread. Cancel is also acted on in onStartCommand on the main thread, which is
 * why the fields shared with that thread are volatile.
 */
public class Audio451704_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * This prefix differs from ACTION_PREFIX. Senders and receivers must use these constants
     * rather than building the key strings themselves.
     */
    public final static String EXTRA_PREFIX = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Default maximum playlist age (one day), used when a load Intent
     * carries no {@link #EXTRA_MAX_AGE_MILLISECS} extra.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * readStatus and saveStatus must use the same file name, or the UI reads a status the service
	 * never wrote.
	 */
	private final static String PREF_NAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451704.PlaylistManager";

    /**
     * Utility method to create an {@link Intent} with the {@link #ACTION_LOAD} action
     * suitable for passing to {@link Context#startService}.  A max age of 0 disables
     * the staleness check.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio451704_PlaylistManager.class);
        i.putExtra(Audio451704_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // An explicit 0 is needed here because getLongExtra falls back to
        // DEFAULT_MAX_AGE_MILLISECS only when the extra is absent.
        i.putExtra(Audio451704_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private final static String PREF_STATUS = "STATUS";

    /**
     * Loader used for the latest load or save of a playlist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Expander used for the latest expansion of a playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Currently loaded playlist, if any.
     */
    private static Playlist currentPlaylist;

    /**
     * Current status, also saved in shared preferences so the user interface
     * can query it.  Initialized to {@link PlaylistStatus#UNKNOWN}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true once {@link #ACTION_CANCEL} is received and stays true
     * for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager used for all broadcasts of this service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Read status from preferences.
     * @param cw ContextWrapper such as Activity, Service or Application.
     * @return Current status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Return default value just in case
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that matches no constant. The
            // stored text comes from name() in saveStatus, so renaming a PlaylistStatus constant
            // breaks reading a status saved earlier.
            ret = PlaylistStatus.valueOf(s);
        }
        return ret;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    public Audio451704_PlaylistManager() {
        super("Audio451704_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches work
                // already running on the worker thread. The flag is never reset, so later queued
                // intents on this instance also see it.
                cancelled = true;
                // Tell loader/expander to cancel if they exist
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The super call is what queues the intent for onHandleIntent. Cancel intents are queued
        // too and are a no-op there.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The field is static, so the playlist outlives a single service instance and is shared with
     * the other callers of getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns true if status marked to expanding.
     *
     * @param cw Context requesting this status.
     * @return True if status marked expanding.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if status marked to loading or to expanding.
     *
     * @param cw Context requesting this status.
     * @return True if status marked loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if status marked to saving or to expanding.
     *
     * @param cw Context requesting this status.
     * @return True if status marked saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // loadPlaylist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist p = null;
                // A null or empty filename ends the request with ERROR_LOADING. A null filename is
                // then left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                } else {
                    // Invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any cancellation seen after the load, including of the expander, wins over a
                // successful load. The status becomes CANCELLED_LOADING and the current playlist
                // is left unchanged.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Playlist loading cancelled - set status and broadcast an error
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Playlist not cancelled, announce whether it was loaded
                    if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep this at class level as the current playlist
                            setCurrentPlaylist(p);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expandPlaylist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist kept by an earlier load. Without one, the
                // request ends with ERROR_EXPANDING and the error broadcast carries no ids.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Missing resource ids default to 0, which names no resource. getStringArray
                    // in expandPlaylist would then throw, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // Skip any expansion if cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        expandedPlaylist = expandPlaylist(currentPlaylist, filesResId,
                                titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A cancel that arrives during expansion overrides the result, even when a
                    // playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Playlist expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Playlist expansion not cancelled
                        if (expandedPlaylist != null) {
                            // Successfully expanded playlist
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the audio service
                            AudioService.onPlaylistLoaded(expandedPlaylist);
                            // Announce expanded playlist
                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Keep this at class level as the current playlist
                                setCurrentPlaylist(expandedPlaylist);
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // Try to save the expanded playlist
                            if (saveAfterExpanding) {
                                // This save runs after the EXPANDED broadcast. Status then moves
                                // on to SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            // Could not expand playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                // The save uses the current playlist. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand already did the cancel processing - nothing more to do
            }
        }
    }

    /**
     * Load playlist from a file identified by <code>filename</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist ret = null;
        // Each load replaces the loader, so cancel and onDestroy act on the latest one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Cancelled or failed: nothing to return, and a failed read is a loading error
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTime - playlistLoader.timestamp;
                    // A max age of 0 or less turns the check off. A timestamp in the future (age <
                    // 0) counts as stale. Example: max age 86,400,000 ms, file written 25 hours
                    // ago, age 90,000,000 ms, so the playlist is STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        // Playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                        ret = null;
                    } else {
                        ret = playlistLoader.read(this);
                        // Loading success
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (java.io.FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Expand a playlist from the given string array resources.
     *
     * @return Expanded playlist or <code>null</code> if the playlist or the resources were missing.
     */
    Playlist expandPlaylist(Playlist playlistToExpand, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        // Builds a new playlist from the id, title and metadata of the given one plus tracks from
        // four string array resources. This replaces playlistExpander so cancel can reach it.
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (playlistToExpand != null && resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (playlistExpander != null) {
                // getStringArray throws Resources.NotFoundException for an unknown id. Nothing
                // here catches it.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.description = playlistToExpand.description;
                playlistExpander.artwork = playlistToExpand.artwork;
                playlistExpander.artist = playlistToExpand.artist;
                playlistExpander.album = playlistToExpand.album;
                Playlist.PlaylistExpander pe = playlistExpander.expand(files, titles, descriptions, trackTypes);
                expandedPlaylist = pe.build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below. After an IOException, control
                // falls through to it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keep track of status so user interface can query some status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcasts that follow send status.name().
        this.status = status;
        // Always save a copy in shared preferences
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Broadcast an Intent that the playlist has been saved to filename.
     *
     * @param filename Identifies the file to which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // name() is the form that readStatus parses back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an Intent that there was an error loading, saving or expanding the
     * playlist identified by filename and playlistId, if any.
     *
     * @param filename Identifies the file from which the playlist was being loaded or saved.
     * @param playlistId Identifies the expanded playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status set just before the call.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
