/*
 * Runs as an IntentService, so each load request is handled on its worker thread, one after
 * another. An empty or missing file name cancels the load, and a missing file reports not found.
 * Otherwise the file is deserialized and handed to AudioCacheService.registerCacheMap under its
 * own name. A failure while reading or casting reports ERROR.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory, registers the map it holds under the file's
 * name with AudioCacheService, and reports LOADED, FILE_NOT_FOUND, CANCELLED (no file name) or
 * ERROR by local broadcast. The file name and the merge flag travel back with the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // mergeAndDelete is not acted on here; it is only copied into the broadcast.
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String result;
        if ((filename == null) || (filename.length() == 0)) {
            result = BROADCAST_CANCELLED;
        } else {
            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place AudioCacheSaver and AudioCacheUpdater write to.
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
                    result = BROADCAST_LOADED;
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    result = BROADCAST_ERROR;
                }
            }
        }
        // The result constant becomes the broadcast action, so a receiver tells outcomes apart by
        // the action it registered for.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
