/*
 * Runs one intent-driven scenario against every album's playlist manager, an IntentService per
 * album, through the parameterized runner. Each manager is reached by reflection through its
 * static getPrefix, readStatus, setCurrentPlaylist and getCurrentPlaylist. Every step is checked
 * twice: by the status readStatus reports and by the local broadcasts gathered in broadcasts. The
 * steps go in order, each leaning on the files and state the one before left: an auto-play with no
 * saved list, an expand that saves, fresh and stale loads, a corrupt file, a save under another
 * name, and a load and an expand after a cancel.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every album's playlist manager, through its intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names are shared by all managers; only the actions are built from each manager's
     * prefix.
     */
    private static final String EXTRA = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> type : Arrays.asList(Audio317009_PlaylistManager.class, Audio365957_PlaylistManager.class,
                Audio365960_PlaylistManager.class, Audio375787_PlaylistManager.class, Audio451700_PlaylistManager.class,
                Audio451704_PlaylistManager.class, Audio451713_PlaylistManager.class, Audio451718_PlaylistManager.class,
                Audio451719_PlaylistManager.class, Audioplayer_1583995969_bfa4b50296_PlaylistManager.class)) {
            // The simple name labels each run through the {0} pattern.
            managers.add(new Object[]{type.getSimpleName(), type});
        }
        return managers;
    }

    private final Class<? extends IntentService> manager;
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private String prefix;

    /**
     * name is used only for the run's label.
     */
    public PlaylistManagersTest(String name, Class<? extends IntentService> manager) {
        this.manager = manager;
    }

    @Before
    public void listen() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Actions are prefix + action.X and broadcasts prefix + broadcast.X.
        prefix = ReflectionHelpers.callStaticMethod(manager, "getPrefix");
        // The local broadcast manager is static: earlier tests' screens are dropped from it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // A filter matches only intents whose categories it all holds, so CATEGORY_DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps just the last part of the action, e.g. PLAYLIST_SAVED, by dropping the
                // prefix and broadcast.
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        // Auto-play of a list the service lacks has the manager load it; it is not saved yet.
        Intent play = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.audio.action.PLAY", null, app, AudioService.class);
        // The service is asked to play track 5 of a list it does not hold, with a pending intent
        // to a one-day load for getting it.
        play.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_ID", album().build().id);
        play.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TRACK_INDEX", 5);
        play.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load(86400000L), 0));
        // A 30 s track with no preparation delay, so playback starts as soon as the list arrives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        send(play);
        // No list.json exists yet, so the load finds nothing.
        assertOutcome(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

        // The manager expands its current playlist, so one is set first.
        setCurrentPlaylist(album().build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
        // Audio317009's resource arrays are used for every manager.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio317009_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio317009_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio317009_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio317009_track_types);
        expand.putExtra(EXTRA + "FILENAME", "list.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(expand);
        // Order matters: the list is expanded, then saved because of SAVE_AFTER_EXPANDING.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(6, currentPlaylist().size());
        // The service gets the expanded list and plays the awaited track of it.
        assertEquals("Episode 2", Host.bound(AudioService.class).getCurrentItem().title);
        broadcasts.clear();

        send(load(86400000L));
        assertOutcome(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals("Episode 2", currentPlaylist().getItem(5).title);

        // The 5 ms sleep makes the file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        send(load(1L));
        assertOutcome(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");

        // A single byte x is not a valid list, so the next load ends as ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write('x');
        }
        send(load(86400000L));
        assertOutcome(PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED");

        // SAVE writes the current playlist under the given file name.
        Intent save = new Intent(prefix + "action.SAVE", null, app, manager);
        save.putExtra(EXTRA + "FILENAME", "other.json");
        send(save);
        assertOutcome(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath("other.json").exists());

        // A separate instance lets CANCEL and the later intents reach the same object directly,
        // outside the service queue.
        IntentService service = Robolectric.buildService(manager).create().get();
        // CANCEL goes through onStartCommand, so it reaches the instance before any queued work;
        // the intents after it are handled directly.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        handle(service, load(86400000L));
        // After the cancel, a load ends as CANCELLED_LOADING and an expand as CANCELLED_EXPANDING,
        // each broadcast as ERROR.
        assertOutcome(PlaylistStatus.CANCELLED_LOADING, "ERROR");
        handle(service, expand);
        assertOutcome(PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
    }

    /**
     * Each call gives a fresh builder; the tests use its built id to name the list and its built
     * list as the current playlist.
     */
    private Playlist.PlaylistBuilder album() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "album/playlist_1";
        return builder;
    }

    /**
     * maxAge is in milliseconds: 86400000, one day, accepts the file just saved, while 1 rejects
     * it after the sleep.
     */
    private Intent load(long maxAge) {
        Intent load = new Intent(prefix + "action.LOAD", null, app, manager);
        load.putExtra(EXTRA + "FILENAME", "list.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    private void send(Intent intent) throws Exception {
        // startService only queues the intent; Host.runServices has it handled before the next
        // check.
        app.startService(intent);
        Host.runServices();
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is called by reflection on the manager's own
        // declaration.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Idling the main looper delivers the local broadcasts the handling posted.
        ShadowLooper.idleMainLooper();
    }

    private void assertOutcome(PlaylistStatus status, String broadcast) {
        // readStatus takes a ContextWrapper, so that parameter type is given for the reflective
        // lookup.
        assertEquals(status, ReflectionHelpers.callStaticMethod(manager, "readStatus", ClassParameter.from(android.content.ContextWrapper.class, app)));
        // Exactly one broadcast per step; clearing the list keeps each step checked on its own.
        assertEquals(Arrays.asList(broadcast), broadcasts);
        broadcasts.clear();
    }

    private void setCurrentPlaylist(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist currentPlaylist() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }
}
