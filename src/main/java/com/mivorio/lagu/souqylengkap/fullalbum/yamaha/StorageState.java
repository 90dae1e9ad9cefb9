/*
 * Reports whether the external storage can be written by comparing its state with MEDIA_MOUNTED,
 * so a read-only mount reports false.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.os.Environment;

/**
 * State of the shared (external) storage that holds the downloaded tracks.
 */
public final class StorageState {

    private StorageState() {
    }

    /**
     * True while the external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
