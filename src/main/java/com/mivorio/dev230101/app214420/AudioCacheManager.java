/*
 * Declares the per-track cache operations a bound client calls, each addressed by the same
 * source-URI key that AudioCacheMap tracks. The boolean results tell whether a request could be
 * started, not its outcome, which for delete arrives as a broadcast.
 */
package com.mivorio.dev230101.app214420;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService uses of it. Keys are the tracks' source URIs.
 */
public interface AudioCacheManager {
    /** Starts a download without overwrite or autoplay. */
    boolean download(String key);

    /**
     * Downloads the track into the cache; autoPlayIntent is sent once it is there when autoPlay is
     * set. False when the download could not be started.
     */
    boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    /** Deletes the track's cached copy; the outcome comes as a DELETED or ERROR broadcast. */
    boolean delete(String key);

    boolean hasFile(String key);

    CacheItem getCacheItem(String key);

    void updateCacheFlag(String key, boolean isCached);

    boolean isTracked(String key);

    void setStatus(String key, CacheItem.DownloadStatus status);

    void setDownloadProgress(String key, int percent);
}
