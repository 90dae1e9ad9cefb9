/*
 * Runs playlist work on the IntentService's worker thread, one intent at a time, for four actions:
 * LOAD reads a saved playlist, EXPAND builds a fuller playlist from string-array resources, SAVE
 * writes the current playlist to a file, and CANCEL stops whatever is running. Every step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static is… helpers can
 * answer for other components without binding to the service. Results go out as local broadcasts
 * carrying the file name, the playlist id or the status name. A successful load or expand replaces
 * the static current playlist, which later EXPAND and SAVE intents read, so LOAD (or
 * setCurrentPlaylist) must come first.
 */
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

public class Audio451700_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; broadcastError and PLAYLIST_NOT_LOADED report its name,
     * while other components read the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns the expander and loader, while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it before expanding and
     * after loading.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all instances and callers; LOAD and EXPAND replace it on success, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio451700_PlaylistManager() {
        super("Audio451700_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.LOAD", null, context, Audio451700_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist accept the saved file however old it is; the 24-hour
        // default in onHandleIntent applies only when this extra is absent.
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastError(String fileName, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // The status name lets receivers tell why the step failed, for example NOT_FOUND versus
        // CANCELLED_LOADING.
        broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the stored copy are set together, so readStatus in another component sees
        // each change.
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows it.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // A stored status always wins; UNKNOWN is returned only when nothing has been written
            // yet.
            return PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    public static String getPrefix() {
        return "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the status becomes FRESH. If the loader ends cancelled or
     * failed, null is returned, and only a failed one writes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist currPlaylist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (!(this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())) {
                    // Example: maxAge 86400000, file written 2 hours before now, age 7200000, so
                    // FRESH. A negative age (timestamp after now) is STALE when maxAge > 0.
                    long age = now - this.playlistLoader.timestamp;
                    // A non-positive maxAge accepts the saved playlist regardless of its age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        currPlaylist = this.playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(currPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return currPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled unless a save is in progress, so a
        // save is allowed to finish when the service is destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isRunning() && !this.playlistLoader.isPending()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is running or pending.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent action) {
        int filesId;
        if (action != null) {
            String actionText = action.getAction();
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.LOAD".equals(actionText)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true to other
                // components for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = action.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME");
                // Default 86400000 ms is 24 hours; createLoadIntent always sets 0, which turns the
                // age check off.
                long maxAge = action.getLongExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty file name fails at once with ERROR_LOADING and an error
                // broadcast that has no id.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation wins even if a playlist was read: a CANCEL handled by
                // onStartCommand during the load turns the result into CANCELLED_LOADING.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast, so receivers of
                        // PLAYLIST_LOADED can read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // Reached when nothing was loaded and nothing was cancelled; the status extra
                    // then holds what loadPlaylist stored, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.EXPAND".equals(actionText)) {
                // EXPANDING is stored before any check, so isExpanding and both combined helpers
                // report true until a final status is written.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist that is already current; without one it falls
                // through to ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    boolean save;
                    Playlist expanded = null;
                    String currPlaylistId = playlist.id;
                    // The four resource ids default to 0 when absent, and each is passed to
                    // getStringArray, so callers must supply all four.
                    filesId = action.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = action.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = action.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = action.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFileName = action.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME");
                    // An empty output name turns saving off; a null name still reads
                    // SAVE_AFTER_EXPANDING, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(outputFileName)) {
                        save = false;
                    } else {
                        save = action.getBooleanExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL received before expansion starts stops here, before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expander starts with the current playlist's metadata before
                                // the resource arrays are passed to expand.
                                this.playlistExpander.artist = playlist.artist;
                                this.playlistExpander.album = playlist.album;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.artwork = playlist.artwork;
                                expanded = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand while expand runs; that
                    // case is reported as CANCELLED_EXPANDING with the id of the original
                    // playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistId);
                        return;
                    } else if (expanded != null) {
                        // AudioService gets the expanded playlist before the broadcast, and the
                        // static playlist is replaced only after that call.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistLoaded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after PLAYLIST_EXPANDED is sent, so receivers see the
                        // expanded broadcast before PLAYLIST_SAVED or the save error.
                        if (save) {
                            savePlaylist(expanded, outputFileName);
                            return;
                        }
                        return;
                    } else {
                        // Reached when expand produced no playlist, or when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currPlaylistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.SAVE".equals(actionText)) {
                // SAVING is stored before savePlaylist runs; savePlaylist then moves it on to
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = action.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
                return;
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.CANCEL".equals(actionText)) {
                // Cancellation is handled in onStartCommand
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread as soon as it arrives, not in the worker's
        // queue, so it can stop the load or expansion that is running now.
        if (!(intent == null || !"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451700.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Needs a playlist and a non-empty file name; otherwise it skips straight to ERROR_SAVING
        // and an error broadcast carrying the given name.
        if (!(playlist == null || fileName == null || "".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so onDestroy sees it but leaves it alone while
            // the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
