/*
 * Runs on the IntentService worker and prefers the map registered under the name, so state held in
 * memory is kept. It falls back to the saved file, and then to an empty map when no file exists
 * yet. The three setters go through AudioCacheMap.track, so an untracked key becomes tracked. The
 * whole map is then written back with AudioCacheSaver.write.
 */
package com.mivorio.dev230101.app214420;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is not the
 * current one: action SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH. It marks KEY as
 * downloaded at PATH in the map registered under that name, or else in the map read from the
 * file, and saves it. Then it broadcasts SAVED, CANCELLED or ERROR with all the extras it got.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    /** Set when the service is stopped before its work is done. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name comes from AUDIO_CACHE_FILENAME, not the FILENAME extra that the loader and
        // saver read.
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.KEY");
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // A registered map is changed in place while other threads may use it; each single
                // change goes through its concurrent map.
                AudioCacheMap acm = AudioCacheService.getCacheMap(filename);
                if (acm == null) {
                    try {
                        acm = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A cache file not written yet holds no items.
                        acm = new AudioCacheMap(null);
                    }
                }
                // The path is set before the cached flag and the status, so a status listener told
                // of DOWNLOADED finds the path already recorded.
                acm.setFilePath(key, intent.getStringExtra("com.mivorio.dev230101.app214420.extra.PATH"));
                acm.setCached(key, true);
                acm.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, acm);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // A failed read other than a missing file, or a failed write, ends as ERROR; a map
                // changed in memory keeps its changes even then.
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev230101.app214420.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so KEY, PATH and AUDIO_CACHE_FILENAME come
        // back with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
