/*
 * Runs as an IntentService, so each finished download is recorded in turn on its worker thread.
 * The target is the map AudioCacheService has registered under the file name; the file is read
 * only when none is registered, and a map read here is updated and saved but never registered. The
 * record gets the file's bare name, its downloaded flag and the DOWNLOADED state, and then the
 * whole map is saved through AudioCacheMap.save.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, downloaded to PATH) in a cache file that is not the current
 * one (AUDIO_CACHE_FILENAME): in its registered map when there is one, otherwise in the map read
 * from the file, and saves the file. Reports SAVED, CANCELLED (no such cache) or ERROR by local
 * broadcast with the extras of the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PATH");
        File file = getFileStreamPath(filename);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            // The registered map is used whenever there is one, so the update reaches the map in
            // memory as well as the file.
            if ((map == null) && file.exists()) {
                map = AudioCacheMap.load(file);
            }
            if (map == null) {
                result = BROADCAST_CANCELLED;
            } else {
                // Only the name is stored because getPath resolves names against the cache
                // directory. For example, a path ending in "/audio/abc_song.mp3" is stored as
                // "abc_song.mp3".
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // On a map read from the file the listeners are null, so these three calls notify
                // no one. On a registered map, each call may notify its listener.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
                result = BROADCAST_SAVED;
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the receiver gets back the file name,
        // KEY and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
