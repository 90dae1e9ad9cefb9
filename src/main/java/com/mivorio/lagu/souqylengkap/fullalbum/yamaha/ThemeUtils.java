/*
 * Holds static helpers that turn theme attributes into colours and resource ids through
 * obtainStyledAttributes, recycling each TypedArray right after its one read. The screen helpers
 * read the resources' configuration and display metrics. None of them keeps any state between
 * calls.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours and sizes read from themes and the screen.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute (such as R.attr.colorPrimary) holds, 0 when it is not set.
     */
    public static int resolveColor(Context context, int attr) {
        // The one-entry array makes index 0 the requested attribute.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        // recycle returns the array to the system's pool, so it must come after the read; the
        // array cannot be used afterwards.
        values.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute (such as R.attr.toolbar_theme) refers to, 0 when it is not
     * set.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The context with the theme themeId laid over its own.
     */
    public static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * color with its alpha scaled by the theme's disabledAlpha, the shade of a control that is off.
     */
    public static int getInactiveColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Falls back to 0.5 when the theme sets no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // For example, an opaque colour (alpha 255) with a disabledAlpha of 0.3 gets alpha
        // round(76.5) = 77, while red, green and blue stay as they are.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * True on screens at least 600 dp wide in their narrower direction.
     */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // smallestScreenWidthDp does not change with rotation, so a device gives the same answer
        // in portrait and in landscape.
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * Screen width in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        // Unlike the measure isTablet uses, this value changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
