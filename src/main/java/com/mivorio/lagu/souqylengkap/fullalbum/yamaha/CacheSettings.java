/*
 * Static switches, never instantiated, that decide whether cached files may be used and whether
 * queued tracks are downloaded again.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * How the screens treat the download cache when they reconcile their lists with it.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Cached files are used only while the storage that holds them is mounted.
     */
    public static boolean isCacheEnabled() {
        // Follows the storage state on each call, so the answer changes when the storage is
        // unmounted or mounted again.
        return StorageState.isAvailable();
    }

    /**
     * Tracks left QUEUED (for instance by an earlier run) are downloaded again when a screen syncs
     * its list. The app has no setting to turn this off.
     */
    public static boolean isAutoDownload() {
        return true;
    }
}
