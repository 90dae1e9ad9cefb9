/*
 * Runs the screen that lists one fixed set of audio tracks and drives playback of them through a
 * bound AudioService, with download and cache actions handed to a bound AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio365960_PlaylistManager to load or expand it, and the result comes back later as a local
 * broadcast. onStart binds both services and registers four broadcast receivers; onStop saves the
 * playlist, unbinds and unregisters them, so every service-dependent path must cope with a null
 * service between those calls. Shuffle and repeat modes are kept in shared preferences and pushed
 * to both the local playlist and the service's playlist. Per-track context menu entries lead to
 * ringtone setting (behind two permission steps), sharing, a track-info dialog and cache
 * operations.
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
import android.graphics.Color;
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

import com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioService.PlaybackState;
import com.mivorio.lagu.souqylengkap.fullalbum.yamaha.CacheItem.CacheState;
import com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Playlist.RepeatMode;
import com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and the adapter's item-click and context-menu
 * listener, so taps on rows arrive in onTrackSelected and long presses in onTrackContextMenu.
 */
public class Audio365960 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Used only by getAnalyticsEventName, which lowercases it and appends a suffix, so "Audio"
	 * becomes "audio_event".
	 */
	private final static String LISTTYPE = "Audio";

	/**
	 * Set in onServiceConnected and cleared in onDestroy; stays null until the bind completes, so
	 * every use checks it first.
	 */
	private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. serviceBindRequested
     * marks that bindService has been called but may not have connected yet, so onStart does not
     * bind twice and onStop still unbinds a bind that is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
	/**
	 * Key in the activity's own getPreferences file, which is separate from the PREFS_NAME file
	 * that holds the repeat and shuffle modes.
	 */
	final private static String LIST_INDEX_PREF = "listIndex";
	
	/**
	 * Name of the shared preferences file that holds REPEAT_MODE_PREF and PLAYLIST_MODE_PREF; the
	 * stored values are enum names.
	 */
	public final static String PREFS_NAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioActivity";
	private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
	private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	
	/**
	 * Assigned in onCreate. The receivers and several handlers call recyclerView.getAdapter()
	 * without a null check, which depends on onCreate running before onStart registers them.
	 */
	protected RecyclerView recyclerView;
	
	/**
	 * Registered in onStart for the cache service's status-change and error broadcasts. An error
	 * shows its message as a toast; any broadcast redraws the list so per-row cache state follows
	 * the service.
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
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Handles the results of the LOAD, SAVE and EXPAND requests sent to
	 * Audio365960_PlaylistManager. This is the only place a loaded or expanded playlist replaces
	 * the playlist field for an expandable list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService;
			
			final String action = intent.getAction();
			if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. The service is updated only when
				// it has no playlist or already holds one matching the current list, so loading
				// this list does not take over a service that is playing a different list. A null
				// service also gives false.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				else {
					updateService = true;
				}
				// The modes are read before the playlist field is replaced, so when there are no
				// saved preferences the fallbacks in getRepeatMode and getPlaylistMode still look
				// at the old playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				// The manager exposes the loaded list through a static getter; if it returns null
				// nothing here changes and the spinner is left as it was.
				Playlist freshPlaylist = Audio365960_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before the adapter gets the list so the new list already carries the
					// service's current index and playback state and the playing row is drawn as
					// such.
					syncServicePlaylist(playlist);
					setupRecyclerView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED branch writes the list back; the EXPANDED branch does not
					// need to because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// After a reload, a service paused on this list restarts the blinking time
					// display that onStop stopped.
					if(audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} 
			else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// File isn't available, expand playlist.
				expandPlaylist();
			}
			else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as in the LOADED branch: update the service only when it has no
				// playlist or holds one matching the current list.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				else {
					updateService = true;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist freshPlaylist = Audio365960_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner started by expandPlaylist is hidden whether or not a playlist came
				// back.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name it does not know.
				String statusString = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus) {
					// Only a failed expansion stops the spinner; other error statuses leave the
					// refresh state as it is.
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
					
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Both the success and the error broadcast of SetRingtoneService carry a message extra, shown
	 * as a toast; showToast ignores null or empty text.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET".equals(action)
					|| "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR".equals(action)) {
				showToast(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.MESSAGE"));
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Mirrors the service's state, position, now-playing text and errors onto the music controls.
	 * Registered only between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String stateString;
			String nowPlayingText;

			final String action = intent.getAction();
			// Every broadcast is dropped unless the service's playlist matches this activity's
			// list, so playback of another list never moves this seek bar or title.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE");
				intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws on a null or unknown state name, so the service
				// must always send the STATE extra with this action.
				PlaybackState playbackState = PlaybackState.valueOf(stateString);
				switch(playbackState) {
					case Stopped:
						// onStop clears the seekBar field, so it is looked up again here before
						// resetting.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked on stop unless it already shows the no-track text,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Pausing starts the blink timer that toggles the current-time text;
					// Preparing, Playing and Stopped all call stopBlink to end it and force the
					// text visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows show per-track playback state, so every state change redraws the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlayingText = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A non-empty text is
				// blanked while the service is stopped, unless the title already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	private Playlist playlist;
	
	/**
	 * Resolution order: saved preference, then the playlist field, then the service, then
	 * SEQUENTIAL. getSavedPlaylistMode returns null only if getPrefs does, so in practice the
	 * stored value or its SEQUENTIAL default decides.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode returnMode = getSavedPlaylistMode();
		if (returnMode == null) {
			if (playlist != null) {
				returnMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				returnMode = audioService.getShuffleMode();
			}
			else {
				returnMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return returnMode;
	}

	/**
	 * Same resolution order as getPlaylistMode, ending at OFF: saved preference, then the playlist
	 * field, then the service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode returnMode = getSavedRepeatMode();
		if (returnMode == null) {
			if (playlist != null) {
				returnMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				returnMode = audioService.getRepeatMode();
			}
			else {
				returnMode = Playlist.RepeatMode.OFF;
			}
		}
		return returnMode;
	}
	
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * A missing key reads as OFF's name. A stored string that is not a RepeatMode name makes
	 * valueOf throw IllegalArgumentException, so only mode.name() values may be written under this
	 * key, as setRepeatMode does.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name());
			return RepeatMode.valueOf(repeatModeName);
		}
		return null;
	}
	
	/**
	 * Same as getSavedRepeatMode, with SEQUENTIAL as the default and setShuffleMode as the only
	 * writer.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playlistModeName = prefs.getString(PLAYLIST_MODE_PREF, ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(playlistModeName);
		}
		return null;
	}
	
	/**
	 * On API 23 and above writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; below that the permission is granted at install, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean returnCanWrite;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			returnCanWrite = Settings.System.canWrite(this);
		}
		else {
			returnCanWrite = true;
		}
		return returnCanWrite;
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread; the
	 * track-info code uses it to change dialogs after callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * A white swatch is not applied to the controls background, but actualToolbarColor is always
	 * passed on; -1 there makes applyThemeColors take the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actualToolbarColor) {
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(actualToolbarColor);
	}

	/**
	 * Mirrors whatever setTrackTitle last showed, even when the view is missing. It is saved in
	 * instance state and compared with the no-track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private TextView trackTitleView;
	/**
	 * -1 until onCreate fills it from AppNameProvider.getThemeColor; it is only passed to
	 * AppNameProvider.getAppName for fallback share text.
	 */
	int defaultTitleSource = -1;

	private int toolbarColor;
	/**
	 * Holds the context-menu group id 1, 2 or 3 of a pending ringtone request; the same number is
	 * used as the runtime-permission request code so the result can be mapped back.
	 */
	private int permissionRequestCode = -1;		// -1 means no request in progress.
	/**
	 * Playlist index the pending ringtone request applies to; -1 when nothing is pending.
	 */
	private int permissionTrackIndex = -1;

	/**
	 * A missing TelephonyManager counts as telephony present; only a device reporting
	 * PHONE_TYPE_NONE gives false, which hides the ringtone menu entry and blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return true;
		}
	    return false;
	}
	
	/**
	 * Turns one of the three RingtoneManager type constants into a display name for error toasts;
	 * any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result = null;
		
		switch(ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}
	
	/**
	 * Step one of the ringtone flow when the app may not write system settings. The pending group
	 * and index are stored first; OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult resumes from there. Cancel or back clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex ) {
		permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.lagu.souqylengkap.fullalbum.yamaha"));
					Audio365960.this.startActivityForResult(intent, 50);
					break;
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Step two of the ringtone flow: the storage permission. The group id (1 ringtone, 2
	 * notification, 3 alarm) is stored and also used as the permission request code, so
	 * onRequestPermissionsResult can map the grant back. With the permission already held, the
	 * group is turned into a RingtoneManager type and the pending state is cleared at once.
	 */
	private void setRingtoneWithPermission(int ringtoneType, final int trackIndex) {
		permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
		
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the user has denied before, a confirm dialog explains first; OK requests
                // the permission using the stored group id as request code, and cancel clears the
                // pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio365960.this,
					                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
	        			permissionTrackIndex = -1;
					}
				});
            }
            else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    ringtoneType);
            }
        }
        else {
        	// Any group id other than 1, 2 or 3 falls through without setting anything, but the
        	// pending state is still cleared.
        	int ringtoneTypeOption;
        	switch(ringtoneType) {
        	case 1:
        		ringtoneTypeOption = RingtoneManager.TYPE_RINGTONE;
        		setRingtone(trackIndex, ringtoneTypeOption);
        		break;
        	case 2:
        		ringtoneTypeOption = RingtoneManager.TYPE_NOTIFICATION;
        		setRingtone(trackIndex, ringtoneTypeOption);
        		break;
        	case 3:
        		ringtoneTypeOption = RingtoneManager.TYPE_ALARM;
        		setRingtone(trackIndex, ringtoneTypeOption);
        		break;
        	}

        	permissionRequestCode = -1;
        	permissionTrackIndex = -1;
        }
	}
	
	/**
	 * requestCode is the group id set in setRingtoneWithPermission, and the track comes from
	 * permissionTrackIndex stored before the request. The pending fields are cleared after every
	 * result, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }

	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    permissionRequestCode = -1;
	    permissionTrackIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and a ringtone not requested on a device without telephony. Each failure shows a
	 * toast. On success the work goes to SetRingtoneService, whose outcome comes back through
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * True when the service is bound and its playlist matches this one, whatever its playback
	 * state; false while either is null.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			Playlist checkPlaylist = audioService.getPlaylist();
			return playlist.matches(checkPlaylist);
		}
		return false;
	}
	
	@Override
	public final void onTrackSelected(int itemIndex) {
		if (itemIndex < 0) return;
		
		playTrack(itemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	private static String getAnalyticsEventName() {
		return LISTTYPE.toLowerCase() + "_event";
	}

	/**
	 * The playlist's current index is moved even when the service is not bound, but nothing is
	 * played then. With a service, it is handed this list and asked to play the given index
	 * through startService. trackTitleView is cleared so the next setTrackTitle looks it up again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}
		// A null item from the adapter, for instance an index it does not hold, stops here before
		// the service is touched.
		if (audioItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
	    	audioService.startIndex = 0;
	    	audioService.setAutoResume(false);
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", index);
			startService(audioServiceIntent);

			trackTitleView = null;

			// Without a live binding the same intent is also used to bind; onServiceConnected then
			// refreshes the controls. When already bound the controls refresh straight away.
			if(!serviceBound) {
				serviceBindRequested = true;
	    	    bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the grant was given and a request is still pending, the flow continues to the
	 * storage-permission step; otherwise the pending request is dropped. The superclass is called
	 * for every code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each service action is sent as an intent through startService. Play, pause and stop do
	 * nothing while the service is unbound. Play uses the playlist's current index, or 0 without a
	 * playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
		    	audioService.startIndex = 0;
				Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				else {
					trackIndex = 0;
				}
				audioServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", trackIndex);
				audioServiceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
				startService(audioServiceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioServiceIntent);
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioServiceIntent);
				return;
			}
		} else if (id == R.id.prev) {
			// When the service holds this list, the service moves between tracks; otherwise only
			// the local playlist's cursor moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying()) {
				Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(audioServiceIntent);
				return;
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
			return;
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(audioServiceIntent);
				return;
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
			return;
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, not on
			// the service's mode.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			RepeatMode currentMode = getRepeatMode();
			switch(currentMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * onTrackContextMenu adds items with the action as group id and the track index as item id, so
	 * groupId picks the action and itemId the track. Groups 1 to 3 start the ringtone flow, asking
	 * for write-settings access first when canWriteSettings is false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch(groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(groupId, itemId);
					}
					else {
						requestWriteSettingsPermission(groupId, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(groupId, itemId);
					}
					else {
						requestWriteSettingsPermission(groupId, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(groupId, itemId);
					}
					else {
						requestWriteSettingsPermission(groupId, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							// Fallback share text uses the app name when the description is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, defaultTitleSource));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);						
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// pendingTrackItem to start the info lookup; it is also saved in instance
						// state while the lookup runs.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two separate IdGenerator codes are used so the play PendingIntent and
						// the playlist-load PendingIntent do not replace each other.
						int pendingIntentRequestCode = IdGenerator.next();
				        Playlist cachePlaylist = playlist;
				        String title = audioItem.title;
				        PendingIntent playPendingIntent;
				 	   // The play intent names the track index, the playlist id, the manager
				 	   // prefix, the title and a PendingIntent that reloads this list's saved
				 	   // file; the whole intent becomes the autoplay intent given to the cache
				 	   // download.
				 	   Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY", null, this, AudioService.class);
			 		   intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", itemId);
			 		  intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
			 		   if (cachePlaylist != null) {
				 			intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID", cachePlaylist.id);
				 		}

				 		intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_MANAGER_PREFIX", Audio365960_PlaylistManager.getPrefix());
				 		if (title != null && !title.isEmpty()) {
				 			intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TITLE", title);
				 		}
				 		Intent loadIntent = Audio365960_PlaylistManager.createLoadIntent(this, "Audio365960_playlist.json");
						intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				 		playPendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, intent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the download is called directly;
							// otherwise the same request is sent as a DOWNLOAD intent with the
							// URI, autoplay flag and autoplay intent as extras.
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							// Unable to start service
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();							
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent intent;
						// Download without autoplay; the unbound path sends a DOWNLOAD intent with
						// AUTOPLAY false.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if(audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Manual pause.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					
					audioService.setAutoResume(false);
					Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
				break;
			case 17:	
				// Manual stop.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;

					audioService.setAutoResume(false);
					Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
				break;
			case 18:	
				// Delete from cache.
				if(audioService != null && playlist != null) {
					boolean deletePlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					boolean notifyDataSetChanged = false;
					if(deletePlaying) {
						audioService.startIndex = 0;
						
						audioService.setAutoResume(false);
						
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						}
						notifyDataSetChanged = true;
					}
					else {
						if(audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
							notifyDataSetChanged = true;
						}
					}
					if (notifyDataSetChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Remove cached item.
						Intent cacheIntent;
						// Deleting a cached file uses the bound service if present, otherwise a
						// DELETE intent carrying the URI.
						if (audioCacheService == null) {
							cacheIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before buttons are looked up, the RecyclerView
	 * and layout manager exist before setupRecyclerView, and saved state is read before deciding
	 * how the playlist is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio365960_activity_title);
		
		// The music controls are a ViewStub; setInflatedId(View.NO_ID) leaves the inflated
		// layout's own id in place.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleSource == -1) {
			defaultTitleSource = AppNameProvider.getThemeColor(this);
		}

		// Saved track-info state counts as restoring when either the dialog was showing or a
		// lookup was in progress; that forces a fresh playlist load below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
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
		else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// The launching intent can ask for a track to start once the service and playlist are
			// both ready; -1 means none.
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INTENT_FILTER, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_INTENT_FILTER, false);
		}
		
		autoPlayPending = false;
		// If the playlist is not yet loaded and is expandable, it is loaded asynchronously and
		// arrives by broadcast. If it is not expandable, it is built here from the resource
		// arrays. If it is already loading or expanding, no playlist is set here; the field is assigned only by
		// a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
		if (!Audio365960_PlaylistManager.isLoadingOrExpanding(this)) {
			// With an expandable list the menu gets a refresh action and the load runs in the
			// manager. maxAge is 0 when track info is showing or being restored, otherwise
			// 86,400,000 ms, which is 24 hours.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio365960_track_types, R.array.Audio365960_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				}
				else {
					maxAge = 86400000L;
				}
				schedulePlaylistLoad(maxAge);
			}
			else {
				// A non-expandable list is built at once from the four resource arrays with the
				// resolved modes, and the adapter is attached immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio365960/playlist_6";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio365960_track_files, R.array.Audio365960_track_titles, R.array.Audio365960_track_descriptions, R.array.Audio365960_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
			
				setupRecyclerView();
			}
		}
		else {
			// While the manager is busy the playlist stays null until its broadcast arrives. The
			// expandable and refresh flags are computed only on a fresh start, since a restore
			// already read them from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio365960_track_types, R.array.Audio365960_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio365960_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Initial colors until applyThemeColors runs at the end of onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Passing -1 takes the text color of the toolbar theme; if that theme attribute does not
	 * resolve, activeColor keeps its old value. The accent is derived from the active color
	 * through ThemeUtils.getInactiveColor. Buttons and times use the active color; shuffle and
	 * repeat indicators use the accent until their update methods recolor them by mode.
	 */
	private void applyThemeColors(int color) {
		// Set active color; -1 means take it from the toolbar theme.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		
		// Set accent color.
		accentColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), activeColor);
		}
		
		// Play/pause buttons
		ImageView playIndicator = (ImageView)findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Text fields
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		
		// Previous/next buttons.
		ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIndicator = (ImageView)findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle/repeat indicators use the accent color.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * The view is looked up lazily and cached, because the controls come from an inflated stub; a
	 * missing view is ignored.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	// Toggles the current time text on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Forces the text visible after stopping, so a pause that ended on a hidden tick does not
	 * leave it blank. Nothing happens until currentTimeView has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;

	/**
	 * Exactly one of play and pause is visible: pause only when the player is playing and the
	 * service holds this list.
	 */
	private void updatePlayPauseButtons(boolean isPlayerPlaying) {
		boolean showPauseButton = (isPlayerPlaying && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Share is always shown as an icon while shareAsAction is true. refreshMenuItem is captured
	 * for the spinner, and a spinner requested before the menu existed is started now through
	 * startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			// Set the share icon.
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenu.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handled items return true. The shuffle items, missing-playlist repeat items and unknown
	 * items keep false and are passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if(itemId == R.id.refresh) {
			// The scroll position is saved before expanding so setupRecyclerView can restore it
			// when PLAYLIST_EXPANDED arrives.
			saveListState();	// Adds listIndex to preferences.
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			returnVal = false;
		}
		else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			returnVal = false;
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			}
			else {
				returnVal = false;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else {
				returnVal = false;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else {
				returnVal = false;
			}
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(itemId == R.id.share) {
			String shareText = "";
			// Share text prefers the service's now-playing text plus the item URI for link items,
			// then a description of the playlist's current item, then the app name.
			if (audioService != null && audioService.hasTrack()) {
				// Set the title text.
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isLink()) {
					if (shareText.length() > 0) {			
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, defaultTitleSource));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
		}
		else {
			returnVal = false;
		}
		if (returnVal == false) {
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}
	
	/**
	 * A running track-info task is cancelled so its callback does not post to a finished activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean playlistExpandable;
	
	/**
	 * Both buttons get the same listener, which tells them apart by the which argument; back or
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Dialog 2 shows the collected track info; dialog 3 is an indeterminate progress dialog shown
	 * while it is fetched. Cancelling dialog 3 cancels the task and removes the dialog, so the
	 * next showDialog(3) builds a new one and onPrepareDialog starts a new lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// TrackInfo
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	showingTrackInfo = false;
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
		case 3:	{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			
			return progressDialog;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * True while the info dialog is meant to be on screen; cleared by OK or cancel and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown, and each section's
	 * heading, divider and text are hidden when its value is null or empty. Dialog 3 starts the
	 * lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title text.
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleText.setText(trackInfoTitle);
					}
				}
				
				// Set the artist.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				// Set the album.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				
				// Set the year.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				
				// Set the Shoutcast stats.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				
				// Set the description.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the scroll position once the view has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll position is applied in a posted runnable so it runs after the
						// dialog's layout pass has sized the ScrollView.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
						        @Override
						        public void run() {
						        		 scrollView.scrollTo(0, trackInfoScrollY);
						        }
						   });
						}
					}
				}
			}
			break;
		case 3:
			// Live streams are queried only when their URI differs from lastBadHtml; otherwise the
			// dialog opens with an empty result. Asset items are opened from the assets with the
			// playlist folder as prefix; other items go to FileMetadataTask with their URI.
			if (pendingTrackItem != null) {
				if (pendingTrackItem.type.isLiveStream()) {
					if(isNewHtml(pendingTrackItem.uri)) {
						final AudioItem pendingTrack = pendingTrackItem;
						DataSourceCallbacks.DownloadListener streamInfoTaskCallback = new Audio365960_TrackInfoDownloadListener(this, pendingTrack);
						pendingTrackItem = pendingTrack;
						trackInfoTask = new DataSourceCallbacks(streamInfoTaskCallback);
						trackInfoTask.execute(new String[] {pendingTrackItem.uri});
					}
					else {
						showTrackInfo(pendingTrackItem, LoadResult.empty());
					}
				}
				else {
					final AudioItem pendingTrack = pendingTrackItem;
					pendingTrackItem = pendingTrack;
					TrackInfoListener trackFileInfoTaskCallback = new Audio365960_TrackInfoLoadedListener(this, pendingTrack);
					if (pendingTrack.isAsset()) {
						AssetMetadataTask assetInfoTask = new AssetMetadataTask(trackFileInfoTaskCallback);
						trackInfoTask = assetInfoTask;
						try {
							String trackPath = pendingTrack.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								trackPath = folder + "/" + trackPath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
							assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio365960.this, String.format(getString(R.string.track_has_no_info), pendingTrack.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						FileMetadataTask remoteInfoTask = new FileMetadataTask(trackFileInfoTaskCallback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {pendingTrack.uri});
					}
				}
			}
			else {
				// With no pending item the progress dialog is removed from a posted runnable,
				// which runs after the dialog framework finishes preparing it.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}
	
	private View trackInfoView;
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream URI by isNewHtml and kept across recreation in instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True for any non-null URI that is not equal to lastBadHtml.
	 */
	private boolean isNewHtml(String pageTitle) {
        return pageTitle != null && !pageTitle.equals(lastBadHtml);
	}
	
	AudioItem pendingTrackItem;
	/**
	 * The task and item are cleared before posting, so onSaveInstanceState stops saving the item.
	 * In the stream case, the title is the item title, two line separators, then the song title. A
	 * nonzero status counts as online.
	 */
	void showTrackInfo(AudioItem audioItem, LoadResult metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final AudioItem audioItem1 = audioItem;
			final LoadResult result = metadata;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String trackInfoShoutcast;
					// The empty result is compared by reference with LoadResult.empty(), the same
					// value onPrepareDialog passes for a stream it skips.
					if (result != null && result != LoadResult.empty()) {
						String separator = System.getProperty("line.separator");
						if (result.getTitle().length() > 0) {
							trackInfoTitle = audioItem1.title + separator + separator + result.getTitle();
						}
						else {
							trackInfoTitle = audioItem1.title;
						}
						String resultStatus;
						if (result.status != 0) {
							resultStatus = getString(R.string.metadata_status_online);
						}
						else {
							resultStatus = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = resultStatus + separator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = audioItem1.title;
						trackInfoShoutcast = "";
					}
					// The local variable shadows the field of the same name, so the field is
					// written through Audio365960.this.
					Audio365960.this.trackInfoShoutcast = trackInfoShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem1.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(audioItem1.uri);
				}
			});
		}
	}

	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes; any repeat mode
	 * other than ALL_TRACKS or ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int id;
				ShuffleMode mode = getPlaylistMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = shuffleSubMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int id;
				RepeatMode mode = getRepeatMode();
				switch(mode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
				}
				MenuItem modeItem = repeatSubMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Before onCreateOptionsMenu has run there is no menu item, so the request is remembered in
	 * startProgressWhenReady and started when the menu is built.
	 */
	private void showRefreshSpinner() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request too, so a spinner asked for before the menu existed is
	 * not started later.
	 */
	private void hideRefreshSpinner() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	public static final String AUTOPLAY_TRACK_INTENT_FILTER = "AutoPlayTrack";
	public static final String FROM_NOTIFICATION_INTENT_FILTER = "fromNotification";
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	protected LinearLayoutManager layoutManager;

	/**
	 * Saves the list position on every pause so a later setupRecyclerView scrolls back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}
	
	private boolean retainingInstance;
	
	/**
	 * Set when the activity is kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Set in onCreate; all four receivers are registered through it, so only broadcasts sent
	 * inside this app process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The info dialog's scroll offset is read only while the dialog is showing; otherwise the last
	 * stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The first completely visible row is stored, with -1 for no such row turned into 0. The
	 * playlist's playback state and current index are written alongside it; commit writes
	 * synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREF, currentPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls to the stored row, or to row 0 when nothing was stored.
	 */
	private void restoreListScroll(){
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int trackIndex = prefs.getInt(LIST_INDEX_PREF, 0); 
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackIndex);
			}
		}
	}

	/**
	 * For an expandable list, an EXPANDED status in the manager triggers a fresh expansion and a
	 * SAVED status a load with a 24-hour maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio365960_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(86400000L);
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
	 * Each bind and registration is guarded by its flag or null check, so a repeated onStart
	 * without onStop does not bind or register twice. onStop undoes all of them. refreshPlaybackUi
	 * runs last and, if the service is not connected yet, shows the stopped state until
	 * onServiceConnected refreshes again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = null;
	        intentFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = null;
	        intentFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver,intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,filter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}
		
		refreshPlaybackUi();
	}

	/**
	 * statusText is updated even when the title view cannot be found yet.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * With the service holding this list, the seek bar's maximum is the track duration and its
	 * progress the current position; a position or duration of -1 shows "0:00". While playing,
	 * progressUpdater is posted for one second later. Otherwise the controls are disabled and
	 * reset to the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it holds this list, but the time text
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						
					}
					
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
				}
			}
		}		
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops on its own once
	 * playback ends or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress((currentPosition));
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private int displayRotation = -1;
	
	/**
	 * The list is handed to the manager through its static current playlist before the SAVE
	 * request starts, the same hand-off that expandPlaylist uses.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.action.SAVE", null, this, Audio365960_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio365960_playlist.json");
		Audio365960_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	@Override
	public void onStop() {
		super.onStop();
		stopBlink();

		// An expandable playlist is saved on every stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio365960_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The cache bind that onStart made is released, whether or not it has connected.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		// A pending bind is unbound too. Both flags are then reset so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
	        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A playlist with path, modes and owner but no tracks is set as the manager's current list,
	 * and the resource ids of the track arrays are sent with the request. The manager is asked to
	 * save after expanding, and the outcome arrives as PLAYLIST_EXPANDED or ERROR, both of which
	 * hide the spinner started here.
	 */
	private void expandPlaylist() {
		Intent createPlaylistIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365960_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio365960/playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio365960_PlaylistManager.setCurrentPlaylist(builder.build());

		createPlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365960_track_files);
		createPlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365960_track_titles);
		createPlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365960_track_descriptions);
		createPlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365960_track_types);
		createPlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio365960_playlist.json");
		createPlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(createPlaylistIntent);
		showRefreshSpinner();
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * path the service reports for that name on disk.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Brings cache records in line with the files on disk and with what the service is playing,
	 * off the UI thread. The activity field must be set before execute, as the cache connection
	 * does. The result is a Boolean telling whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio365960 activity;

		@Override
		protected final Object doInBackground(Object[] list) {
			boolean mediaCacheEnabled;
			Playlist playlist = activity.playlist;
			// Returns are autoboxed Booleans, which onPostExecute casts back.
			if (playlist == null) return false;
			if (activity.audioCacheService == null) {
				return false;
			}
			mediaCacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownload();
			boolean itemUpdated = false;
			if (activity.audioService != null) {
				// When the service holds this list its current item is compared with each row;
				// otherwise an empty item is compared, so no row counts as the service's item.
				boolean muscSvcPlaylistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
				AudioItem serviceAudioItem;
				if (muscSvcPlaylistMatch) {
					serviceAudioItem = activity.audioService.getCurrentItem();
				}
				else {
					serviceAudioItem = AudioItem.empty();
				}
				int trackCount = activity.playlist.size();
				for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
					if(isCancelled()) break;
					AudioItem audioItem = activity.playlist.getItem(trackIndex);
					if (audioItem != null) {
						String url = audioItem.uri;
						boolean matchesServiceItem = audioItem.isSameAs(serviceAudioItem);
						if (activity.audioCacheService.isCached(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A record flagged as cached loses the flag when its file is gone or
							// caching is off. A DOWNLOADED record without the flag gets it back
							// when the file exists, and is reset to NONE when it does not.
							if (cacheItem.cached) {
								boolean cacheFileExists = mediaCacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
								if (!cacheFileExists) {
									activity.audioCacheService.setItemFlag(url, false);
									itemUpdated = true;
								}
							} else {
								if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean cacheFileExists = mediaCacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (cacheFileExists ) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
									itemUpdated = true;
								}
							}
							CacheState cacheState = cacheItem.state;
							// Queued items start downloading only with auto-download on. A row
							// still marked PLAYING or STREAMING that is not the service's current
							// item is set to STOPPED.
							if (autoDownload && cacheState == CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.startDownload(audioItem.uri);
								}
							}
							else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
								if (!muscSvcPlaylistMatch || !matchesServiceItem) {
									activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
									itemUpdated = true;
								}
							}
						}
						// The service's current row is set to STREAMING or PLAYING while playing,
						// or PAUSED while paused, whether or not it had a cache record.
						if (muscSvcPlaylistMatch && matchesServiceItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
								}
								itemUpdated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
								itemUpdated = true;
							}
						}
					}
				}
				
			} else {
				// Without the service only the flag and file checks run; rows whose records
				// already agree with the disk are skipped by continue and do not count as updated.
				int trackCount = activity.playlist.size();
				for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
					if(isCancelled()) break;
					AudioItem audioItem = activity.playlist.getItem(trackIndex);
					if (audioItem != null) {
						String url = audioItem.uri;
						if (activity.audioCacheService.isCached(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								boolean cacheFileExists = mediaCacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
								
								if (cacheFileExists) {
									continue;
								} else {
									activity.audioCacheService.setItemFlag(url, false);
								}
							} else {

								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
	
								boolean cacheFileExists = mediaCacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
								if (cacheFileExists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url,
											CacheState.NONE);
								}
							}
							itemUpdated = true;
						}
					}
				}
			}
			return itemUpdated;
		}

		// can use UI thread here
		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when something changed and the task was not cancelled.
			Boolean itemUpdated = (Boolean) result;
			if (!isCancelled() && itemUpdated && activity.recyclerView != null) {
			    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * On connect the controls are refreshed first, then the playlists are reconciled. If the
	 * service's non-empty list matches this one, the activity adopts the service's instance so
	 * both share index and state. If the service has no list or an empty one, it is given this
	 * one. Any pending autoplay runs afterwards.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
	                                       IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				refreshPlaybackUi();
				if(audioService != null && isCurrentPlaylistPlaying()) {
					if (audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
				if(playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// The service doesn't currently have a playlist so we'll give it the one we have now.
						audioService.setPlaylist(playlist);
				    	audioService.startIndex = 0;
				    	audioService.setAutoResume(false);
					}

					// An explicit track from the launching intent wins over a generic autoplay of
					// track 0; either request is consumed once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		};
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * On connect the service is pointed at the shared cache file and this list's own cache file is
	 * merged in before CacheSyncTask runs, so the sync sees both.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio365960_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio365960.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
    		pendingCacheRequest = null;
		}
	};
	
	/**
	 * Null while unbound; download and delete actions then fall back to intents sent through
	 * startService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi pendingCacheRequest;

	/**
	 * Gives the service newPlaylist while keeping what is playing. If the service's list is not
	 * identical to the current one, it must at least match newPlaylist, or the service is left
	 * alone. The index comes from the service list, or from searching newPlaylist by item, then by
	 * URI. For example, a service index of 3 whose item is not the service's current item leads to
	 * indexOf, which might give 5; 5 is applied only if valid. The service's playback state is
	 * copied whenever it has a list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * For title "Intro", artist "Band" and album "Live" the text is "Intro (Band, Live)"; with
	 * only a title it is "Intro". Link items get a space and their URI appended; without a title
	 * the URI alone is used. The result is always wrapped in the listening_to string, so an empty
	 * description still gives non-empty text.
	 */
	private String describeTrack(AudioItem audioItem) {
		String returnVal = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = audioItem.artist;
				String albumTitle = audioItem.album;
				String date = audioItem.year;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean useDate = date != null && date.length() > 0;
				if (useArtist || useAlbumTitle || useDate) {
					returnVal = itemTitle + " (";
					if (useArtist) {
						returnVal += artist;
						if (useAlbumTitle) {
							returnVal += ", " + albumTitle;
						}
						if (useDate) {
							returnVal += ", " + date;
						}
					}
					else if (useAlbumTitle) {
						returnVal += albumTitle;
						if (useDate) {
							returnVal += ", " + date;
						}
					}
					else if (useDate) {
						returnVal += date;
					}
					returnVal += ")";
				}
				else {
					returnVal = itemTitle;
				}
				if (audioItem.isLink()) {
					if (returnVal.length() > 0) {
						returnVal += " ";
					}
					returnVal += audioItem.uri;
				}
			}
			else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					returnVal = audioItem.uri;
				}
			}
		}
		returnVal = getString(R.string.listening_to, returnVal);
		return returnVal;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio365960_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static boolean initialized = true;
	
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
		
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * SHUFFLE keeps the current icon and uses the active color; SEQUENTIAL restores the plain
	 * shuffle icon in the accent color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch(mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. The two repeating modes end with the active color
	 * and OFF with the accent color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch(mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, the local playlist, the indicator and the preferences in that
	 * order. commit writes synchronously, so a later getSavedRepeatMode sees the new value.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The local list is shuffled first. The service's list is shuffled only when its order now
	 * differs from the local one; when both fields hold the same object, that check stops it being
	 * shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean shuffle = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
				if (shuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the text shown instead of queuing
	 * another toast.
	 */
	private Toast toast = null;
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The adapter is created once with this activity as all three listeners and then only given
	 * new playlists. Autoplay runs only when the service is stopped, or paused on a different
	 * list, and the request is consumed even when it does not play.
	 */
	private void setupRecyclerView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365960));
		}
		else {
		    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		    if (adapter != null) {
		    	adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceIsSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean serviceIsSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand instead. maxAge is passed through to the manager in milliseconds.
	 */
	private void schedulePlaylistLoad(long maxAge) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365960.PlaylistManager.action.LOAD", null, this, Audio365960_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio365960_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * Items are added with the action as group id and the row index as item id, which
	 * onContextItemSelected decodes. The track-info entry needs a non-null item; the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index) {
	    if (playlist != null && playlist.isValidIndex(index)) {
    	    AudioItem audioItem = playlist.getItem(index);
    	    if (audioItem != null) {
    		    menu.setHeaderTitle(audioItem.title);
    		    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    	    } else {
    	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	    }

    		if(ringtoneEnabled && hasTelephony()) {
    			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    		}
    		if(notificationEnabled) {
    			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if(alarmEnabled) {
    			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    		}
    	    if (shareEnabled) {
    	    	menu.add(4, index, 0, R.string.audio_context_menu_share);
    	    }
	    }
	}
}
