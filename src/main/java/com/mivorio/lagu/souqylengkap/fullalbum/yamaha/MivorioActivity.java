/*
 * A template for the album screens. onCreate calls the subclass's setContentView, installs the
 * toolbar as the action bar when it is enabled and schedules onDelayedAdLoad. onPostCreate runs
 * after the subclass's onCreate has finished; it reads the toolbar colour, may tint the status bar
 * and reports the swatch. onDestroy cancels a pending ad load. Up navigation either just finishes
 * a detail screen, or reopens the first parent class that loads and then finishes.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the album screens: lays out the screen, sets up its toolbar with up navigation to the
 * parent screen, reports the toolbar colours and asks for a delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Wait between onCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * A detail screen goes up by finishing, back to the screen that opened it; any other screen
     * goes up to its parent class.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the toolbar shows the up button.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the parent screen; the first one this app holds is used.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True makes the status bar take the toolbar colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is built, with the toolbar's background colour and its text colour;
     * -1 stands for a colour that is not known, and the text colour is then the toolbar theme's.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor);

    /**
     * Called once, AD_LOAD_DELAY_MS after onCreate.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass's layout must be set before the toolbar lookup below, or findViewById finds
        // no toolbar.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // setSupportActionBar has just installed the toolbar, so getSupportActionBar is not
            // null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }

        // Posted once per onCreate. A recreated screen posts again from its new instance, while
        // onDestroy removes the old instance's pending post.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The swatch is reported here, after the screen's onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Besides the case of no toolbar at all, a background that is not a plain ColorDrawable,
        // such as a gradient or an image, also leaves the colour at -1.
        int toolbarColor = -1;
        if ((toolbar != null) && (toolbar.getBackground() instanceof ColorDrawable)) {
            toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (getHandleCustomWindowColor() && (toolbarColor != -1) && (Build.VERSION.SDK_INT >= 21)) {
            getWindow().setStatusBarColor(toolbarColor);
        }

        // This is called even when the screen has no toolbar; both values are then -1.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps onDelayedAdLoad from running on a screen that was closed
        // within the delay.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items. tintIcons paints the
     * item icons in the toolbar's text colour; false keeps them as drawn.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && (toolbar != null)) {
            int color = ThemeUtils.getTextColor(toolbar.getContext());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this menu item its own drawable state. Without it, the colour
                    // filter would also tint the same icon wherever else that resource is drawn.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up button brings the parent screen to the front, reusing it when it is already in the
     * task, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Class<?> parent = findParentClass(this);
                if (parent != null) {
                    // CLEAR_TOP together with SINGLE_TOP removes the screens above an existing
                    // parent in the task and delivers the intent to that instance instead of
                    // creating another. When no parent name loads, the screen just finishes.
                    startActivity(new Intent(this, parent)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the activity's parent class names that loads, or null.
     */
    private static Class<?> findParentClass(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                // Class.forName throws for a name that is not in this app, so the loop returns the
                // first loadable name in array order.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Not part of this app; try the next name.
            }
        }
        return null;
    }

    public static class ParentChecker {
        /**
         * True when the activity's parent class is in this app and declared as an activity, so
         * up navigation can open it. design is the look the caller asks for ("material"); the app
         * has only that one, so it does not narrow the choice.
         */
        public boolean isReachable(MivorioActivity activity, String design) {
            Class<?> parent = findParentClass(activity);
            // resolveActivity returns null when no activity in the manifest answers the intent. A
            // loadable class that is not declared as an activity therefore still counts as
            // unreachable.
            return (parent != null)
                    && (new Intent(activity, parent).resolveActivity(activity.getPackageManager()) != null);
        }
    }
}
