package com.mivorio.dev230101.app214420;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The cache's record of tracks, keyed by source URI: each track's status, whether a downloaded
 * copy is recorded and where it is kept. The helper services read and write it on their worker
 * threads, hence the concurrent map.
 */
public class AudioCacheMap {
    /**
     * Receives the key of the item whose old copy was removed, the path of that copy and whether
     * deleting it worked.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map that stands for none; AudioCacheService replaces it with a fresh one. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every setStatus. */
    StatusListener statusListener;

    /** Told when mergeFrom has deleted, or failed to delete, a file no item records any more. */
    FileDeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys and values, so a null key must be stopped before it
     * reaches this map, as isTracked and getItem do.
     */
    private final ConcurrentMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String key) {
        // A null key counts as untracked instead of reaching containsKey, which would throw on
        // null.
        return key != null && items.containsKey(key);
    }

    /**
     * The live item tracked under key, or an empty item when the key is not tracked.
     */
    public CacheItem getItem(String key) {
        // The empty item is never put in the map, so changes made to it are not stored and do not
        // track the key.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.DownloadStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Starts tracking an untracked key, and tells statusListener.
     */
    public void setStatus(String key, CacheItem.DownloadStatus status) {
        track(key).status = status;
        if (statusListener != null) {
            // Runs on the caller's thread, which for AudioCacheUpdater is its worker, not the main
            // thread.
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setCached(String key, boolean isCached) {
        track(key).isCached = isCached;
    }

    /**
     * True when a downloaded copy is recorded for the key; whether it is still on disk is not
     * checked.
     */
    public boolean hasFile(String key) {
        return getItem(key).isCached;
    }

    /**
     * The recorded path of the key's copy, or "" when none is recorded.
     */
    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public void setFilePath(String key, String path) {
        track(key).path = path;
    }

    /**
     * The path a download of the key gets in getDirectory(): the name the URL suggests, after a
     * hash of the whole key so that tracks of the same name from different places do not meet.
     */
    public String buildFilePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The "audio" folder in the app's cache folder. Android sets java.io.tmpdir to the app's cache
     * folder when it starts the app's process, so no Context is needed.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public void setProgress(String key, int percent) {
        track(key).progress = percent;
    }

    /**
     * Takes over every item of other, replacing this map's item for the same key. Where the new item
     * records a copy of its own elsewhere, the copy this map recorded is deleted, and the result
     * goes to deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (final CacheItem item : other.items.values()) {
            // Keyed by the item's fileName, which fromJson also uses as the key. The other map's
            // item objects are shared from here on, not copied.
            CacheItem replaced = items.put(item.fileName, item);
            // A copy is deleted only when both items record a path, the paths differ and the old
            // file still exists; an equal path means the new item took over the same file.
            if (replaced != null && replaced.path.length() > 0 && item.path.length() > 0
                && !replaced.path.equals(item.path) && new File(replaced.path).exists()) {
                final String path = replaced.path;
                // The entry has already been replaced when deletion starts, so the map never
                // records the file being deleted.
                new FileDeleter(new FileDeleter.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // deleteListener is read when the result arrives, not when the deletion
                        // starts.
                        if (deleteListener != null) {
                            deleteListener.onFileDeleted(item.fileName, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * One JSON object per item, as AudioCacheSaver writes it.
     */
    JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            // Status is stored by enum name and read back with valueOf, so renaming a
            // DownloadStatus constant stops older files from loading.
            array.put(new JSONObject()
                .put("fileName", item.fileName)
                .put("isCached", item.isCached)
                .put("status", item.status.name())
                .put("path", item.path)
                .put("progress", item.progress));
        }
        return array;
    }

    /**
     * Reads back what toJson wrote, as AudioCacheLoader does; the new map has no listeners.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap acm = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Each entry goes through track, so a key that appears twice ends with the later
            // entry's values in its one item.
            CacheItem item = acm.track(object.getString("fileName"));
            item.isCached = object.getBoolean("isCached");
            // All five fields are required; a missing one throws JSONException from its getter.
            item.status = CacheItem.DownloadStatus.valueOf(object.getString("status"));
            item.path = object.getString("path");
            item.progress = object.getInt("progress");
        }
        return acm;
    }

    /** The key's item, tracked anew when the key has none. */
    private CacheItem track(String key) {
        // The plain get avoids building a CacheItem in the common case. putIfAbsent then settles a
        // race, so two threads tracking the same key end up with the same item. A null key throws
        // NullPointerException here.
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem(key);
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }
}
