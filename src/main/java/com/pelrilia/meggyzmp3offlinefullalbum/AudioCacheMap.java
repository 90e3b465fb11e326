/*
 * Keeps cache items in an access-ordered LinkedHashMap guarded by the map's own monitor. Every
 * read through get and every write through item() moves an entry to the most recent end. Each
 * insertion past the size evicts the eldest entry, and when that entry is marked with a path, its
 * file is deleted on a FileDeleteTask that reports to the delete listener. Only status changes
 * reach the status listener. load and save turn the items into a JSON array in the app's private
 * files, keeping the recency order.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the audio URL), least recently used first. Holding more than its size
 * drops the least recently used item and deletes its file. Its methods may be called from the
 * services' worker threads and the main thread alike.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String cacheKey, String toPath, boolean success);
    }

    /**
     * Size 0 evicts each entry as soon as it is put, so EMPTY never keeps an item, and since new
     * items are unmarked it never deletes a file.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen on another without the lock; each use reads
     * it once into a local.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int size;
    /**
     * The third argument true orders entries by access, not insertion, so iteration starts at the
     * least recently used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs inside put and putAll while the caller holds the lock. With size 2, putting a,
            // b and c leaves 3 entries, so a is evicted; had a been read between b and c, b would
            // go instead.
            if (size() <= AudioCacheMap.this.size) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = item.path;
        // Only a marked item with a path owns a file to delete; unmarked items leave the map and
        // keep their files.
        if (item.marked && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // Runs on the main thread when the task ends, so it uses the listener set at
                    // that moment.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creates the item when missing. Callers hold the lock.
     */
    private CacheItem item(String key) {
        // get, not containsKey, so reaching an existing item also marks it as just used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // The item is updated under the lock, but the listener is called after it is released, so
        // a listener may call back into this map.
        synchronized (this) {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        // Null is kept as an empty path, so path is never null and deleteFile and getFileName can
        // use it as is.
        item(key).path = path == null ? "" : path;
    }

    public synchronized void setMarked(String key, boolean marked) {
        item(key).marked = marked;
    }

    public synchronized boolean contains(String key) {
        // containsKey is not an access, so asking leaves the recency order alone; exists, getItem
        // and getFilePath do move the item.
        return items.containsKey(key);
    }

    /**
     * True when the item's file was downloaded and not deleted since.
     */
    public synchronized boolean exists(String key) {
        CacheItem item = items.get(key);
        return item != null && item.marked;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a fresh READY item that is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public String getDownloadPath(String key) {
        // A key whose path ends in /a/song.mp3 gives song.mp3 in the public Music directory.
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Copies every item of the other map in, replacing the items under the same key. The copies
     * are not shared, since the other map may stay registered under its own file.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Copies are taken under the other map's lock and inserted under this one's, never holding
        // both, so two maps merging into each other at once can't deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.path = item.path;
                copy.marked = item.marked;
                copy.status = item.status;
                copy.progress = item.progress;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            // putAll goes through put, so merged items become the most recent, and overflow past
            // size evicts from the least recently used end, deleting marked files.
            items.putAll(copies);
        }
    }

    /**
     * Adds the items saved in the app's private file, replacing those under the same key.
     */
    void load(Context context, String filename) throws IOException {
        // Read before taking the lock; a missing file throws FileNotFoundException, which callers
        // tell apart from other failures.
        String text = readText(context.openFileInput(filename));
        try {
            JSONArray array = new JSONArray(text);
            synchronized (this) {
                // Items are added in file order, so the saved least-recently-used-first order is
                // rebuilt, and a file with more items than size evicts its earliest ones.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    CacheItem item = item(entry.getString("key"));
                    item.path = entry.getString("path");
                    item.marked = entry.getBoolean("marked");
                    // An unknown status name makes valueOf throw IllegalArgumentException,
                    // reported like bad JSON.
                    item.status = CacheItem.Status.valueOf(entry.getString("status"));
                    item.progress = entry.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + filename, e);
        }
    }

    /**
     * Writes the items, least recently used first, to the app's private file.
     */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only the snapshot into JSON is taken under the lock; the file is written after it is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("marked", item.marked)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    static String readText(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // Decoding once after all bytes are in keeps a multi-byte UTF-8 character intact when
            // it spans two reads.
            return bytes.toString("UTF-8");
        }
    }
}
