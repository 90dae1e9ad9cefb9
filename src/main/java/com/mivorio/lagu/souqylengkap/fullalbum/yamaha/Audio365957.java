/*
 * Runs one album screen: it gets the album's playlist, binds to AudioService to play it, and
 * mirrors playback in the seek bar, time labels and play/pause buttons. An expandable album's list
 * is loaded or expanded by Audio365957_PlaylistManager through intents and comes back by local
 * broadcast to PlaylistManagerReceiver, while AudioServiceReceiver follows the service's playback.
 * Binding and receiver registration are paired between onStart and onStop, and onStop also saves
 * the list. Track info uses managed dialogs: showDialog(3) makes onPrepareDialog start a
 * background load whose listener later fills the trackInfo fields and opens dialog 2.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Album screen: lists the album (loaded or expanded through Audio365957_PlaylistManager), plays a
 * tapped track through AudioService with the music controls, and shows a track's info through
 * TrackInfoDownloadListener, TrackInfoLoadedListener, TrackInfoFallbackRunnable and
 * TrackInfoErrorRunnable.
 */
public class Audio365957 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Fixed in onCreate; it chooses between manager-driven loading and an in-place build, and
     * decides whether the refresh action appears and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation was requested before the menu item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * True from showTrackInfo until dialog 2 is dismissed or cancelled; it is saved across
     * recreation so prepareTrackInfoDialog refills a reopened dialog.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text dialog 2 shows. They outlive the dialog and are written
     * to the saved state, so a recreated dialog shows the same content without loading it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, read from the live view on save and reapplied after layout
     * when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * Stream URL whose status page is not fetched again; isNewHtml compares against it.
     */
    volatile String lastLoadedHtml;
    /**
     * Item whose info is being loaded; it is set in onContextItemSelected and cleared by
     * resetTrackInfo. A saved non-null value makes onCreate accept a saved playlist of any age.
     */
    AudioItem pendingItem;
    /**
     * The running load, kept so that cancelling the progress dialog and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Null until onCreate builds it or PlaylistManagerReceiver delivers it, which is why most
     * methods check it first.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept apart from the view so it survives recreation and
     * lets updatePlayerUi tell the no_track placeholder from a real title.
     */
    private String statusText;
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Static, so all instances of this screen share one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Obtained through the binder's serviceReference and may be null even after connecting, so
     * every use checks it; onDestroy clears it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet; onStart checks it to
     * avoid a second bind, and onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted by the track-info code run
     * there.
     */
    final Handler handler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the manager to load the saved JSON file; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        // The action string selects the manager's load path; the saved file name is the one
        // savePlaylist and expandPlaylist also use.
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.action.LOAD", null, this, Audio365957_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio365957_playlist.json");
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Adopts the service's list when it matches this one, or hands this one to a service without
     * a list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // If the referenced service is gone, audioService stays null while serviceBound still
            // becomes true, and the null checks below skip the list exchange.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls at once, because AudioServiceReceiver dropped every broadcast
            // while audioService was still null.
            updatePlayerUi();
            // A paused track of this list gets its blinking time back, which onStop ended with
            // stopTimeBlink.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                blinkTimer.start();
            }

            // Two cases when both sides exist: the service already holds a non-empty list, which
            // this screen adopts only when it matches, so the service's current index and state
            // carry over; or the service holds none or an empty one, and this screen's list is
            // handed over. A non-matching list in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        // startIndex and auto-resume are reset wherever this screen gives the
                        // service a list or takes one from it.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is swapped to the adopted object so its rows follow the
                            // service's current track.
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Alternates the time label between visible and invisible on each tick while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Worked: with timeBlinkOn false the label is hidden and the flag becomes true, so
                // the next tick shows it again.
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * The pause button shows only while this list is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A true playButtonVisible shows the pause button and hides play. Worked: playing is true
        // but another album is in the service, so play stays visible because the pause button
        // belongs to this list only.
        boolean playButtonVisible = (playing && isPlayingThisPlaylist());

        if (playButton != null) {
            playButton.setVisibility(playButtonVisible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playButtonVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null URL is never new.
     */
    private boolean isNewHtml(String url) {
        // Worked: url "a" with lastLoadedHtml null is new and gets downloaded; once lastLoadedHtml
        // holds "a", onPrepareDialog shows the fallback instead.
        return (url != null) && !url.equals(lastLoadedHtml);
    }

    /**
     * Brings a freshly loaded list in line with the one the service plays: a matching list takes
     * over the service's current track, found as an item or else by URI.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Called only from PlaylistManagerReceiver after the playlist field was set to
        // newPlaylist, so the isIdentical check below compares the service's list with the new
        // one.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        // A service without a list skips the matching and simply receives the new list below.
        if (servicePlaylist != null) {
            if (!servicePlaylist.isIdentical(playlist)) {
                // A different album in the service keeps playing; the new list is not handed over.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                // The service's own index is trusted only when its item is the one actually
                // playing; otherwise the playing item is looked up in the new list, first as an
                // equal item and then by URI. Worked: index -1 with the playing item at position 4
                // of the new list makes 4 the current index.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }

                // When nothing is found, -1 leaves the new list's own current index unchanged.
                if (newPlaylist.isValidIndex(currentTrack)) {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }

            // Copied so the new list reports the same playback state as the list it replaces.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Handed over even when the lists were identical or the service had none, so the service
        // always holds the freshly loaded object.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void setTotalTime(String time) {
        // Looked up on first use and cached; if the view can't be found the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives recreation even when the view is
        // missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * trackIndex is both an adapter position and a playlist index. When the service is not yet
     * bound, the play intent is also used to bind.
     */
    private void playTrackAt(int trackIndex) {
        // The index is set first, so the service receives the list already pointing at this track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter position doubles as the playlist index; without an adapter or item nothing
        // is played.
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        // Nothing plays while the service is unbound, though the current index set above remains.
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // The play action and target class are taken from the service instance, and
            // TRACK_INDEX names the track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio365957.this, audioService.getClass());
            intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // updatePlayerUi rewrites the title while this view is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Registers a playlist carrying the key and owner class with the manager, which expands the
     * resource arrays into it, saves it and reports PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The manager's EXPAND action; the application context is used for this intent, while the
        // load and save requests use the activity.
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365957_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio365957/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // The manager takes the list from this static slot rather than from the intent, so it must
        // be set before startService.
        Audio365957_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids, not the arrays' contents, travel in the intent.
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365957_track_files);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365957_track_titles);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365957_track_descriptions);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365957_track_types);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio365957_playlist.json");
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as click and context-menu listener;
        // later lists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365957);
            // This album has no download cache, so its track menu offers no cache actions.
            adapter.cacheActionsOffered = false;
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * True when the service's list matches this one, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        // Guards every service control, so another screen's playback is neither shown nor driven
        // from here.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // Set before the check, so the request survives when the menu is not created yet;
        // onCreateOptionsMenu replays it.
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a finished request is not replayed when the menu
        // appears later.
        startProgressWhenReady = false;
    }

    /**
     * Controls are enabled only while the service holds this list; otherwise they reset to 0:00
     * and no_track.
     */
    private void updatePlayerUi() {
        // Looked up on every call, which also restores the field that onStop cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the view was dropped (by onStop or playTrackAt)
                // or shows nothing or the no_track placeholder, so a newer message from a
                // broadcast is kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                // A -1 position is shown as 0 on the bar and 0:00 on the label.
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                int duration = audioService.getDuration();
                setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop, which stops itself when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on each call; only user moves seek the service, and the
            // label follows the thumb even if the service has meanwhile taken another list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stopping the blink leaves the time label visible for the placeholder.
            stopTimeBlink();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.action.SAVE", null, this, Audio365957_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.FILENAME", "Audio365957_playlist.json");

        // The manager reads the list to save from this static slot, so it is set before the
        // request.
        Audio365957_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void stopTimeBlink() {
        // The label is forced visible so a stop during an invisible tick does not leave it hidden.
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the position every second while the service plays; stops once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                // Unlike updatePlayerUi, a -1 position goes to the bar unchanged; only the label
                // shows 0:00.
                seekBar.setProgress(position);
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                // Rescheduled only while playing, so a pause ends the loop and the next Playing
                // broadcast restarts it through updatePlayerUi.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // The menu item's id carries the playlist position, read back in onContextItemSelected;
        // group 6 marks the track-info entry.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A missing item still gets a generic header but no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play hands this list to the service and starts its current track. Previous and next go to the
     * service only while this list is playing; otherwise they move the selection in this list.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Handing over this list replaces whatever the service was playing, then starts
                // this list's current track, or index 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio365957.this, audioService.getClass());
                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // The same PLAYER_TYPE value that onStart binds with.
                intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio365957.this, audioService.getClass()));
            }
        } else if ((viewId == R.id.prev) || (viewId == R.id.next)) {
            // With another album in the service, prev and next only move this list's selection and
            // play nothing.
            if (isPlayingThisPlaylist()) {
                String action = (viewId == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, Audio365957.this, audioService.getClass()));
            } else if (playlist != null) {
                if (viewId == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // The whole list is redrawn because both the old and the new current rows change.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Group 6 is track info: the item is stored and dialog 3 shown; onPrepareDialog then starts
     * the load for pendingItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position stored by onTrackContextMenu.
        if ((item.getGroupId() == 6) && (item.getItemId() != -1)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(item.getItemId());
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            // Group 6 is consumed here even when the item no longer exists.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The playlist of an expandable album is loaded (or expanded) by the manager service, which
     * reports back by broadcast; any other album is built at once from the resource arrays. If
     * the manager is already busy no second request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers both receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio365957_activity_title);

        // The controls are inflated from the stub before their buttons are looked up; NO_ID keeps
        // the id the inflated layout gives itself instead of the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }

        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        // All four controls go to onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen keeps no shuffle or repeat modes.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        boolean gettingTrackInfo = false;

        // Keys match those written in onSaveInstanceState; a saved pendingItem means a track-info
        // load was running when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio365957_track_types, R.array.Audio365957_track_files);

        // While the manager is busy its result arrives by broadcast to the receiver onStart
        // registers, so nothing is requested; only an expansion in progress restarts the spinner,
        // since a load never shows one.
        if (!Audio365957_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                // An open or pending track info dialog takes any saved list; otherwise one day old
                // at most.
                loadPlaylistFromFile((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio365957/playlist_2";
                builder = builder.fromResources(this,
                        R.array.Audio365957_track_files,
                        R.array.Audio365957_track_titles,
                        R.array.Audio365957_track_descriptions,
                        R.array.Audio365957_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.ownerClassName = getClass().getName();
                // A list built here is shown at once, without the manager or any broadcast.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else if (Audio365957_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }

        // Hardware volume keys change the music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: 2 is track info and 3 the progress shown while track info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Kept in a field because prepareTrackInfoDialog fills it every time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Either way of closing clears the flag, so prepareTrackInfoDialog
                                // and the saved state no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressBar = new ProgressDialog(this);
                progressBar.setMessage(getString(R.string.getting_track_info));
                progressBar.setIndeterminate(true);
                // Cancelling cancels the load and removes the dialog, so the next showDialog(3)
                // prepares a fresh one.
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog and the dialog
                        // is kept for reuse.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            resetTrackInfo();
                            removeDialog(3);
                        }
                    }
                });
                return progressBar;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh action exists only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared options menu is trimmed to the actions this screen supports.
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        for (int id : new int[]{R.id.share, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track, R.id.stop}) {
            menu.removeItem(id);
        }

        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed, such as one restored from
            // saved state.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelled so a load still running ends with the screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        resetTrackInfo();

        // Only the reference is dropped; onStop has already unbound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh always expands from the resource arrays again instead of loading the saved file.
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs every time a managed dialog is shown, so each showDialog(3) starts a new load: a live
     * stream's status page, unless it failed for good before, or an asset's or a file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            prepareTrackInfoDialog();
        } else if (id == 3) {
            final AudioItem currentItem = pendingItem;

            if (currentItem == null) {
                // With nothing pending the error is posted, so it runs after the progress dialog
                // is shown.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (currentItem.type.isLiveStream()) {
                if (isNewHtml(currentItem.uri)) {
                    // The stream's status page is downloaded from its URI, and
                    // TrackInfoDownloadListener receives the outcome.
                    DataSourceCallbacks task = new DataSourceCallbacks(new TrackInfoDownloadListener(this, currentItem));
                    pendingTask = task;
                    task.execute(new String[]{currentItem.uri});
                } else {
                    // A URL already held in lastLoadedHtml skips the download and shows the
                    // fallback.
                    handler.post(new TrackInfoFallbackRunnable(this, currentItem));
                }
            } else if (currentItem.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLoadedListener(this, currentItem));
                pendingTask = task;

                try {
                    // Assets in a playlist folder are opened as folder/uri.
                    String assetPath = currentItem.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    // Worked: folder "x" and uri "a.mp3" open "x/a.mp3"; a null or empty folder
                    // opens the uri alone.
                    if ((folder != null) && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                    }

                    // The descriptor passes to the task, which closes it when the read ends.
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    // An asset that can't be opened clears the pending load before the error is
                    // posted.
                    resetTrackInfo();
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            } else {
                // Any other item has its uri read by FileMetadataTask.
                FileMetadataTask task = new FileMetadataTask(new TrackInfoLoadedListener(this, currentItem));
                pendingTask = task;
                task.execute(new String[]{currentItem.uri});
            }
        }
    }

    /**
     * Shows a live stream's status: its song title under the item's title, and online or offline,
     * listeners, peak, maximum and bitrate, one per line. LoadResult.empty() shows the item's own
     * info only.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        // Cleared first, so a cancel arriving now finds no task and does nothing.
        resetTrackInfo();

        // Posted to handler, so the dialog changes run on the main thread after the current work.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removing the progress dialog means the next showDialog(3) creates a fresh one.
                removeDialog(3);

                String shoutcast = "";
                trackInfoTitle = item.title;

                // Compared by identity, so only the instance LoadResult.empty() returns counts as
                // empty.
                if ((metadata != null) && (metadata != LoadResult.empty())) {
                    // Worked: with song "S", the title becomes the item's title, two line
                    // separators, then "S".
                    String rn = System.getProperty("line.separator");

                    if (metadata.getTitle().length() > 0) {
                        trackInfoTitle = item.title + rn + rn + metadata.getTitle();
                    }

                    // A status of 0 reads offline and any other value online.
                    shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + rn + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + rn + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + rn + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + rn + getString(R.string.metadata_bitrate, metadata.bitrate);
                }

                trackInfoShoutcast = shoutcast;
                // Empty strings hide these sections, since a stream has no tags here.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // New info opens at the top instead of at the previous item's offset.
                resetTrackInfoScroll();

                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Drops the finished or cancelled track-info load: no task to cancel, no item pending.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog from the fields; each section shows only when its text is
     * non-empty, and a missing title reads track_has_no_title.
     */
    void prepareTrackInfoDialog() {
        // Returns before the dialog view exists or when the dialog is not meant to be open.
        if (!showingTrackInfo || (trackInfoView == null)) {
            return;
        }

        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        String title = trackInfoTitle;
        textView.setText(((title == null) || (title.length() == 0)) ? getString(R.string.track_has_no_title) : title);

        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        // The scroll offset is reapplied only when the description section is shown.
        if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the offset applies after the dialog has laid out its contents.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    /**
     * Shows or hides one section's heading, divider and text together and reports whether it is
     * shown; null and empty text both hide it.
     */
    private boolean showSection(int headingId, int lineId, int textId, String text) {
        boolean shown = (text != null) && (text.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;

        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
        return shown;
    }

    /**
     * An expandable list is expanded again if it was last expanded, or reloaded if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            PlaylistStatus playlistStatus = Audio365957_PlaylistManager.readStatus(this);
            // Any other status leaves the current list as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a load is pending; without the key, onCreate reads null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastLoadedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            // The offset is read from the live view only while the dialog is open; otherwise the
            // last stored value is kept in the field and not written.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is made or requested, and registers the receivers
     * until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then exchanges lists
        // and refreshes the controls.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.START", null, Audio365957.this, AudioService.class);
            playIntent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Null checks stop a second registration; onStop unregisters and sets the receivers back
        // to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes with whatever service reference is left; the connection refreshes again when
        // it arrives.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends blinking while hidden; onServiceConnected restarts it for a paused track.
        stopTimeBlink();

        // Two writes of the same file are not started together.
        if (playlistExpandable && (playlist != null) && !Audio365957_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinds even when only a request is pending, pairing with the bindService call from
        // onStart or playTrackAt.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again; this also ends progressUpdater.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending request, so it is not replayed on return.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarActionColor) {
        // -1 means no toolbar colour, and the controls keep their own background.
        if (toolbarColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(toolbarColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Drops every broadcast unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This also drops every broadcast before the service is bound, since audioService is
            // then null.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra holds an enum constant's name, which valueOf maps back.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATE"));

                switch (state) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped clears a real title but leaves the no_track placeholder in
                        // place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the time until playback resumes
                        // or stops.
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows follow the service.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no_track placeholder.
                setTrackTitle(((nowPlayingText == null) || (nowPlayingText.length() == 0)) ? getString(R.string.no_track) : nowPlayingText);
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the results of the manager's load and expand requests. The playlist itself comes
     * through getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Both results deliver the list through the manager's static slot; a null keeps
                // the current list.
                Playlist loadedPlaylist = Audio365957_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Synced before display so the shown list already points at the service's
                    // current track.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updatePlayerUi();
                }
                // Only an expansion stops the spinner, since loads never start it.
                if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    stopRefreshAnimation();
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file the list is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.Audio365957.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a failed expansion stops the spinner, since a failed load never started it.
                if ("ERROR_EXPANDING".equals(intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.STATUS"))) {
                    stopRefreshAnimation();
                }
            }
        }
    }
}
