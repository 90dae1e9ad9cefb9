/*
 * Looks up the app's label: getThemeColor returns the resource id the manifest gives for it, and
 * getAppName turns that id into text, or asks the package manager for the label when the id is 0
 * because it is plain text.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.Context;

/**
 * The app's name, used in share texts when there is no track to describe.
 */
public final class AppNameProvider {
    private AppNameProvider() {
    }

    /**
     * Resource id of the app's label as the manifest gives it; 0 when the label is plain text.
     */
    public static int getThemeColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of labelRes, or the app's label from the package manager when labelRes is 0.
     */
    public static String getAppName(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
