/*
 * Runs playback for the bound album screens: they call setPlaylist, then send start intents whose
 * action onStartCommand turns into play, pause, stop, previous or next. Every track change goes
 * through playTrack, which releases the old MediaPlayer, builds a new one with the shared
 * listeners and prepares it asynchronously. onPrepared starts the track, onCompletion asks the
 * playlist for the next one and onError stops everything. setState is the one place that copies
 * the state onto the playlist, broadcasts it and adds or removes the foreground notification. A
 * static instance lets onPlaylistLoaded, posted to the main thread, hand newly loaded playlists to
 * the running service.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist through a MediaPlayer. The album screens bind it, hand it
 * their playlist and drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports
 * back by local broadcast and shows a foreground notification while playing. Remote tracks that
 * the cache holds are played from the cached file.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused can be entered while still
     * preparing, so the prepared flag tells the two kinds of pause apart.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The screens get these through the getXxxAction methods and put them on the start intents
     * they send.
     */
    private static final String ACTION_PLAY = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.NEXT";

    /**
     * Keys of the extras read from start intents and written into broadcasts; STATE carries the
     * enum constant's name() as a string.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE";

    /**
     * All of these go through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * A fixed id, so every startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the static hooks the playlist managers call. */
    private static volatile AudioService instance;

    /**
     * Track index played when the playlist awaited for auto-resume arrives through
     * onPlaylistLoaded. The screens reset it whenever they hand over a playlist.
     */
    public int startIndex;
    /**
     * Set by play when it sends a load request, cleared when that send fails or the awaited
     * playlist arrives; setAutoResume lets a screen change it as well.
     */
    private boolean autoResume;
    /**
     * Compared with the id of each loaded playlist to find the one an auto-play request is waiting
     * for.
     */
    private String resumePlaylistId;

    /**
     * Null until a screen calls setPlaylist; while null, play, previous and next do nothing.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A new instance for each track and null after releasePlayer, so callers test state or
     * hasTrack before touching it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Reset to false at the start of every playTrack and set only when a remote track has no
     * cached file.
     */
    private boolean streaming;
    /** Whether the player has finished preparing the current track. */
    private boolean prepared;
    /**
     * Taken from the last bind or start intent that carries PLAYER_TYPE; an intent without it
     * keeps the old value, and every state broadcast repeats it.
     */
    private int playerType;

    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the cache binding connects and again after a disconnect; getCachedPath then
     * reports nothing cached, so remote tracks are streamed by URL.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type leaves cacheService null.
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set even when the track was paused during preparation, so a later play can start the
            // player at once instead of waiting again.
            prepared = true;
            // A track paused while it was preparing stays paused.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    /** Playlist.next decides: ONE_TRACK stays on the track, ALL_TRACKS wraps, OFF ends. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Only a track that ends on its own comes here; when the playlist has no next track,
            // the service stops.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(getString(R.string.error_unknown_error) + " (" + what + ", " + extra + ")");
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance to the next track.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; IMPORTANCE_LOW shows the playback
        // notification without a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The connection arrives asynchronously, so tracks started before it connects are played
        // from their URL even when cached.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Set last, so onPlaylistLoaded only finds a service whose broadcast manager and cache
        // binding are already set up.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and the service keeps its current state.
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // Pausing while preparing only changes the state, which keeps onPrepared from
                // starting the player; when stopped or already paused, nothing happens.
                if (state == PlaybackState.Playing) {
                    mediaPlayer.pause();
                    setState(PlaybackState.Paused);
                } else if (state == PlaybackState.Preparing) {
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // Nothing is played when the playlist refuses to move, for instance at its first
                // track.
                if ((playlist != null) && playlist.previous()) {
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service after killing it, so playback is not restarted
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so onPlaylistLoaded runnables still in the queue find no service and
        // return.
        instance = null;
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (the current track without it, the first without one). A paused track is
     * resumed and a playing one left alone. A PLAYLIST_ID the service does not hold comes from
     * auto-play after a download: PLAYLIST_LOAD_INTENT has the album's manager load the list, and
     * onPlaylistLoaded plays the track once it arrives.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without TRACK_INDEX the current index is kept: a service on track 3 that gets a plain
        // PLAY replays or resumes track 3.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);

        // A request for another playlist is deferred; without a load intent it is dropped and the
        // current playback goes on.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                resumePlaylistId = playlistId;
                startIndex = index;
                autoResume = true;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load never runs, so nothing waits for it; startIndex keeps the requested
                    // value.
                    autoResume = false;
                }
            }
        } else if (playlist != null) {
            // An out-of-range index falls back to the first track: index 12 in a ten-track list
            // plays track 0.
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
            // A stopped service never counts as being on the same track, so PLAY after a stop
            // restarts the track from the beginning.
            boolean sameTrack = (state != PlaybackState.Stopped) && AudioItem.areSame(currentItem, playlist.getItem(index));
            if (sameTrack && (state == PlaybackState.Paused)) {
                playlist.setCurrentIndex(index);
                // Not prepared yet means the pause came during preparation; going back to
                // Preparing lets onPrepared start the track when it is ready.
                if (prepared) {
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            } else if (!sameTrack) {
                playTrack(index);
            }
        }
    }

    /**
     * Starts the track at index: assets from the playlist's folder, files by path, remote tracks
     * from the cache when it holds the file and otherwise by URL, live streams by URL.
     */
    private void playTrack(int index) {
        // The old player is released first, so its completion or error listener cannot fire for a
        // track that is no longer current.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // An index with no item leaves the service stopped, with no player and no track broadcast.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        // Listeners hear of the new track and its title before preparation starts.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);

        // Cleared before the new player exists, so hasTrack and the pause logic never see the old
        // track as prepared.
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            streaming = false;
            String uri = currentItem.uri;
            if (currentItem.type == AudioItem.TrackType.ASSET) {
                String folder = playlist.folder;
                // The playlist folder is joined to the asset name: folder "album1" and uri
                // "01.mp3" open "album1/01.mp3", while an empty or null folder opens "01.mp3".
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
                // openFd only works for assets stored uncompressed; for any other asset it throws
                // an IOException, which ends in fail.
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer does not need the descriptor kept open after setDataSource returns,
                // so it is closed right away.
                afd.close();
            } else if (currentItem.type == AudioItem.TrackType.FILE) {
                mediaPlayer.setDataSource(uri);
            } else {
                String cachedPath = getCachedPath(uri);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(uri);
                }
            }
            // The state is set before prepareAsync, so onPrepared finds Preparing and starts the
            // track.
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // fail stops the service and then broadcasts the message; exceptions without a message
            // get the generic error text.
            fail((e.getMessage() != null) ? e.getMessage() : getString(R.string.error_unknown_error));
        }
    }

    /** Path of the cached copy of a remote track, or null when the cache does not hold it. */
    private String getCachedPath(String uri) {
        if ((cacheService != null) && (currentItem.type != AudioItem.TrackType.LIVE_STREAM) && cacheService.isCached(uri)) {
            String path = cacheService.getItemPath(uri);
            // The cache record can claim a file that no longer exists, so the file itself is
            // checked before it is used.
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state only; the service keeps running while screens are still
        // bound to it.
        stopSelf();
    }

    private void fail(String message) {
        // Stopping first means receivers get the Stopped state broadcast before the error
        // broadcast.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Records the state on the playlist, broadcasts it and shows the notification while playing. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy, so screens holding the playlist can read the state
            // without asking the service.
            playlist.playbackState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Playing) {
            // Every change to Playing rebuilds the notification, so it shows the title of the
            // track now playing.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setContentText(playlist.title)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    /**
     * Only the reference changes: the player, the current track and the state are left as they
     * are.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track last started, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Whether a track is prepared, so position and duration are known. */
    public boolean hasTrack() {
        // A track paused during preparation is Paused but not prepared, so this stays false and
        // position and duration report -1.
        return prepared && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
    }

    /** Whether the current track comes over the network rather than from assets, files or cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when unknown (nothing prepared, live stream). */
    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored without a prepared track; the broadcast reports the requested position, not one
        // read back from the player.
        if (hasTrack()) {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The current track's title, or "" without one. */
    public String getNowPlayingText() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, playback is reported as not repeating.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, not kept for later.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a playlist awaited after an auto-play request is played when it is loaded. */
    public void setAutoResume(boolean resume) {
        autoResume = resume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by a playlist manager (on its worker thread) with a playlist it loaded or expanded.
     * The running service plays it at startIndex when it is the one awaited for auto-resume;
     * otherwise, when it matches the service's playlist, it replaces it, keeping the current track,
     * state and modes.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so the playlist and the state are only changed on the thread
        // that also runs the player callbacks; the instance is read inside the runnable, so a
        // service destroyed in the meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service == null) || (loaded == null)) {
                    return;
                }
                // Only the awaited playlist is played, and startIndex is used once and reset: a
                // saved index 5 on a four-track list plays track 0.
                if (service.autoResume && (loaded.id != null) && loaded.id.equals(service.resumePlaylistId)) {
                    int index = service.startIndex;
                    service.autoResume = false;
                    service.startIndex = 0;
                    service.playlist = loaded;
                    service.playTrack(loaded.isValidIndex(index) ? index : 0);
                } else if (loaded.matches(service.playlist)) {
                    Playlist old = service.playlist;
                    loaded.setCurrentIndex(old.getCurrentIndex());
                    loaded.repeatMode = old.repeatMode;
                    loaded.shuffleMode = old.shuffleMode;
                    loaded.playbackState = service.state;
                    service.playlist = loaded;
                }
            }
        });
    }
}
