/*
 * Test helpers that act on Robolectric activities as a user would, then flush the work the action
 * sets off. open reaches a screen through the launcher list, so the screen starts from the intent
 * the launcher really sends. Row helpers scroll and idle the main looper before they look up a
 * view holder. Every action helper ends with Host.runServices, so service work is finished before
 * a test asserts.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

/** Drives the album screens as a user does, from the launcher on. */
final class Screens {
    /** Opens the album screen from the launcher, as a tap on its title does. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        StubServer.start();
        // Every media source reports a 30000 ms duration and no preparation delay, so playback can
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
        // The screen class must be listed in ALBUM_SCREENS; otherwise indexOf gives -1, the holder
        // lookup returns null and the click throws.
        int index = Arrays.asList(MainActivity.ALBUM_SCREENS).indexOf(screen);
        list.scrollToPosition(index);
        // Idling lets the scroll lay the row out, because findViewHolderForAdapterPosition returns
        // null for a row that has no laid-out view.
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // The click only records the intent with the shadow, so the screen is built here from that
        // intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        Host.runServices();
        return controller;
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static String rowTitle(Activity screen, int position) {
        list(screen).scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return ((TextView) list(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    static void tapTrack(Activity screen, int position) throws Exception {
        list(screen).scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.runServices();
    }

    static void click(Activity screen, int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        Host.runServices();
    }

    static void option(Activity screen, int itemId) throws Exception {
        shadowOf(screen).clickMenuItem(itemId);
        Host.runServices();
    }

    /** Picks the entry of the track's context menu with that group, as the screen adds it. */
    static void contextItem(Activity screen, int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // Calls the handler directly with a fake item whose item id is the row position, so no
        // real context menu is opened.
        screen.onContextItemSelected(item);
        Host.runServices();
    }

    static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    static AudioService audioService() {
        return Host.bound(AudioService.class);
    }

    /** A field of the screen that no view shows. */
    static <V> V field(Object screen, String name) {
        return ReflectionHelpers.getField(screen, name);
    }

    /** Waits for the background work of AsyncTasks and the services, and what it posts back. */
    static void settle() throws Exception {
        // Reading this pool's active count and queue shows whether AsyncTask work is still
        // running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            Host.runServices();
            // At least five rounds (about 100 ms) run first, so newly started tasks can reach the
            // pool. After 500 rounds (about 10 s) it returns even if work remains, without
            // failing.
            if ((i >= 5) && (pool.getActiveCount() == 0) && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private Screens() {
    }
}
