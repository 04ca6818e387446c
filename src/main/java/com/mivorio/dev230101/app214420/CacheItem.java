/*
 * Holds the per-track record of an audio cache: its key, whether a copy is recorded, its download
 * or playback status, its file path and its progress.
 */
package com.mivorio.dev230101.app214420;

/**
 * One track tracked by an AudioCacheMap.
 */
public class CacheItem {
    public enum DownloadStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The key the item is tracked under: the track's source URI. AudioCacheService.getFilePath
     * turns it into the cached copy's path.
     */
    public final String fileName;

    /** True while a downloaded copy is recorded for the track. */
    public boolean isCached;

    /**
     * Starts at NONE; the enum mixes download steps with playback states, so this one field
     * carries both.
     */
    public DownloadStatus status = DownloadStatus.NONE;

    /** Where the downloaded copy is kept; "" until a path is set. */
    String path = "";

    /** Download progress in percent. */
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * An item that is tracked nowhere: no key, not cached, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
