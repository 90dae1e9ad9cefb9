package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * The download cache as its clients see it: AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told whenever the record of a cached track changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
