/*
 * A started and bound service that owns one MediaPlayer at a time. startTrack always releases the
 * old player and builds a new one, and prepareAsync hands control to onPrepared, onCompletion or
 * onError. Every state change passes through setState, which keeps the playlist's playbackState
 * and the STATE_CHANGED broadcast in step. A play request for a list the service does not hold
 * sends the request's load intent and waits. The static onPlaylistLoaded and onPlaylistExpanded
 * reach every running instance by posting to its main-thread Handler, so the playlist and waiting
 * fields are only touched on that thread.
 */
package com.mivorio.dev230101.app214420;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a playlist's tracks with a MediaPlayer: assets from the app's assets, under the
 * playlist's folder, and other tracks from their address. Commands come as intents with the
 * actions that the get...Action() methods return; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playback state. Its name is the STATE extra of the STATE_CHANGED broadcast.
     */
    public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * Each command action is this prefix plus the command word, for example
     * com.mivorio.dev230101.app214420.audio.action.PLAY, built only by the get...Action methods.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev230101.app214420.audio.action.";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app214420.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app214420.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214420.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.mivorio.dev230101.app214420.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app214420.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev230101.app214420.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app214420.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214420.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app214420.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app214420.broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app214420.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev230101.app214420.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214420.broadcast.ERROR";

    /**
     * The running services, which the playlist manager's worker tells about loads and expansions.
     */
    private static final List<AudioService> running = new CopyOnWriteArrayList<>();

    /**
     * Player type reported in STATE_CHANGED; the PLAYER_TYPE extra of a play or bind intent sets
     * it.
     */
    public int playMode;

    /**
     * Whether a play request that waits for its playlist starts once the list arrives.
     */
    private boolean autoPlay;
    /**
     * Null until a client sets one or an awaited list arrives; play then reports
     * error_no_playlist, and next and previous do nothing.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Changed only through setState, which also copies it into the playlist.
     */
    private State state = State.STOPPED;
    /**
     * The track in the player, or null once halt has run.
     */
    private AudioItem currentItem;
    /**
     * The newest start id, so stopSelf(lastStartId) ends the service only if no later start has
     * come in meanwhile.
     */
    private int lastStartId;

    /**
     * Set while a play request waits for the playlist manager to load its list.
     */
    private String waitingPlaylistId;
    /**
     * Read only while waitingPlaylistId is set; stopWaiting leaves it as it was.
     */
    private int waitingIndex;
    private String waitingTitle;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * A service that waits for this list takes it, and plays the waited-for track if auto-play
     * is still on. Called on the playlist manager's worker thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        for (final AudioService service : running) {
            // Posted rather than called, because this runs on the worker and the service's fields
            // belong to the main thread.
            service.handler.post(() -> service.takeLoadedPlaylist(playlist));
        }
    }

    /**
     * Called with the expanded list on the playlist manager's worker thread. A stopped service
     * that holds the list before the expansion lets it go, and its client hands it the new one; a
     * service that waits for this list, as after a load that found none, takes it as after a load.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        for (final AudioService service : running) {
            service.handler.post(() -> {
                // Dropping runs before taking, so the drop test only sees the list held before the
                // expansion, never one just taken below.
                service.dropExpandedPlaylist(playlist);
                service.takeLoadedPlaylist(playlist);
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so posted work runs there as well.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Added only once the handler exists, so the static callbacks never post to a null
        // handler.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        // Removed first, so later loads and expansions no longer reach this instance.
        running.remove(this);
        stopWaiting();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without PLAYER_TYPE keeps the current playMode.
        playMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playMode);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Not sticky, so the intent is never null.
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            // next and previous run only when a list is held; false from either, or no list,
            // leaves playback as it is.
            moveTo((playlist != null) && playlist.next(Playlist.AdvanceMode.MANUAL));
        } else if (getPreviousAction().equals(action)) {
            moveTo((playlist != null) && playlist.previous());
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Clearing it before an awaited list arrives makes the list load without starting playback.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isPreparing() {
        return state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    /**
     * True while the track in the player comes from an address rather than the app's assets.
     */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title (its address when it has none), the title of a track waiting for
     * its playlist, or the no_track text.
     */
    public String getCurrentTitle() {
        if (currentItem != null) {
            // A null or empty title falls back to the url, so an untitled stream shows its
            // address.
            return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.url;
        }
        // A wait whose intent had no TITLE shows no_track.
        return (waitingTitle != null) ? waitingTitle : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a list the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getPlaybackState() {
        return state;
    }

    /**
     * Milliseconds into the track while playing or paused, otherwise -1.
     */
    public int getPosition() {
        // The player is only asked once started, because its position and duration are undefined
        // while preparing.
        return hasStartedPlayer() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds while playing or paused, otherwise -1.
     */
    public int getDuration() {
        return hasStartedPlayer() ? player.getDuration() : -1;
    }

    /**
     * True while the player holds a track that is playing or paused, so that it can be asked
     * where it is and how long the track is.
     */
    private boolean hasStartedPlayer() {
        return (player != null) && (isPlaying() || isPaused());
    }

    /**
     * Stops the track and any play request waiting for its playlist, then lets the service end
     * once no client is bound.
     */
    public void stopPlayback() {
        // stopWaiting runs before halt, so the now-playing text that halt broadcasts falls back to
        // no_track instead of the awaited title.
        stopWaiting();
        halt();
        stopSelf(lastStartId);
    }

    /**
     * A play intent naming a playlist that this service does not hold, with a load intent, waits
     * for the manager to load that list; any other plays the given track of the held list.
     */
    private void onPlayIntent(Intent intent) {
        playMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playMode);
        // -1 when absent, which play treats as invalid and replaces with the current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // For example, a request for "b" with a load intent while "a" is held waits; a request for
        // the held list, or one without a load intent, plays at once.
        if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
            waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
        } else {
            play(index);
        }
    }

    /**
     * Waits for the manager's load of the list; where the load finds none, the screen expands the
     * list, and its expansion ends the wait instead.
     */
    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        // Any earlier wait and the current track end first, so only the latest request waits.
        stopWaiting();
        halt();
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        waitingTitle = title;
        // Turned on so the awaited track plays when its list arrives, unless a client clears it
        // meanwhile.
        autoPlay = true;
        // Sent after waitingTitle is set, so the text shows the awaited track's title.
        sendNowPlayingText();
        try {
            // The list comes back later through onPlaylistLoaded or onPlaylistExpanded, not from
            // this call.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A load intent that can no longer be sent ends the wait at once and reports
            // error_playlist_not_loaded.
            stopWaiting();
            sendError(getString(R.string.error_playlist_not_loaded));
        }
    }

    /**
     * waitingIndex is left as it was, since it is read only while an id is set.
     */
    private void stopWaiting() {
        waitingPlaylistId = null;
        waitingTitle = null;
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        // A list with another id, or any list while nothing waits, is ignored; calling equals on
        // the loaded id keeps a null waitingPlaylistId from matching.
        if (loaded.playlistId.equals(waitingPlaylistId)) {
            int index = waitingIndex;
            stopWaiting();
            playlist = loaded;
            if (autoPlay) {
                play(index);
            }
        }
    }

    private void dropExpandedPlaylist(Playlist expanded) {
        // Only a stopped service lets go; one that is playing or paused keeps the list it plays
        // from.
        if ((state == State.STOPPED) && expanded.matches(playlist)) {
            playlist = null;
        }
    }

    /**
     * Plays the track at index, or the current track (the first when none) for an index outside
     * the list. The paused current track resumes instead of starting over.
     */
    private void play(int index) {
        // A missing or empty list reports error_no_playlist and leaves the state as it was.
        if ((playlist == null) || (playlist.size() == 0)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 from a play intent without TRACK_INDEX plays the current
            // track.
            index = playlist.currentIndex();
        }
        // Resumes only while still paused on the same index with a matching item, so a list
        // replaced meanwhile starts the track afresh.
        if ((state == State.PAUSED) && (index == playlist.currentIndex()) && AudioItem.matches(currentItem, playlist.itemAt(index))) {
            // PAUSED is set only from PLAYING, and every release of the player is followed by
            // STOPPED or a new player, so a player exists here.
            player.start();
            setState(State.PLAYING);
            sendPosition(player.getCurrentPosition());
            return;
        }
        playlist.setCurrentIndex(index);
        // A current index of -1 after setting means no track is chosen, so next chooses one before
        // startTrack reads it.
        if (playlist.currentIndex() == -1) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        startTrack();
    }

    /**
     * After next or previous: a player in use goes on with the new track; a stopped one only
     * reports it.
     */
    private void moveTo(boolean moved) {
        if (moved) {
            // A stopped service holds no player, so only the new index is broadcast; the track
            // starts on the next play.
            if (state == State.STOPPED) {
                sendTrackChanged();
            } else {
                startTrack();
            }
        }
    }

    private void startTrack() {
        // The old player is released before currentItem changes, so none of its callbacks can act
        // on the new track.
        releasePlayer();
        currentItem = playlist.currentItem();
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while the screen is off, and needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "jazz" and url "a.ogg" the asset opened is "jazz/a.ogg"; without a
                // folder the url is the asset path itself.
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    // Tags are read from the same descriptor before it is closed.
                    readTags(descriptor);
                } finally {
                    // MediaPlayer keeps its own reference to the data, so the descriptor can be
                    // closed once setDataSource has returned.
                    descriptor.close();
                }
            } else {
                // Remote and live tracks play from their address; a bad address can fail here or
                // later through onError.
                player.setDataSource(currentItem.url);
            }
        } catch (IOException e) {
            failTrack();
            return;
        }
        // Reached only once a data source is set. The broadcasts go out before prepareAsync, so
        // listeners see PREPARING and the new index first.
        setState(State.PREPARING);
        sendTrackChanged();
        sendNowPlayingText();
        // Returns at once; onPrepared starts playback, or onError reports the failure.
        player.prepareAsync();
    }

    /**
     * Fills the current asset's album, artist and year from its tags, where it has them.
     */
    private void readTags(AssetFileDescriptor descriptor) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A missing tag keeps the value the item already had, so fields set from the playlist
            // are not blanked.
            if (album != null) {
                currentItem.album = album;
            }
            if (artist != null) {
                currentItem.artist = artist;
            }
            if (year != null) {
                currentItem.year = year;
            }
        } finally {
            // Released whatever happens while reading.
            retriever.release();
        }
    }

    private void pause() {
        // A pause in any other state, PREPARING included, is ignored.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
            sendPosition(player.getCurrentPosition());
        }
    }

    /**
     * Releases the player and reports the stop; the playlist keeps its place.
     */
    private void halt() {
        releasePlayer();
        currentItem = null;
        setState(State.STOPPED);
        // Position 0 tells listeners that no track is under way.
        sendPosition(0);
        sendNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void failTrack() {
        // The message is built before halt, because halt clears currentItem and the title would
        // then read no_track.
        String message = getString(R.string.error_playing_track, getCurrentTitle());
        halt();
        sendError(message);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Only the current player ever reaches this, since startTrack releases the old one before
        // making another.
        mediaPlayer.start();
        setState(State.PLAYING);
        sendPosition(mediaPlayer.getCurrentPosition());
    }

    /**
     * Goes on by the repeat rules: ONE_TRACK plays the track again, ALL_TRACKS goes from the last
     * to the first, OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC advancing applies the repeat rules; false means the list has ended.
        if ((playlist != null) && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failTrack();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // Copied into the playlist, so whoever holds the list sees the state without asking
            // the service.
            playlist.playbackState = state;
        }
        broadcast(BROADCAST_STATE_CHANGED, new Intent()
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playMode));
    }

    private void sendTrackChanged() {
        // Needs a playlist; both callers, moveTo after a successful move and startTrack, have one.
        broadcast(BROADCAST_TRACK_CHANGED, new Intent().putExtra(EXTRA_TRACK_INDEX, playlist.currentIndex()));
    }

    private void sendPosition(int position) {
        broadcast(BROADCAST_POSITION_CHANGED, new Intent().putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void sendNowPlayingText() {
        broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED, new Intent().putExtra(EXTRA_TITLE, getCurrentTitle()));
    }

    private void sendError(String message) {
        broadcast(BROADCAST_ERROR, new Intent().putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(String action, Intent broadcast) {
        broadcast.setAction(action);
        // The DEFAULT category is added, as the cache services also do, so receivers registered
        // with that category match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }
}
