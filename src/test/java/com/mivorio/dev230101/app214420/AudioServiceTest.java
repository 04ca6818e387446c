/*
 * Drives AudioService directly through onStartCommand intents and checks its state, its playlist
 * position and the STATE_CHANGED broadcasts it sends. setUp resets the app's static state, makes
 * every track one second long, records each broadcast state in order and hands the service a built
 * playlist. send delivers one action and then idles the main looper, so callbacks and broadcasts
 * land before the assertions. finishTrack advances the clock by a whole track, so completion
 * handling runs. The last test builds a bare AudioService that must load a saved playlist through
 * a pending intent before it can play.
 */
package com.mivorio.dev230101.app214420;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every intent extra key the service reads or writes; the state broadcast carries
     * its value under EXTRA + "STATE".
     */
    static final String EXTRA = "com.mivorio.dev230101.app214420.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver in setUp, in the order the service broadcasts.
     */
    final List<String> states = new ArrayList<>();
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        Host.reset();
        // Every data source reports a 1000 ms duration with no preparation delay, which
        // finishTrack's 1000 ms step relies on to reach the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214420.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        // The service under test is a SoundboardService, used through its AudioService type.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        playlist = PlaylistManagerTest.build(app, true);
        service.setPlaylist(playlist);
    }

    /**
     * Every call uses startId 1; the tests pass -1 with actions that don't pick a track.
     */
    void send(String action, int index) {
        service.onStartCommand(new Intent(action, null, app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        // Without this idle, state broadcasts and prepare callbacks stay queued and the assertions
        // would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void finishTrack() {
        // At 1000 ms the shadow player reaches the end of the one-second track and its completion
        // runs, which is where the repeat mode picks the next index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsAnAssetAndMovesByTheRepeatRules() {
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentItem().isAsset());
        assertEquals("Rising Sweep", service.getCurrentTitle());

        // From index 2, previous gives 1 and two nexts give 3, a streamed track.
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.currentIndex());
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(3, playlist.currentIndex());
        assertTrue(service.isStreaming());

        // Set on the playlist rather than through the service; completion still reads it, so track
        // 3 starts again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertEquals(3, playlist.currentIndex());
        assertTrue(service.isPreparing() || service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Next moves to 4, the last of five tracks; finishing it wraps to 0 under ALL_TRACKS, and
        // previous from 0 wraps back to 4.
        send(service.getNextAction(), -1);
        finishTrack();
        assertEquals(0, playlist.currentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(4, playlist.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, next at the last track stays on 4, and finishing it stops playback
        // without moving the index.
        send(service.getNextAction(), -1);
        assertEquals(4, playlist.currentIndex());
        finishTrack();
        assertEquals(AudioService.State.STOPPED, service.getPlaybackState());
        assertEquals(4, playlist.currentIndex());
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.State.PAUSED, playlist.playbackState);
        // Playing the paused track resumes it: the recorded states hold a single PREPARING, so
        // resuming does not prepare again.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getCurrentTitle());
        assertEquals(Arrays.asList("PREPARING", "PLAYING", "PAUSED", "PLAYING", "STOPPED"), states);
    }

    @Test
    public void playWaitsForTheSavedPlaylistToLoad() {
        PlaylistManagerTest.save(app, playlist);
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio20783_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE);
        Intent play = new Intent("com.mivorio.dev230101.app214420.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 3)
                .putExtra(EXTRA + "PLAYER_TYPE", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.playlistId)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio20783_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "TITLE", "Downloadable Tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Until the load runs, the player shows only the title carried in the intent and holds no
        // track.
        player.onStartCommand(play, 0, 1);
        assertEquals("Downloadable Tone", player.getCurrentTitle());
        assertFalse(player.hasTrack());

        // Runs the load request the pending intent started; once the playlist arrives, the player
        // matches it to the saved one and plays track 3, the downloadable one.
        PlaylistManagerTest.run(shadowOf(app).getNextStartedService());
        assertTrue(player.getPlaylist().matches(playlist));
        assertTrue(player.isPlaying());
        assertEquals("http://localhost:8000/download.ogg", player.getCurrentItem().url);
    }
}
