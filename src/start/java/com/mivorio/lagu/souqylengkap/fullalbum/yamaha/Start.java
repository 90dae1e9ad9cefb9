/*
 * Runs the app once under Robolectric with the stub server up and fixed media durations. It can
 * walk into an album and then a track by tapping their visible titles, and finally dumps the
 * resulting screen as text and as a PNG. tap finds a row by its text, scrolling the list when
 * needed, and clicks the row's clickable ancestor. It then delivers the services the click started
 * through Host and builds the activity the click asked for. find and print both walk the view tree
 * depth first, in child order.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric (its host): opens the launcher, or with -Dalbum=TITLE the album
 * screen a tap on that title opens, and with -Dtrack=TITLE also taps that track. It prints the texts
 * the screen shows and writes a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer.start();
        // Every data source reports a 30000 ms duration with no preparation delay, so any track
        // the app plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 0));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = tap(activity, System.getProperty("album"));
        // The result is dropped, so the text and the picture always come from the album screen (or
        // the launcher), even if the track tap opens another screen.
        tap(activity, System.getProperty("track"));

        View root = activity.getWindow().getDecorView();
        print(root);
        // Each side is at least 1 because createBitmap rejects a zero width or height, which a
        // view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /** Taps the list row showing the title; returns the screen that the tap opens, if any. */
    private static Activity tap(Activity activity, String title) throws Exception {
        if (title == null || title.isEmpty()) {
            return activity;
        }
        View row = find(activity.getWindow().getDecorView(), title);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView only creates views for rows near the visible range, so each position is
        // scrolled to and laid out before the search runs again.
        for (int i = 0; (row == null) && (i < list.getAdapter().getItemCount()); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            row = find(list, title);
        }
        if (row == null) {
            throw new IllegalArgumentException("Not on the screen: " + title);
        }
        // The matched text view usually has no listener of its own; the click is handled by the
        // row that holds it. If no ancestor has a listener, the cast fails once getParent reaches
        // the window's root.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Host.runServices();
        // Only the first activity the click started is taken. An intent without a component leaves
        // the current screen in place.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return activity;
        }
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        Host.runServices();
        return opened;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
