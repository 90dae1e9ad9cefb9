/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports
 * outcomes through local broadcasts. A cancel request is caught in onStartCommand on the main
 * thread, which marks the loader or expander held in the volatile fields so the worker's later
 * checks see it. Status changes go both into a field and into private SharedPreferences, so the
 * static helpers can report progress without a service reference. Expand and save work on the
 * static current playlist, which is replaced when a load or expansion is broadcast; AudioService
 * hears of each loaded or expanded playlist first.
 */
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

public class Audio317009_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; its
     * name goes into the status extra of not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker after a load or before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Hold the operation in progress so onStartCommand and onDestroy can cancel it from the main
     * thread; savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across the process: setCurrentPlaylist, broadcastLoaded and broadcastExpanded replace
     * it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_CANCEL = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.action.SAVE";

    public static final String PLAYLIST_LOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager.broadcast.ERROR";
    
    /**
     * Name of the preferences file that holds the status; getPrefix returns it with a trailing
     * dot.
     */
    public static final String PREFS_NAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio317009.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    static final String EXTRA_FILENAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.PLAYLIST_ID";

    public Audio317009_PlaylistManager()
    {
        super("Audio317009_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when the
     * limit is above zero; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio317009_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
        
    /**
     * Returns the playlist only when the load succeeds and is fresh enough; stale, missing, failed
     * or cancelled loads return null and leave their status for the caller's broadcast. The loader
     * is stored in the field before load starts so a cancel arriving meanwhile can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read leaves ret null; a failed one sets ERROR_LOADING. The
                // caller then reports it as cancelled or not loaded.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
                    // old, the age exceeds the limit and the status becomes STALE; a timestamp in
                    // the future gives a negative age and is also STALE, and in both cases nothing
                    // is read.
                    long ageMilliseconds = now - loader.timestamp;
                    if  (maxAgeMilliseconds > 0L &&
                            (ageMilliseconds < 0L ||
                                    ageMilliseconds > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The contents are read only once the timestamp passes, and AudioService
                        // is told before the caller broadcasts.
                        ret = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * UNKNOWN when no status has been written; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                String s = prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(s);
            }
        }

        return ret;
    }

    public static String getPrefix() { return PREFS_NAME + "."; }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last status written by any
     * instance of this service, even one that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request; stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * While status is SAVING the loader is left unmarked, so a write in progress is not cancelled;
     * a pending or running load and any pending or running expansion are cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Called on the worker thread, one queued intent at a time in arrival order, so load, expand
     * and save never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before any work so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING; broadcastError leaves out
                // a null name.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first and wins even if a playlist was read,
                    // replacing the status loadPlaylist set. Otherwise a null playlist is reported
                    // as not loaded, carrying whatever status loadPlaylist left, such as STALE or
                    // NOT_FOUND.
                    if (cancelled ||
                       (loader != null && loader.isCancelled()) ||
                       (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                            broadcastLoaded(filename, playlist);
                    }
                    else
                        broadcastNotLoaded(filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the shared playlist; if none is loaded the request ends as
                // ERROR_EXPANDING with no filename or id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    Playlist result = null;

                    // Each id defaults to 0 when absent, and 0 is not a valid resource id, so
                    // callers must send all four for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename; a missing filename with the flag
                    // set still reaches savePlaylist, which ends in ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before the expansion starts is reported here; result
                    // stays null, and the later checks leave the status as CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs so a cancel on the main
                            // thread can stop it midway.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata from the loaded playlist is copied onto the expander so
                                // the built playlist keeps it.
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }

                    // A cancelled expansion wins over any result. On success the order is status,
                    // AudioService, broadcast (which makes the result the current playlist), then
                    // the optional save, so listeners hear of the expansion before the save
                    // starts. A null result without the cancel flag becomes ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistLoaded(result);
                        
                        if (result != null)
                            broadcastExpanded(playlistId, result);

                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING on this same thread.
                        if (saveAfterExpanding)
                            savePlaylist(result, filename);
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the shared current playlist; with none loaded or no filename, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending so a receiver calling getCurrentPlaylist gets
     * this playlist.
     */
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra lets a receiver tell why nothing was loaded.
     */
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, replaces the current playlist before sending; only the result's id is
     * sent.
     */
    private void broadcastExpanded(String playlistId, Playlist result)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = result;
        intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included; filename and playlist id only when they are not null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Any bad input or IOException falls through to ERROR_SAVING and an error broadcast; success
     * returns early past them. The loader field is replaced with one wrapping the playlist, and
     * the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance's broadcasts and onDestroy; the preference serves the static
     * readers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs; this method is only reached from the worker thread.
                prefsEditor.commit();
            }
        }
    }

}
