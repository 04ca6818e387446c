/*
 * Drives the track context menu on the launched screen and checks what each entry leads to:
 * setting system sounds through the write-settings and storage grants, refusing live streams and
 * missing storage, the track info dialog for an asset and for a live stream, playback controls,
 * and downloading, deleting and cancelling a cached copy. A local HTTP server answers for the
 * remote track and for the live stream's status page. Its answers are read from volatile fields,
 * so a test can change them or hold a download open from the test thread. Started services are
 * handed on and waited for through the fixture's host, which the tests call explicitly where the
 * order of work matters.
 */
package com.mivorio.dev230101.app214420;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest extends ScreenFixture {
    /**
     * The remote track's URL on the local server, also the key the cache service files its item
     * under.
     */
    static final String DOWNLOAD = "http://localhost:8000/download.ogg";

    HttpServer server;
    /**
     * Body of the live stream's status page; when null, the server answers 404 with no body.
     */
    volatile String statusPage = "<html><body>3,1,5,32,4,128,Live Song</body></html>";
    /**
     * Counts status page fetches, so a test can tell whether the screen asked again after a
     * failure.
     */
    final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * When set, the download handler counts this down once headers are sent and then waits up to
     * 10 seconds on release, holding the download open until the test lets it finish.
     */
    volatile CountDownLatch requested;
    volatile CountDownLatch release;

    /** The media server that the remote and live tracks name, on this machine. */
    @Before
    public void serve() throws Exception {
        // Port 8000 is fixed because the playlist's remote and live tracks name that port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/download.ogg", exchange -> {
            byte[] body = "OggS audio".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            // Only the cancel test sets the latches; other tests get the body at once.
            if (requested != null) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            String page = statusPage;
            // A length of -1 tells HttpServer to send no body, so a null page becomes an empty
            // 404.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page == null ? new byte[0] : page.getBytes());
            }
        });
        server.start();
        // Storage reads as mounted before the screen launches; the refusal test removes it
        // afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
    }

    @After
    public void stop() {
        // Stopping with no delay frees port 8000 for the next test's server.
        server.stop(0);
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package, which decides whether the
     * screen may change system sounds.
     */
    void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsANotificationSoundThroughTheWriteSettingsAndStorageGrants() throws Exception {
        // With the op refused, the positive button of the dialog the menu opens leads to the
        // MANAGE_WRITE_SETTINGS screen, started for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        longPress(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // The op is allowed before the result comes back, so the screen goes on to ask for
        // WRITE_EXTERNAL_STORAGE; the grant is then reported with request code 2.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        shadowOf(host.app).grantPermissions(asked);
        screen.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the services the grant started until nothing more is started, so the copy exists
        // before it is read.
        host.run();

        // The new notification sound must read back byte for byte as the bell asset, through the
        // in-memory media store the host installs.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound);
             InputStream track = host.app.getAssets().open("Audio20783/bell.ogg")) {
            assertArrayEquals(ByteStreams.toByteArray(track), ByteStreams.toByteArray(copy));
        }
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() {
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Track 4 is a live stream, which cannot become a system sound; the toast names the alarm
        // sound.
        longPress(4, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Track 0 is refused once storage is removed, and neither refusal starts a service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void showsAnAssetsTagsAndKeepsThemOnRotation() {
        // Every asset file descriptor maps to the key "asset", so the shadow retriever returns the
        // tags added under that key for the bell asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell Tag");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        longPress(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bell Tag", text(info, R.id.title_text));
        assertEquals("The Ringers", text(info, R.id.artist_text));
        // No album tag is given, so the album row is hidden; the description comes from the
        // playlist, not from the tags.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A single bell that fades out.", text(info, R.id.description_text));

        // After the activity is recreated and its work is run, the info dialog shows again with
        // the same tags, the year among them.
        controller.recreate();
        host.run();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("The Ringers", text(info, R.id.artist_text));
        assertEquals("2023", text(info, R.id.year_text));
    }

    @Test
    public void showsTheLiveStreamsStatusAndSkipsAPageThatFailed() {
        longPress(4, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title joins the stream's name and the song from the status page with a blank line;
        // the platform line separator is normalised before comparing.
        assertEquals("Live Stream\n\nLive Song", text(info, R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 4)));

        // Robolectric prepares a managed dialog only when it creates it, so the texts are read
        // where the screen keeps them.
        statusPage = null;
        // With the page failing, the screen records the stream's URL as its bad page; the next
        // press makes no new request, so the count stays at 2, and the title falls back to the
        // stream's name with an empty status.
        longPress(4, R.string.audio_context_menu_track_info);
        assertEquals("http://localhost:8000/live", screen.lastBadHtml);
        longPress(4, R.string.audio_context_menu_track_info);
        assertEquals(2, statusRequests.get());
        assertEquals("Live Stream", screen.trackTitle);
        assertEquals("", screen.trackShoutcast);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void playsPausesResumesAndStopsATrack() {
        // Track 2's menu entries act in turn on the fixture's playback service.
        longPress(2, R.string.audio_context_menu_play);
        assertEquals("Rising Sweep", service.getCurrentTitle());
        longPress(2, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        longPress(2, R.string.audio_context_menu_resume);
        assertTrue(service.isPlaying());
        longPress(2, R.string.audio_context_menu_stop);
        assertFalse(service.hasTrack());
    }

    @Test
    public void downloadsThenDeletesTheRemoteTrack() throws Exception {
        // The cache service instance the host runs, looked up by class name.
        AudioCacheService cache = (AudioCacheService) host.running.get(AudioCacheService.class.getName());
        longPress(3, R.string.audio_context_menu_download);
        // By the time longPress returns, the download has finished and the copy holds the server's
        // body.
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getCacheItem(DOWNLOAD).status);
        File copy = new File(cache.getFilePath(DOWNLOAD));
        assertEquals("OggS audio", new String(java.nio.file.Files.readAllBytes(copy.toPath())));

        longPress(3, R.string.audio_context_menu_delete_download);
        // The deleter reports back from its own thread.
        for (int i = 0; i < 100 && cache.hasFile(DOWNLOAD); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(copy.exists());
        assertFalse(cache.hasFile(DOWNLOAD));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        longPress(3, R.string.audio_context_menu_download_and_play);
        // Once the menu action returns, the player the host runs is already playing the downloaded
        // URL.
        AudioService player = (AudioService) host.running.get(AudioService.class.getName());
        assertTrue(player.isPlaying());
        assertEquals(DOWNLOAD, player.getCurrentItem().url);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = (AudioCacheService) host.running.get(AudioCacheService.class.getName());
        // With both latches set, the server holds the download after its headers until release
        // counts down.
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);
        // host.start hands the request to the service without waiting for workers; host.run would
        // wait on the worker the server is holding.
        pick(3, R.string.audio_context_menu_download);
        host.start();
        // The worker reaches the server on its own thread; idling then delivers the DOWNLOADING
        // report to the cache service.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.DownloadStatus.DOWNLOADING, cache.getCacheItem(DOWNLOAD).status);

        // The cancel arrives while the download is still held; only then is the body released, and
        // running the host lets the worker finish, report the cancellation and remove the partial
        // file.
        pick(3, R.string.audio_context_menu_cancel_download);
        host.start();
        release.countDown();
        host.run();
        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(DOWNLOAD).status);
        assertFalse(new File(cache.getFilePath(DOWNLOAD)).exists());
    }
}
