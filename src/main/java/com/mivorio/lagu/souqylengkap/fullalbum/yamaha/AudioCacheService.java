/*
 * Runs the audio download cache as an Android service: it keeps one active AudioCacheMap for the
 * selected index file, answers AudioCacheApi calls against it, and hands slow work to separate
 * loader, saver, updater and downloader services started by intent. Their results come back as
 * local broadcasts, which four inner receivers turn into item status updates, bookkeeping and this
 * service's own rebroadcasts. A static registry maps index file names to maps, so a map can be
 * found again by name, and startSaver registers a map before passing the saver only that name. A
 * started download is held in a pending-key set and an active counter, which keep the service in
 * the foreground until the last download ends. Status changes stamp lastChangeTime, and a save is
 * started whenever that is newer than the last confirmed save.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients and also accepts start commands, so callers can drive
 * the same cache either through the binder or through ACTION_* intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the index file the active map belongs to; empty until a file is selected. download()
     * tags each downloader intent with it, which is how FileDownloaderReceiver tells downloads of
     * the active index from those of another.
     */
    private String currentFile = "";
    /**
     * Turns deletions reported by a map into DELETED or error broadcasts. Every map that becomes
     * active gets this callback reattached, so reports reach this instance whichever map is
     * current.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            // A failed deletion is reported with a localized message that embeds the path, keyed
            // by the item's key.
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initialisers run before onCreate, so a usable map exists from construction; onCreate
     * still replaces it if it is null or the shared EMPTY placeholder.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the index currently being written, or empty; startSaver refuses to start a second
     * save of that same name until AudioCacheSaverReceiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Name of the index the loader is reading, or empty; loadFile skips a request for the same
     * name, and the loader receiver clears it when the matching LOADED, CANCELLED, FILE_NOT_FOUND
     * or ERROR arrives.
     */
    private String loadingFile;
    /**
     * A file name waiting for the in-flight save to finish; each saver outcome loads it and resets
     * it to empty, and loadFile clears it when it starts that same name directly.
     */
    private String queuedFile = "";
    /**
     * Both times are wall-clock milliseconds; a save is due only while lastChangeTime is strictly
     * greater, so a change stamped in the same millisecond as a confirmed save does not count.
     */
    private long lastChangeTime;        // Updated whenever changes are made to the cacheList
    private long lastSaveTime;          // Updated whenever the list has been saved
    /**
     * Optional callback run by CacheStatusListener after the status broadcast; while null, only
     * the broadcast is sent.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Set in onCreate; every event leaves through this local manager, so the broadcasts stay
     * inside the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * One listener instance shared by every map that becomes active, so all of them feed the same
     * change time and broadcasts.
     */
    private CacheStatusListener statusListener = new CacheStatusListener();
    /**
     * Static, so it is shared across service instances and outlives onDestroy; created lazily by
     * registerCacheMap as a concurrent map. Keys are index file names, values the map last
     * registered for that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Keys of downloads this service counts as in flight. It is null whenever empty: trackDownload
     * creates it on demand and every removal site resets it to null after taking the last key, so
     * readers go through isPending, which accepts null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Number of foreground download starts not yet finished. Example: two downloads start, giving
     * 2; the first DOWNLOADED brings it to 1 and the notification stays; the second brings it to
     * 0, which triggers saveIfChanged and stopForeground. Decrements clamp at 0.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates change the same builder and the same notification
     * id is posted again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. Only-alert-once
     * keeps the frequent progress reposts silent, and ongoing stops the user swiping the
     * notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one download and posts the foreground notification under a fixed id; repeated calls
     * replace that one notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Set semantics: adding a key twice leaves one entry, so a DOWNLOADING broadcast for a key
     * download() already tracked changes nothing.
     */
    private void trackDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(android.content.Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(android.content.Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Order matters: the broadcast manager must exist before any receiver is registered, and the
     * status listener is attached before receivers can deliver events that change item states.
     * Each receiver is registered only if its field is still null, so a second call cannot
     * register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = this;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; before that, the builder's channel id is
        // ignored. The channel is low importance, hidden on the lock screen, and shows no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure later API calls write into a real map rather than a missing one or the shared
        // EMPTY placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // With this attached, status changes on the active map stamp lastChangeTime and go out as
        // STATUS_CHANGE broadcasts.
        cache.statusListener = statusListener;
        // Listens for all five downloader outcomes: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED
        // and ERROR.
        if (downloaderReceiver == null) {
            android.content.IntentFilter downloadFilter = new android.content.IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            android.content.IntentFilter saverFilter = new android.content.IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first startSaver call for any name is
                // allowed.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            android.content.IntentFilter loaderFilter = new android.content.IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise starts with no load in flight, so the first loadFile call is not
                // skipped.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Receives the outcomes of updates sent to other indexes for downloads that finished
            // while a different index was active.
            android.content.IntentFilter updaterFilter = new IntentFilter("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The value is passed as the size argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no late broadcast touches the map during shutdown.
     * saveIfChanged must come next, while cache is still set, because startSaver ignores a null
     * map. Then the map's callbacks are cleared, since the map stays reachable through the static
     * registry and would otherwise call back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Persists a per-name flag "notfound_" plus the file name, in private preferences named
     * "AudioCacheService"; apply() writes to disk asynchronously. Null or empty names are ignored.
     * loadAndMerge checks this flag so a name is not merged again.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            String key = "notfound_".concat(filename);
            SharedPreferences store = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (store != null) {
                SharedPreferences.Editor edit = store.edit();
                if (edit != null) {
                    edit.putBoolean(key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound wrote, e.g. key "notfound_a" for file "a"; returns false for a
     * null or empty name or when the key was never written.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        boolean value = false;
        if (filename != null && filename.length() > 0) {
            String key = "notfound_".concat(filename);
            SharedPreferences store = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (store != null) {
                value = store.getBoolean(key, false);
            }
        }
        return value;
    }

    /**
     * Registers the active map under its name before saving, so setCurrentFile finds it in memory
     * if that file is selected again, instead of reloading it from disk.
     */
    private void saveCurrent() {
        registerCacheMap(currentFile, cache);
        saveFile (currentFile);
    }

    private void saveFile(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Strict comparison: equal stamps mean nothing has changed since the last confirmed save.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always targets the active map and currentFile; startSaver still drops the request if the
     * name is empty or already being saved. lastSaveTime is not set here but only when the saver
     * confirms with SAVED.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();

            startSaver(currentFile, cache);
        }
    }

    /**
     * Ignores a null or empty name, a null map, or a name already being saved. The map is
     * registered before the intent is sent, because the intent carries only the file name.
     * ContextCompat uses startForegroundService on API 26 and later, which obliges the started
     * service to call startForeground soon after it starts.
     */
    private void startSaver(final String filename, final AudioCacheMap list) {
        if (filename != null && filename.length() > 0) {
            if (list != null) {
                if (!filename.equals(savingFile)) {
                    Intent intentSaver = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, list);
                    intentSaver.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    savingFile = filename;
                    ContextCompat.startForegroundService(this, intentSaver);
                }
            }
        }
    }

    /**
     * A null map removes the entry for that name, and a null or empty name is ignored. The
     * registry is created on the first call that has a non-empty name.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap list) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (list != null) {
                        cacheMaps.put(filename, list);
                    }
                    else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCacheMap(final String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps != null) {
                    return cacheMaps.get(filename);
                }
            }
        }
        return null;
    }

    /**
     * For a name with no registered map, a fresh empty map becomes active, is registered, and the
     * loader is started; the LOADED broadcast later calls this again, which then takes the
     * registered branch. For a registered map, the callbacks are reattached and, if mergeFlag is
     * set and it is a different object, the entries of the current map are merged into it before
     * it becomes active.
     */
    private void setCurrentFile(final String filename, final boolean mergeFlag) {
        final AudioCacheMap index = findCacheMap(filename);
        if (index == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            registerCacheMap(filename, cache);
            loadFile(filename);
        } else {
            index.deleteCallback = deleteCallback;
            index.statusListener = statusListener;
            if (mergeFlag) {
              if (cache != null) {
                  if (index != cache) {
                    index.mergeFrom(cache);
                  }
              }
            }
            cache = index;
        }
        // Set in both branches, so from here on downloads are tagged with the new name even while
        // its load is still running.
        currentFile = filename;
    }

    /**
     * Skips a null or empty name and a repeat of the load already in flight. The loader is started
     * as a plain service, unlike the saver. Starting the queued name here clears the queue, so the
     * saver receiver does not load it a second time.
     */
    final void loadFile(final String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (!filename.equals(loadingFile)) {
                    Intent intentLoader = new Intent(this, AudioCacheLoader.class);
                    intentLoader.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    loadingFile = filename;
                    startService(intentLoader);
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Asks the loader for another index flagged for merge-and-delete; the LOADED branch for that
     * flag merges the active entries into it and then deletes its file. Names flagged not found,
     * and the current file itself, are skipped. loadingFile is not set, so this load never blocks
     * or is blocked by loadFile.
     */
    public final void loadAndMerge(final String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFile)) {
                    Intent intentLoader = new Intent(this, AudioCacheLoader.class);
                    intentLoader.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    intentLoader.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intentLoader);
                }
            }
        }
    }

    // Select a file for caching
    public final void selectFile(final String filename) {
        // Four cases: no active map switches without merging; the same file does nothing; with a
        // previous file, that file is saved first and the switch does not merge; with no previous
        // file, the switch merges, so items recorded before any file was chosen are carried into
        // the selected file's map.
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFile)) {
                    if ((currentFile != null) && (currentFile.length() > 0)) {
                        saveCurrent();
                        setCurrentFile(filename, false);
                    }
                    else {
                        setCurrentFile(filename, true);
                    }
                }
            }
            else {
                setCurrentFile(filename, false);
            }
        }
    }

    /**
     * These setters forward to the active map and do nothing when there is none, as after
     * onDestroy.
     */
    public final void setItemStatusAndSize(final String from_uri, final int desiredSize, final CacheItem.CacheState desiredStatus) {
        if (cache != null) {
            cache.setSizeAndStatus(from_uri, desiredSize, desiredStatus);
        }
    }

    public final void setItemSize(final String from_uri, final int desiredSize) {
        if (cache != null) {
            cache.setSize(from_uri, desiredSize);
        }
    }

    public final void setItemStatus(final String from_uri, final CacheItem.CacheState desiredStatus) {
        if (cache != null) {
            cache.setStatus(from_uri, desiredStatus);
        }
    }

    /**
     * Plain request: uses the cache check, sets no autoplay and passes no play intent.
     */
    public final boolean startDownload(final String from_uri) {
        return download(from_uri, false, false, null);
    }

    /**
     * Null-safe for both the set and the key; true only for keys download() started or a
     * DOWNLOADING broadcast reported.
     */
    final boolean isPending(final String from_uri) {
        return (pendingDownloads != null) && (from_uri != null) && pendingDownloads.contains(from_uri);
    }

    /**
     * Returns true immediately for a key already pending, without touching the counter. Otherwise
     * it returns true when the file is already cached or the downloader was started, entering the
     * foreground only for a started download. It returns false for a null cache, an empty uri or
     * unavailable storage.
     */
    public final boolean download(final String from_uri, final boolean overwrite, final boolean autoplay, final PendingIntent playIntent) {
        if (isPending(from_uri)) {
            // Already queued or downloading
            return true;
        }
        boolean result = false;
        if (cache != null) {
            if (from_uri != null) {
                if (from_uri.length() > 0) {
                    // When not overwriting, an entry whose file still exists on disk is marked
                    // READY and announced as already cached, without touching the counter or the
                    // foreground. An entry whose file has vanished falls through and is downloaded
                    // again.
                    if (!overwrite && cache.containsItem(from_uri)) {
                        String path = cache.getPath(from_uri);
                        File fle = new File(path);
                        if (fle.exists()) {
                            cache.setStatus(from_uri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(from_uri, path);
                            return true;
                        }
                    }
                    // With storage unavailable the method returns false and leaves the item's
                    // status unchanged.
                    if (StorageState.isAvailable()) {
                        // The item is marked QUEUED and given its file name before the intent is
                        // built, so getPath below returns the target path for this download.
                        cache.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                        File cacheDirectory = new File(cache.getDirectory());
                        // The result of mkdirs is not checked; it also returns false when the
                        // directory already exists.
                        cacheDirectory.mkdirs();
                        String fileName = cache.createFileName(from_uri);
                        cache.setFileName(from_uri, fileName);

                        Intent intentDownload = new Intent(this,
                                FileDownloader.class);
                        intentDownload.putExtra(
                                EXTRA_FROM_URI, from_uri);

                        intentDownload.putExtra(
                                EXTRA_TO_PATH,
                                cache.getPath(from_uri));
                        intentDownload
                                .putExtra(
                                        "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ACCEPT_HEADER",
                                        "audio/*");
                        intentDownload.putExtra(
                                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", autoplay);
                        // The index active at request time travels with the download and comes
                        // back in every downloader broadcast, which is how the receiver decides
                        // whether the download belongs to the active index.
                        intentDownload.putExtra(
                                EXTRA_AUDIO_CACHE_FILENAME,
                                currentFile);
                        long timestamp = System.currentTimeMillis();
                        intentDownload.putExtra(
                                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TIMESTAMP", timestamp);
                        if (playIntent != null) {
                            intentDownload.putExtra(
                                    "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT",
                                    playIntent);
                        }
                        // The downloader always receives false here; the overwrite argument only
                        // decides whether the cache check above is skipped.
                        intentDownload
                                .putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.OVERWRITE",
                                        false);
                        // text/html is the only entry in the list of MIME types the downloader is
                        // given as unacceptable.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intentDownload
                                .putStringArrayListExtra(
                                        "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.UNACCEPTABLE_MIME_TYPES",
                                        unacceptableMimeTypes);
                        // The counter is raised and the foreground notification posted before the
                        // downloader starts, so the service is already in the foreground while the
                        // download runs; the key is tracked right after.
                        startForegroundNotification(getNotificationBuilder().setContentText("").build());
                        startService(intentDownload);
                        trackDownload(from_uri);

                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getCacheItem(final String from_uri) {
        if (cache != null) {
            return cache.getItem(from_uri);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean isCached(final String from_uri) {
        if (cache != null) {
            return cache.isCached(from_uri);
        }
        else {
            return false;
        }
    }

    public final boolean containsItem(final String from_uri) {
        if (cache != null) {
            return cache.containsItem(from_uri);
        }
        else {
            return false;
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent, built with the same key, timestamp and
     * index tag as a download; the status change and counter update wait for the downloader's
     * CANCELLED broadcast.
     */
    public final void cancelDownload(final String from_uri) {
        if (cache != null) {
            if (from_uri != null) {
                if (from_uri.length() > 0) {
                    final CacheItem.CacheState cacheStatus = cache.getStatus(from_uri);
                    if ((cacheStatus == CacheItem.CacheState.QUEUED)
                            || (cacheStatus == CacheItem.CacheState.DOWNLOADING)) {
                        Intent intentDownload = new Intent(
                                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.action.CANCEL", null,
                                getApplicationContext(),
                                FileDownloader.class);
                        intentDownload.putExtra(
                                EXTRA_FROM_URI, from_uri);
                        long timestamp = System.currentTimeMillis();
                        intentDownload.putExtra(
                                "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TIMESTAMP", timestamp);
                        intentDownload.putExtra(
                                EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                        startService(intentDownload);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever storage is available and the map has the key, even if the path is
     * empty or the file deletion is still running; false for no map, a null or empty key, no
     * storage, or an unknown key. When the file is already gone, the flags are reset at once.
     */
    public final boolean deleteCachedFile(final String from_uri) {
        boolean result = false;
        if (cache != null) {
            if (from_uri != null) {
                if (from_uri.length() > 0) {
                    if (StorageState.isAvailable()) {
                        if (cache.containsItem(from_uri)) {
                            final String path = cache.getPath(from_uri);
                            if (path != null) {
                                if (path.length() > 0) {
                                    File fle = new File(path);
                                    if (fle.exists()) {
                                        // The deletion runs in the background; on success the item
                                        // loses its downloaded flag, returns to READY and a
                                        // DELETED broadcast goes out, otherwise an error with the
                                        // path is broadcast.
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onResult(boolean success) {
                                                if (success) {
                                                    cache.setDownloaded(from_uri, false);
                                                    cache.setStatus(from_uri, CacheItem.CacheState.READY);
                                                    broadcastDeleted(from_uri, path);
                                                }
                                                else {
                                                    broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    else {
                                        cache.setDownloaded(from_uri, false);
                                        cache.setStatus(from_uri, CacheItem.CacheState.READY);
                                    }
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM do no work here beyond having the
        // service running.
        String intentAction = intent.getAction();

        if (intentAction.equals(ACTION_START)) {
        }
        else if (intentAction.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if (currentFile != null) {
                    if (currentFile.length() > 0) {
                        filename = currentFile;
                    }
                }
            }
            // Without ONLY_IF_CHANGED (default false) the save is unconditional; with it, the save
            // happens only while hasChangedSinceSave is true.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,
                    false);
            if (!onlyIfChanged) {
                saveFile(filename);
            } else if (hasChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (intentAction.equals(ACTION_LOAD_CACHE)) {
            // Same fallback to currentFile as the save branch; loadFile ignores an empty result.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if (currentFile != null) {
                    if (currentFile.length() > 0) {
                        filename = currentFile;
                    }
                }
            }
            loadFile(filename);
        }
        else if (intentAction.equals(ACTION_SET_ITEM)) {
        }
        else if (intentAction.equals(ACTION_DOWNLOAD)) {
            // These literal keys are the same strings as EXTRA_FROM_URI and the download() extras,
            // so the intent maps directly onto the method's arguments.
            final String fromUri = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, playIntent);
        }
        else if (intentAction.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY tells Android not to recreate the service after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Like the other getters, returns an empty string when no map is active.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        else {
            return "";
        }
    }

    public final String getItemPath(final String from_uri) {
        if (cache != null) {
            return cache.getPath(from_uri);
        }
        else {
            return "";
        }
    }

    public final String getItemName(final String from_uri) {
        if (cache != null) {
            return cache.getName(from_uri);
        }
        else {
            return "";
        }
    }

    /**
     * Sets only the downloaded flag; the status is left as it is.
     */
    public final void setItemFlag(final String from_uri, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(from_uri, downloaded);
        }
    }

    /**
     * Error broadcasts carry the key in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE; all
     * broadcasts from this service use the default category.
     */
    final void broadcastErrorMessage(final String from_uri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, from_uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String from_uri, final String to_path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String from_uri, final String to_path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, for cases with no item or text to
     * report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent from deleteCallback for deletions the map performs itself, with the same key and
     * path extras.
     */
    final void broadcastDeleted(final String from_uri, final String to_path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on outcomes for the name in savingFile, so reports about any other save are
     * ignored. Every matching outcome clears savingFile, letting the next save start, and then
     * loads any queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // lastSaveTime is set only here, on confirmed success; CANCELLED and ERROR
                        // leave it, so the list still counts as changed and the next saveIfChanged
                        // tries again.
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFile = "";
                        if (queuedFile != null) {
                            if (queuedFile.length() > 0) {
                                loadFile(queuedFile);
                                queuedFile = "";
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";
                        if (queuedFile != null) {
                            if (queuedFile.length() > 0) {
                                loadFile(queuedFile);
                                queuedFile = "";
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if (queuedFile != null) {
                            if (queuedFile.length() > 0) {
                                loadFile(queuedFile);
                                queuedFile = "";
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles downloader broadcasts for downloads tagged with the active index, or for keys the
     * active map reports as cached. The action checks are separate ifs rather than else-ifs, but
     * each compares against a different string, so at most one runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String downloaderFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isRequestedFile = ((downloaderFile != null) && (downloaderFile.equals(currentFile)));
            // Marks the item DOWNLOADING and tracks the key, so downloads this instance did not
            // start still count as pending, then rebroadcasts with the target path.
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        if (isRequestedFile || (cache.isCached(from_uri))) {
                            String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                            cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                            trackDownload(from_uri);
                            broadcastDownloading(from_uri, to_path);
                        }
                    }
                }
            }
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        if (isRequestedFile || (cache.isCached(from_uri))) {
                            String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                            cache.setDownloaded(from_uri, true);
                            cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
                            // The play intent is sent only when the downloader reports autoplay;
                            // if its sender has cancelled it, the exception is swallowed and the
                            // completion goes on.
                            boolean autoplay = intent.getBooleanExtra(
                                    "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
                            if (autoplay) {
                                PendingIntent playIntent = intent
                                        .getParcelableExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        // Do nothing
                                    }
                                }
                            }
                            // Must be read before the key is removed below, or isPending would
                            // already be false for this key.
                            boolean signalFinished = isRequestedFile || isPending(from_uri);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(from_uri, to_path);
                            // Only downloads this service counts decrement the counter; once it
                            // reaches zero the list is saved if changed and the foreground
                            // notification is removed.
                            if (signalFinished) {
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // A download tagged with another index is handed to the updater with the
                        // owner's name, key and path, so that index records it; the updater's
                        // SAVED, CANCELLED or ERROR then finishes the counting if the key is still
                        // pending. This runs even when the block above also matched.
                        if (!isRequestedFile) {
                            final String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                            if (downloaderFile != null) {
                                if (!downloaderFile.isEmpty()) {
                                    if (from_uri != null) {
                                        if (!from_uri.isEmpty()) {
                                            if (to_path != null) {
                                                if (!to_path.isEmpty()) {
                                                    // Check to see if we need to update a different cache for this download
                                                    Intent intentCache = new Intent("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                                    // The forwarded intent carries all of the
                                                    // downloader's extras, including the autoplay flag
                                                    // and play intent.
                                                    Bundle extras = intent.getExtras();
                                                    intentCache.putExtras(extras);
                                                    intentCache.putExtra(EXTRA_AUDIO_CACHE_FILENAME, downloaderFile);
                                                    intentCache.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.KEY", from_uri);
                                                    intentCache.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PATH", to_path);
                                                    ContextCompat.startForegroundService(AudioCacheService.this, intentCache);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Shows the last path segment, split on '/' or else on '\\': "/a/b/song.mp3" shows
            // "song.mp3", and a path with neither separator is shown whole. Byte counts are cast
            // to int, so the bar is meaningful only below 2^31 bytes.
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        if (isRequestedFile || cache.isCached(from_uri)) {
                            long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                            long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                            String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                            String prefix = "";
                            if (to_path != null) {
                                String message = to_path;
                                int index = to_path.lastIndexOf('/');
                                if (index < 0) {
                                    index = to_path.lastIndexOf('\\');
                                }
                                if (index >= 0) {
                                    message = to_path.substring(index + 1);
                                }
                                prefix = message;
                            }
                            Notification notification = getNotificationBuilder()
                                    .setContentText(prefix)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                            // Reposting under the foreground notification's id updates that
                            // notification in place.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }
            // Marks the item CANCELLED; only downloads counted as pending, or tagged with the
            // active index, lower the counter, and it clamps at zero before the save and
            // stopForeground.
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        if (isRequestedFile || cache.isCached(from_uri)) {
                            cache.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                            if (isRequestedFile || isPending(from_uri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(from_uri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        // Marks the item ERROR and forwards the downloader's message when it has
                        // one, else sends the generic error; the counter is then handled as for a
                        // cancellation.
                        if (isRequestedFile || cache.isCached(from_uri)) {
                            cache.setStatus(from_uri, CacheItem.CacheState.ERROR);
                            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction(BROADCAST_ERROR);
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                                errorIntent.putExtra(EXTRA_FILE, from_uri);
                                broadcastManager.sendBroadcast(errorIntent);
                            } else {
                                broadcastError();
                            }
                            if (isRequestedFile || isPending(from_uri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(from_uri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. Merge-and-delete results come from loadAndMerge and ignore
     * loadingFile; plain results are matched against loadingFile or currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean disposeMerges = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (disposeMerges) {
                        boolean changed = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            // The loaded index's map becomes active after the current entries are
                            // merged into it, and it is registered under currentFile, so the next
                            // save writes the merged contents to the current file.
                            if (!filename.equals(currentFile)) {
                                final AudioCacheMap otherCache = findCacheMap(filename);
                                if (otherCache != null) {
                                    otherCache.deleteCallback = deleteCallback;
                                    otherCache.statusListener = statusListener;
                                    if (otherCache != cache) {
                                        if (cache != null) {
                                            otherCache.mergeFrom(cache);
                                        }
                                    }
                                    cache = otherCache;
                                    registerCacheMap(currentFile, cache);
                                    // The merged source file is then deleted from app-private
                                    // storage in the background, flagged not found so loadAndMerge
                                    // skips it later, and dropped from the registry.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // Ignore
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null) {
                                        if (filename.length() > 0) {
                                            if (cacheMaps != null) {
                                                cacheMaps.remove(filename);
                                            }
                                        }
                                    }
                                    changed = true;
                                }
                            }
                        }
                        // Stamping lastChangeTime makes the merged result count as unsaved, so the
                        // next saveIfChanged writes it.
                        if (changed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }

            }
            else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean disposeMerges = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!disposeMerges) {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
                else {
                    markNotFound(AudioCacheService.this, filename);
                }
            }
            else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are dropped; a plain load for the file in loadingFile
                // reports an error and clears it.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean disposeMerges = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!disposeMerges) {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Each status change stamps lastChangeTime, so saveIfChanged will write the list, then goes
     * out as a broadcast and finally to the optional external listener.
     */
    private class CacheStatusListener implements AudioCacheApi.StatusListener {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState value) {
            long timestamp = System.currentTimeMillis();
            lastChangeTime = timestamp;
            broadcastStatusChange(key, value);
            if (listener != null) {
                listener.onStatusChanged(key, value);
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String from_uri, final String to_path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name string, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(final String key, final CacheItem.CacheState value) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.STATUS", value.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Completes downloads forwarded to another index. Example: a download starts under index A,
     * then B is selected; DOWNLOADED arrives tagged A, and if B's map does not hold the key as
     * cached, the key stays pending, so the counter is lowered here. If B's map does,
     * FileDownloaderReceiver already lowered it and isPending is false here, so it is not lowered
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent
                                .getParcelableExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Read before the key is removed; a key that is not pending still yields a
                    // DOWNLOADED broadcast but leaves the counter alone.
                    boolean signalFinished = isPending(key);
                    if (signalFinished) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (signalFinished) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases the pending key and the counter; no
                // item status or broadcast is changed for it.
                final String key = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean signalFinished = isPending(key);
                    if (signalFinished) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean signalFinished = isPending(key);
                    if (signalFinished) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Start-command actions for onStartCommand; START is private and only gets the service
     * running.
     */
    private static final String ACTION_START = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends; receivers match them with the default
     * category.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared with the loader, saver, downloader and updater intents as well as this
     * service's broadcasts.
     */
    public static final String EXTRA_FILENAME="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FILENAME";
    public static final String EXTRA_FROM_URI="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FROM_URI";
    public static final String EXTRA_TO_PATH="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.TOTAL_BYTES";
    public static final String EXTRA_ONLY_IF_CHANGED="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.MERGE_AND_DELETE";

    public static final String BROADCAST_STATUS_CHANGE="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.AudioCache.broadcast.ERROR";
    public static final String EXTRA_FILE="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE="com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ERROR_MESSAGE";

    /**
     * Tags each downloader intent with the index active when it started, and names the index the
     * updater must change.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.AUDIO_CACHE_FILENAME";
}
