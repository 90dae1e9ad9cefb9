/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting results as local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static helpers such as readStatus can report progress to other components. The loaded or
 * expanded playlist lives in a static field shared across requests, and expand and save act on it,
 * so a load or setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand,
 * before queueing, by marking the current loader or expander cancelled.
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

public class Audio365957_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it in step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read by the worker; nothing in this class
	 * resets it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * readStatus and saveStatusToPrefs must use this same file name and the key "STATUS" to see
	 * each other's values.
	 */
	private static final String PREFS_NAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager";

	public static final String ACTION_ACTION_PREFIX = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_ACTION_PREFIX = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String BROADCAST_ACTION_PREFIX = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist = null;

	
	public Audio365957_PlaylistManager() {
		super("Audio365957_PlaylistManager");
	}

	// Methods:
	static public String getPrefix() {
		return ACTION_ACTION_PREFIX;
	}

	/**
	 * A max age of 0 tells loadPlaylist to skip the age check; without this extra, onHandleIntent
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio365957_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored text comes from saveStatusToPrefs as
	 * an enum name(), so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so a LOADING or EXPANDING value left by a process killed
	 * mid-request still counts here.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatusToPrefs("STATUS", status);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on a stale file, a cancelled or failed open, a missing file or an I/O error;
	 * the status set here tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;

		try {
			// Taken before loading, so the time spent reading does not count toward the file's
			// age.
			long nowMillis = System.currentTimeMillis();

			loader.load(this, filename);

			// If the open is cancelled or fails, null is returned; a failed one sets ERROR_LOADING.
			if (!loader.isCancelled() && !loader.isFailed()) {

				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age
				// exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age, also STALE when a limit is set.
				long ageMillis = nowMillis - loader.timestamp;

				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the fresh playlist here, before onHandleIntent stores it
					// in loadedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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

		return playlist;
	}

	/**
	 * Storing the save loader in the loader field lets onDestroy see it; while status is SAVING,
	 * onDestroy leaves it uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name goes with every error so receivers can tell which step failed;
	 * filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Service overrides:
	@Override public void onCreate() {
		// Created before any intent is handled; every broadcast method depends on it.
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override public void onDestroy() {

		// A saving loader is not marked cancelled; a loader is cancelled by setting its state, an
		// expander through cancel().
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		 super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);		
				broadcastError(filename, null);
				return;
			}
			
			Playlist p = loadPlaylist(filename, maxAgeMillis);			

			// Checked after loading, so a cancel that came in mid-load is reported as
			// CANCELLED_LOADING and loadedPlaylist is left unchanged, even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (p != null) {
				if (p != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = p;				
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					
					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				// EXTRA_STATUS tells why nothing was loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on whatever loadedPlaylist holds when this request runs; without one
			// it ends in ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			final Playlist p = loadedPlaylist;

			if (p != null) {
				playlistId = p.id;
				// The caller must supply all four string-array resource ids, since each is passed
				// to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null one passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist et = null;
				
				// A cancelled expansion still falls through to the checks below
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] urlArray = res.getStringArray(filesResId);

							// Metadata from the loaded playlist is copied onto the expander so the
							// built playlist keeps it.
							expander.description = p.description;
							expander.artwork = p.artwork;
							expander.artist = p.artist;
							expander.album = p.album;

							// The four arrays are passed side by side to expand, and build()
							// produces the new playlist.
							et = expander.expand(urlArray, res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
						}
					}
				}
				
				// A cancel that arrives during expand() is caught here, which returns before
				// loadedPlaylist is replaced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (et != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before loadedPlaylist is
					// replaced below.
					AudioService.onPlaylistLoaded(et);

					if (et != null) {
						String expandedPlaylistId = et.id;
						// The playlist was expanded
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Later SAVE and EXPAND requests now use the expanded playlist.
						loadedPlaylist = et;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
						broadcastManager.sendBroadcast(localIntent);
					}

					// Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(et, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist does its own null and empty checks on the playlist and filename.
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(loadedPlaylist, filename);
			return;

		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing
		}
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may still be busy with an earlier request, so
		// cancellation takes effect here instead of waiting in the queue; the cancel intent is
		// still queued and onHandleIntent ignores it.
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
}
