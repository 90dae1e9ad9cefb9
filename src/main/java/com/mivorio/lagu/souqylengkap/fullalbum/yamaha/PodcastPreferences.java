/*
 * Reads the saved player type from the app's private preferences file, where it is stored under
 * the key PlayerType as an enum constant's name.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.Context;

public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
