/*
 * Keeps the download cache's records in a LinkedHashMap in access order, so every get or put of a
 * key makes that key the most recent, and iteration starts at the least recently used one. Each
 * setter finds or creates the record and changes it under the map's lock, collecting any records
 * pushed out. File deletion and the statusListener call happen after the lock is released.
 * mergeFrom folds another map in, and save and load move the whole map through Java serialization.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's records of downloaded tracks, keyed by track URL, in least recently used order.
 * Once it holds more than its capacity, the least recently used records are dropped and their
 * files deleted; deleteCallback hears how each delete went. statusListener hears every change of
 * a record. The map is saved to and loaded from a file in the app's files directory with Java
 * serialization; the callbacks are not saved.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Placeholder for "no cache yet"; nothing is ever stored in it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The most records kept. It is serialized with the map, so a loaded map keeps the capacity it
     * was saved with. With 0, as in EMPTY, a record is evicted in the same call that creates it.
     */
    private final int capacity;
    /**
     * The third argument, true, selects access order. Reads through get, such as getItem,
     * getStatus, getName or getPath, therefore count as use, while the containsKey in isCached
     * does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Both callbacks are null after load, so a loaded map reports no changes and no deletes until
     * they are set again.
     */
    transient AudioCacheApi.StatusListener statusListener;
    transient DeleteCallback deleteCallback;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Directory of the downloaded files, on the external storage in the app's own folder.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.lagu.souqylengkap.fullalbum.yamaha/cache/audio").getPath();
    }

    /**
     * True when the cache holds a record for the key.
     */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the cache holds a record for the key that has a file assigned.
     */
    public synchronized boolean containsItem(String key) {
        // Only a non-empty file name counts. A record that holds just a state or size gives false
        // here but true from isCached.
        CacheItem item = items.get(key);
        return (item != null) && (item.fileName != null) && (item.fileName.length() > 0);
    }

    /**
     * The record for the key, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        // The empty record returned for a missing key is not added to the map.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The file name of the key's record, or "" when it has none.
     */
    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return ((item != null) && (item.fileName != null)) ? item.fileName : "";
    }

    /**
     * Full path of a cached file. A key with a record resolves to the record's file; any other
     * value is taken as a file name in the cache directory. "" when a record has no file yet.
     */
    public synchronized String getPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // A record without a file does not fall back to the key: its null or empty name yields ""
        // below.
        String name = (item != null) ? item.fileName : keyOrFileName;
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * A file name for the key's download: a hash of the whole URL (so different URLs do not
     * collide) followed by the URL's last path segment, which keeps the extension.
     */
    public String createFileName(String key) {
        String name = key;
        int end = name.length();
        // The query and the fragment are cut off. When a '#' comes before the '?', as in "a#b?c",
        // the cut ends at the '#'.
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if ((fragment >= 0) && (fragment < end)) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeping the last 100 characters rather than the first preserves the extension.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        // An empty segment, as for a URL ending in '/', becomes "track".
        if (name.length() == 0) {
            name = "track";
        }
        // A negative hashCode prints as its unsigned eight-digit hex form, so the prefix never has
        // a minus sign.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key, evicted);
            // changed compares with the record as it was found, so setting the state it already
            // has reports nothing. A new record reports only if the state differs from what
            // CacheItem.empty() starts with.
            changed = item.state != state;
            item.state = state;
        }
        // Deleting and notifying run after the synchronized block, so file checks and the listener
        // run without the map's lock and do not hold up other threads.
        deleteFiles(evicted);
        if (changed) {
            notifyChanged(key, state);
        }
    }

    public void setSize(String key, int size) {
        setSizeAndStatus(key, size, null);
    }

    /**
     * Sets the size, and the state unless it is null.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        boolean changed;
        CacheItem.CacheState newState;
        synchronized (this) {
            CacheItem item = itemFor(key, evicted);
            changed = item.size != size;
            item.size = size;
            // Example: an unchanged size with a null state reports nothing, while an unchanged
            // size with a new state reports once, with that state.
            if ((state != null) && (item.state != state)) {
                item.state = state;
                changed = true;
            }
            // newState is the record's state after the update, which is the old state when state
            // was null, so setSize reports the unchanged state.
            newState = item.state;
        }
        deleteFiles(evicted);
        if (changed) {
            notifyChanged(key, newState);
        }
    }

    /**
     * Sets whether the key's file has been downloaded completely.
     */
    public void setDownloaded(String key, boolean downloaded) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key, evicted);
            changed = item.cached != downloaded;
            item.cached = downloaded;
            state = item.state;
        }
        deleteFiles(evicted);
        if (changed) {
            notifyChanged(key, state);
        }
    }

    public void setFileName(String key, String fileName) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key, evicted);
            // The comparison allows for null: setting null on a record whose name is already null
            // counts as no change.
            changed = (fileName == null) ? (item.fileName != null) : !fileName.equals(item.fileName);
            item.fileName = fileName;
            state = item.state;
        }
        deleteFiles(evicted);
        if (changed) {
            notifyChanged(key, state);
        }
    }

    /**
     * Copies the records of other into this map; other is taken as the newer. For a key both
     * hold, the state and size come from other, and the file and its flag too when other has a
     * file assigned; otherwise this map's file is kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> incoming = new ArrayList<>();
        // other's records are copied under other's lock alone and applied under this map's lock
        // afterwards. The two locks are never held together, and this map never shares CacheItem
        // objects with other.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copyOf(entry.getValue())));
            }
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            // Applying in other's iteration order, oldest first, leaves other's most recent key
            // most recent here. Every key touched moves to the end, so keys held only by this map
            // become the oldest. Example: with capacity 2, this holding a and other holding b then
            // c, the order becomes a, b, c and a is evicted.
            for (Map.Entry<String, CacheItem> entry : incoming) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if ((mine == null) || ((theirs.fileName != null) && (theirs.fileName.length() > 0))) {
                    items.put(entry.getKey(), theirs);
                } else {
                    mine.state = theirs.state;
                    mine.size = theirs.size;
                }
            }
            evict(evicted);
        }
        // A merge adds and evicts records without calling statusListener. Only the files of
        // evicted records are acted on.
        deleteFiles(evicted);
    }

    /**
     * Writes the map to file, through a temporary file that then replaces it.
     */
    public synchronized void save(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        // The method is synchronized, so no setter changes the map while it is written. Writing to
        // the .tmp file first leaves the previous file as it was if writing fails.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeObject(this);
        }
        // renameTo reports failure by returning false, so the temp file is removed and the failure
        // is raised as an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file.getPath());
        }
    }

    public static AudioCacheMap load(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The cast throws ClassCastException when the file holds another kind of object. The
            // callers shown catch it alongside the declared exceptions.
            return (AudioCacheMap) in.readObject();
        }
    }

    /**
     * The key's record, created when missing. Creating one may push older records out; they are
     * added to evicted.
     */
    private CacheItem itemFor(String key, List<Map.Entry<String, CacheItem>> evicted) {
        // Always called inside a synchronized block. The get here also marks an existing key as
        // most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            // The new record sits at the end of the order, so it survives eviction unless capacity
            // is below 1.
            evict(evicted);
        }
        return item;
    }

    private void evict(List<Map.Entry<String, CacheItem>> evicted) {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Iteration starts at the least recently used record, and removing through the iterator
        // keeps it valid while the map shrinks. Example: capacity 3 with 4 records removes only
        // the first.
        while ((items.size() > capacity) && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            evicted.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
            eldest.remove();
        }
    }

    private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted) {
            final String key = entry.getKey();
            final String name = entry.getValue().fileName;
            // Records without a file name, or whose file is already gone, are dropped without any
            // delete or callback.
            if ((name != null) && (name.length() > 0)) {
                final String path = new File(getDirectory(), name).getPath();
                if (new File(path).exists()) {
                    // Each existing file gets its own FileDeleteTask. deleteCallback is read when
                    // the result arrives, so the callback set at that time is used, and none is
                    // called if the field is null.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            DeleteCallback callback = deleteCallback;
                            if (callback != null) {
                                callback.onDeleteResult(key, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        // The field is read once into a local, so the null check and the call use the same
        // listener even if the field is replaced in between.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Builds a fresh record with the four fields the map uses, so merged records are independent
     * of the source map.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.fileName = item.fileName;
        copy.size = item.size;
        copy.state = item.state;
        copy.cached = item.cached;
        return copy;
    }
}
