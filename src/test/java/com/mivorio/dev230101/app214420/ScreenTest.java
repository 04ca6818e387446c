/*
 * Tests the Audio20783 screen through ScreenFixture, as a user would use it: launch contents,
 * loading and refreshing a saved playlist, tapping rows, the transport buttons, the repeat mode,
 * and the menu. Each action is followed by host.run(), so assertions see the bound AudioService's
 * state after the work has finished. Playlists are saved beforehand with PlaylistManagerTest's
 * helpers. Media playback comes from Robolectric's ShadowMediaPlayer, whose duration and failures
 * the tests set, and time comes from the main looper, which the timing test advances by hand.
 */
package com.mivorio.dev230101.app214420;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends ScreenFixture {
    @Test
    public void launchShowsTitleTracksControlsAndAd() {
        launch();
        Toolbar toolbar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals(screen.getString(R.string.Audio20783_activity_title), toolbar.getTitle());
        // The five tracks come from the resource arrays; row 1 is "Bell".
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Bell", rowTitle(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount() > 0);
        // With no saved playlist the menu has no refresh item; the next test saves a playlist
        // first and then finds one.
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void aSavedPlaylistIsLoadedAndRefreshExpandsItWithProgress() {
        Playlist saved = PlaylistManagerTest.build(host.app, true);
        // Dropping item 4 saves four tracks, so the four rows after launch come from the file and
        // the fifth row can only come from the refresh.
        saved.items.remove(4);
        PlaylistManagerTest.save(host.app, saved);
        launch();
        assertEquals(4, list().getAdapter().getItemCount());

        // This does not call host.run(), so the refresh action view can be seen expanded while its
        // work is pending; it collapses once the host has run that work.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio20783_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void tapPlaysATrackAndServiceErrorsShowInTheTitle() {
        launch();
        row(1).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentTitle());
        assertTrue(row(1).isActivated());

        // Makes ShadowMediaPlayer throw an IOException for that source, which row 3, "Downloadable
        // Tone", plays; the failure then shows in the title view as the error string.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/download.ogg"), new IOException());
        row(3).performClick();
        host.run();
        assertEquals(screen.getString(R.string.error_playing_track, "Downloadable Tone"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void theTimeAndBarFollowThePlayingTrackAndHoldAtAPause() {
        launch();
        // Every source reports a 5000 ms duration and no preparation delay, which sets the seek
        // bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        row(1).performClick();
        host.run();
        SeekBar bar = screen.findViewById(R.id.seek_bar);
        TextView time = screen.findViewById(R.id.time_current);
        assertEquals(5000, bar.getMax());

        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", time.getText().toString());
        // After the looper advances 2500 ms the clock shows whole seconds, 0:02, and the bar may
        // trail by up to 500 ms.
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() < 2500);

        click(R.id.pause);
        int paused = bar.getProgress();
        // On pause the bar takes the service's position, and the next two seconds of looper time
        // leave it and the time text unchanged.
        assertEquals(service.getPosition(), paused);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(paused, bar.getProgress());
        assertEquals(TimeFormatter.format(paused), time.getText().toString());
    }

    @Test
    public void buttonsDriveTheServiceOrTheListsOwnCursor() {
        PlaylistManagerTest.save(host.app, PlaylistManagerTest.build(host.app, true));
        // The activity is built without host.run(), so the service is not running yet and next can
        // only show the error_no_playlist toast.
        screen = Robolectric.buildActivity(Audio20783.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        host.run();
        service = (AudioService) host.running.get(SoundboardService.class.getName());

        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.next);
        // Next after play moves from the first track, "Soft Beep", to "Bell"; prev returns to it.
        assertEquals("Bell", service.getCurrentTitle());
        click(R.id.prev);
        assertEquals("Soft Beep", service.getCurrentTitle());
        click(R.id.stop);
        assertFalse(service.hasTrack());

        service.setPlaylist(PlaylistManagerTest.build(host.app, false));
        // Once the service's playlist id differs from the list's, next moves only the adapter's
        // own cursor, here to 1, and starts nothing in the service.
        service.getPlaylist().playlistId = "other";
        click(R.id.next);
        assertEquals(1, ((PlaylistAdapter) list().getAdapter()).playlist.currentIndex());
        assertFalse(service.hasTrack());
    }

    @Test
    public void repeatModeStepsIsCheckedInTheMenuAndIsKept() {
        launch();
        // The toast strings are looked up by name; three taps step through ONE_TRACK and
        // ALL_TRACKS and end at OFF.
        String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(screen.getResources().getIdentifier(toasts[i], "string", screen.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }

        choose(R.id.repeat_mode_all);
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // The menu choice is stored as the enum name under REPEAT_MODE in this preferences file,
        // and the service also switches to it.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev230101.app214420.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void menuSharesStopsAndGoesToTheCurrentTrack() {
        launch();
        choose(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Before any track has been played the share text names the activity title; once row 2 is
        // playing it names "Rising Sweep".
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.Audio20783_activity_title)),
                share.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        host.run();
        choose(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Rising Sweep"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(R.id.stop);
        assertFalse(service.hasTrack());
        choose(R.id.goto_current_track);
        // After stop there is no current track, so going to it only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
