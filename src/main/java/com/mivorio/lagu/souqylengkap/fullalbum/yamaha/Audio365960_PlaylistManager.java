/*
 * Loads, expands and saves a single shared playlist on a background queue, and reports each
 * outcome to the rest of the app. Callers start the service with an action intent, such as one
 * from createLoadIntent, and onHandleIntent dispatches on that action. LOAD and EXPAND replace the
 * static currentPlaylist, and EXPAND and SAVE read it, so a LOAD or a setCurrentPlaylist call has
 * to come first. Each step records its status through setStatus, which writes both the field and
 * shared preferences, so the static readStatus helpers work from any context. CANCEL acts in
 * onStartCommand on the main thread by flagging the running loader or expander, instead of waiting
 * in the queue.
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

/**
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its single worker
 * thread. Status is kept in a field and in shared preferences, and results go out as local
 * broadcasts whose actions start with getPrefix().
 */
public class Audio365960_PlaylistManager extends IntentService {
    /**
     * The name passed to super becomes the name of the worker thread that IntentService creates
     * for onHandleIntent.
     */
    public Audio365960_PlaylistManager() {
        super("Audio365960_PlaylistManager");
    }
    
    /**
     * The max age is set to 0, which loadPlaylist treats as no limit, so a playlist loaded this
     * way is never reported STALE. An intent built without this extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio365960_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Shared prefix for the action and broadcast strings; receivers filter on it plus a suffix,
     * for example getPrefix() + "broadcast.ERROR".
     */
    public static String getPrefix() {
        return "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service and reflects the last setStatus call, even one from an earlier run.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read preferences the same way; a status that was never written reads as
     * UNKNOWN, so they return false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {            
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	protected void onHandleIntent(final Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The 86,400,000 ms default applies only when the extra is absent;
	            // createLoadIntent always puts 0.
	            final long maxAgeInMillis =
	                intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
	            
	            Playlist playlist = null;
	            
	            // With no filename the loader is never created; a null filename also leaves the
	            // filename extra off the error broadcast.
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            } else {
    	            playlist = loadPlaylist(filename, maxAgeInMillis);
    	            
    	            // Any of the three cancellation signals discards the result, even a playlist
    	            // already read and already handed to AudioService by loadPlaylist. An expander
    	            // still held from an earlier EXPAND counts too.
    	            if (!cancelled &&
    	                (playlistLoader == null || !playlistLoader.isCancelled()) &&
    	                (playlistExpander == null || !playlistExpander.isCancelled())) {
        	            if (playlist != null) {    	            
        	                broadcastPlaylistLoaded(filename, playlist);
        	            } else {
        	                // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        	                broadcastPlaylistNotLoaded(filename);
        	            }
    	            } else {
    	                // Overwrites whatever loadPlaylist set, so broadcastError reports
    	                // CANCELLED_LOADING.
    	                setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
    	            }
    	        }
	        } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            
	            // Taking a local reference means a setCurrentPlaylist call from another thread
	            // during expansion does not change which playlist gets expanded.
	            final Playlist playlist = currentPlaylist;
	            String playlistId = null;
	            
	            if (playlist != null) {
	            	playlistId = playlist.id;
	            } else {
	                // With no current playlist there is nothing to expand, so the error carries
	                // neither a filename nor an id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }
	            
	            Playlist newPlaylist = null;
	            
    	        // Each of the four ids must name a string-array resource; 0 is what arrives when
    	        // an extra is missing.
    	        final int filesResId =
    	        	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	        final int titlesResId =
    	        	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	        final int descriptionsResId =
    	        	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	        final int trackTypesResId =
    	        	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Only an empty filename turns saving off. With no filename extra and
	            // SAVE_AFTER_EXPANDING true, the status goes to EXPANDED and then, inside
	            // savePlaylist, to ERROR_SAVING.
	            final boolean saveAfterExpanding = 
	            		("".equals(filename) ? 
	                		false :
	                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            
	            // A CANCEL that arrived before this point skips the resource reads entirely.
	            if (cancelled) {
	                newPlaylist = null;
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
	            } else if (playlist != null) {
	                final Resources res = getResources();
	                
	                if (res != null) {                    
	                    // A new expander is made for each request and seeded with the id and
	                    // title, and then with the fields copied below. This way the expanded
	                    // playlist keeps the source playlist's artist, description, album and
	                    // artwork.
	                    playlistExpander =
	                        new Playlist.PlaylistExpander(playlist.id, playlist.title);
    	                
	                    if (playlistExpander != null) {
	                        final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.description = playlist.description;
	                        playlistExpander.album = playlist.album;
                            playlistExpander.artwork = playlist.artwork;
                            
                            newPlaylist = playlistExpander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
	                    }
	                }
	            }
	            
	            // Checked after expanding because onStartCommand can cancel the expander from the
	            // main thread while expand runs; a cancelled expander wins even when build
	            // produced a playlist.
	            if (playlistExpander != null && playlistExpander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	            } else {
        	        if (newPlaylist != null) {
        	            // AudioService is told before the broadcast, and broadcastPlaylistExpanded
        	            // replaces currentPlaylist, so a later SAVE writes the expanded playlist.
        	            setStatus(PlaylistStatus.EXPANDED);
        	            AudioService.onPlaylistLoaded(newPlaylist);
        	            broadcastPlaylistExpanded(newPlaylist);
        	            if (saveAfterExpanding) {
        	            	// Runs on the same worker thread, so the status moves from EXPANDED to
        	            	// SAVING and then to SAVED or ERROR_SAVING.
        	            	savePlaylist(newPlaylist, filename);
        	            }
        	        } else if (!cancelled) {
        	            setStatus(PlaylistStatus.ERROR_EXPANDING);
        	            broadcastError(null, playlistId);
        	        }
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	            // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
	            // ends in ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
	            savePlaylist(
	                currentPlaylist,
	                intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	            // Cancellation is handled in onStartCommand
	        }
	    }
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    if (intent != null) {
    	    final String action = intent.getAction();
    	    
    	    if (ACTION_CANCEL.equals(action)) {
    	        // Once set, the flag stays true for the life of this service instance.
    	        cancelled = true;
    	        if (playlistLoader != null) {            
                    // The loader is cancelled by writing its state directly, while the expander
                    // has its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        }
    	        if (playlistExpander != null) {
    	            playlistExpander.cancel();
    	        }
    	        // stopSelf with no id stops the service regardless of other starts; onDestroy then
    	        // cancels anything still running or pending.
    	        stopSelf();
    	    }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The status extra comes from the field, so callers must set the error status first. Load and
	 * save errors carry the filename and expand errors the playlist id, each only when it is
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
	    final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist sees
	 * the expanded playlist; a null argument sends nothing.
	 */
	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
	    if (expandedPlaylist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = expandedPlaylist;
	        intent.putExtra(
	            EXTRA_PLAYLIST_ID,
	            expandedPlaylist.id);
	        localBroadcastManager.sendBroadcast(intent);
	    }
	}
	
	/**
	 * As with expansion, currentPlaylist is set before the broadcast goes out.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
	    if (playlist != null) {
	        final Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
	    }
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
	    final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
	}
    
	/**
	 * Sent only after save returned without an IOException.
	 */
	private void broadcastPlaylistSaved(final String filename) {
	    final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
	}
    
    /**
     * Returns null when the data is stale, missing, unreadable, cancelled or failed. The status
     * tells which, except that a cancelled loader leaves it unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        
        // Kept in the field rather than a local, so onStartCommand and onDestroy can cancel it
        // from the main thread while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
    
        if (playlistLoader != null) {
            try {
                // The time is captured before load; a timestamp later than this gives a negative
                // age, which counts as stale.
                final long now = System.currentTimeMillis();
                playlistLoader.load(
                    this,
                    filename);
                if (!playlistLoader.isCancelled() &&
                    !playlistLoader.isFailed()) {
                    // With the 86,400,000 ms default, data stamped 90,000,000 ms before now is
                    // STALE and never read, while data stamped 3,600,000 ms before now is read and
                    // marked FRESH. A max age of 0 or less skips the check.
                    final long dataAge = now - playlistLoader.timestamp;                
                    if (maxAgeInMillis > 0L &&
                        (dataAge < 0L || dataAge > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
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
    
	@Override
    public void onCreate() {
        super.onCreate();
        
        // The context is not yet attached when field initializers run, so the manager is fetched
        // here.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
        // During SAVING the loader's state is left alone; otherwise a running or pending loader is
        // marked CANCELLED, as in onStartCommand.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() ||
                playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() ||
                playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        // Called last, after the cancellations; IntentService uses it to stop its worker looper.
        super.onDestroy();
    }
    
    /**
     * Used both by SAVE and by EXPAND with save-after-expanding, and it sends its own result
     * broadcasts.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
                    
            // Replaces the loader field with one that wraps this playlist, so a CANCEL during the
            // save reaches this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Lets other components install a playlist directly, so EXPAND and SAVE have something to work
     * on without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * The field is what the broadcasts read, and the preference is what the static readers see.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFERENCE_STATUS_KEY, status);
    }
    
    /**
     * Reads the same preferences file that writeStatus writes. The stored string has to be a
     * PlaylistStatus name, as writeStatus stores status.name(), because valueOf throws
     * IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = 
            context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(PREFERENCE_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = 
            this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Action strings are built from getPrefix(), while the EXTRA keys are fixed strings with a
     * different prefix, so each one must be changed on its own.
     */
    public static final String ACTION_LOAD =
        getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE =
        getPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND =
        getPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL =
        getPrefix() + "action.CANCEL";
    public static final String EXTRA_MAX_AGE_IN_MILLISECS =
        "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
        "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
    	"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    	"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
    	"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Static, so it is shared across service instances and readable through getCurrentPlaylist
     * while no service runs.
     */
    private static Playlist currentPlaylist;
    private static final long DEFAULT_MAX_AGE_IN_MILLISECS =
        24L * 60L * 60L * 1000L; // 1 Day
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME file.
     */
    private static final String PREFERENCE_STATUS_KEY = "STATUS";
    private static final String PREFS_NAME =
        "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager";
    
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Each instance starts at UNKNOWN, while the persisted value may still hold the status from a
     * previous run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
