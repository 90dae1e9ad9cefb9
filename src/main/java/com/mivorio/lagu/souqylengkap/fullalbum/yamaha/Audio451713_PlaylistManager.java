/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a status both in a volatile
 * field and in a private SharedPreferences file, so the static readStatus helpers can report
 * progress to any ContextWrapper without binding to the service. The three paths meet at the
 * static currentPlaylist: the loaded and expanded broadcasts set it, expand uses it as its
 * template, and save writes it out. Cancel requests are handled in onStartCommand on the main
 * thread before queueing, setting flags that the worker checks after loading or expanding.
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

public class Audio451713_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and, with a trailing dot, as the prefix
     * returned by getPrefix.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    public static final String ACTION_LOAD = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451713.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request in onStartCommand and checked by the load and expand paths after
     * their long-running work.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty; the static getter and setter expose it to other classes.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;


    /**
     * Puts a max age of 0, which turns off the age check in loadPlaylist (the check needs
     * maxAgeMillis > 0). This differs from the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audio451713_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, (long)0);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the stored
     * timestamp passes the age check; otherwise it returns null with the reason in status. A
     * cancelled loader leaves status unchanged, so the caller's cancellation check decides what is
     * reported.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Context context = this;
            try {
                // Taken before load so the age is measured from when this request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                this.loader.load(context, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp two days
                    // old, age is 172,800,000, so the playlist is rejected as STALE. A timestamp
                    // in the future gives a negative age and is rejected too. A max age of 0 or
                    // less accepts any age.
                    boolean reject = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
                    if (reject) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(context);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before the caller sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // handle any others that are thrown here
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from callers
     * that hold no reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFS_FILE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio451713_PlaylistManager() {
        super("Audio451713_PlaylistManager");
    }


    /**
     * A null playlist, a null or empty file name, or an IOException from save all end at
     * ERROR_SAVING with an error broadcast. Only a successful save returns early after SAVED and
     * its broadcast. The loader field is replaced with one wrapping the playlist, so onDestroy
     * sees the save in progress.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    /**
     * The field is updated before it is persisted, so the send methods, which read the field,
     * report the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is not marked cancelled while saving, so an in-progress save is not
        // flagged as cancelled. The expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, playlists older than one day are treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked first, so a playlist that loaded while a cancel
                    // arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else if (playlist != null) {
                        sendPlaylistLoaded(playlist, fileName);
                    } else {
                        sendPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs an earlier load or expand to have set currentPlaylist; without
                // one it fails at once with ERROR_EXPANDING.
                Playlist templatePlaylist = currentPlaylist;

                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                } else {
                    String playlistId = templatePlaylist.id;
                    Playlist playlist = null;
                    boolean saveAfterExpanding = false;
                    // Missing resource id extras default to 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING after the expanded broadcast.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (templatePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The id, title, artist, album, description and artwork come
                            // from the template; only the track arrays come from resources.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.artist = templatePlaylist.artist;
                                expander.album = templatePlaylist.album;
                                expander.description = templatePlaylist.description;
                                expander.artwork = templatePlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked in this order: expander cancellation, then success, then failure.
                    // The !cancelled guard stops a second error broadcast when the cancel branch
                    // above has already reported CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistLoaded(playlist);
                        sendPlaylistExpanded(playlist);
                        // Saving starts only after the EXPANDED broadcast, so listeners get
                        // EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; this early write marks the status before
                // currentPlaylist and the extra are read.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
     * Also makes the expanded playlist current, so a later SAVE or EXPAND works from it. Listeners
     * get only its id and read the playlist through getCurrentPlaylist.
     */
    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sets currentPlaylist before broadcasting, so a receiver calling getCurrentPlaylist gets the
     * playlist named by EXTRA_PLAYLIST_ID.
     */
    private void sendPlaylistLoaded(Playlist playlist, final String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS tells listeners why no playlist came back, such as STALE, NOT_FOUND or
     * ERROR_LOADING, as left by loadPlaylist.
     */
    private void sendPlaylistNotLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name and playlist id extras are added only when they are not null. Load errors pass
     * a file name, expand errors pass a playlist id, and save errors pass the file name even when
     * it is empty.
     */
    private void sendError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
