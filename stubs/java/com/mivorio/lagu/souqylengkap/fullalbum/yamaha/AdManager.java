/*
 * Both methods have empty bodies and ignore their arguments.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: the screens' ad calls land here and show
 * nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would fill layout with a content ad; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would drop the ad state so the next load starts afresh; the stand-in holds none.
     */
    public static void reset() {
    }
}
