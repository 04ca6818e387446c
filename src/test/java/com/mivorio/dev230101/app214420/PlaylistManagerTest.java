/*
 * Tests drive Audio20783_PlaylistManager by starting it with SAVE, LOAD, EXPAND and CANCEL intents
 * and checking the local broadcasts it sends, which a receiver registered before each test gathers
 * into received. The playlist to save or expand goes through the manager's static current playlist
 * rather than the intent. LOAD clears that playlist first, so a loaded result can only come from
 * the file. Each start is followed by idle(), which runs the host's workers and then the main
 * looper so the queued broadcasts arrive before any assertion. ScreenTest reuses build and save to
 * put a saved playlist in place before it launches the screen.
 */
package com.mivorio.dev230101.app214420;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every save and load uses this name; getFileStreamPath resolves it in the app's files
     * directory, where the stale and broken cases rewrite the file directly.
     */
    static final String FILE = "Audio20783_playlist.json";
    static final String PREFIX = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.";
    /**
     * The extras' prefix has no Audio20783 segment, unlike the action and broadcast names, so
     * these strings must be kept exactly as they are.
     */
    static final String EXTRA = "com.mivorio.dev230101.app214420.PlaylistManager.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they were delivered; load() clears the list so each load is checked
     * on its own.
     */
    final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        Host.reset();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent that carries categories matches only if the filter lists all of them, so this
        // lets broadcasts tagged with the default category through; broadcasts with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs the manager on an intent as the app starts it, and waits for its worker and broadcasts. */
    static void run(Intent intent) {
        // The service is created and sent one start command with flags 0 and start id 1; its work
        // runs on the host's workers, so nothing is broadcast until idle() runs.
        Robolectric.buildService(Audio20783_PlaylistManager.class, intent).create().startCommand(0, 1);
        idle();
    }

    static void idle() {
        // Workers run first because that is where broadcasts are sent, and LocalBroadcastManager
        // delivers them through the main looper; idling the looper first would leave them
        // undelivered.
        Host.idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Playlist build(Context context, boolean withTracks) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.playlistId = "Audio20783/playlist_214420_230101_20783";
        // Without tracks only the id is set, which gives the expand test its empty playlist; with
        // tracks the four parallel resource arrays fill it.
        if (withTracks) {
            builder.loadMode = Playlist.Builder.LoadMode.FROM_RESOURCES;
            builder.setResources(context.getResources().getStringArray(R.array.Audio20783_track_files),
                    context.getResources().getStringArray(R.array.Audio20783_track_titles),
                    context.getResources().getStringArray(R.array.Audio20783_track_descriptions),
                    context.getResources().getStringArray(R.array.Audio20783_track_types));
        }
        return builder.build();
    }

    static void save(Context context, Playlist playlist) {
        Audio20783_PlaylistManager.setCurrentPlaylist(playlist);
        run(new Intent(PREFIX + "action.SAVE", null, context, Audio20783_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
    }

    Intent load() {
        received.clear();
        Audio20783_PlaylistManager.setCurrentPlaylist(null);
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio20783_PlaylistManager.class);
        // The maximum age is 86400000 ms, one day; the stale case backdates savedTime by two days,
        // so the file is past this limit.
        run(intent.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        // Every load sends exactly one broadcast, whether or not it loaded anything.
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void loadsWhatSaveWrote() {
        Playlist playlist = build(app, true);
        // Index 2 is the third track, "Rising Sweep", which checks that the current position
        // survives a save and a reload.
        playlist.setCurrentIndex(2);
        save(app, playlist);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(0).getAction());

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load().getAction());
        Playlist loaded = Audio20783_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.items, loaded.items);
        assertEquals("Rising Sweep", loaded.currentItem().title);
        assertEquals(PlaylistStatus.FRESH, Audio20783_PlaylistManager.getStatus(app));
    }

    @Test
    public void staleMissingOrBrokenFileIsNotLoaded() throws Exception {
        // No save has run yet in this test, so the file is absent and the status is NOT_FOUND.
        Intent missing = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        save(app, build(app, true));
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Now minus 172800000 ms is twice the 86400000 ms maximum age, so the next load reports
        // STALE.
        json.put("savedTime", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Intent stale = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A lone "{" cannot be parsed as JSON, which gives ERROR_LOADING rather than NOT_FOUND.
        Files.write(file.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        assertEquals("ERROR_LOADING", load().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsSavesAndTheFileLoads() {
        Playlist empty = build(app, false);
        // The repeat mode is set before expanding so the reload can show that expansion and saving
        // keep it.
        empty.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio20783_PlaylistManager.setCurrentPlaylist(empty);
        // EXPAND takes resource ids rather than arrays; SAVE_AFTER_EXPANDING gives two broadcasts,
        // EXPANDED and then SAVED, in that order.
        run(new Intent(PREFIX + "action.EXPAND", null, app, Audio20783_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20783_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio20783_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio20783_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio20783_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertTrue(Playlist.hasSavedPlaylist(app));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load().getAction());
        Playlist loaded = Audio20783_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, loaded.size());
        assertEquals("Audio20783", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The track types give item 0 an asset, item 3 a cacheable source and item 4 a live
        // source.
        assertTrue(loaded.itemAt(0).isAsset() && loaded.itemAt(3).isCacheable() && loaded.itemAt(4).source.isLive());
    }

    @Test
    public void cancelStopsTheLoadQueuedBehindIt() {
        save(app, build(app, true));
        received.clear();
        // onStartCommand is called directly on one instance so both commands, CANCEL with start id
        // 1 and then LOAD with start id 2, are queued before idle() runs any worker.
        Audio20783_PlaylistManager manager = Robolectric.buildService(Audio20783_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio20783_PlaylistManager.class), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.LOAD", null, app, Audio20783_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE), 0, 2);
        idle();
        assertEquals(PREFIX + "broadcast.ERROR", received.get(0).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio20783_PlaylistManager.getStatus(app));
    }
}
