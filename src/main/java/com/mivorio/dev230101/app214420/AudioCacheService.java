/*
 * Keeps the audio cache map for the current cache file and runs its downloads, saves, loads,
 * merges and deletes by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, then handling their local broadcasts in four inner receivers. Each result is
 * turned into map updates and re-sent as an AudioCache broadcast. A static registry lets a map be
 * found by cache filename. The service holds foreground while activeDownloads is above zero. When
 * that count drops back to zero it saves the map if it changed and leaves foreground. Saves and
 * loads run one per filename through savingFile and loadingFile, and a load held in
 * pendingLoadFile starts once the running save ends.
 */
package com.mivorio.dev230101.app214420;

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
 * Bound clients get a ServiceBinder around this instance, and started clients use onStartCommand
 * actions; both paths share the same fields as the receivers. LocalBroadcastManager delivers to
 * registered receivers on the main thread.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Name of the private SharedPreferences file that holds the "notfound_" flags written by
     * markNotFound and read by isNotFound.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";

    /**
     * A null map unregisters the name, and a null or empty name is ignored. startSave registers
     * its map here under the same filename it puts in the saver's intent, so the map can be found
     * by that name with getCacheMap.
     */
    @SuppressWarnings("SameParameterValue") public static void registerCacheMap(String filename, AudioCacheMap acm) {
        if (null == filename || 0 >= filename.length()) {
            return;
        }
        // The registry is created on first registration; ConcurrentHashMap takes no null keys or
        // values, which the checks above and below keep out.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (null == cacheMaps) {
            return;
        }
        if (null != acm) {
            cacheMaps.put(filename, acm);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when nothing is
     * stored under the name.
     */
    @SuppressWarnings({
        "WeakerAccess",
        "SameParameterValue"
    }) public static AudioCacheMap getCacheMap(String filename) {
        if (null == filename || 0 >= filename.length() || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Stores "notfound_" plus the filename as true; apply() commits to memory at once and writes
     * to disk in the background. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Reads the flag written by markNotFound and gives false when it was never set or the name is
     * empty. The filename must be non-null because its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Static, so registered maps stay reachable across service instances for as long as the
     * process lives.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is cacheMap; empty until setCurrentFile runs. Downloads
     * carry it as AUDIO_CACHE_FILENAME so their broadcasts can be matched back to this cache.
     */
    String currentFile = "";

    /**
     * Set on every map status change and on a load or merge; compared with lastSaveTime by
     * hasChangedSinceSave.
     */
    private long lastActivityTime;
    /**
     * Set only when the saver reports SAVED for savingFile.
     */
    private long lastSaveTime;

    /**
     * Filename of the save in progress, empty when idle; startSave skips a second request for the
     * same name, and saver broadcasts for other names are ignored.
     */
    private String savingFile;
    /**
     * Filename of the load in progress, empty when idle; plays the same role for the loader that
     * savingFile plays for the saver.
     */
    private String loadingFile;
    /**
     * Downloads counted by startDownload and not yet finished; each finish path decrements it and
     * clamps it at zero, and reaching zero triggers a save and leaves foreground.
     */
    private int activeDownloads;

    /**
     * Keys of downloads started or seen downloading here; set to null instead of kept empty, which
     * is why isPending checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Filename to load once the running save finishes; the saver receiver starts it and then
     * clears it.
     */
    private String pendingLoadFile = "";

    /**
     * Set in onCreate; all broadcasts this service sends and receives go through it, so they stay
     * inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles FileDownloader broadcasts. A broadcast counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFile; otherwise it is acted on only when the current map
     * tracks the key or, for cancel and error, when the key is pending. Example: a download
     * started while currentFile was "a" finishes after a switch to "b"; if "b" does not track the
     * key, DOWNLOADED is handed to AudioCacheUpdater for "a" rather than written into the map of
     * "b".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;

            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.AUDIO_CACHE_FILENAME");
            if (null != audioCacheFilename && audioCacheFilename.equals(currentFile)) {
                isCurrent = true;
            }

            // Marks the key DOWNLOADING, records it as pending and re-sends the event as an
            // AudioCache broadcast.
            if ("com.mivorio.dev230101.app214420.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);

                    // The set holds each key once, so a key already added by startDownload stays a
                    // single entry.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Records a finished download. When the current map tracks the key it is flagged
            // cached and DOWNLOADED, autoplay fires and the download count drops. When the
            // broadcast names another cache file it is forwarded to that file's updater.
            if ("com.mivorio.dev230101.app214420.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download; a
                        // CanceledException from a cancelled target is dropped so the bookkeeping
                        // below still runs.
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Read before the key is removed below, since after that removal isPending
                        // would always be false for it.
                        boolean isPending = isCurrent || isPending(fromUri);

                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads counted by this service decrement the counter. At zero
                        // the map is saved if it changed, then stopForeground(true) leaves
                        // foreground and removes the progress notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so AudioCacheUpdater records it
                    // in that file. This runs even when the current map also tracked the key and
                    // was updated above. Nothing is sent when the cache filename, key or path is
                    // missing or empty.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.TO_PATH");
                        if (null != audioCacheFilename && audioCacheFilename.length() > 0 &&
                            null != fromUri && fromUri.length() > 0 && null != toPath && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                "com.mivorio.dev230101.app214420.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            // All downloader extras, autoplay ones included, are copied first; the
                            // explicit KEY and PATH extras name the entry for the updater.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev230101.app214420.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev230101.app214420.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev230101.app214420.extra.PATH", toPath);
                            // Started as a foreground service, so on API 26+ the updater has to
                            // call startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Shows byte progress in the shared notification, with only the destination's file
            // name as its text.
            if ("com.mivorio.dev230101.app214420.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev230101.app214420.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev230101.app214420.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.TO_PATH");
                    if (null == toPath) {
                        toPath = "";
                    } else {
                        // Cuts the path after the last separator, trying '/' first and '\\' only
                        // when no '/' is present. Example: "/cache/audio/a.mp3" shows as "a.mp3";
                        // a name with no separator is shown unchanged.
                        int position = toPath.lastIndexOf('/');
                        if (position < 0) {
                            position = toPath.lastIndexOf('\\');
                        }
                        if (position >= 0) {
                            toPath = toPath.substring(position + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                        .setContentText(toPath)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Uses the same id as startForeground in startDownload, so the update replaces
                    // the foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev230101.app214420.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI");
                // A pending key started for another cache file is released too, but its status
                // does not go into the current map.
                if (null != fromUri && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri) || isPending(fromUri))) {
                    // Status goes only into the current map; a key that is merely pending is still
                    // released below.
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                    }

                    // Releases the key and the download count exactly as a finished download does,
                    // so a cancelled download still lets the service leave foreground.
                    if (isCurrent || isPending(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the key ERROR, reports the error and then releases the key and count the same
            // way as a cancel.
            if ("com.mivorio.dev230101.app214420.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri) || isPending(fromUri))) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                    }

                    String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.ERROR_MESSAGE");
                    // The downloader's message is sent in the FILE extra; without a message
                    // broadcastError sends an empty FILE.
                    if (null != errorMessage && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev230101.app214420.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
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

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheSaver results for savingFile only. SAVED, CANCELLED and ERROR each send
     * the matching AudioCache broadcast, clear savingFile and then start any load held in
     * pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214420.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // After this stamp hasChangedSinceSave stays false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    // Cleared so that a later save of the same filename is not skipped by the
                    // equality check in startSave.
                    savingFile = "";

                    // A load held back during a save starts only after the save ends;
                    // pendingLoadFile is cleared after the call as well as inside loadFile.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app214420.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app214420.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load of another cache file whose
     * items are joined with the current map and whose file is then removed; without it a load of
     * currentFile installs the loaded map as current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    // Merge flow: the map registered under the loaded name takes this service's
                    // listeners, absorbs the current map's items and becomes current under
                    // currentFile. The loaded file is then deleted from disk, flagged not found
                    // and dropped from the registry.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;

                        // The current file is never merged into itself; with no map registered
                        // under the name nothing changes and no LOADED is sent.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap acm = getCacheMap(filename);
                            if (null != acm) {
                                acm.deleteListener = cacheMapDeleteListener;
                                acm.statusListener = cacheMapStatusListener;

                                // mergeFrom is skipped when there is no current map or both
                                // references are the same object.
                                if (acm != cacheMap && cacheMap != null) {
                                    acm.mergeFrom(cacheMap);
                                }

                                cacheMap = acm;
                                // Registered under the current name so saveIfChanged and the saver
                                // work on the merged map.
                                registerCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File mergedFile = getFileStreamPath(filename);
                                String mergedFilePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // The result of deleting the merged file is ignored
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(mergedFilePath);
                                }

                                // Afterwards isNotFound reports true for this name.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }

                        // The activity stamp makes hasChangedSinceSave true, so the merged result
                        // is written on the next saveIfChanged.
                        if (success) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }

                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // In merge mode a missing file is only flagged through markNotFound and no error is
            // sent; otherwise the load in progress ends with an error broadcast.
            if ("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            // Loader errors in merge mode are dropped without a broadcast.
            if ("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads that finished for another cache file. SAVED
     * fires autoplay and always broadcasts DOWNLOADED; SAVED, CANCELLED and ERROR release the key
     * and the download count only when it is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214420.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileKey = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.KEY");
                if (null != fileKey && fileKey.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Pending means startDownload or a DOWNLOADING broadcast recorded the key in
                    // this instance; only then is the counter decremented, so it is not lowered
                    // for downloads it never counted.
                    boolean isPending = AudioCacheService.this.isPending(fileKey);

                    if (isPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fileKey, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileKey, path);
                    }
                }
            }

            if ("com.mivorio.dev230101.app214420.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileKey = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.KEY");
                if (null != fileKey && fileKey.length() > 0 && AudioCacheService.this.isPending(fileKey)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fileKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev230101.app214420.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileKey = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.KEY");
                if (null != fileKey && fileKey.length() > 0 && AudioCacheService.this.isPending(fileKey)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fileKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's file-delete results into DELETED or ERROR broadcasts; on failure the message
     * is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.FileDeleteListener cacheMapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastFileError(key, message);
            }
        }
    };

    /**
     * Created with the delete listener at construction; onCreate adds the status listener before
     * any receiver can change statuses.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapDeleteListener);

    /**
     * Optional extra listener; when set, it gets every status change after the broadcast.
     */
    private StatusListener listener;
    /**
     * Stamps lastActivityTime so each status change counts as unsaved, broadcasts STATUS_CHANGE
     * and then notifies listener.
     */
    private StatusListener cacheMapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            lastActivityTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            if (null != listener) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the map's status listener, then
     * registers each of the four receivers once, guarded by their null fields.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the NotificationChannel only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one in getNotificationBuilder. Low
            // importance with no lights, vibration or badge keeps progress updates quiet, and
            // secret visibility hides them on the lock screen.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one, so the status listener
        // below is never attached to the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapDeleteListener);
        }
        cacheMap.statusListener = cacheMapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter ourFilter = new IntentFilter("com.mivorio.dev230101.app214420.FileDownloader.broadcast.DOWNLOADED");
            ourFilter.addAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.DOWNLOADING");
            ourFilter.addAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.PROGRESS");
            ourFilter.addAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.CANCELLED");
            ourFilter.addAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.ERROR");
            ourFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, ourFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter ourFilter = new IntentFilter("com.mivorio.dev230101.app214420.AudioCacheSaver.broadcast.SAVED");
            ourFilter.addAction("com.mivorio.dev230101.app214420.AudioCacheSaver.broadcast.CANCELLED");
            ourFilter.addAction("com.mivorio.dev230101.app214420.AudioCacheSaver.broadcast.ERROR");
            ourFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, ourFilter);
                // The in-progress names start empty when the receivers are registered, so no old
                // name can match an incoming broadcast.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter ourFilter = new IntentFilter("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.LOADED");
            ourFilter.addAction("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ourFilter.addAction("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.CANCELLED");
            ourFilter.addAction("com.mivorio.dev230101.app214420.AudioCacheLoader.broadcast.ERROR");
            ourFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, ourFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter ourFilter = new IntentFilter("com.mivorio.dev230101.app214420.AudioCacheUpdater.broadcast.SAVED");
            ourFilter.addAction("com.mivorio.dev230101.app214420.AudioCacheUpdater.broadcast.CANCELLED");
            ourFilter.addAction("com.mivorio.dev230101.app214420.AudioCacheUpdater.broadcast.ERROR");
            ourFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, ourFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast changes the map during teardown.
     * saveIfChanged runs while cacheMap is still set so the save has a map to write. The listeners
     * are then detached because the map may stay in the static registry after this instance is
     * gone.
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

        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * FILENAME is missing or empty, START and SET_ITEM only ensure the service is running, and
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev230101.app214420.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev230101.app214420.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // Saves unless ONLY_IF_CHANGED is set and nothing changed since the last save.
            // Example: lastActivityTime 5000 and lastSaveTime 6000 skip the save; 7000 against
            // 6000 saves.
            if (!intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.mivorio.dev230101.app214420.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);

        } else if (action.equals("com.mivorio.dev230101.app214420.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev230101.app214420.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE, AUTOPLAY and the optional AUTOPLAY_INTENT come from the intent; the
            // boolean return value of startDownload is dropped here.
            startDownload(
                intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI"),
                intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.mivorio.dev230101.app214420.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name through startSave.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver, then records savingFile so
     * the saver receiver accepts the result. A request for the name already being saved is
     * skipped; a null or empty name or a null map does nothing.
     */
    private void startSave(String filename, AudioCacheMap acm) {
        if (filename == null || filename.length() <= 0 || acm == null) {
            return;
        }

        if (filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(filename, acm);

        intent.putExtra("com.mivorio.dev230101.app214420.extra.FILENAME", filename);

        savingFile = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for filename and records loadingFile; a request for the name already
     * loading, or a null or empty name, is skipped. The loader is started as a plain service, not
     * a foreground one.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.mivorio.dev230101.app214420.extra.FILENAME", filename);

        loadingFile = filename;

        startService(intent);

        if (filename.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    /**
     * Makes filename current. With no map registered under it, a new empty map is registered and a
     * load is started, and items in the previous map are not carried over. With a registered map,
     * that map takes this service's listeners and, when mergeItems is set, absorbs the current
     * map's items.
     */
    final void setCurrentFile(String filename, boolean mergeItems) {
        AudioCacheMap acm = getCacheMap(filename);

        if (acm == null) {
            cacheMap = new AudioCacheMap(cacheMapDeleteListener);
            cacheMap.statusListener = cacheMapStatusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            acm.deleteListener = cacheMapDeleteListener;
            acm.statusListener = cacheMapStatusListener;

            // Merging copies from the outgoing map into acm, so acm is the map that ends up
            // holding both sets of items.
            if (mergeItems && cacheMap != null && acm != cacheMap) {
                acm.mergeFrom(cacheMap);
            }

            cacheMap = acm;
        }

        // currentFile is set last, after cacheMap already points to the map for this name.
        currentFile = filename;
    }

    /**
     * Writes the current map under currentFile; with currentFile still empty startSave returns
     * without doing anything.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * True only when the last activity is strictly newer than the last save: activity at 2000 and
     * save at 2000 count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; it goes back to null once the last key is removed.
     */
    private void addPendingDownload(String downloadKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(downloadKey);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String downloadKey) {
        return pendingDownloads != null && null != downloadKey && pendingDownloads.contains(downloadKey);
    }

    /**
     * The builder is created once with the title, icon and ongoing flag; each caller then sets its
     * own text and progress before build(), so values from the previous use stay until
     * overwritten.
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
     * Every broadcast here adds CATEGORY_DEFAULT, so a listener's IntentFilter must list that
     * category, since each category on an intent has to be in the filter for it to match.
     */
    final void broadcastLoaded(String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FILENAME", message);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FILENAME", message);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastSaved(String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FILENAME", message);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Starts a download without overwrite or autoplay.
     */
    @Override
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, the file is already on disk, or a download was
     * started. Returns false for a null or empty key, no current map, or no network. Otherwise the
     * download is counted, the service enters foreground, the entry is queued and given a path,
     * and FileDownloader is started with the key, path and current cache filename.
     */
    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked first so that a repeated request for a pending key is not counted or started a
        // second time.
        if (isPending(key)) {
            return true;
        }

        // Does the file already exist?
        if (cacheMap != null && null != key && key.length() > 0) {
            // Without overwrite, a recorded path whose file still exists marks the entry READY and
            // broadcasts ALREADY_IN_CACHE; a recorded path with no file falls through to a new
            // download.
            if (!overwrite && cacheMap.hasFile(key)) {
                String path = cacheMap.getFilePath(key);

                File tempFile = new File(path);
                if (tempFile.exists()) {
                    cacheMap.setStatus(key, CacheItem.DownloadStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
        } else {
            return false;
        }

        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // Incremented before startForeground; each finish path for a pending key decrements it
        // once and clamps it at zero.
        activeDownloads++;

        // Starting a foreground service requires the foreground notification; the same id is later
        // updated by PROGRESS broadcasts.
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(key, CacheItem.DownloadStatus.QUEUED);

        // mkdirs returns false when the directory already exists, so the result alone does not
        // show a failure.
        File cacheDir = new File(cacheMap.getDirectory());
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();

        // The path is stored in the map before the downloader starts, so getFilePath returns it
        // while the download runs.
        String toPath = cacheMap.buildFilePath(key);
        cacheMap.setFilePath(key, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", key);

        intent.putExtra("com.mivorio.dev230101.app214420.extra.TO_PATH", cacheMap.getFilePath(key));
        intent.putExtra("com.mivorio.dev230101.app214420.extra.ACCEPT_HEADER", "audio/*");

        intent.putExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY", autoPlay);

        // Lets the downloader's broadcasts name this cache file; if currentFile changes before the
        // download ends, the result goes to AudioCacheUpdater.
        intent.putExtra("com.mivorio.dev230101.app214420.extra.AUDIO_CACHE_FILENAME", currentFile);

        intent.putExtra("com.mivorio.dev230101.app214420.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoPlayIntent != null) {
            intent.putExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        intent.putExtra("com.mivorio.dev230101.app214420.extra.OVERWRITE", false);

        // text/html is passed as an unacceptable MIME type for the downloaded response.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.mivorio.dev230101.app214420.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Added after the downloader is started; its broadcasts reach the receiver on the main
        // thread only after this method returns, so the key is already in the set by then.
        addPendingDownload(key);

        return true;
    }

    /**
     * Returns false only for no map, an empty key or a key without a file. An empty stored path
     * returns true with no change. A missing file only resets the entry's flags to uncached and
     * READY, with no broadcast. An existing file is deleted in the background, and the outcome
     * arrives through the callback after this returns true.
     */
    @Override
    public final boolean delete(String key) {
        if (cacheMap == null || null == key || key.length() <= 0) {
            return false;
        }

        if (!cacheMap.hasFile(key)) {
            return false;
        }

        final String path = cacheMap.getFilePath(key);
        // The map is captured now so the callback updates the map checked here even if cacheMap is
        // later replaced or set to null.
        final AudioCacheMap map = cacheMap;
        if (null == path || path.length() <= 0) {
            return true;
        }

        File file = new File(path);

        if (!file.exists()) {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.DownloadStatus.READY);
            return true;
        }

        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
            @Override
            public void onResult(boolean result) {
                // The result goes into the map checked above, even if the service has since moved
                // to another file or been destroyed.
                if (result) {
                    map.setCached(key, false);
                    map.setStatus(key, CacheItem.DownloadStatus.READY);
                    broadcastDeleted(key, path);
                } else {
                    String message = getString(R.string.unable_to_delete_file, path);
                    broadcastFileError(key, message);
                }
            }
        });
        deleter.execute(path);
        return true;
    }

    /**
     * Sends ERROR with an empty FILE extra, for failures not tied to a single key.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends ERROR with the key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastFileError(String fileKey, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FILE", fileKey);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastAlreadyInCache(String fileKey, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fileKey);
        i.putExtra("com.mivorio.dev230101.app214420.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fileKey, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fileKey);
        i.putExtra("com.mivorio.dev230101.app214420.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloading(String fileKey, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fileKey);
        i.putExtra("com.mivorio.dev230101.app214420.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fileKey, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fileKey);
        i.putExtra("com.mivorio.dev230101.app214420.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back with
     * DownloadStatus.valueOf.
     */
    final void broadcastStatusChange(String fileKey, CacheItem.DownloadStatus status) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214420.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev230101.app214420.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev230101.app214420.extra.FILE", fileKey);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The accessors below pass through to cacheMap and return neutral values once it is null after
     * onDestroy.
     */
    @Override
    public final boolean hasFile(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final void updateCacheFlag(String key, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, isCached);
        }
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }

        return false;
    }

    @Override
    public final void setStatus(String key, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setDownloadProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }

        return "";
    }
}
