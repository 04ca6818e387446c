/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that answers every path
 * with the same small audio body, checking the files, map states and local broadcasts each command
 * leaves. setUp starts the server, repoints java.io.tmpdir and registers one receiver that records
 * the suffix of each broadcast action in order; tearDown undoes all of it and destroys every
 * service made through create. Robolectric does not run started services on its own, so tests call
 * runStarted, which builds and starts each queued service intent and idles the loopers between
 * them.
 */
package com.mivorio.dev230101.app214420;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the action and extra names the service uses.
     */
    private static final String P = "com.mivorio.dev230101.app214420.";
    /**
     * The body every request gets; downloads are compared to it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 some audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Records the part after "AudioCache.broadcast.", so the list holds names such as "DOWNLOADED"
     * in arrival order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private HttpServer server;
    private String url;
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port, read back when building url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        // The root context answers any path, so the file name here only gives the cached file a
        // name.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // Android points java.io.tmpdir at the app's cache folder; Robolectric does not.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Restored in tearDown so later tests see the original value.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded; broadcasts with other actions are never seen by the
        // receiver.
        for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Restores the tmpdir saved in setUp.
        System.setProperty("java.io.tmpdir", tmpdir);
        server.stop(0);
    }

    /** A service destroyed after the test, so that its receivers leave the shared LocalBroadcastManager. */
    private AudioCacheService create() {
        // Only services made here are destroyed in tearDown; those run by runStarted are not kept.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    /** A service pointed at a cache file as Audio20783 does once bound, with that file's load run. */
    private AudioCacheService service(String file) throws Exception {
        AudioCacheService service = create();
        service.setCurrentFile(file, false);
        runStarted();
        return service;
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        // Starts the command directly with flags 0 and start id 1, with one string extra.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Runs every service started so far, and those they start, with the broadcasts between them. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        idle();
        // Each pass idles before taking the next intent, so services started by earlier ones are
        // picked up; the loop ends once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // The started intent must name an explicit component, whose class is loaded by name.
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            // Every queued intent gets a fresh service instance, created and given one start
            // command.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private void idle() {
        Host.idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a FileDeleter, whose result comes back on the main looper. */
    private void awaitBroadcast(String action) throws Exception {
        // Polls for up to 500 times 10 ms, about five seconds, since the deletion finishes on
        // another thread and idling alone cannot wait for it.
        for (int i = 0; i < 500 && !broadcasts.contains(action); i++) {
            Thread.sleep(10);
            idle();
        }
        // The message lists every action recorded, to show what arrived instead.
        assertTrue(broadcasts.toString(), broadcasts.contains(action));
    }

    @Test
    public void downloadFetchesPlaysAndSavesThenFindsItInCache() throws Exception {
        AudioCacheService service = service("download.dat");
        // Autoplay is checked through this PendingIntent: the service sends it once the download
        // finishes, which shows up as a started activity.
        PendingIntent play = PendingIntent.getActivity(app, 1, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
            .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        runStarted();

        // The downloaded file must land inside the cache map's directory and hold exactly the
        // served bytes.
        String path = service.getFilePath(url);
        assertTrue(path.startsWith(service.cacheMap.getDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.cacheMap.getStatus(url));
        assertEquals("PLAY", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(broadcasts.contains("SAVED"));
        // Reads the cache file back from disk, proving the save reached storage and not only the
        // in-memory map.
        assertTrue(AudioCacheLoader.read(app, "download.dat").hasFile(url));

        // Asking again for the same URL must not download a second time.
        send(service, "DOWNLOAD", "FROM_URI", url);
        idle();
        // The last broadcast must be ALREADY_IN_CACHE, no download service may be queued and the
        // foreground state must end.
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = service("delete.dat");
        send(service, "DOWNLOAD", "FROM_URI", url);
        runStarted();
        String path = service.getFilePath(url);
        assertTrue(new File(path).exists());

        send(service, "DELETE", "FROM_URI", url);
        // The file is deleted asynchronously, so the test waits for the broadcast before checking.
        awaitBroadcast("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(url));
    }

    @Test
    public void deleteFinishesInTheMapAfterTheServiceIsDestroyed() throws Exception {
        AudioCacheService service = service("gone.dat");
        send(service, "DOWNLOAD", "FROM_URI", url);
        runStarted();
        String path = service.getFilePath(url);

        send(service, "DELETE", "FROM_URI", url);
        // Removed from the list so tearDown does not destroy it twice; the delete must still reach
        // the map registered for "gone.dat".
        services.remove(0).destroy();
        awaitBroadcast("DELETED");
        assertFalse(new File(path).exists());
        // Looked up through the static registry, since the service that asked for the delete is
        // gone.
        assertFalse(AudioCacheService.getCacheMap("gone.dat").hasFile(url));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        AudioCacheService first = service("saved.dat");
        // Sets state by hand so the saved file holds a path, the cached flag, a PAUSED status and
        // a second QUEUED key.
        first.cacheMap.setFilePath(url, "/somewhere/track.mp3");
        first.updateCacheFlag(url, true);
        first.setStatus(url, CacheItem.DownloadStatus.PAUSED);
        first.setStatus("other", CacheItem.DownloadStatus.QUEUED);
        send(first, "SAVE_CACHE", "FILENAME", "saved.dat");
        runStarted();
        assertTrue(broadcasts.contains("SAVED"));
        // Forgets the map, so only the file can bring the items back.
        AudioCacheService.registerCacheMap("saved.dat", null);

        AudioCacheService second = create();
        // A new service loads the file; the items can only come from disk.
        send(second, "LOAD_CACHE", "FILENAME", "saved.dat");
        runStarted();
        // The file is made current only after its load has run.
        second.setCurrentFile("saved.dat", false);
        CacheItem item = second.getCacheItem(url);
        assertTrue(item.isCached);
        assertEquals(CacheItem.DownloadStatus.PAUSED, item.status);
        assertEquals("/somewhere/track.mp3", second.getFilePath(url));
        assertEquals(CacheItem.DownloadStatus.QUEUED, second.getCacheItem("other").status);

        // The load finished while the file was not current; the file can still be loaded again.
        send(second, "LOAD_CACHE", "FILENAME", "saved.dat");
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        // The other file records "shared" at an old path, which the current map has moved.
        File old = new File(app.getCacheDir(), "old.mp3");
        // An empty file that must be deleted by the merge, because the current map already holds
        // "shared" at another path.
        new FileOutputStream(old).close();
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("only-other", CacheItem.DownloadStatus.DOWNLOADED);
        other.setFilePath("shared", old.getPath());
        // Written to disk before the service exists, so the merge is the only way its items can
        // arrive.
        AudioCacheSaver.write(app, "other.dat", other);
        AudioCacheService service = service("current.dat");
        service.cacheMap.setFilePath("shared", "/new/shared.mp3");

        Intent load = new Intent(service, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.dat")
            .putExtra(P + "extra.MERGE_AND_DELETE", true);
        // Queues the loader with the merge flag; runStarted then runs it.
        service.startService(load);
        runStarted();
        awaitBroadcast("DELETED");

        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.cacheMap.getStatus("only-other"));
        // On a key both maps hold, the current map's path is kept and the other file's copy is
        // removed.
        assertEquals("/new/shared.mp3", service.getFilePath("shared"));
        assertFalse(old.exists());
        // The merged cache file itself is deleted and afterwards reported as not found.
        assertFalse(app.getFileStreamPath("other.dat").exists());
        assertTrue(AudioCacheService.isNotFound(service, "other.dat"));
        // The merge fills the existing map instance rather than replacing it.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = service("first.dat");
        send(service, "DOWNLOAD", "FROM_URI", url);
        // Switches files while the download waits, as Audio20783 does when bound.
        AudioCacheService.registerCacheMap(service.currentFile, service.cacheMap);
        // Saves first.dat before the switch so the finished download can be recorded in that file.
        service.saveCache(service.currentFile);
        service.setCurrentFile("second.dat", false);
        runStarted();

        // The download must not show up in second.dat's map but must be recorded, with its file,
        // in first.dat.
        assertFalse(service.isTracked(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        AudioCacheMap first = AudioCacheLoader.read(app, "first.dat");
        assertTrue(first.hasFile(url));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, first.getStatus(url));
        assertTrue(new File(first.getFilePath(url)).exists());
    }

    @Test
    public void failedDownloadForAnotherCacheFileLeavesTheForeground() throws Exception {
        // HttpServer routes to the longest matching context, so this path gets a 404 while every
        // other path still gets the audio body.
        server.createContext("/missing.mp3", exchange -> exchange.sendResponseHeaders(404, -1));
        AudioCacheService service = service("first.dat");
        // Replacing "track" points the download at /missing.mp3.
        send(service, "DOWNLOAD", "FROM_URI", url.replace("track", "missing"));
        service.setCurrentFile("second.dat", false);
        runStarted();

        // Even a failed download whose cache file is no longer current must end the foreground
        // state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
