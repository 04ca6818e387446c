/*
 * Callback that receives the changed key and its new DownloadStatus.
 */
package com.mivorio.dev230101.app214420;

/**
 * Told of every status set in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadStatus status);
}
