/*
 * Runs FileDownloader against a local HTTP server and checks the files it writes and the
 * broadcasts it sends. setUp starts a server on a free port that serves the same short body for
 * every path, labelled as HTML for ".html" paths and as Ogg audio otherwise, and records every
 * FileDownloader broadcast in order. run starts the service and waits first for its worker and
 * then for the main looper, which delivers the broadcasts. The cancel test instead drives
 * onStartCommand step by step, so it can act while a download is held open.
 */
package com.mivorio.dev230101.app214420;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev230101.app214420.";
    /**
     * 20 bytes, the size the progress broadcast must report.
     */
    private static final byte[] BODY = "OggS fake audio body".getBytes();

    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // The receiver hears all five outcomes; actions() later cuts each action back to its last
        // segment.
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the service as the platform does and runs its worker, then delivers its broadcasts. */
    static void run(android.app.IntentService service, Intent intent) throws Exception {
        // Host.idleWorkers waits for the IntentService's worker looper, and the main looper then
        // delivers the broadcasts the worker queued.
        service.onStartCommand(intent, 0, 1);
        Host.idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : broadcasts) {
            // For example, the downloaded broadcast's action yields "DOWNLOADED".
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent download(String uri, File to) {
        // Asks for any audio type and lists text/html as refused, which the ".html" paths trip.
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getAbsolutePath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsFileName() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // The target is a folder, so the file takes the last segment of the URL, track.ogg; the
        // progress broadcast reports all 20 bytes, and the final broadcast names the file, not the
        // folder.
        run(Robolectric.setupService(FileDownloader.class), download(base + "track.ogg", folder));

        File file = new File(folder, "track.ogg");
        assertEquals(new String(BODY), new String(Files.readAllBytes(file.toPath())));
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(BODY.length, broadcasts.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.getAbsolutePath(), broadcasts.get(2).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void refusesAnUnacceptableMimeTypeWithAnError() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.ogg");
        run(Robolectric.setupService(FileDownloader.class), download(base + "page.html", file));

        // page.html arrives as text/html, so the last broadcast is an error whose message names
        // the type, and no file is left at the target.
        assertEquals("ERROR", actions().get(actions().size() - 1));
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnlyForItsUriAndNoOlderTimestamp() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Sends headers, signals the test, then holds the body until release, so the download
        // stays in progress while cancels arrive.
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, BODY.length);
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        FileDownloader service = Robolectric.setupService(FileDownloader.class);
        String uri = base + "slow";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.ogg");
        // The held download carries timestamp 200; its worker reaches the server on its own
        // thread, with no idling.
        service.onStartCommand(download(uri, file).putExtra(P + "extra.TIMESTAMP", 200L), 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        File queued = new File(file.getParentFile(), "queued.ogg");
        // A second download waits in the worker's queue behind the held one.
        service.onStartCommand(download(base + "queued.ogg", queued), 0, 2);

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri);
        // A cancel stamped 100, older than the download's 200, and a cancel for another URI are
        // both ignored.
        service.onStartCommand(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", 100L), 0, 3);
        service.onStartCommand(new Intent(cancel).putExtra(P + "extra.FROM_URI", base + "other"), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions().contains("CANCELLED"));

        // The service keeps running for the download queued behind the cancelled one.
        service.onStartCommand(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", 300L), 0, 5);
        assertFalse(shadowOf(service).isStoppedBySelf());
        release.countDown();
        // Releasing the body lets the worker end the cancelled download without a file and then
        // run the queued one to completion.
        Host.idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(queued.exists());
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());

        // A cancel with no extras cancels whatever runs: here nothing, so nothing is reported.
        run(service, new Intent(P + "FileDownloader.action.CANCEL"));
        // run has already waited for the worker and the main looper, so any report would be
        // recorded by now.
        assertEquals(5, actions().size());
    }
}
