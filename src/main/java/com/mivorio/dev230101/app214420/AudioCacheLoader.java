/*
 * Loads a saved cache map off the main thread. onHandleIntent runs on the IntentService worker and
 * reads the file through read. It registers the map unless the service was stopped meanwhile, and
 * always ends with exactly one local broadcast whose action suffix names the outcome. read is also
 * called directly by AudioCacheUpdater when no map is registered. cancelled is written by
 * onDestroy on the main thread and read on the worker, hence volatile.
 */
package com.mivorio.dev230101.app214420;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME and registers its map under that name
 * (AudioCacheService.registerCacheMap), then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is stopped before its work is done. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map AudioCacheSaver.write wrote to the app's private file filename; FileNotFoundException
     * when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // AtomicFile.readFully also falls back to the backup an interrupted write left, so a
        // half-written save is never parsed.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        // Decoded as UTF-8 to match AudioCacheSaver.write. Text that is not a JSON array, or an
        // entry missing a field, surfaces as JSONException.
        return AudioCacheMap.fromJson(new JSONArray(new String(data, "UTF-8")));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
        String result;
        try {
            AudioCacheMap acm = read(this, filename);
            // A stopped loader registers nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, acm);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass. A missing file is an expected
            // state, so it is not logged.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // For example, a successful load sends the action
        // com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214420.extra.FILENAME", filename);
        // Passed through unchanged, false when absent, for the receiver to act on; the loader
        // itself never merges or deletes anything.
        broadcast.putExtra("com.mivorio.dev230101.app214420.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
