/*
 * An IntentService that loads, expands and saves playlists on its worker thread, records each
 * step's status in SharedPreferences, and reports outcomes through local broadcasts. ACTION_LOAD
 * reads a file through a PlaylistLoader and checks its age. ACTION_EXPAND builds a new playlist
 * from four string-array resources, starting from the static current playlist. ACTION_SAVE writes
 * the current playlist to a file. ACTION_CANCEL is acted on in onStartCommand on the main thread,
 * and onDestroy also cancels; both set flags or loader state that the worker checks after each
 * step. Other components read the stored status through readStatus and the is* helpers.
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

public class Audio375787_PlaylistManager extends IntentService {

	private static final String PREF_NAME_PREFIX = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.";
	/**
	 * Name of the preferences file that holds the status; getPrefix returns it with a trailing
	 * dot.
	 */
	private static final String PREF_NAME = PREF_NAME_PREFIX + "Audio375787.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum's name; readStatus parses it back with
	 * valueOf.
	 */
	private static final String PREF_KEY_FILE_STATUS = "STATUS";
	
	/**
	 * onHandleIntent handles these actions; ACTION_CANCEL is also caught earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a different prefix from the action and broadcast names, so always refer to
	 * them through these constants.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio375787.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it outlives any one service instance. Expand and save read it; setCurrentPlaylist
	 * and the loaded and expanded broadcast helpers write it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL sets this and nothing resets it. Load and expand intents still queued in
	 * this instance are therefore treated as cancelled.
	 */
	private volatile boolean cancelled;	// reflects a request to cancel
	/**
	 * Holds the most recent loader or expander so the main thread can cancel it while the worker
	 * uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio375787_PlaylistManager() {
		super("Audio375787_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// The broadcast helpers use this manager, so it must exist before onHandleIntent runs.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel any loading in progress, unless the loader is saving
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
	    		// The loader is cancelled by writing its state field directly, not through a
	    		// method.
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	
    	// Cancel any expansion in progress
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// The intent can be null, for example when the system restarts the service.
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		// onStartCommand runs on the main thread, so this flag takes effect while the
	    		// worker is still inside a long load or expand.
	    		this.cancelled = true;
	    		// Cancel any ongoing load or save operations
		    	if (playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
		    	// super.onStartCommand still queues this cancel intent, but onHandleIntent does
		    	// nothing with it.
		    	stopSelf();
	    	}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
    
	/**
	 * Creates an Intent to load a playlist from the given filename, using the {@link #ACTION_LOAD} action,
	 * with no maximum age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio375787_PlaylistManager.class);
		i.putExtra(Audio375787_PlaylistManager.EXTRA_FILENAME, filename);
		// An age of zero disables the staleness check in loadPlaylist.
		i.putExtra(Audio375787_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	/**
	 * Uses a {@link Playlist.PlaylistLoader} to load a playlist from the specified filename. The playback playlist
	 * of the AudioService gets updated with the loaded playlist.
	 * 
	 * @param maxAgeMillis The maximum age of a cache file, after which it won't be loaded. 86400000 = 1 day. Set to zero to always
	 * return playlist.
	 * @return The loaded playlist, or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Keep track of the time now, to compare with when the file was created so that we can judge whether it should be considered
				// stale or not.
				final long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the load was cancelled or the file is invalid, null is returned for the caller
				// to classify; an invalid file sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long fileAgeMillis = nowMillis - playlistLoader.timestamp;
					// If maxAgeMillis is positive, only return the playlist if the associated file isn't stale
					if (maxAgeMillis <= 0 || fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before any broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_FILE_STATUS)) {
				// Returns the last stored status, which may date from an earlier run. valueOf
				// throws IllegalArgumentException if the stored name matches no constant.
				playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_FILE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}
	
	public static String getPrefix() {
		return PREF_NAME + ".";
	}
	
	/**
	 * Stores the specified playlist as the current playlist.
	 * 
	 * @param playlist The playlist to set as the current one.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the provided playlist to the specified filename. After saving, a broadcast is sent.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Bad input goes straight to ERROR_SAVING without first passing through SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy find this loader and, because the status is
			// SAVING, leave it running.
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

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Keeps the in-memory copy for the broadcasts and the stored copy for readers in other
		// components.
		persistStatus(PREF_KEY_FILE_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void persistStatus(final String prefKey, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows.
				editor.commit();
			}
		}
	}
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the age limit defaults to one day, while
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first. A playlist loaded just before the cancel is
					// then reported as an error, even though AudioService may already have it.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by
						// the status extra.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename fails without trying to load anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot so that later writes to the static field do not affect this
				// expansion.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					// The id is kept so that error broadcasts can name the playlist.
					String initialPlaylistId = expandingPlaylist.id;
					// A missing extra gives 0. getStringArray then throws
					// Resources.NotFoundException, which is not caught here, so callers must
					// supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is set, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Build the expanded playlist from the resource arrays
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					} else if (expandingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the source playlist's id, title and metadata, so
							// the result keeps its identity but gets the tracks from the
							// resources.
							playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
							if (playlistExpander != null) {
								playlistExpander.artist = expandingPlaylist.artist;
								playlistExpander.album = expandingPlaylist.album;
								playlistExpander.artwork = expandingPlaylist.artwork;
								playlistExpander.description = expandingPlaylist.description;
								expandedPlaylist = playlistExpander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descsResId), res.getStringArray(trackTypesResId)).build();
							}
						}
					}
					// An expander cancelled by the main thread takes precedence over any result it
					// returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistLoaded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// If requested, save the expanded playlist
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so the final stored status is
							// SAVED or ERROR_SAVING, not EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sends a broadcast to any registered Receivers to inform it that the playlist was successfully loaded.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Updating the shared playlist here lets a later expand or save work on what was just
			// loaded.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either one
	 * being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These read the stored status, not the in-memory field, so callers outside the service can
	 * use them.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
