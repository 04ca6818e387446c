/*
 * Persists a live cache map. onHandleIntent runs on the IntentService worker, looks the map up by
 * name in AudioCacheService and writes it through the static write, which AudioCacheUpdater also
 * uses. onStartCommand makes the service foreground before the intent is queued, as a service
 * started with startForegroundService must do soon after starting. The volatile cancelled flag is
 * set by onDestroy on the main thread and checked once by the worker before writing.
 */
package com.mivorio.dev230101.app214420;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to the app's
 * private file of that name, then broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is
 * started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /** Set when the service is stopped before its work is done. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache's helper services, in the style of the one
     * AudioCacheService shows, on its "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        // Ongoing, so it cannot be swiped away while work runs, and alert-once, so reposting it
        // makes no new sound.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * Replaces the app's private file filename with the map's JSON. AtomicFile keeps the old file
     * until the new one is complete, so a failed write leaves it as it was.
     */
    static void write(Context context, String filename, AudioCacheMap acm) throws IOException, JSONException {
        // The whole map is serialized before the file is opened, so a JSONException leaves the
        // file untouched.
        byte[] data = acm.toJson().toString().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // startWrite sets the current file aside as a backup before handing out a stream to the
        // new contents.
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
        } catch (IOException e) {
            // Only a failure of the write itself is handled here: failWrite drops the partial file
            // and restores the backup, and the error still reaches the caller.
            file.failWrite(out);
            throw e;
        }
        // finishWrite syncs and closes the stream and deletes the backup, so the new contents
        // become the file.
        file.finishWrite(out);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, before IntentService queues the intent. The helper services
        // share this notification id, so one notification stands for whichever of them is running.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
        // A map unregistered since the save was asked for is no longer to be saved.
        AudioCacheMap acm = AudioCacheService.getCacheMap(filename);
        String result;
        // Checked once before writing; a stop that comes during the write does not interrupt it.
        if (cancelled || acm == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, acm);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        // For example, a map unregistered since the request gives the action ending in
        // broadcast.CANCELLED.
        Intent broadcast = new Intent("com.mivorio.dev230101.app214420.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214420.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
