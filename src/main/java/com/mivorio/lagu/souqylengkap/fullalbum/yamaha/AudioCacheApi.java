/*
 * Declares the callback an AudioCacheMap uses to report a changed record, passing the track key
 * and the record's state after the change.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Implemented by AudioCacheService; holds the listener its cache maps tell of record changes.
 */
public interface AudioCacheApi {

    /**
     * Told whenever the record of a cached track changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
