/*
 * Runs as an IntentService, handling one save request at a time on its worker thread. Each request
 * first puts the service in the foreground with a plain sync notification. It then looks up the
 * map by file name through AudioCacheService.findCacheMap and writes it with AudioCacheMap.save,
 * which goes through a temporary file. The result constant becomes the action of the broadcast.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's files
 * directory, and reports SAVED, CANCELLED (no map registered) or ERROR by local broadcast with the
 * file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result;
        // With no map registered under the name, nothing is written and any existing file is left
        // untouched.
        if (map == null) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                // The map is written to the same private files path that AudioCacheLoader reads
                // from.
                map.save(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
