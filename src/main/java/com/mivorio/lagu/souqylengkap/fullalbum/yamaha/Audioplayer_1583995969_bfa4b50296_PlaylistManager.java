package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist-related actions
 * such as loading, expanding, and saving a playlist
 */
public class Audioplayer_1583995969_bfa4b50296_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Current status of the service, also stored in the shared preferences by setStatus()
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the Playlist that is currently loaded
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1583995969_bfa4b50296_PlaylistManager() {
        super("Audioplayer_1583995969_bfa4b50296_PlaylistManager");
    }

    /**
     * Static method which can be called to create an Intent for loading a play list in the service
     *
     * @param context the Context
     * @param filepath the name of the playlist file
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filepath) {
        final Intent service = new Intent(ACTION_LOAD, null, context, Audioplayer_1583995969_bfa4b50296_PlaylistManager.class);
        service.putExtra(EXTRA_FILENAME, filepath);
        // 0 allows a playlist of any age. Without this extra, onHandleIntent would use
        // DAY_IN_MILLIS.
        service.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return service;
    }

    /**
     * Load a playlist from the given file
     *
     * @param filepath the name of the playlist file
     * @param maxAgeMillis the maximum age allowed for the stored playlist, in milliseconds ago, prior
     *                     to now; 0 or less allows any age
     * @return the Playlist, or null if not loaded (too old, or an error occurred)
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader per load, so a cancel affects only the latest operation.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filepath);

                // True only when the loader neither failed nor was cancelled. Otherwise the
                // playlist stays null, and a failed loader sets ERROR_LOADING.
                final boolean notLoadedFromCache = (!loader.isCancelled() && !loader.isFailed());

                if (notLoadedFromCache) {
                    final long elapsedMillis = currentTimeMillis - loader.timestamp;
                    // STALE when a positive limit is set and the stored timestamp is either in the
                    // future or too old. With the default limit of 86,400,000 ms, an elapsed time
                    // of 90,000,000 ms is stale and null is returned.
                    if ((maxAgeMillis > 0) && ((elapsedMillis < 0) || (elapsedMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Public static methods

    /**
     * Read the current status of the service from the stored shared preferences
     *
     * @param context the context whose shared preferences are read
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_KEY_STATUS)) {
                // The stored text must match a PlaylistStatus constant name, or valueOf throws
                // IllegalArgumentException. Renaming a constant breaks values that are already
                // stored.
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Action strings are built from this prefix, so changing it changes what receivers must match.
     */
    public static String getPrefix() {
        return "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audioplayer_1583995969_bfa4b50296.PlaylistManager.";
    }

    /**
     * The preferences are stored in private mode
     */
    private static final String PREFERENCES_NAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audioplayer_1583995969_bfa4b50296.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * ACTION for the Intent with which the service is to load a playlist
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * ACTION for the Intent with which the service is to expand a playlist
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * ACTION for the Intent with which the service is to save the current playlist
     */
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * ACTION for the Intent with which the service is to stop its current operation
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * ACTIONs for the Intents broadcast by the service to indicate various status
     */
    private static final String ACTION_BROADCAST_FILE_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_FILE_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extras for the Intent(s) that the service accepts
     */
    private static final String EXTRA_FILENAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras for the Intent(s) that the service broadcasts
     */
    private static final String EXTRA_STATUS = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.PLAYLIST_ID";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583995969_bfa4b50296_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * This reads the persisted status, which keeps its last written value until the next
     * setStatus, across service instances.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1583995969_bfa4b50296_PlaylistManager.readStatus(context);
        final boolean loadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1583995969_bfa4b50296_PlaylistManager.readStatus(context);
        final boolean savingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader that savePlaylist reuses for writing is not marked
        // cancelled. A running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches an
        // operation already running in onHandleIntent. The intent is still passed to super below,
        // so it is queued and later ignored there.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Method where the service expects to receive fresh intents
     * @param intent the Intent with the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day, 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // maximum age allowed for the stored playlist, in milliseconds

                if ((filepath == null) || ("".equals(filepath))) {
                    // no file was specified

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcastError leaves out a null filepath, but an empty one is still sent.
                    broadcastError(filepath, null);

                    return;

                } else {
                    // load the requested playlist

                    final Playlist newlyLoadedPlaylist = loadPlaylist(filepath, maxAgeMillis);

                    // Any cancel seen here counts, including an expander cancelled earlier in this
                    // instance. The cancelled flag is never reset while this instance lives, so
                    // every later load also ends as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                                  || ((expander != null) && expander.isCancelled())) {
                        // operation was cancelled, broadcast an error

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);

                    } else if (newlyLoadedPlaylist != null) {

                        broadcastPlaylistLoaded(filepath, newlyLoadedPlaylist);

                    } else {
                        // file didn't load

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_FILE_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filepath);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }

                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist collapsedPlaylist = getCurrentPlaylist();
                final String playlistId;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                if (collapsedPlaylist != null) {
                    playlistId = collapsedPlaylist.id;

                    // get the resource ids for the various source data
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after a successful expand.
                    saveAfterExpanding = (!"".equals(playlistFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);

                    } else if (collapsedPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            this.expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
                            if (expander != null) {
                                expander.artist = collapsedPlaylist.artist;
                                expander.album = collapsedPlaylist.album;
                                expander.description = collapsedPlaylist.description;
                                expander.artwork = collapsedPlaylist.artwork;
                                expandedPlaylist = expander.expand(
                                        resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }

                    // Catches a cancel that arrived during expand(). The built result is then
                    // discarded.
                    if ((expander != null) && (expander.isCancelled())) { // operation was cancelled, send the same broadcast as for an error

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistLoaded(expandedPlaylist);

                        // broadcast results

                        if (expandedPlaylist != null) {

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist; // atomic
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }

                    } else if (!cancelled) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set before the null checks, so onDestroy leaves the loader alone even
                // if savePlaylist then fails.
                setStatus(PlaylistStatus.SAVING);
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filepath);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // currently not used
            }
        }
    }



    /**
     * Save a playlist to a file
     *
     * @param toBeSaved the playlist
     * @param filepath the name of the playlist file
     */
    private void savePlaylist(Playlist toBeSaved, String filepath) {
        if ((toBeSaved != null) && (filepath != null) && !("".equals(filepath))) {

            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(toBeSaved);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filepath);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filepath);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, a null or empty path, or an IOException. A successful save
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }

    // Methods relating to status, errors, and broadcasting status changes

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is persisted
                // before setStatus returns. Its result is ignored.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastSaved(String filepath) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistLoaded(String filepath, Playlist newlyLoadedPlaylist) {
        if (newlyLoadedPlaylist != null) {

            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_BROADCAST_FILE_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting, so receivers reading getCurrentPlaylist get this playlist.
            currentPlaylist = newlyLoadedPlaylist; // atomic
            loadedIntent.putExtra(EXTRA_FILENAME, filepath);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newlyLoadedPlaylist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastError(String filepath, String playlistId) {
        Intent failIntent = new Intent();
        failIntent.setAction(ACTION_BROADCAST_ERROR);
        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failIntent.putExtra(EXTRA_STATUS, status.name());
        if (filepath != null) {
            failIntent.putExtra(EXTRA_FILENAME, filepath);
        }
        if (playlistId != null) {
            failIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(failIntent);
    }
}
