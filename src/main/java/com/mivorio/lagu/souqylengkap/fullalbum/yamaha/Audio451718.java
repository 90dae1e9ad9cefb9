/*
 * Runs a music-player screen that builds or loads a playlist, lists it in a RecyclerView and
 * drives a bound AudioService through intents and direct calls for play, pause, seek, next and
 * previous. onStart binds the audio and cache services and registers four local broadcast
 * receivers, and onStop unbinds and unregisters them. A playlist manager service loads, expands
 * and saves the playlist, and its broadcasts swap the new playlist in and hand it to the player
 * when they match. Shuffle and repeat modes live in shared preferences. Row context menus open
 * track info dialogs, share text, manage the cache or set ringtone, notification and alarm sounds
 * after permission checks.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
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
import android.support.v7.widget.RecyclerView.Adapter;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioService.PlaybackState;
import com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Playlist.PlaylistSource;
import com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Playlist.RepeatMode;
import com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-context-menu listener, so the buttons and the
 * PlaylistAdapter rows all call back into the same object, and onTrackSelected, onTrackContextMenu
 * and onClick all work on the one shared playlist and audioService fields.
 */
public class Audio451718 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  private static boolean initialized = true;
  /**
   * A single checker shared by every instance of this screen; isParentReachable hands it this
   * activity and the "material" key to decide whether the parent screen can be reached.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  private LocalBroadcastManager localBroadcastManager;
  private View trackInfoView;
  /**
   * The value -1 means no theme color yet; onCreate fills it from AppNameProvider.getThemeColor,
   * and the share paths pass it to AppNameProvider.getAppName when they fall back to the app name.
   */
  int themeColor = -1;
  private int toolbarColor;
  /**
   * Holds the sound type from the context menu (1 ringtone, 2 notification, 3 alarm) while a
   * permission dialog or the system settings screen is open; -1 means nothing is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * The playlist row that the pending sound request is for, read back in onActivityResult and
   * onRequestPermissionsResult; -1 means nothing is pending, and both fields are reset together.
   */
  private int pendingTrackIndex = -1;
  /**
   * When true, the first track is started once both a playlist and the service exist;
   * onServiceConnected and refreshAdapter clear it after acting on it.
   */
  private boolean autoPlayPending;
  /**
   * True when the track resources can be expanded by the playlist manager; then the list is
   * loaded, expanded and saved through that service instead of being built directly from
   * resources. Kept across recreation as "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * Set while the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied by
   * onPrepareDialog after the description text is laid out.
   */
  int trackInfoScrollY;
  /**
   * Texts for the track info dialog, filled by showTrackInfo and saved in instance state;
   * onPrepareDialog hides any section whose text is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null while progress dialog 3 is up. It is saved as
   * "GettingTrackInfo", so a recreated activity treats the fetch as still pending.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
   * cleared when results arrive.
   */
  TrackInfoTask metadataTask;
  /**
   * Compared with a live stream's uri by isNewBadHtml; when they are equal the network fetch is
   * skipped and a fallback runnable is posted instead.
   */
  volatile String lastBadHtml;
  /**
   * Refresh action from the options menu, or null while the menu is not built or has no refresh
   * item; its action view is expanded while the playlist is being expanded.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh progress should show but the menu item did not exist yet;
   * onCreateOptionsMenu checks it and expands the item then.
   */
  private boolean startProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while track info dialog 2 is showing; OK or cancel clears it, and it is saved so a
   * recreated activity can restore the dialog contents.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so each new message replaces the text of the same toast.
   */
  private Toast toast = null;
  /**
   * The starting tint holds until applyThemeColors runs; the active color tints play, pause, prev,
   * next and the time and title texts.
   */
  private int activeColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives it
   * from the active color and the toolbar theme.
   */
  private int inactiveColor = -536870913;
  /**
   * Set in onServiceConnected and cleared on disconnect and in onStop; with serviceStarting it
   * tells onStart and playTrackAt whether a bind is already made.
   */
  private boolean serviceBound = false;
  /**
   * Set before bindService is called, so onStart does not bind a second time before the connection
   * arrives; onStop unbinds when either this or serviceBound is set.
   */
  private boolean serviceStarting = false;
  /**
   * Feature switches, all on here; they gate which context-menu entries are added and whether the
   * chosen entry is acted on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true the share item is pinned to the toolbar as an action; otherwise onCreateOptionsMenu
   * removes it.
   */
  private boolean shareMenuAsAction = true;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Flipped on each blink tick, so the current-time label alternates between visible and invisible
   * while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Bound to the thread that constructs the activity; dialog changes after a fetch are posted
   * through it.
   */
  private final Handler handler = new Handler();
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * The display rotation recorded in onCreate, -1 when no display was returned.
   */
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is used once, by
   * onServiceConnected or refreshAdapter, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private Audio451718.CacheSyncTask cacheSyncTask;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi pendingCacheRequest;

  /**
   * Audio service connection. On connect the activity refreshes its controls, then reconciles
   * playlists: a non-empty service playlist that matches the activity's is adopted, so both hold
   * one Playlist object. An empty or missing one is replaced with the activity's. Pending
   * auto-play is then started.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The service comes out of the binder's reference; the steps below check audioService for
      // null before using it.
      Audio451718.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Audio451718.this.serviceBound = true;
      Audio451718.this.updatePlaybackUi();
      // If the player is already paused on this playlist, the blink starts at once, since no
      // Paused broadcast will arrive for a state that already holds.
      if(Audio451718.this.audioService != null && Audio451718.this.isPlayingCurrentPlaylist() && Audio451718.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio451718.this.blinkTimer != null) {
        Audio451718.this.blinkTimer.start();
      }

      if(Audio451718.this.playlist != null && Audio451718.this.audioService != null) {
        Playlist servicePlaylist = Audio451718.this.audioService.getPlaylist();
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          // A non-empty service playlist that does not match is left alone, so the service keeps
          // its other list and this screen shows its idle state.
          if(Audio451718.this.playlist.matches(servicePlaylist)) {
            // Taking the service's object means the current index and playback state the player
            // keeps are the ones the rows draw.
            Audio451718.this.playlist = servicePlaylist;
            Audio451718.this.audioService.startIndex = 0;
            Audio451718.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio451718.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no tracks, so it receives this screen's playlist without starting
          // playback.
          Audio451718.this.audioService.setPlaylist(Audio451718.this.playlist);
          Audio451718.this.audioService.startIndex = 0;
          Audio451718.this.audioService.setAutoResume(false);
        }

        // An explicit auto-play track wins over the plain pending flag; either way both requests
        // are cleared so they run once.
        if(Audio451718.this.autoPlayTrack >= 0) {
          Audio451718.this.playTrackAt(Audio451718.this.autoPlayTrack);
          Audio451718.this.autoPlayTrack = -1;
          Audio451718.this.autoPlayPending = false;
        } else if(Audio451718.this.autoPlayPending) {
          Audio451718.this.playTrackAt(0);
          Audio451718.this.autoPlayPending = false;
        }
      }

      // The icons are refreshed after the playlist may have been replaced, because the mode
      // getters can fall back to the playlist's or the service's values.
      Audio451718.this.updateShuffleIcon(Audio451718.this.getShuffleMode());
      Audio451718.this.updateRepeatIcon(Audio451718.this.getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy drops it.
    public final void onServiceDisconnected(ComponentName name) {
      Audio451718.this.serviceBound = false;
    }
  };
  /**
   * Cache service connection. The order matters: select the cache file, merge the per-screen file
   * into it, then start CacheSyncTask, so the sync sees the merged entries.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio451718.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Audio451718.this.cacheBound = true;
      Audio451718.this.cacheService.selectFile("audio_cache.dat");
      Audio451718.this.cacheService.loadAndMerge("Audio451718_cache.dat");
      Audio451718.this.cacheSyncTask = new CacheSyncTask(Audio451718.this);
      Audio451718.this.cacheSyncTask.execute();
    }

    // The cacheService field keeps its reference; only the bound flag and the pending request are
    // dropped.
    public final void onServiceDisconnected(ComponentName name) {
      Audio451718.this.cacheBound = false;
      Audio451718.this.pendingCacheRequest = null;
    }
  };

  /**
   * Each tick swaps the current-time label between visible and invisible; the timer runs while
   * paused and resetBlink stops it and forces the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public final void run() {
      if(Audio451718.this.currentTimeView != null) {
        Audio451718.this.currentTimeView.setVisibility(Audio451718.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
        Audio451718.this.blinkVisible = !Audio451718.this.blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and current time from the service once a second. It reposts itself only
   * while isPlaying is true, so the chain ends on its own after pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {
    public final void run() {
      if(Audio451718.this.audioService != null) {
        if(Audio451718.this.seekBar == null) {
          return;
        }

        // The service reports -1 when it has no position; the label then shows 0:00 instead of a
        // formatted time.
        int position = Audio451718.this.audioService.getCurrentPosition();
        if(position != -1) {
          Audio451718.this.seekBar.setProgress(position);
          Audio451718.this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          Audio451718.this.seekBar.setProgress(position);
          Audio451718.this.setCurrentTimeText("0:00");
        }

        if(Audio451718.this.audioService.isPlaying()) {
          Audio451718.this.seekBar.postDelayed(Audio451718.this.progressRunnable, 1000L);
        }
      }
    }
  };
  /**
   * The last text passed to setTitleText, kept even when the view is missing. It is compared with
   * the no_track string to decide whether to overwrite the title, and saved as "StatusText".
   */
  private String statusText;

  public Audio451718() {
  }

  /**
   * Builds share text as title plus a bracketed list of artist, album and year, each included only
   * when non-empty. Example: title "Song", artist "Band", album "Live", no year gives "Song (Band,
   * Live)". A link item gets its uri appended after a space. With no title the uri alone is used,
   * and a null item leaves the text empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist;
        if(artist != null && artist.length() > 0) {
          hasArtist = true;
        } else {
          hasArtist = false;
        }

        boolean hasAlbum;
        if(album != null && album.length() > 0) {
          hasAlbum = true;
        } else {
          hasAlbum = false;
        }

        boolean hasYear;
        if(year != null && year.length() > 0) {
          hasYear = true;
        } else {
          hasYear = false;
        }

        // Nothing is bracketed when artist, album and year are all empty, so the title stands
        // alone.
        if(hasArtist || hasAlbum || hasYear) {
          text = title + " (";
          if(hasArtist) {
            text = text + artist;
            if(hasAlbum) {
              text = text + ", " + album;
            }

            if(hasYear) {
              text = text + ", " + year;
            }
          } else if(hasAlbum) {
            text = text + album;
            if(hasYear) {
              text = text + ", " + year;
            }
          } else if(hasYear) {
            text = text + year;
          }

          title = text + ")";
        }

        String prefix;
        // The title is non-empty on this path, so a link item reads "title uri".
        if(item.isLink()) {
          if(title.length() > 0) {
            prefix = title + " ";
          } else {
            prefix = title;
          }

          title = prefix + item.uri;
        }

        text = title;
      } else {
        String uri = item.uri;
        if(uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    // The text, empty or not, is passed through the listening_to format string.
    return this.getString(R.string.listening_to, text);
  }

  /**
   * Second step of setting a sound: the storage permission. Type 1, 2 or 3 is mapped to setAsSound
   * types 1, 2 and 4. When permission is missing, the type doubles as the request code so
   * onRequestPermissionsResult can finish the job.
   */
  private void ensureStorageAndSetSound(final int type, final int index) {
    this.permissionRequestCode = type;
    this.pendingTrackIndex = index;
    // Type and index are stored first so the dialog callbacks and the permission result can find
    // them.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            // Any button other than BUTTON_POSITIVE clears the pending request.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio451718.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio451718.this.permissionRequestCode);
              break;
            default:
              Audio451718.this.permissionRequestCode = -1;
              Audio451718.this.pendingTrackIndex = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            Audio451718.this.permissionRequestCode = -1;
            Audio451718.this.pendingTrackIndex = -1;
          }
        });
      } else {
        // Request code equals the type, matching the 1, 2 and 3 cases handled in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }
    } else {
      // Menu type 3 (alarm) becomes setAsSound type 4, the value getSoundTypeName expects; passing
      // 3 there would throw.
      switch(type) {
      case 1:
        this.setAsSound(index, 1);
        break;
      case 2:
        this.setAsSound(index, 2);
        break;
      case 3:
        this.setAsSound(index, 4);
      }

      // Permission was already held, so the request is finished and the pending state is cleared
      // at once.
      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }

  }

  /**
   * A named private preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
   * getPreferences, which stores list scroll in a file for this activity alone.
   */
  private SharedPreferences getAppPreferences() {
    return this.getSharedPreferences("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Saved mode first, then the playlist's, then the service's, then OFF. The saved lookup returns
   * OFF for a missing key, so the fallbacks run only when the preferences object is null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode savedMode = this.getSavedRepeatMode();
    RepeatMode mode = savedMode;
    if(savedMode == null) {
      if(this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  private RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = this.getAppPreferences();
    // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
    return prefs != null?RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())):null;
  }

  /**
   * Asks the playlist manager service to load "Audio451718_playlist.json"; the outcome returns as
   * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAgeMillis is
   * passed through as MAX_AGE_MILLISECS.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.action.LOAD", (Uri)null, this, Audio451718_PlaylistManager.class);
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio451718_playlist.json");
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Fills the dialog texts from a fetch result. With a non-empty result title, the item title and
   * result title are joined by two line breaks, e.g. "Radio", blank line, "Now". Listener
   * statistics become five lines. Artist, album and year are blanked, so those sections stay
   * hidden.
   */
  private void showTrackInfo(AudioItem item, LoadResult result) {
    String shoutcastText;
    // LoadResult.empty() is compared by identity, so only that shared empty object counts as no
    // result.
    if(result != null && result != LoadResult.empty()) {
      String l = System.getProperty("line.separator");
      if(result.getTitle().length() > 0) {
        this.trackInfoTitle = item.title + l + l + result.getTitle();
      } else {
        this.trackInfoTitle = item.title;
      }

      // A status of 0 reads as offline and any other value as online; the lines list current and
      // unique listeners, peak, maximum and bitrate.
      shoutcastText = this.getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + l + this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + l + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + l + this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + l + this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }

    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Called when a fetch finishes. Task and item are cleared first, so a later cancel or state save
   * does not restart the fetch. The dialog swap is posted to the handler: close progress dialog 3,
   * fill texts, scroll to top, show dialog 2.
   */
  void showTrackInfoDialog(final AudioItem item, final LoadResult info) {
    this.metadataTask = null;
    this.pendingItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        public final void run() {
          Audio451718.this.removeDialog(3);
          Audio451718.this.showTrackInfo(item, info);
          Audio451718.this.trackInfoScrollY = 0;
          Audio451718.this.showingTrackInfo = true;
          Audio451718.this.showDialog(2);
          Audio451718.this.isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any non-null
   * uri counts as new.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  /** The fetch is over: a later save or cancel finds no task or item. */
  void clearTrackInfo() {
    this.metadataTask = null;
  }

  void refreshTrackInfo() {
    // The next track info dialog opens scrolled to the top.
    this.trackInfoScrollY = 0;
  }

  void prepareTrackInfo() {
    this.pendingItem = null;
  }

  /**
   * Scrolls to the row saved as "listIndex", or row 0 when none was saved.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if(prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  /**
   * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
   * playback state name and current index, written with commit.
   */
  private void saveListScroll() {
    if(this.layoutManager != null) {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(index == -1) {
        index = 0;
      }

      SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
      if(pref != null) {
        Editor editor = pref.edit();
        if(editor != null) {
          editor.putInt("listIndex", index);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * Checks in order: storage mounted, playlist present, valid item, not a live stream, and for
   * ringtones a phone radio. Only then does SetRingtoneService receive the item, playlist folder
   * and type; its result comes back through SetRingtoneReceiver as a toast.
   */
  private void setAsSound(int index, int type) {
    if(this.isExternalStorageMounted()) {
      if(this.playlist != null) {
        AudioItem item = null;
        if(this.playlist.isValidIndex(index))
          item = this.playlist.getItem(index);
        if(item != null) {
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }

          // The ringtone check applies only to type 1; notification and alarm sounds are allowed
          // on devices without a phone radio.
          if(!this.isPhoneDevice() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Moves the playlist cursor, reads the row item from the adapter, then gives the playlist to the
   * service and sends a play intent with TRACK_INDEX. With no adapter, item or service, nothing is
   * sent, though the cursor has already moved.
   */
  private void playTrackAt(int index) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if(adapter != null)
      item = (AudioItem) adapter.getItem(index);
    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", index);
      this.startService(intent);
      // With titleView null, the next updatePlaybackUi replaces the title with the service's now
      // playing text and setTitleText looks the view up again.
      this.titleView = null;
      // Not yet bound: bind with the same intent and let onServiceConnected refresh the controls;
      // when bound, refresh now.
      if(!this.serviceBound) {
        this.serviceStarting = true;
        this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updatePlaybackUi();
      }
    }

  }

  private boolean isPhoneDevice() {
    // Used to decide whether ringtone entries are offered and allowed.
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
    // A missing TelephonyManager is treated as a phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    // Only the exact "mounted" state counts; read-only or absent storage fails the check.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, so row views and listeners
   * are built once. The saved scroll is restored after the data is set.
   */
  private void refreshAdapter() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio451718);
        this.recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      this.restoreListScroll();
      // Auto-play only starts a track if the service is stopped, or is paused on a different
      // playlist. If it is already playing this playlist, the request is dropped. Either way, the
      // request is cleared.
      if(this.playlist != null && this.audioService != null) {
        if(this.autoPlayTrack >= 0) {
          boolean match = this.playlist.matches(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !match) {
            this.playTrackAt(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
        } else {
          if(!this.autoPlayPending) {
            // With no auto-play request at all, nothing else is done.
            return;
          }

          boolean match = this.playlist.matches(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !match) {
            this.playTrackAt(0);
          }
        }

        this.autoPlayPending = false;
      }
    }

  }

  /**
   * Both OK and Cancel go to the same listener, which acts on the button code it gets; dismissing
   * by back or outside touch goes to cancelAction instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveAction, DialogInterface.OnCancelListener cancelAction) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveAction).setNegativeButton(android.R.string.cancel, positiveAction).setOnCancelListener(cancelAction).create().show();
  }

  /**
   * Null or empty text is ignored; the single Toast is created on first use.
   */
  private void showToast(String text) {
    if(text != null && text.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }

  }

  /**
   * Expands the refresh action view as a progress sign; when the menu is not built yet,
   * startProgressPending is set so onCreateOptionsMenu does it later.
   */
  private void showRefreshAction() {
    boolean pending;
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }

    this.startProgressPending = pending;
  }

  /**
   * Collapses the progress view if present and drops any pending request to show it.
   */
  private void hideRefreshAction() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressPending = false;
  }

  /**
   * False when either the service or the playlist is missing; otherwise true only when the
   * service's playlist matches this one.
   */
  private boolean isPlayingCurrentPlaylist() {
    return this.audioService != null && this.playlist != null?this.playlist.matches(this.audioService.getPlaylist()):false;
  }

  /**
   * First step of setting a sound on devices that gate system settings. OK opens the system
   * write-settings screen for this package with request code 50; onActivityResult then checks
   * again and moves on to the storage step.
   */
  private void requestWriteSettingsPermission(final int type, final int index) {
    this.permissionRequestCode = type;
    this.pendingTrackIndex = index;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio451718.this.permissionRequestCode = -1;
          Audio451718.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.lagu.souqylengkap.fullalbum.yamaha"));
          Audio451718.this.startActivityForResult(intent, 50);
        }

      }
    }, new DialogInterface.OnCancelListener() {
      public final void onCancel(DialogInterface dialog) {
        Audio451718.this.permissionRequestCode = -1;
        Audio451718.this.pendingTrackIndex = -1;
      }
    });
  }

  private boolean canWriteSettings() {
    // Below API 23 there is no runtime check for writing system settings, so it is treated as
    // allowed.
    return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
  }

  /**
   * statusText is set even when the view is not found, so saved state and later comparisons still
   * see the latest title.
   */
  private void setTitleText(String text) {
    this.statusText = text;
    if(this.titleView == null) {
      this.titleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.titleView != null) {
      this.titleView.setText(text);
    }

  }

  /**
   * Prepares a freshly loaded playlist before the service gets it. If the service holds a
   * different list that matches the new one, the service's current track is located in the new
   * list. Example: service at index 3 playing X, new list has X at 5, the index-3 item differs, so
   * the cursor moves to 5.
   */
  private void setPlaylistFromManager(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        // A service playlist that is not identical and does not match the new one is left
        // untouched, and the new list is not handed over.
        if(!servicePlaylist.isIdentical(this.playlist)) {
          if(!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          int playlistIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is kept when it still points at the playing item; otherwise
          // the item is searched by equality and then by uri.
          if(playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              playlistIndex = newPlaylist.indexOf(currentItem);
              if(playlistIndex == -1) {
                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              playlistIndex = -1;
            }
          }

          if(newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }

        // Playback state is copied from the service whenever it has a playlist, so rows draw the
        // real player state.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }

  }

  /**
   * Asks the playlist manager to expand the track resources and save the result. The intent
   * carries only resource ids and the file name, so the base playlist goes through
   * setCurrentPlaylist before the service starts. PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * broadcast later hides the progress.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio451718_PlaylistManager.class);
    Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
    pb.path = "Audio451718/playlist_8";
    pb.source = PlaylistSource.AUTOMATIC;
    pb.shuffleMode = this.getShuffleMode();
    pb.repeatMode = this.getRepeatMode();
    pb.ownerClassName = this.getClass().getName();
    Audio451718_PlaylistManager.setCurrentPlaylist(pb.build());
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451718_track_files);
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451718_track_titles);
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451718_track_descriptions);
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451718_track_types);
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio451718_playlist.json");
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.showRefreshAction();
  }

  /**
   * SHUFFLE changes only the tint to the active color; SEQUENTIAL and any other mode reset the
   * drawable and use the inactive tint.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(button != null) {
      switch(mode) {
      case SEQUENTIAL:
        button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.activeColor, Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, Mode.SRC_IN);
      }
    }

  }

  /**
   * Same lookup order as getRepeatMode, under the "PLAYLIST_MODE" key; the saved value defaults to
   * SEQUENTIAL, so the fallbacks run only without a preferences object.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode savedMode = this.getSavedShuffleMode();
    ShuffleMode mode = savedMode;
    if(savedMode == null) {
      if(this.playlist != null) {
        mode = playlist.shuffleMode;
      } else if(this.audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = this.getAppPreferences();
    return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())):null;
  }

  /**
   * Sets the mode on both playlists, shuffling on SHUFFLE, then updates the icon, saves the mode
   * and shows the message. When the service holds the same object, it was shuffled already, so
   * hasSameOrder stops a second shuffle.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // With no activity playlist there is nothing to compare, so the service's list is shuffled.
      if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true)) {
        servicePlaylist.shuffle();
      }
    }

    this.updateShuffleIcon(mode);
    SharedPreferences prefs = this.getAppPreferences();
    if(prefs != null) {
      Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active tint, OFF
   * and others with the inactive tint.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView icon = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(icon != null) {
      switch(repeatMode) {
      case OFF:
        icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        icon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        break;
      case ONE_TRACK:
        icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        icon.setColorFilter(this.activeColor, Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        icon.setColorFilter(this.activeColor, Mode.SRC_IN);
        break;
      default:
        icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        icon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
      }
    }

  }

  /**
   * The mode is pushed to the service first, then the local playlist, icon, preferences and toast;
   * a null or empty message shows nothing.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    this.updateRepeatIcon(mode);
    SharedPreferences prefs = this.getAppPreferences();
    if(prefs != null) {
      Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Stops the pause blink and forces the time label visible, so a blink half-way through never
   * leaves it hidden.
   */
  private void resetBlink() {
    if(this.blinkTimer != null && this.currentTimeView != null) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }

  }

  private static String getEventName() {
    // Lowercasing gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Syncs the controls with the service. While it plays this playlist the seek bar is enabled,
   * scaled to the track duration and set to the position; the progress loop starts if playing.
   * Otherwise everything resets to 0:00, the no_track title, no blink and redrawn rows.
   */
  private void updatePlaybackUi() {
    // The seek bar is looked up on each call because onStop sets the field to null.
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when not yet shown or still showing no_track, so error or
          // custom text set by broadcasts is not overwritten.
          if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTitleText(this.audioService.getNowPlayingText());
          }

          int time = this.audioService.getCurrentPosition();
          String timeText;
          if(time != -1) {
            this.seekBar.setProgress(time);
            timeText = TimeFormatter.format(time);
          } else {
            this.seekBar.setProgress(0);
            timeText = "0:00";
          }

          this.setCurrentTimeText(timeText);
          time = this.audioService.getDuration();
          if(time != -1) {
            timeText = TimeFormatter.format(time);
          } else {
            timeText = "0:00";
          }

          this.setTotalTimeText(timeText);
          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service plays this playlist; the time label
        // follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if(fromUser && Audio451718.this.audioService != null) {
              if(Audio451718.this.isPlayingCurrentPlaylist()) {
                Audio451718.this.audioService.seekTo(progress);
              }

              Audio451718.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          public final void onStartTrackingTouch(SeekBar bar) {
          }

          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTitleText(this.getString(R.string.no_track));
        this.resetBlink();
        Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Pause shows only when playing and the service is on this playlist; in every other case play
   * shows.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause;
    if(playing && this.isPlayingCurrentPlaylist()) {
      showPause = true;
    } else {
      showPause = false;
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        // Exactly one of play or pause takes up space.
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Maps setAsSound types 1, 2 and 4 to their display names; any other value, including menu type
   * 3, throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch(type) {
    case 1:
      resId = R.string.ringtone;
      break;
    case 2:
      resId = R.string.notification_sound;
      break;
    case 4:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return this.getString(resId);
  }

  /**
   * The view is found once and cached; a missing view makes the call do nothing.
   */
  private void setCurrentTimeText(String text) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }

  }

  private void setTotalTimeText(String text) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }

  }

  /**
   * Saves the playlist through the manager; the intent holds only the file name, so the playlist
   * itself is set on the manager before the service starts.
   */
  private void savePlaylistState() {
    Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.action.SAVE", (Uri)null, this, Audio451718_PlaylistManager.class);
    intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio451718_playlist.json");
    Audio451718_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * -1 means derive the active color from the toolbar theme's text color; any other value is used
   * as is. The inactive color starts equal to the active one and is then derived from the theme
   * when one resolves.
   */
  private void applyThemeColors(int color) {
    if(color == -1) {
      int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
      }
    } else {
      this.activeColor = color;
    }

    this.inactiveColor = this.activeColor;
    // color is reused here to hold the toolbar theme resource id, with 0 meaning none resolved.
    color = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if(color != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, color), this.activeColor);
    }

    ImageView icon = (ImageView)this.findViewById(R.id.play);
    if(icon != null) {
      icon.setColorFilter(this.activeColor, Mode.SRC_IN);
    }

    icon = (ImageView)this.findViewById(R.id.pause);
    if(icon != null) {
      icon.setColorFilter(this.activeColor, Mode.SRC_IN);
    }

    TextView label = (TextView)this.findViewById(R.id.track_title);
    if(label != null) {
      label.setTextColor(this.activeColor);
    }

    label = (TextView)this.findViewById(R.id.time_current);
    if(label != null) {
      label.setTextColor(this.activeColor);
    }

    icon = (ImageView)this.findViewById(R.id.prev);
    if(icon != null) {
      icon.setColorFilter(this.activeColor, Mode.SRC_IN);
    }

    icon = (ImageView)this.findViewById(R.id.next);
    if(icon != null) {
      icon.setColorFilter(this.activeColor, Mode.SRC_IN);
    }

    icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(icon != null) {
      icon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
    }

    icon = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(icon != null) {
      icon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
    }

    label = (TextView)this.findViewById(R.id.time_total);
    if(label != null) {
      label.setTextColor(this.activeColor);
    }

  }

  @Override
  public final void onTrackSelected(int position) {
    // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
    if(position < 0) {
      return;
    }

    this.playTrackAt(position);
    getEventName();
    this.getActivityTitleForAnalytics();
  }

  @Override
  public final void onTrackContextMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone is offered only when enabled and on a device with a phone radio.
      if(this.ringtoneEnabled && this.isPhoneDevice()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio451718_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 comes from the write-settings screen. Its result code is not trusted; canWrite is
   * checked again, then the storage step runs, or the pending request is cleared.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.ensureStorageAndSetSound(this.permissionRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes control buttons. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Shuffle
   * toggles. Next and previous go to the service when it plays this playlist, or else just move
   * the local cursor and redraw.
   */
  public void onClick(View view) {
    if(view != null) {
      switch(view.getId()) {
      case R.id.indicator_repeat:
        RepeatMode repeatMode = this.getRepeatMode();
        switch(repeatMode) {
        case OFF:
          this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          return;
        case ONE_TRACK:
          this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
        default:
          return;
        }
      case R.id.indicator_shuffle:
        if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          return;
        }

        this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        return;
      case R.id.next:
        if(this.isPlayingCurrentPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
          return;
        }

        if(this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }

          return;
        }

        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      case R.id.pause:
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
        }
        break;
      case R.id.play:
        // Play hands the playlist over and starts at its current index, or 0 without a playlist.
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
          int currentIndex = 0;
          if(this.playlist != null) {
            currentIndex = this.playlist.getCurrentIndex();
          }

          intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", currentIndex);
          intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          this.getEventName();
          this.getActivityTitleForAnalytics();
        }
        break;
      case R.id.prev:
        if(this.isPlayingCurrentPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
          return;
        }

        if(this.playlist != null) {
          this.playlist.previous();
          Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }

          return;
        }

        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      case R.id.stop:
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
        }
        break;
      default:
        return;
      }
    }

  }

  /**
   * Item id is the row position; -1 goes to the default handling. Group 6 stores the item and
   * shows progress dialog 3, whose preparation starts the fetch. Groups 1 to 3 run write-settings,
   * then storage permission, then setAsSound. Group 4 shares. Ids 11 to 19 handle play, cache and
   * playback actions.
   */
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if(itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if(groupId != 6) {
      Intent intent = null;
      switch(groupId) {
      case 1:
        if(this.ringtoneEnabled) {
          if(this.canWriteSettings()) {
            this.ensureStorageAndSetSound(1, itemId);
          }
          else {
            this.requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if(this.notificationEnabled) {
          if(this.canWriteSettings()) {
            this.ensureStorageAndSetSound(2, itemId);
          }
          else {
            this.requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if(this.alarmEnabled) {
          if(this.canWriteSettings()) {
            this.ensureStorageAndSetSound(3, itemId);
          }
          else {
            this.requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if(this.shareEnabled) {
          if(this.playlist != null) {
            AudioItem item1 = this.playlist.getItem(itemId);
            if(item1 != null) {
              // buildNowPlayingText applies the listening_to format, so the app-name fallback
              // below runs only if that gives empty text.
              String text = buildNowPlayingText(item1);
              if(text.length() == 0) {
                text = this.getString(R.string.listening_to, AppNameProvider.getAppName(this, this.themeColor));
              }

              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if(intent != null) {
            this.startActivity(intent);
          }
        }
        break;
      default:
        // 14 and 15 play the row; 13 cancels its download; 12 downloads without playing; 11
        // downloads then plays; 19 deletes the cached file; 18 rewinds; 17 stops; 16 pauses.
        switch(groupId) {
        case 14:
        case 15:
          playTrackAt(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 13:
          if(this.playlist != null && cacheService != null) {
            AudioItem item1 = this.playlist.getItem(itemId);
            if(item1 != null) {
              this.cacheService.cancelDownload(item1.uri);
            }
          }
          break;
        case 12:
          if(this.playlist != null) {
            AudioItem item1 = this.playlist.getItem(itemId);
            if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
              // Without a bound cache service the request goes by intent, and AUTOPLAY false keeps
              // it a plain download.
              if(this.cacheService == null) {
                intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", item1.uri);
                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
                startService(intent);
              }
              else {
                cacheService.startDownload(item1.uri);
              }
            }
          }
          break;
        case 11:
          if(this.playlist != null) {
            AudioItem item1 = this.playlist.getItem(itemId);
            if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, so a new one does
              // not replace an earlier one built from an equal intent.
              int actionId = IdGenerator.next();
              Playlist playlist = this.playlist;
              String title = item1.title;
              intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY", (Uri)null, this, AudioService.class);
              intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", itemId);
              intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
              if(playlist != null) {
                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID", playlist.id);
              }

              intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_MANAGER_PREFIX", Audio451718_PlaylistManager.getPrefix());
              if(title != null && !title.isEmpty()) {
                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TITLE", title);
              }

              // The load intent is wrapped too, so whoever fires the play request can also have
              // the playlist file reloaded.
              Intent loadIntent = Audio451718_PlaylistManager.createLoadIntent(this, "Audio451718_playlist.json");
              intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, actionId, intent, 0);
              if(pendingIntent != null) {
                if(cacheService != null) {
                  cacheService.download(item1.uri, false, true, pendingIntent);
                }
                else {
                  intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", item1.uri);
                  intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 19:
          if (this.playlist != null) {
            AudioItem item1 = this.playlist.getItem(itemId);
            if (item1 != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(item1.uri);
              } else {
                intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI", item1.uri);
                this.startService(intent);
              }
            }
          }
          break;
        case 18:
          if (this.audioService != null && this.playlist != null) {
            boolean changed = false;
            boolean isCurrentTrack;
            // Rows count as current only when the service plays this playlist and the row is its
            // current index.
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              isCurrentTrack = true;
            } else {
              isCurrentTrack = false;
            }

            // For the current row playback is rewound to 0 and, with a cache service, the stored
            // size reset; for other rows only the size is reset, and only then is the list
            // redrawn.
            if (isCurrentTrack) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoResume(false);
              this.audioService.seekTo(0);
              if (isCurrentTrack) {
                if (this.cacheService != null) {
                  this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                }

                changed = isCurrentTrack;
              }
            } else {
              changed = isCurrentTrack;
              if (this.cacheService != null) {
                this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                changed = true;
              }
            }

            if (changed) {
              Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 17:
          if(this.audioService != null && this.playlist != null) {
            boolean isCurrentTrack;
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              isCurrentTrack = true;
            } else {
              isCurrentTrack = false;
            }

            // Stop is sent only when the row is the one playing; other rows do nothing.
            if(isCurrentTrack) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoResume(false);
              intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
              this.startService(intent);
            }
          }
          break;
        case 16:
          if(this.audioService != null && this.playlist != null) {
            boolean isCurrentTrack;
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              isCurrentTrack = true;
            } else {
              isCurrentTrack = false;
            }

            if(isCurrentTrack) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoResume(false);
              intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
              this.startService(intent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
        }
        break;
      }
    }
    else if(this.playlist != null) {
      AudioItem item1 = this.playlist.getItem(itemId);
      if (item1 != null) {
        pendingItem = item1;
        showDialog(3);
      }
    }

    return true;
  }

  /**
   * Sets up controls and list, restores saved dialog and title state, then gets a playlist: an
   * expandable one is loaded through the manager unless it is busy, and a fixed one is built from
   * resources. Theme tints are applied last.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio451718_activity_title);
    ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
    if(controlsStub != null) {
      // The music_controls layout fills the stub; a null result hides the stub.
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id set in its own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if(controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)this.findViewById(R.id.prev);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.next);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(button != null) {
      button.setOnClickListener(this);
    }

    // Fixed size lets the list skip relayout of itself when row content changes.
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if(this.themeColor == -1) {
      this.themeColor = AppNameProvider.getThemeColor(this);
    }

    boolean trackInfoPending;
    if(savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a fetch was under way, so it counts as pending even if no
      // dialog was showing.
      if(this.pendingItem != null) {
        trackInfoPending = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTitleText(this.statusText);
      }

      this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = this.getIntent();
    if(intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    // When the manager is busy, its broadcast will deliver the playlist, so nothing is started
    // here.
    if(!Audio451718_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio451718_track_types, R.array.Audio451718_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        // The normal max age is 86400000 ms, i.e. 24 × 60 × 60 × 1000, one day; a showing or
        // pending track info dialog asks for 0 instead.
        this.requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending?86400000L:0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio451718/playlist_8";
        builder = builder.fromResources(this, R.array.Audio451718_track_files, R.array.Audio451718_track_titles, R.array.Audio451718_track_descriptions, R.array.Audio451718_track_types);
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        this.playlist = builder.build();
        this.refreshAdapter();
      }
    } else {
      // After recreation the saved flags already hold; on a fresh start they are computed, and the
      // refresh progress shows if expansion is running.
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio451718_track_types, R.array.Audio451718_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if(Audio451718_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    // The volume keys adjust media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the toolbar theme's colors.
    this.applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it on
   * each show. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and
   * removes the dialog, so the next showDialog(3) rebuilds it.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, (ViewGroup)null);
      dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialogInterface, int which) {
          Audio451718.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialogInterface) {
          Audio451718.this.showingTrackInfo = false;
        }
      }).create();
        return dialog;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(this.getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialogInterface) {
          if(Audio451718.this.metadataTask != null) {
            Audio451718.this.metadataTask.cancel(true);
            Audio451718.this.metadataTask = null;
            Audio451718.this.pendingItem = null;
            Audio451718.this.removeDialog(3);
          }

        }
      });
      dialog = progressDialog;
      return dialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Pins share as an action or removes it, keeps refresh only when needRefreshAction is set, and
   * expands refresh at once if a progress request arrived before the menu existed.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(this.shareMenuAsAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.startProgressPending) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  /**
   * The fetch is cancelled so its listener finds no live task; the service reference is dropped
   * with the activity.
   */
  public void onDestroy() {
    if(this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Share prefers the service's now playing text unless it is no_track, plus the uri for link
   * items; e.g. now playing "Song" from link "u" gives listening_to("Song") then " u". Otherwise
   * the playlist's current item is used, and the app name as a last resort.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    handled = true;
    switch(item.getItemId()) {
      case R.id.share: {
        String shareText = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, nowPlaying);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isLink()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }

            shareText = shareText + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }

        String text = shareText;
        if (shareText.length() == 0) {
          text = this.getString(R.string.listening_to, AppNameProvider.getAppName(this, this.themeColor));
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        this.startActivity(intent);
        return true;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return handled;
      }
      case R.id.shuffle_mode_off:
        // Shuffle choices also run the base handling and return its result.
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        return super.onOptionsItemSelected(item);
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_off:
        // Repeat choices act only with a playlist; without one the base class handles them.
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          return handled;
        }

        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return handled;
        }

        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return handled;
        }

        return super.onOptionsItemSelected(item);
      case R.id.refresh:
        // Scroll is saved before expanding so the rebuilt list can return to the same row.
        this.saveListScroll();
        this.expandPlaylist();
        this.getEventName();
        this.getActivityTitleForAnalytics();
        return handled;
      case R.id.stop:
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
        }

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  public void onPause() {
    super.onPause();
    // Scroll and player state are saved each time the screen leaves the foreground.
    this.saveListScroll();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2: each section (heading, line and text) shows only when its text is non-empty, and the
   * description restores the saved scroll. Dialog 3: starts the fetch for pendingItem, using the
   * stream path, asset file or plain uri by item type.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title;
          if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
            title = this.getString(R.string.track_has_no_title);
          } else {
            title = this.trackInfoTitle;
          }

          textView.setText(title);
        }

        View view = this.trackInfoView.findViewById(R.id.artist_heading);
        View v = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }

          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }

          if (v != null) {
            v.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = this.trackInfoView.findViewById(R.id.album_heading);
        v = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }

          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }

          if (v != null) {
            v.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = this.trackInfoView.findViewById(R.id.year_heading);
        v = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }

          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }

          if (v != null) {
            v.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        v = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }

          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }

          if (v != null) {
            v.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = this.trackInfoView.findViewById(R.id.description_heading);
        v = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }

          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll applies after the new text is laid out; scrolling earlier
              // would be clipped to the old height.
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, Audio451718.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }

          if (v != null) {
            v.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream uri equal to lastBadHtml is not fetched again; the fallback runnable is
          // posted instead.
          if (this.isNewBadHtml(item.uri)) {
            this.pendingItem = item;
            DataSourceCallbacks.DownloadListener listener = new Audio451718_TrackInfoDownloadListener(this, item);
            metadataTask = new DataSourceCallbacks(listener);
            metadataTask.execute(new String[]{item.uri});
          } else {
            this.handler.post(new Audio451718_TrackInfoFallbackRunnable(this, item));
          }
        } else {
          this.pendingItem = item;
          TrackInfoListener listener = new Audio451718_TrackInfoLoadedListener(this, item);
          if (item.isAsset()) {
            metadataTask = new AssetMetadataTask(listener);

            try {
              String path = item.uri;
              String loadFrom = (this.playlist != null) ? this.playlist.folder : null;
              if (loadFrom != null && !"".equals(loadFrom)) {
                // Assets sit under the playlist folder; folder "f" and uri "a.mp3" open "f/a.mp3".
                path = loadFrom + "/" + path;
              }

              ((TrackInfoTask)metadataTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            } catch (IOException e) {
              // A failed open clears the fetch and posts closing the progress dialog with an error
              // toast, so the dialog does not wait forever.
              e.printStackTrace();
              this.metadataTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  public final void run() {
                    Audio451718.this.removeDialog(3);
                    Toast.makeText(Audio451718.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            metadataTask = new FileMetadataTask(listener);
            metadataTask.execute(new String[]{item.uri});
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new Runnable() {
          public final void run() {
            Audio451718.this.removeDialog(3);
            Toast.makeText(Audio451718.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }

  }

  /**
   * Checks the radio entries in the shuffle and repeat submenus to match the current modes; any
   * mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleSubMenu = item.getSubMenu();
      if (shuffleSubMenu != null) {
        item = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatSubMenu = item.getSubMenu();
      if (repeatSubMenu != null) {
        MenuItem modeItem;
        switch(this.getRepeatMode()) {
        case ONE_TRACK:
          modeItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
          if (modeItem != null) {
            modeItem.setChecked(true);
          }
          break;
        case ALL_TRACKS:
          modeItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
          if (modeItem != null) {
            modeItem.setChecked(true);
          }
          break;
        default:
          MenuItem offItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
          if (offItem != null) {
            offItem.setChecked(true);
          }
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the types from ensureStorageAndSetSound, mapped again to 1, 2 and 4. A denial
   * does nothing. The pending state is cleared for every code, including ones passed to the base
   * class.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    switch(requestCode) {
    case 1:
      // An interrupted request can deliver empty arrays, so the length is checked before index 0.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        this.setAsSound(this.pendingTrackIndex, 1);
      }
      break;
    case 2:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        this.setAsSound(this.pendingTrackIndex, 2);
      }
      break;
    case 3:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        this.setAsSound(this.pendingTrackIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * On returning to a stopped screen an expandable playlist is refreshed: an expanded status
   * expands again, a saved status reloads with a one-day max age.
   */
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio451718_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        this.requestPlaylistLoad(86400000L);
      }
    }

  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume() {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    // Cleared again in onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys pair with those read in onCreate. Scroll is stored only while the dialog shows, because
   * trackInfoView is read for it.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the audio service with a START intent (binding only; no startService here), binds the
   * cache service and registers each receiver once. A final updatePlaybackUi shows the idle state
   * until the connection arrives.
   */
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.serviceStarting) {
      this.serviceStarting = true;
      Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.START", (Uri)null, this, AudioService.class);
      intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if(!this.cacheBound) {
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if(this.audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if(this.audioReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new Audio451718.SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new Audio451718.PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }

    if(this.cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
      cacheFilter.addAction(AudioCacheService.BROADCAST_ERROR);
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new Audio451718.AudioCacheServiceReceiver();
      this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
    }

    this.updatePlaybackUi();
  }

  public void onStop() {
    super.onStop();
    this.resetBlink();
    // Saves the playlist unless the manager is already saving or expanding it.
    if(this.playlistExpandable && !Audio451718_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylistState();
    }

    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // The cache bind that onStart made is released, whether or not it has connected.
    this.unbindService(this.cacheServiceConnection);
    this.cacheBound = false;

    if(this.serviceBound || this.serviceStarting) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }

    if(this.audioReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    if(this.cacheReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    // View fields are dropped so the next calls look the views up again.
    this.titleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  /**
   * A swatch of -1 leaves the control bar background as is; the text color always goes to
   * applyThemeColors.
   */
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if(swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
      if(controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyThemeColors(textColor);
  }

  protected void onUserLeaveHint() {
  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Shows any error message, then redraws every row so the list shows the new cache state.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      if(AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
        Audio451718.this.showToast(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
      }

      // Every row is redrawn so the list shows the new cache state.
      Adapter adapter = Audio451718.this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Runs in the background once the cache service connects. It brings cache entries in line with
   * files on disk and player state, and returns whether anything changed; onPostExecute redraws
   * rows only then.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio451718 activity;

    CacheSyncTask(Audio451718 owner) {
      this.activity = owner;
    }

    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if(this.activity.playlist != null && this.activity.cacheService != null) {
        boolean keepDownloads = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownload();
        if(this.activity.audioService != null) {
          boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item is used so no row counts as
          // current.
          AudioItem item = null;
          if(matches)
            item = this.activity.audioService.getCurrentItem();
          else
            item = AudioItem.empty();

          int childCount = this.activity.playlist.size();
          for(int i = 0; i < childCount && !this.isCancelled(); ++i) {
            AudioItem various = this.activity.playlist.getItem(i);
            if(various != null) {
              String childItem = various.uri;
              boolean isCurrent = various.isSameAs(item);
              if(this.activity.cacheService.isCached(childItem)) {
                CacheItem entry = this.activity.cacheService.getCacheItem(childItem);
                // A flagged cached entry whose file is missing loses its flag. With the cache
                // setting off, fileExists stays false, so every flagged entry is cleared.
                if(entry.cached) {
                  boolean fileExists = false;
                  if(keepDownloads && this.activity.cacheService != null) {
                    String path = entry.fileName;
                    if(path != null && path.length() > 0 && (new File(this.activity.cacheService.getItemPath(path))).exists())
                      fileExists = true;
                  }

                  if(!fileExists) {
                    this.activity.cacheService.setItemFlag(childItem, false);
                    changed = true;
                  }
                }
                else if(entry.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if(keepDownloads && this.activity.cacheService != null) {
                    String path = entry.fileName;
                    if(path != null && path.length() > 0 && (new File(this.activity.cacheService.getItemPath(path))).exists())
                      fileExists = true;
                  }

                  if(fileExists) {
                    this.activity.cacheService.setItemFlag(childItem, true);
                  }
                  else {
                    this.activity.cacheService.setItemStatus(childItem, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState cacheState = entry.state;
                // Queued entries start downloading only with auto-download on and only for
                // downloadable, non-live items.
                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if(various.isDownloadable() && !various.type.isLiveStream()) {
                    this.activity.cacheService.startDownload(various.uri);
                  }
                }
                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if(!matches || !isCurrent) {
                    this.activity.cacheService.setItemStatus(childItem, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current row takes its status from the player: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped player leaves it unchanged.
              if(matches && isCurrent) {
                AudioCacheService cacheService = this.activity.cacheService;
                CacheItem.CacheState state;
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }

                cacheService.setItemStatus(childItem, state);
                changed = true;
              }
            }
          }
        }
        else {
          // Without the audio service only the file checks run; player states are left as they
          // are.
          int childCount = this.activity.playlist.size();
          for(int i = 0; i < childCount && !this.isCancelled(); ++i) {
            AudioItem various = this.activity.playlist.getItem(i);
            if(various != null) {
              String childItem = various.uri;
              if(this.activity.cacheService.isCached(childItem)) {
                CacheItem entry = this.activity.cacheService.getCacheItem(childItem);
                if(entry.cached) {
                  boolean fileExists = false;
                  if(keepDownloads && this.activity.cacheService != null) {
                    String path = entry.fileName;
                    if(path != null && path.length() > 0 && (new File(this.activity.cacheService.getItemPath(path))).exists())
                      fileExists = true;
                  }

                  if(fileExists) {
                    continue;
                  }

                  this.activity.cacheService.setItemFlag(childItem, false);
                }
                else if(entry.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if(keepDownloads && this.activity.cacheService != null) {
                    String path = entry.fileName;
                    if(path != null && path.length() > 0 && (new File(this.activity.cacheService.getItemPath(path))).exists())
                      fileExists = true;
                  }

                  if(fileExists) {
                    this.activity.cacheService.setItemFlag(childItem, true);
                  }
                  else {
                    this.activity.cacheService.setItemStatus(childItem, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }

                changed = true;
              }
            }
          }
        }
      } else {
        if(this.activity.playlist != null) {
          AudioCacheService cacheService = this.activity.cacheService;
        }
      }

      return Boolean.valueOf(changed);
    }

    protected final void onCancelled() {
    }

    /**
     * Rows are redrawn only when the task finished uncancelled and changed something.
     */
    protected final void onPostExecute(Object obj) {
      Boolean changed = (Boolean)obj;
      if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
        Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. A state change updates
   * buttons, blink and labels, then redraws the rows; position, text and error broadcasts update
   * only their labels.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(Audio451718.this.isPlayingCurrentPlaylist()) {
        int position;
        if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE");
          intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
          switch(PlaybackState.valueOf(state)) {
          case Stopped:
            if(Audio451718.this.seekBar == null) {
              Audio451718.this.seekBar = (SeekBar)Audio451718.this.findViewById(R.id.seekbar);
            }

            if(Audio451718.this.seekBar != null) {
              Audio451718.this.seekBar.setProgress(0);
            }

            Audio451718.this.setCurrentTimeText("0:00");
            Audio451718.this.updatePlayPauseButtons(false);
            Audio451718.this.resetBlink();
            // Stop clears the title, except when it already shows no_track.
            if(Audio451718.this.statusText != null && !Audio451718.this.statusText.equals(Audio451718.this.getString(R.string.no_track))) {
              Audio451718.this.setTitleText("");
            }
            break;
          case Preparing:
            if(Audio451718.this.audioService != null) {
              Audio451718.this.setTitleText(Audio451718.this.audioService.getNowPlayingText());
            }

            Audio451718.this.updatePlayPauseButtons(true);
            Audio451718.this.resetBlink();
            if(Audio451718.this.seekBar != null) {
              Audio451718.this.seekBar.setProgress(0);
            }

            Audio451718.this.setCurrentTimeText("0:00");
            break;
          case Playing:
            Audio451718.this.updatePlaybackUi();
            Audio451718.this.updatePlayPauseButtons(true);
            Audio451718.this.resetBlink();
            break;
          // Paused starts the blink; the other states stop it through resetBlink.
          case Paused:
            Audio451718.this.updatePlayPauseButtons(false);
            if(Audio451718.this.blinkTimer != null) {
              Audio451718.this.blinkTimer.start();
            }
          }

          Adapter adapter = Audio451718.this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else {
          if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio451718.this.seekBar != null) {
              position = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION", 0);
              Audio451718.this.seekBar.setProgress(position);
              Audio451718.this.setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
          }

          // Empty text becomes no_track. Text arriving while stopped becomes empty, unless the
          // title already shows no_track.
          if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            action = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT");
            if(action != null && action.length() != 0) {
              if(Audio451718.this.audioService != null && Audio451718.this.audioService.getPlaybackState() == PlaybackState.Stopped && Audio451718.this.statusText != null && !Audio451718.this.statusText.equals(Audio451718.this.getString(R.string.no_track))) {
                action = "";
              }
            } else {
              action = Audio451718.this.getString(R.string.no_track);
            }

            Audio451718.this.setTitleText(action);
            return;
          }

          // TRACK_CHANGED is accepted but does nothing; only ERROR with a message changes the
          // title.
          if(!"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
              Audio451718.this.setTitleText(errorMessage);
            }
          }
        }
      }
    }
  }

  /**
   * Handles playlist manager results. LOADED and EXPANDED replace the playlist with the manager's,
   * keep the current modes, sync it with the service and redraw. NOT_LOADED starts an expansion.
   * An ERROR_EXPANDING status hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action  = intent.getAction();
      boolean pushToService = true;
      if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: push only when a service exists and its
        // playlist is null or matches the old one.
        if(Audio451718.this.audioService == null || Audio451718.this.audioService.getPlaylist() != null && !Audio451718.this.audioService.getPlaylist().matches(Audio451718.this.playlist)) {
          pushToService = false;
        }

        Playlist.RepeatMode repeatMode = Audio451718.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio451718.this.getShuffleMode();
        Playlist managerPlaylist = Audio451718_PlaylistManager.getCurrentPlaylist();
        if(managerPlaylist != null) {
          Audio451718.this.playlist = managerPlaylist;
          Audio451718.this.playlist.repeatMode = repeatMode;
          Audio451718.this.playlist.shuffleMode = shuffleMode;
          Audio451718.this.setPlaylistFromManager(Audio451718.this.playlist);
          Audio451718.this.refreshAdapter();
          Audio451718.this.updateShuffleIcon(Audio451718.this.getShuffleMode());
          Audio451718.this.updateRepeatIcon(Audio451718.this.getRepeatMode());
          // Only a loaded playlist is saved here; the expansion path needs no save because
          // expandPlaylist requested SAVE_AFTER_EXPANDING.
          Audio451718.this.savePlaylistState();
          if(pushToService) {
            Audio451718.this.audioService.setPlaylist(Audio451718.this.playlist);
            Audio451718.this.audioService.startIndex = 0;
          }

          Audio451718.this.updatePlaybackUi();
          if(Audio451718.this.audioService != null && Audio451718.this.isPlayingCurrentPlaylist() && Audio451718.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio451718.this.blinkTimer != null) {
            Audio451718.this.blinkTimer.start();
          }
        }
      } else if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio451718.this.expandPlaylist();
      } else if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(Audio451718.this.audioService == null || Audio451718.this.audioService.getPlaylist() != null && !Audio451718.this.audioService.getPlaylist().matches(Audio451718.this.playlist)) {
          pushToService = false;
        }

        Playlist.RepeatMode repeatMode = Audio451718.this.getRepeatMode();
        Playlist.ShuffleMode sm = Audio451718.this.getShuffleMode();
        Playlist managerPlaylist = Audio451718_PlaylistManager.getCurrentPlaylist();
        if(managerPlaylist != null) {
          Audio451718.this.playlist = managerPlaylist;
          Audio451718.this.playlist.repeatMode = repeatMode;
          Audio451718.this.playlist.shuffleMode = sm;
          Audio451718.this.setPlaylistFromManager(Audio451718.this.playlist);
          Audio451718.this.refreshAdapter();
          Audio451718.this.updateShuffleIcon(Audio451718.this.getShuffleMode());
          Audio451718.this.updateRepeatIcon(Audio451718.this.getRepeatMode());
          if(pushToService) {
            Audio451718.this.audioService.setPlaylist(Audio451718.this.playlist);
            Audio451718.this.audioService.startIndex = 0;
          }
        }

        Audio451718.this.hideRefreshAction();
      } else if(!"com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio451718.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS");
        if(statusName != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
          switch(playlistStatus) {
          case ERROR_EXPANDING:
            Audio451718.this.hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Shows the service's message for both success and failure.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET".equals(action)
          || "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR".equals(action)) {
        Audio451718.this.showToast(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.MESSAGE"));
      }

    }
  }
}
