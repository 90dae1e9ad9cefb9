/*
 * Tests the download cache of Audio317009 end to end, and its AudioCacheMap on its own. The screen
 * tests open a row's context menu through a ContextMenuBuilder and pick the entry of a given
 * group. They then use Host to deliver the resulting service intents and Screens.settle to wait
 * for the background work, before checking broadcasts, files, the player's source and the menu
 * contents. The map tests build AudioCacheMap directly and record what its status listener and
 * deletion callback are told.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The download cache, driven from the track's context menu on Audio317009. */
@RunWith(RobolectricTestRunner.class)
public class Audio317009CacheTest {
    private static final String URI = "http://localhost:8765/remote01.mp3";
    /**
     * Row index of the remote track in the list, as the context-menu helpers take it.
     */
    private static final int REMOTE = 2;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The table of cache maps and the local broadcast manager are static: drop what an
        // earlier test left in them (its cache map, and its services' receivers).
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void restartServer() throws Exception {
        // Restarts the stub server after tests that stop it.
        StubServer.start();
    }

    /**
     * Looked up on every call because a later start can register a new map instance under the same
     * name.
     */
    private static AudioCacheMap cache() {
        return AudioCacheService.findCacheMap("audio_cache.dat");
    }

    /** The context menu the row builds on a long press. */
    private static Menu contextMenu(Activity screen, int position) {
        // Scrolled first because findViewHolderForAdapterPosition returns null for a row that is
        // not laid out.
        Screens.list(screen).scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu lets the row's own handlers fill the menu, as a long press would.
        Screens.list(screen).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of that group from the row's context menu, then waits for the work it starts. */
    private static void choose(Activity screen, int position, int group) throws Exception {
        Menu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Handed to the screen directly; only the first item of the group is chosen.
                screen.onContextItemSelected(menu.getItem(i));
                // Services run first, so the intents the choice started are being handled before
                // settle waits for their work.
                Host.runServices();
                Screens.settle();
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private static TreeSet<Integer> cacheGroups(Activity screen, int position) {
        TreeSet<Integer> groups = new TreeSet<>();
        Menu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            // Groups from 11 up are the cache entries. A TreeSet makes the result independent of
            // menu order and merges duplicates.
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    @Test
    public void downloadMovesQueuedDownloadingDownloaded() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        // Intent matching rejects an intent that carries any category the filter lacks, so this
        // lets through broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATUS");
                // Only this URI is recorded, and a state equal to the last one is dropped, so
                // repeated broadcasts while downloading count once.
                if (URI.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                        && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                    states.add(state);
                }
            }
        }, filter);

        choose(screen, REMOTE, 12);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertTrue(cache().getItem(URI).cached);
        // The cached copy must match, byte for byte, the file the stub server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/remote01.mp3")),
                Files.readAllBytes(Paths.get(cache().getPath(URI))));

        // Asked again, the file is already cached: no download starts, and no notification stays up.
        AudioCacheService cacheService = Host.bound(AudioCacheService.class);
        assertTrue(cacheService.download(URI, false, false, null));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();

        // Group 11 downloads and then plays, so the player's source must be the cached file.
        choose(screen, REMOTE, 11);

        AudioService service = Screens.audioService();
        assertEquals("Night Tone", service.getCurrentItem().title);
        MediaPlayer player = Screens.field(service, "mediaPlayer");
        assertEquals(DataSource.toDataSource(cache().getPath(URI)), shadowOf(player).getDataSource());
    }

    @Test
    public void theCacheIsSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio317009> controller = Screens.open(Audio317009.class);
        choose(controller.get(), REMOTE, 12);
        AudioCacheMap before = cache();
        // Destroying the screen must write the map to the app's private file.
        controller.pause().stop().destroy();
        assertTrue(controller.get().getFileStreamPath("audio_cache.dat").exists());

        // The next start: the cache service, which only the playback service still binds, is
        // gone, and with it the maps in memory.
        AudioService audioService = Screens.audioService();
        // Unbinding the last connection and clearing the table leave no map in memory, so the next
        // screen must read the file.
        audioService.unbindService(Screens.<ServiceConnection>field(audioService, "cacheConnection"));
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Screens.open(Audio317009.class);
        Screens.settle();

        // A different instance shows the map was rebuilt, and its state shows it came from the
        // file.
        assertNotSame(before, cache());
        assertTrue(cache().getItem(URI).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(URI));
    }

    @Test
    public void aCachedFileIsDeleted() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        choose(screen, REMOTE, 12);
        File file = new File(cache().getPath(URI));
        assertTrue(file.exists());

        choose(screen, REMOTE, 19);

        assertFalse(file.exists());
        assertFalse(cache().getItem(URI).cached);
    }

    @Test
    public void aDownloadWhoseServerDoesNotAnswerEndsInAnErrorTheScreenReports() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        StubServer.stop();

        choose(screen, REMOTE, 12);

        // The failure leaves the map in ERROR, and the screen shows the connection error's
        // message.
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(URI));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    @Test
    public void theMenuOffersTheCacheEntriesThatFitTheState() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();

        // Bundled row 0 and live row 3 offer no cache entries. The remote row's set follows the
        // map's state, which is set directly here: no state gives 11 and 12, DOWNLOADING gives 13,
        // and downloaded gives 14, 16, 17, 18 and 19.
        assertEquals(new TreeSet<Integer>(), cacheGroups(screen, 0));
        assertEquals(new TreeSet<Integer>(), cacheGroups(screen, 3));
        assertEquals(new TreeSet<>(Arrays.asList(11, 12)), cacheGroups(screen, REMOTE));
        cache().setStatus(URI, CacheItem.CacheState.DOWNLOADING);
        assertEquals(new TreeSet<>(Arrays.asList(13)), cacheGroups(screen, REMOTE));
        cache().setDownloaded(URI, true);
        assertEquals(new TreeSet<>(Arrays.asList(14, 16, 17, 18, 19)), cacheGroups(screen, REMOTE));
    }

    @Test
    public void mapKeepsStatesAndTellsItsListenerOfChanges() {
        // Up to 10 records, with no deletion callback.
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> heard = new ArrayList<>();
        map.statusListener = (key, state) -> heard.add(state.name());

        // An unknown key reads as a NONE record rather than null.
        assertEquals(CacheItem.CacheState.NONE, map.getItem(URI).state);
        assertFalse(map.isCached(URI));
        map.setStatus(URI, CacheItem.CacheState.QUEUED);
        map.setStatus(URI, CacheItem.CacheState.QUEUED);
        // A status alone does not make the key an entry; setting a file name does.
        assertFalse(map.containsItem(URI));
        map.setFileName(URI, "night.mp3");
        map.setSizeAndStatus(URI, 3712, CacheItem.CacheState.DOWNLOADING);
        map.setDownloaded(URI, true);
        map.setStatus(URI, CacheItem.CacheState.DOWNLOADED);

        // Five listener calls from five status-bearing calls. Each QUEUED is reported even when
        // unchanged, and setSizeAndStatus reports DOWNLOADING. setDownloaded reports the state the
        // record still holds, DOWNLOADING, and the last call reports DOWNLOADED; setFileName
        // reports nothing.
        assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED"), heard);
        CacheItem record = map.getItem(URI);
        assertTrue(map.containsItem(URI));
        assertTrue(record.cached);
        assertEquals(3712, record.size);
        // The path is the map's directory joined with the stored file name.
        assertEquals(new File(map.getDirectory(), "night.mp3").getPath(), map.getPath(URI));
    }

    @Test
    public void mapOverItsSizeDropsTheLeastRecentlyUsedRecordAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2, so a third key evicts one record. The callback logs the key and whether
        // its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : " kept")));
        map.setFileName("a", "a.mp3");
        map.setFileName("b", "b.mp3");
        File fileOfB = new File(map.getPath("b"));
        fileOfB.getParentFile().mkdirs();
        Files.write(fileOfB.toPath(), new byte[]{1});
        // Reading a makes it recently used, which leaves b as the oldest.
        map.getItem("a");

        map.setStatus("c", CacheItem.CacheState.QUEUED);
        // settle lets any queued deletion finish before the file is checked.
        Screens.settle();

        assertTrue(map.isCached("a"));
        assertFalse(map.isCached("b"));
        assertTrue(map.isCached("c"));
        assertFalse(fileOfB.exists());
        assertEquals(Arrays.asList("b deleted"), deleted);
    }
}
