/*
 * A serializable record of one cached track (file name, size, state and whether the file is
 * complete), created empty with empty().
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import java.io.Serializable;

/**
 * The cache's record of one track, kept in an AudioCacheMap under the track's URL.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so records serialized earlier can still be read as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * What the cache and the player last did with the track.
     */
    public enum CacheState {
        /**
         * Covers both the download steps (QUEUED to DOWNLOADED, CANCELLED, ERROR) and the player's
         * use of the track (PLAYING to STOPPED), so one value tells both.
         */
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Name of the cached file inside the cache directory, or null before a download was set up. */
    public String fileName;
    public int size;
    public CacheState state = CacheState.NONE;
    /** True once the downloaded file is in place. */
    public boolean cached;

    /**
     * A fresh record with no file, size 0, state NONE and not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
