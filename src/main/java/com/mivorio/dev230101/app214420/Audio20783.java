/*
 * Shows a list of audio tracks and controls their playback. Playback runs through a bound
 * AudioService, downloads through a bound AudioCacheService, and the playlist is loaded, saved and
 * expanded by the Audio20783_PlaylistManager service. onCreate either builds the playlist from
 * string-array resources or asks the manager to load a saved JSON file. The manager replies with
 * local broadcasts, and PlaylistManagerReceiver uses them to swap in the new playlist, sync it
 * into the audio service and redraw the list. onStart binds both services and registers three
 * receivers, and onStop undoes each of those steps, so the two must stay paired. A long press
 * builds a context menu whose group ids tell onContextItemSelected what to do with the track.
 */
package com.mivorio.dev230101.app214420;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator views. It also receives
 * PlaylistAdapter's per-track click and context-menu callbacks, so every row action passes through
 * the methods below.
 */
public class Audio20783 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackLongClickListener {

    /**
     * Set by onToolbarSwatchReady from the vibrant swatch colour. A value of -1 there leaves the
     * previous colour in place.
     */
    private int toolbarColor;

    private static boolean firstLaunch = true;

    /**
     * Static, so all instances share one helper. isParentReachable passes it the "material" key.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    /**
     * The position of this class's name within R.array.activity_000_classes, found in onCreate by
     * comparing package-qualified names. It stays -1 when the name is not listed. It is passed to
     * ResourceNames.nameOf to build the fallback share text.
     */
    int activityIndex = -1;
    /**
     * The display rotation recorded in onCreate. onPause compares it with the current rotation to
     * tell whether the screen is being left or only rotated.
     */
    private int lastRotation = -1;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, or -1 for none.
     * refreshAdapter or onServiceConnected consumes it and resets it to -1, whichever first finds
     * both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm.
     * permissionTrackIndex holds the track it applies to. Both go back to -1 once the request is
     * granted, declined or cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /* package */ boolean showingTrackInfo;
    /**
     * These track-info strings, with scrollY below, are the contents of dialog 2. They are written
     * by the metadata and stream callbacks and by fillTrackInfo. onSaveInstanceState stores them
     * so the dialog can be refilled after the activity is recreated.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied by onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int scrollY;
    /* package */ AudioItem pendingItem;

    /* package */ MetadataTask loadTask;

    /**
     * Set in onCreate before anything else touches it. The click handlers, receivers and playTrack
     * read its adapter directly.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /* package */ volatile String lastBadHtml;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up in onStart and set to null in onStop. The receiver and progressUpdater skip
     * seek-bar updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime the first time a time string is shown.
     */
    private TextView currentTimeView;
    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace the text instead of
     * stacking messages.
     */
    private Toast toast = null;
    /**
     * The list shown in the recycler. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, and when onServiceConnected adopts the service's matching instance.
     */
    private Playlist playlist;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * onRetainCustomNonConfigurationInstance sets this to true during recreation for a
     * configuration change, and onPause resets it. onDestroy and onUserLeaveHint read it so
     * playback is not stopped just because the screen rotated.
     */
    private boolean configChanging;
    /**
     * audioBound becomes true once audioConnection connects.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. onStart uses it to avoid binding
     * twice, and onStop uses it to unbind a connection that has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the ServiceBinder in audioConnection. It is null until the service connects and
     * is set back to null in onDestroy.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Taken from the binder in cacheConnection. While it is null, the cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * These flags decide which context-menu and toolbar entries appear. Share starts off in the
     * context menu (shareEnabled false) but on in the toolbar (showShareAction true).
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = true;
    /**
     * The text last put into the track_title view, normally an error message from the audio
     * service. It is saved and restored across recreation.
     */
    private String statusText;
    /**
     * When true, refreshAdapter or onServiceConnected starts track 0 once both the playlist and
     * the service are ready. onCreate clears it.
     */
    private boolean reloadPending;

    /**
     * The inflated content of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View infoView;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop. A null value
     * means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action.
     */
    private boolean needRefresh;

    /**
     * True when a saved playlist file exists. It enables the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item. Its expanded action view serves as the progress indicator. It is null
     * before the menu is built or when the action was removed.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a progress request made while refreshItem did not exist yet, so
     * onCreateOptionsMenu can show the progress once the item is inflated.
     */
    private boolean refreshProgressOn;
    /**
     * Flipped on every blinkTimer tick to alternate the time view's visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private Audio20783.CacheSyncTask syncTask;
    private AudioCacheManager pendingInfoTask;

    /**
     * Created with the thread that builds the activity, which is the main thread. Posting to it
     * moves the dialog work from task callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();

    private TextView titleView;
    private AudioServiceReceiver audioReceiver;

    /**
     * Compared against incoming actions in SetRingtoneReceiver. These strings equal the ones in
     * the filter registered in onStart.
     */
    private static final String ringtoneAction = "com.mivorio.dev230101.app214420.SetRingtoneService.RINGTONE_SET";
    private static final String ringtoneErrorAction = "com.mivorio.dev230101.app214420.SetRingtoneService.ERROR";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. This is the maximum age passed to the playlist
     * manager when reloading the saved playlist.
     */
    private static final long expiredMillisecs = 86400000;

    /**
     * Builds the share text for one track and wraps it in R.string.listening_to. For example,
     * title "Song" with no album, artist "A" and year "1999" gives "Song (A, 1999)". If showsUrl()
     * is true the URL follows after a space. With no title, the text is the URL, or empty for a
     * null item or null URL.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // The parenthesised part lists album, artist and year in that order, separated by ",
            // ". It is left out entirely when all three are null or empty, leaving the title
            // alone.
            if (haveAlbum || haveArtist || haveYear) {
                text = title + " (";
                if (haveAlbum) {
                    text += album;
                    if (haveArtist) {
                        text += ", " + artist;
                    }
                    if (haveYear) {
                        text += ", " + year;
                    }
                } else if (haveArtist) {
                    text += artist;
                    if (haveYear) {
                        text += ", " + year;
                    }
                } else if (haveYear) {
                    text += year;
                }
                text += ")";
            } else {
                text = title;
            }
            // Streams that expose their URL get it appended after a single space. The check for
            // empty text avoids a leading space.
            if (item != null && item.showsUrl()) {
                text = (text.length() > 0) ? (text + " ") : text;
                text += item.url;
            }
        } else {
            // With no title, the raw URL becomes the text. A null item is handled here too,
            // because the title check above was also null-guarded.
            String url = item != null ? item.url : null;
            text = url != null && url.length() > 0 ? item.url : "";
        }
        // The format is applied even to an empty string, so the result is whatever
        // R.string.listening_to produces for empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * onCreateTrackContextMenu adds each entry with the track index as item id and the action as
     * group id. The cases below must therefore keep the same group numbers as that method.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not a track index, so such items go straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the selected item is remembered in pendingItem and progress dialog 3 is
        // shown. onPrepareDialog for id 3 then starts the metadata or stream lookup for that item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.itemAt(itemId);
                if (selected != null) {
                    selected.source.isLive();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm. Without
            // WRITE_SETTINGS, requestWriteSettings stores the code and index, and onActivityResult
            // resumes through startSetSoundAction after the system settings screen returns.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundAction(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundAction(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundAction(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            // Sharing sends plain text through ACTION_SEND. A missing playlist or item shows an
            // error toast instead, and no intent is started.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.itemAt(itemId);
                        if (selected != null) {
                            // When the description is empty, the activity's name from
                            // ResourceNames is used in its place.
                            String dataToShare = describeTrack(selected);
                            if (dataToShare.length() == 0) {
                                dataToShare = getString(R.string.listening_to, ResourceNames.nameOf(this, activityIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", dataToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download and play, offered for cacheable tracks that are not live. The play command
            // for AudioService is wrapped in a PendingIntent and handed to the cache service. The
            // cache service fires it when the download completes, which is what the AUTOPLAY
            // extras ask for.
            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.itemAt(itemId);
                    if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                        // The request code comes from IdGenerator. PendingIntents that differ only
                        // in their extras are otherwise treated as the same one by the system.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev230101.app214420.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app214420.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev230101.app214420.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app214420.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev230101.app214420.extra.PLAYLIST_MANAGER_PREFIX", Audio20783_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev230101.app214420.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio20783_PlaylistManager.createLoadIntent(this, "Audio20783_playlist.json");
                        // A second PendingIntent carries a manager LOAD intent for the playlist
                        // JSON, so the service can reload this playlist when it starts playing.
                        playIntent.putExtra("com.mivorio.dev230101.app214420.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // With flags 0, an existing matching PendingIntent is returned without
                        // replacing its extras. If none can be made, a toast is shown and the
                        // action stops.
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise the same request
                        // travels as a DOWNLOAD intent that starts AudioCacheService.
                        if (cacheService != null) {
                            cacheService.startDownload(selected.url, false, true, playPending);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev230101.app214420.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY_INTENT", playPending);
                            startService(downloadIntent);
                        }
                        // This break leaves the switch, so this path reaches the analytics calls
                        // after it.
                        break;
                    }
                }
                return true;
            }
            // Download only: the same direct-call-or-intent choice as group 11, but with AUTOPLAY
            // false and no play intent.
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.itemAt(itemId);
                    if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selected.url);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.mivorio.dev230101.app214420.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.mivorio.dev230101.app214420.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancel download. It needs the bound cache service because it reads cacheMap and
            // currentFile. It acts only while the URL is QUEUED or DOWNLOADING, sending
            // FileDownloader a CANCEL with the URL, a timestamp and the cache file name.
            case 13: {
                if ((this.playlist != null) && (cacheService != null)) {
                    AudioItem selected = playlist.itemAt(itemId);
                    if (selected != null) {
                        String audioUrl = selected.url;
                        if ((cacheService.cacheMap != null) && (audioUrl != null) && audioUrl.length() > 0) {
                            CacheItem.DownloadStatus status = cacheService.cacheMap.getStatus(audioUrl);
                            if ((status == CacheItem.DownloadStatus.QUEUED) || (status == CacheItem.DownloadStatus.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.mivorio.dev230101.app214420.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", audioUrl);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214420.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app214420.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            }
            // Play (14) and resume (15) both go through playTrack, then break out of the switch to
            // the analytics calls.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Pause applies only when the service holds this playlist and the index is available.
            // The service is switched to playMode 1 with autoplay off before the pause action is
            // delivered as a start command.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
                    audioService.playMode = 1;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
                    audioService.playMode = 1;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // Reset progress. If the service is on this track, playback stops first and the stored
            // download progress is set to 0. Otherwise only the progress is reset, and only when
            // the cache service is bound.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean cacheProgressChanged = false;
                    // sameTrack needs both a matching playlist and an available index. Either one
                    // failing sends the reset down the cache-only branch.
                    boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemId);
                    if (sameTrack) {
                        audioService.playMode = 1;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.urlAt(itemId), 0);
                        }
                        cacheProgressChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.urlAt(itemId), 0);
                        cacheProgressChanged = true;
                    }

                    // The list is redrawn so the row shows the cleared progress.
                    if (cacheProgressChanged) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Delete download: a direct call when the cache service is bound, otherwise a DELETE
            // intent carrying the URL.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.itemAt(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.delete(selected.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.mivorio.dev230101.app214420.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", selected.url);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            // Groups not listed above belong to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from the breaks in groups 11, 14 and 15. The returned strings are not kept.
        analyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Produces "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Inflates the options menu and then drops or keeps the share and refresh actions. The last
     * step calls a three-argument overload supplied by MivorioActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // setShowAsAction is applied twice with the same value. The icon is replaced with the
        // black share drawable.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh action exists. If a progress request came
        // before the menu was built, showRefreshProgress runs now that the item exists. Otherwise
        // refreshItem is nulled so later progress requests are recorded instead.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressOn) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Asks the manager to expand the playlist from resources. It sets a playlist built with this
     * id, the current shuffle and repeat modes, and this class as owner, but no track resources,
     * as the manager's current playlist. The resource array ids follow in the intent, and the
     * result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    void refreshPlaylist() {
        final Context mainAppContext = getApplicationContext();
        final Intent refreshIntent = new Intent("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.action.EXPAND", null, mainAppContext, Audio20783_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio20783/playlist_214420_230101_20783";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClass = getClass().getName();
        // The manager's current playlist is set before startService, so it is already in place
        // when the EXPAND intent is handled.
        Audio20783_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20783_track_files);
        refreshIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20783_track_titles);
        refreshIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20783_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20783_track_types);
        refreshIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.FILENAME", "Audio20783_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same JSON
        // file that loadPlaylist reads.
        refreshIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshProgress.
        showRefreshProgress();
    }

    /**
     * Runs after the delayed ad load in the superclass, then attaches the ad to the content
     * layout, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, adLayout);
    }

    /**
     * Binds the current playlist to the list and then handles any pending auto-play. The first
     * call creates the PlaylistAdapter, and later calls only swap its playlist. It returns early
     * without touching reloadPending when there is no recycler, no playlist, no service or nothing
     * pending.
     */
    void refreshAdapter() {

        if (recycler == null) {
            return;
        }

        // The adapter is created once and reused, so scroll state and view holders survive a
        // playlist change.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that saveListIndex stored under "listIndex". It defaults to
        // 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Both the playlist and the bound service are needed before anything can be played.
        if ((playlist == null ) || (audioService == null)) {
            return;
        }

        boolean isSameList;
        // Auto-play starts the track only while the service is preparing, or paused on a different
        // playlist. For example, with autoPlayTrack 3 and the service paused on another list,
        // playTrack(3) runs. Either way the index is consumed.
        if (autoPlayTrack >= 0) {

            isSameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
                playTrack(autoPlayTrack);
            }

            // Reset even when nothing played, so a later adapter refresh does not replay the
            // launch request.
            autoPlayTrack = -1;
        } else if (reloadPending) {

            // A pending reload starts track 0 under the same service conditions as auto-play.
            isSameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
                playTrack(0);
            }

        } else {
            // Nothing pending: leave without clearing reloadPending.
            return;
        }

        // Reached only after an auto-play or reload was considered.
        reloadPending = false;
    }

    /**
     * Items that set consumed skip the superclass. The repeat items act only when a playlist
     * exists, so without one they fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // The scroll position is saved before the refresh, so refreshAdapter can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListIndex();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            // The share text is chosen in order. First comes the service's current title, unless
            // it is the R.string.no_track placeholder, plus the URL if the item shows it. Next is
            // the playlist's current item through describeTrack. Last is the activity name.
            case R.id.share:
                String dataToShare = "";
                // hasTrack picks the service's view of the current track over the local playlist,
                // which may be a different list.
                if ((audioService != null) && audioService.hasTrack()) {

                    String title = audioService.getCurrentTitle();
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        dataToShare = title;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        dataToShare = dataToShare.length() > 0 ? (dataToShare + " ") : dataToShare;
                        dataToShare = dataToShare + currentItem.url;
                    }

                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {

                    // currentIndex -1 means no track is selected, and the branch above skips that
                    // case.
                    String title = describeTrack(playlist.currentItem());
                    dataToShare = title;
                }
                // The activity name covers a service title that was empty or the no-track
                // placeholder.
                if (dataToShare.length() == 0) {
                    dataToShare = getString(R.string.listening_to, ResourceNames.nameOf(this, activityIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", dataToShare);
                startActivity(shareIntent);
                consumed = true;
                break;
            // Stop is sent to whatever the service is playing, even another playlist. The item
            // counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            default:
                break;
        }

        // The superclass sees the item only when no case above handled it.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the repeat mode to the service and to the playlist, then persists its name under
     * REPEAT_MODE for currentRepeatMode to read back. The options-menu items pass a null message
     * and change the mode silently. The repeat indicator passes a message, which is shown in the
     * shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // This preference file is also read by currentRepeatMode. commit writes synchronously, so
        // the value is stored before the method returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app214420.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message skips the toast.
        if ((toastMessage == null) || (toastMessage.length() <= 0)) {
            return;
        } else if (toastMessage != null && toastMessage.length() > 0) {
            // One Toast is reused, so rapid taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name. Because valueOf
     * never returns null, the playlist, service and OFF fallbacks run only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app214420.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored value is the enum's name() as written by setRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallbacks go in order: the playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gives the shuffle mode used when building and reloading playlists. Starting from SEQUENTIAL,
     * the result here is SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets up the list and restores dialog and menu state from the Bundle. It reads the auto-play
     * extra, then picks where the playlist comes from. If the manager is already working, it waits
     * for its broadcast. If a saved file exists, it asks the manager to load it. Otherwise it
     * builds the playlist from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers and before onStop unregisters them.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);


        this.setToolbarTitle(R.string.Audio20783_activity_title);

        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);

        recycler.setLayoutManager(layoutManager);

        // Example: with the package p and activity_000_classes {"Main", "Audio20783"}, the name
        // "p.Audio20783" matches at index 1. Without a match the index stays -1.
        if (activityIndex == -1) {
            String[] activityClasses = this.getResources().getStringArray(R.array.activity_000_classes);
            String activityName = getClass().getName();

            String activityClassPrefix = this.getPackageName() + ".";


            int activityNameCount = activityClasses.length;

            // The loop stops at the first match, so a duplicate entry later in the array is never
            // chosen.
            for(int activityNameIndex = 0; activityNameIndex < activityNameCount; ++activityNameIndex) {
                if (activityName.equals(activityClassPrefix + activityClasses[activityNameIndex])) {
                    activityIndex = activityNameIndex;
                    break;
                }
            }
        }

        boolean danglingTrackInfoTask = false;

        // A restored pendingItem means a metadata lookup was running when the activity was
        // destroyed. That pending state is carried to the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The restored status text is written into the title view straight away.
            danglingTrackInfoTask = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {

            danglingTrackInfoTask = false;
        }

        // Only the index is kept. It is used once both the service and the playlist exist.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; nothing in onCreate sets it again.
        this.reloadPending = false;
        // The manager is busy, for example after recreation during a load. The playlist stays null
        // until its broadcast arrives, and on a fresh start the refresh action is offered only if
        // a saved playlist exists.
        if (Audio20783_PlaylistManager.isLoading(this)) {

            if (savedInstanceState == null) {

                playlistExpandable = Playlist.hasSavedPlaylist(this);

                needRefresh = playlistExpandable;
            }

            if (Audio20783_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // A saved playlist is loaded asynchronously. The PLAYLIST_LOADED broadcast fills the
            // list, and PLAYLIST_NOT_LOADED falls back to refreshPlaylist.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {

                needRefresh = true;
                // While track info is showing or was being fetched, the manager is given a maximum
                // age of 0 ms instead of expiredMillisecs.
                long maxAgeMillis = (showingTrackInfo || danglingTrackInfoTask) ? 0 : expiredMillisecs;
                loadPlaylist(maxAgeMillis);
            } else {

                // No saved file: the playlist is built synchronously from four parallel resource
                // arrays, using the same id as refreshPlaylist, and bound to the list at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio20783/playlist_214420_230101_20783";
                builder.loadMode = Playlist.Builder.LoadMode.FROM_RESOURCES;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio20783_track_files);
                String[] titles = res.getStringArray(R.array.Audio20783_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio20783_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio20783_track_types);
                builder.setResources(files, titles, descriptions, trackTypes);
                builder.sourceType = Playlist.SourceType.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, adLayout);

        // The baseline that onPause compares against to tell a rotation from leaving the screen.
        WindowManager wm = (WindowManager)getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

    }

    /**
     * Dialog 2 shows track info. Dialog 3 is the indeterminate progress shown while the info is
     * fetched, and its contents are bound in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // infoView keeps the inflated layout, so onPrepareDialog and onSaveInstanceState
                // can reach its views.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Dialog 3 is not cancelled by its own code. The task callbacks remove it with
            // removeDialog, so the next showDialog(3) creates a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running lookup and forgets the item.
                // This happens only while a task is recorded in loadTask.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2: every optional field (artist, album, year, stream info, description) shows its
     * heading, divider and text when non-empty, and hides all three otherwise. Dialog 3: the
     * lookup for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = infoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for the album, year, stream and
                // description blocks below.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = infoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = infoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = infoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = infoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when the description block is
                        // visible, since that block is what makes the dialog scroll.
                        final ScrollView scroller = infoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Restore the scroll position once the dialog is laid out
                            scroller.post(() -> scroller.scrollTo(0, scrollY));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A snapshot of pendingItem. The callbacks below use this final local because
            // pendingItem is cleared before they run.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams ask for stream info unless the last lookup for this same URL
                // failed. In that case the dialog is filled from the item alone through
                // StreamInfo.empty().
                if (item.source.isLive()) {
                    if (shouldFetchStreamInfo(item.url)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                if (info == null) {
                                    // A null result records this URL in lastBadHtml, so reopening
                                    // info for the same stream skips the network request.
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        loadTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    // Reached when the URL is null or equals lastBadHtml.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                // The listener runs when a metadata task finishes. It clears the task state, then
                // posts the dialog swap to the main thread: it removes the progress dialog, fills
                // the fields and shows dialog 2.
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist, final String year) {
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(() -> {
                                removeDialog(3);
                                // An empty or null metadata title falls back to the playlist
                                // title. The stream block is cleared because a file has no stream
                                // info.
                                trackTitle = title != null && title.length() > 0 ? title : item.title;
                                trackAlbum = album;
                                trackArtist = artist;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                scrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            });
                        }
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor. Anything else is handed
                // to UrlMetadataTask as a URL string.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    loadTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // For example, folder "sounds" and url "a.mp3" give "sounds/a.mp3". A null
                        // or empty folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(() -> {
                                removeDialog(3);
                                fillTrackInfo(item, null);
                                scrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            });
                        }
                        return;
                    }
                }
                // The URL path is reached only for items that are not assets.
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                loadTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // No item was pending, for example after recreation without a saved item, so the
            // progress dialog is simply removed.
            if (handler != null) {
                handler.post(() -> removeDialog(3));
            }
        }
    }

    /**
     * Dispatches the transport and indicator taps. Play hands this playlist to the service and
     * starts at its current index, or 0 without a playlist. Previous and next go through the
     * service only when it is playing this playlist. Otherwise they move the local cursor and
     * redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // playMode 1 and PLAYER_TYPE 1 are the same values the context-menu paths give the
        // service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playMode = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev230101.app214420.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev230101.app214420.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, only this playlist's selection moves, and
            // the adapter redraws to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            // Each step is saved and announced with a toast.
            switch (currentRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Leaving for good stops playback, while a configuration-change recreation keeps it going. A
     * running metadata task is cancelled, and the service reference is dropped before
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        // configChanging was set during retention just before this call. It is true only for
        // recreation.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        // cancel(true) may interrupt the task's worker thread. Its listener callbacks still guard
        // with the handler.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True when the service is bound and holds a playlist that matches this one. It does not say
     * whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime WRITE_SETTINGS grant, so the manifest
     * permission counts as enough.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);

        }

        return canWrite;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Remembers the pending action, then explains why the system settings screen is needed. OK
     * opens the screen with request code 50, and onActivityResult picks the action up again from
     * the remembered fields.
     */
    private void requestWriteSettings(int code, int trackIndex) {
        permissionRequestCode = code;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        // OK and Cancel both arrive here, told apart by which. Cancel and any other button clear
        // the pending request.
        DialogInterface.OnClickListener clickListener = (dialog, which) -> {
            switch (which) {
                // Any answer other than positive drops the pending request.
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev230101.app214420"));
                    // Request code 50 must match perRequest in onActivityResult.
                    startActivityForResult(intent, 50);
                    break;
                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
            }

        };
        DialogInterface.OnCancelListener cancelListener = (dialog) -> {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;

        };
        this.showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Shows the shared confirmation dialog. The same click listener serves both buttons.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);

        // The same listener handles the cancel button (BUTTON_NEGATIVE)
        builder.setNegativeButton(android.R.string.cancel, clickListener);

        // A back press or a touch outside the dialog fires this listener instead of the click
        // listener, so it clears the pending request too.
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the pending action, then sets the sound at once if storage permission is held.
     * Otherwise it requests the permission, showing a rationale first when the system asks for
     * one. The action code doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound type was wanted.
     */
    private void startSetSoundAction(int code, int trackIndex) {
        permissionRequestCode = code;
        permissionTrackIndex = trackIndex;
        // With the permission already held the sound is set at once and the pending fields are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {

            int soundType;
            // The action codes map to sound types 1→1 (ringtone), 2→2 (notification), 3→4 (alarm),
            // the three values soundTypeName accepts.
            switch (code) {
                case 1:
                    soundType = 1;
                    setAsSound(trackIndex, soundType);
                    break;
                case 2:
                    soundType = 2;
                    setAsSound(trackIndex, soundType);
                    break;
                case 3:
                    soundType = 4;
                    setAsSound(trackIndex, soundType);
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            // The rationale dialog's OK button requests the permission with permissionRequestCode,
            // which still holds the action code set above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = (dialog) -> {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;

                };

                this.showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No rationale needed: request straight away, with the action code as request
                // code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, code);
            }

        }
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream, and, for ringtones, that the device has telephony. It
     * then hands the item, its folder and the sound type to SetRingtoneService. Each failed check
     * shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED is the string "mounted". A read-only mount fails here because
        // the file has to be written.
        if (!"mounted".equals(state)) {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {

            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else {
                    // Ringtones need a phone radio, so soundType 1 is refused when hasTelephony is
                    // false. Notification and alarm sounds are still allowed.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service reports back through the RINGTONE_SET and ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app214420.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app214420.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app214420.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the sound type into the localized word used in error toasts. Any value other than 1, 2
     * or 4 throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age allowed. It
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.action.LOAD", null, this, Audio20783_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.FILENAME", "Audio20783_playlist.json");
        loadIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over as the manager's current playlist before the SAVE intent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.action.SAVE", null, this, Audio20783_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.FILENAME", "Audio20783_playlist.json");
        Audio20783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * If the refresh item exists, its action view is expanded as a spinner and the pending flag is
     * cleared. Otherwise the flag is set so onCreateOptionsMenu can show the spinner once the item
     * is created.
     */
    private void showRefreshProgress() {
        boolean needShow = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needShow = false;
        }

        refreshProgressOn = needShow;
    }

    /**
     * Collapses the spinner when the item exists, and always clears the pending flag so a rebuilt
     * menu does not show it again.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgressOn = false;
    }

    /**
     * Stores the first fully visible row under "listIndex" in the activity's own preferences,
     * which refreshAdapter reads.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list. It is stored as 0 so
            // the restore scrolls to the top.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone, so the ringtone option stays available.
     */
    private boolean hasTelephony() {
        // PHONE_TYPE_NONE means the device has no voice radio, as on a Wi-Fi-only tablet.
        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Whether stream info should be requested for this URL (it did not fail last time)
    private boolean shouldFetchStreamInfo(String url) {
        // A null URL never fetches stream info. Only a single failed URL is remembered, so a new
        // failure replaces the old one.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and a file that exists at the path
     * the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks up the time view on first use and does nothing if the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Hands the new playlist to the service, keeping the track the service is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing changes. Without a service playlist,
        // the new playlist is handed over with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                boolean samePlaylist;
                // The activity's playlist and the service's are compared field by field through
                // ObjectUtils.equals. The same instance counts as equal without comparing.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        samePlaylist = ObjectUtils.equals(servicePlaylist.sourceType, current.sourceType)
                                && ObjectUtils.equals(servicePlaylist.playlistId, current.playlistId)
                                && ObjectUtils.equals(servicePlaylist.title, current.title)
                                && ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equals(servicePlaylist.description, current.description)
                                && ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equals(servicePlaylist.imageUrl, current.imageUrl)
                                && ObjectUtils.equals(servicePlaylist.items, current.items)
                                && ObjectUtils.equals(servicePlaylist.ownerClass, current.ownerClass);
                    } else {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = true;
                }

                // When they differ and the service's playlist matches the new one, the new
                // playlist is pointed at the service's current track, found as below.
                if (!samePlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the item at that index still
                    // matches the item the service reports as current.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.matches(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                // First pass: an item equal to the service's current item.
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so the list shows the right play or
                // pause state for the current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playMode = 1;
        }
    }

    /**
     * Checks the repeat submenu entry for the stored mode. OFF is the default, so any mode not
     * listed marks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem preparedRepeatItem = sub.findItem(repeatItemId);
                if (preparedRepeatItem != null) {
                    preparedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from startSetSoundAction. On a grant, the sound is set for the
     * remembered track. grantResults is empty when the request is interrupted, so the length is
     * checked first. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The result for code 3 uses sound type 4, following the same mapping as
                // startSetSoundAction.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including a denial.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Saves the info-dialog contents, the in-flight lookup item, the failed stream URL, menu flags
     * and status text, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing. Otherwise scrollY is not
        // written, and onCreate restores it as 0.
        if (showingTrackInfo) {
            if (infoView != null) {
                View scroller = infoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    scrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
            }

        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Called during recreation for a configuration change, after onPause has reset the flag. That
     * order lets onDestroy see true and keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the list comes from a saved file, the ad is refreshed and the list is brought up to
     * date based on the manager's last state. EXPANDED triggers a fresh expansion, and SAVED
     * reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            // Any other status leaves the current list as it is.
            PlaylistStatus status = Audio20783_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(expiredMillisecs);
            }
        }

    }

    /**
     * Undoes onStart in the opposite direction. It saves a playlist that should exist on disk,
     * cancels the cache sync, unbinds both services, unregisters the three receivers and drops
     * view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save runs only when the playlist is meant to be saved but the file is missing.
        if (playlistExpandable && !Playlist.hasSavedPlaylist(this)) {

            savePlaylist();
        }
        // cancel(true) keeps onPostExecute from touching the list after the activity stops.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // A bind still waiting for its connection is undone as well.
        if (this.audioBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }

        // The cache connection is unbound only once it has connected, because cacheBound is set in
        // onServiceConnected.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these forces the next onStart or setStatusText to look the views up again.
        titleView = null;
        seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Request 50 returns from the WRITE_SETTINGS screen. If the grant was given, the remembered
     * sound action resumes, and it may still ask for storage permission. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        final int perRequest = 50;

        if (requestCode == perRequest) {
            // The result code is not used. The grant is checked again, since the user can leave
            // the screen either way.
            if (canWriteSettings()) {

                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    startSetSoundAction(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When audio is playing and the rotation has not changed, the pause means the screen is being
     * left, so playback is stopped. A rotation keeps it going. The scroll position is saved in
     * either case.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {

                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    // lastRotation comes from onCreate, so after a rotation the new activity
                    // records the new value.
                    if (lastRotation == currentRotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }

        // configChanging is reset after every pause. onRetainCustomNonConfigurationInstance sets
        // it again only when recreation follows.
        this.saveListIndex();
        this.configChanging = false;
    }

    /**
     * -1 means no vibrant colour was found, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int vibColor, int mutedColor) {
        if (vibColor != -1) {
            this.toolbarColor = vibColor;
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The toolbar title string from R.string.Audio20783_activity_title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio20783_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Decides whether up navigation to a parent screen is offered, using the shared static helper
     * with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Leaving through home or another app stops playback unless a configuration change is in
     * progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored. Any other tap plays the
     * track.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then asks the service to play the item at that index. The service
     * must be bound and the adapter must have the item. Nothing is sent when the service is
     * missing.
     */
    private void playTrack(int index) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter's playlist, which refreshAdapter and
        // onServiceConnected keep equal to this.playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;
        // The service gets this playlist before the play intent, so TRACK_INDEX refers to the
        // right list.
        if (item != null && this.audioService != null) {

                this.audioService.setPlaylist(this.playlist);
                this.audioService.playMode = 1;
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev230101.app214420.extra.TRACK_INDEX", index);
                startService(playIntent);
                // titleView is cleared so the next status text looks the view up again.
                this.titleView = null;
                // Binding with the play intent ensures a service started here is connected.
                if (!this.audioBound) {
                    this.bindRequested = true;
                    bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }

        }

    }

    /**
     * Builds the per-track menu. The item id is the track index and the group id is the action
     * number matched in onContextItemSelected. Entries depend on the feature flags, on whether
     * this track is the one loaded in the service, and on the track's cache state.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, which setAsSound also checks.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Play, resume and pause are mutually exclusive. Play is shown when this track is not
            // current. Resume or pause is shown depending on the service state when it is. Stop is
            // added for the current track.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            // Play, resume, pause and stop as the service stands on this track.
            boolean current = isPlayingThisPlaylist() && audioService.hasTrack() && playlist.currentIndex() == index;
            if (!current) {
                menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
            } else if (audioService.isPaused()) {
                menu.add(15, index, Menu.NONE, R.string.audio_context_menu_resume);
            } else if (audioService.isPlaying()) {
                menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (current) {
                menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // The cache entries, for a cacheable track that isn't live.
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                // Without a bound cache service the status is NONE and cached is false, so
                // download entries are offered and the handlers fall back to intents.
                CacheItem.DownloadStatus status = cacheService != null ? cacheService.getCacheItem(item.url).status : CacheItem.DownloadStatus.NONE;
                boolean cached = cacheService != null && cacheService.hasFile(item.url);
                // An active download offers only cancel. A finished one offers neither download
                // entry.
                if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (!cached) {
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
                // Reset progress needs both services and a URL the cache service tracks.
                if (audioService != null && cacheService != null && cacheService.isTracked(item.url)) {
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_reset_progress);
                }
                if (cached) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Stores the text for saving in the Bundle and shows it in the track_title view, looking that
     * view up if needed.
     */
    private void setStatusText(String statusText) {

        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }

    }

    /**
     * Binds the audio and cache services if not already bound, and registers the audio, ringtone
     * and playlist receivers that onStop removes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again each start, so a preference change made while the activity
        // was stopped takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);
        this.seekBar = this.findViewById(R.id.seek_bar);
        Intent startIntent;
        // The binding goes through SoundboardService with a START action. audioConnection then
        // reads an AudioService from the binder.
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            startIntent = new Intent("com.mivorio.dev230101.app214420.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev230101.app214420.extra.PLAYER_TYPE", 1);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds only when not yet bound. onServiceConnected sets cacheBound, so a second onStart
        // before connection would bind again.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only when absent, so onStart without an intervening onStop
        // does not register it twice.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev230101.app214420.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214420.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214420.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214420.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214420.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev230101.app214420.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app214420.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Brings the cache records into line with the files on disk and with the current playback, off
     * the main thread. It returns true when any record changed, and onPostExecute then redraws the
     * list. It reads the activity's fields from the worker thread, through the activity reference
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio20783 activity;

        /**
         * With the service bound, each tracked item is checked both for file consistency and for
         * playback status. Without the service, only the files are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean dirty = false;
            if (playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because cached files only need to be read here.
                boolean storageAvailable = "mounted".equals(state) || "mounted_ro".equals(state);
                boolean isOnline = NetworkChecker.isOnline();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is on another list, AudioItem.empty() is compared instead
                    // of its current item.
                    if (sameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop stops between items once cancelled, so onStop does not wait for a
                    // full pass.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.itemAt(index);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            boolean sameTrack;
                            if (currentItem != null && audioItem.url != null && currentItem.url != null) {
                                // URLs are compared after AudioItem.normalize and ignoring case.
                                sameTrack = AudioItem.normalize(audioItem.url).equalsIgnoreCase(AudioItem.normalize(currentItem.url));
                            } else {
                                sameTrack = false;
                            }
                            // For a tracked URL: a cached flag with a missing file is cleared, and
                            // a DOWNLOADED record is flagged cached when its file exists or reset
                            // to NONE when it does not.
                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.isCached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.updateCacheFlag(audioUrl, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.updateCacheFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.DownloadStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // When online, queued downloads are started again for cacheable
                                // tracks that are not live. A PLAYING or STREAMING status left on
                                // a track that is not current becomes STOPPED.
                                if (isOnline && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                                        && (!sameList || !sameTrack)) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.DownloadStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. If neither, it is left
                            // unchanged.
                            if (sameList && sameTrack) {
                                CacheItem.DownloadStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.DownloadStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.DownloadStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.DownloadStatus.PAUSED;
                                }
                                activity.cacheService.setStatus(audioUrl, newStatus);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without the service, tracked items get only the file check. Items that are
                    // consistent or not DOWNLOADED skip the dirty mark.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.itemAt(index);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.isCached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.updateCacheFlag(audioUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.updateCacheFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.DownloadStatus.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled, since cancellation
         * means the activity has stopped.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast holds.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio20783.ringtoneAction.equals(action)) {
                Audio20783.ringtoneErrorAction.equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED adopts the playlist, applies the stored
     * repeat and shuffle modes, syncs it into the service, rebinds the list and saves it.
     * NOT_LOADED falls back to expanding from resources. EXPANDED does the same as LOADED without
     * the save, then hides the spinner. An ERROR_EXPANDING status also hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is worked out before the playlist is replaced, so it compares the
                // service's list with the old one. A service without a playlist also qualifies.
                boolean shouldPlay = Audio20783.this.audioService != null && (Audio20783.this.audioService.getPlaylist() == null || Audio20783.this.audioService.getPlaylist().matches(Audio20783.this.playlist));

                Playlist.RepeatMode repeatMode = Audio20783.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio20783.this.currentShuffleMode();
                // The manager hands over the result through its static current playlist, not
                // through the intent.
                Playlist loaded = Audio20783_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                        Audio20783.this.playlist = loaded;
                        Audio20783.this.playlist.repeatMode = repeatMode;
                        Audio20783.this.playlist.shuffleMode = shuffleMode;

                    Audio20783.this.syncServicePlaylist(Audio20783.this.playlist);

                    Audio20783.this.refreshAdapter();

                    // Saving after a load goes through SAVE with this playlist, and the manager
                    // replies with PLAYLIST_SAVED.
                    Audio20783.this.savePlaylist();
                    if (shouldPlay) {
                        Audio20783.this.audioService.setPlaylist(Audio20783.this.playlist);
                        Audio20783.this.audioService.playMode = 1;
                    }
                }
            } else {
                // Nothing could be loaded, so the playlist is rebuilt from resources.
                if ("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio20783.this.refreshPlaylist();
                    return;
                }

                // Expansion ends the refresh, so the spinner is hidden even when no playlist came
                // back.
                if ("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean shouldPlay = Audio20783.this.audioService != null && (Audio20783.this.audioService.getPlaylist() == null || Audio20783.this.audioService.getPlaylist().matches(Audio20783.this.playlist));

                    Playlist.RepeatMode repeatMode = Audio20783.this.currentRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio20783.this.currentShuffleMode();
                    Playlist loaded = Audio20783_PlaylistManager.getCurrentPlaylist();
                    if (loaded != null) {

                        Audio20783.this.playlist = loaded;
                        Audio20783.this.playlist.repeatMode = repeatMode;
                        Audio20783.this.playlist.shuffleMode = shuffleMode;

                        Audio20783.this.syncServicePlaylist(Audio20783.this.playlist);
                        Audio20783.this.refreshAdapter();
                        if (shouldPlay) {
                            Audio20783.this.audioService.setPlaylist(Audio20783.this.playlist);
                            Audio20783.this.audioService.playMode = 1;
                        }
                    }

                    Audio20783.this.hideRefreshProgress();
                    return;
                } else {
                    // No action needed once the manager confirms the save.
                    if ("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        return;
                    }

                    // The status arrives as an enum name in the STATUS extra. A missing extra is
                    // ignored.
                    if ("com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String stringStatus = intent.getStringExtra("com.mivorio.dev230101.app214420.PlaylistManager.extra.STATUS");
                        if (stringStatus == null) {
                            return;
                        }

                        // PlaylistStatus.valueOf throws IllegalArgumentException for a string that
                        // is not one of its constant names.
                        PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                        switch (status) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Audio20783.this.hideRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the seek bar, current time, list and status text from the audio service's
     * broadcasts. Broadcasts are ignored while the service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also covers an unbound service, because isPlayingThisPlaylist needs audioService.
            if (!Audio20783.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev230101.app214420.broadcast.STATE_CHANGED".equals(action)) {

                // While playing, the bar spans the track and progressUpdater ticks its position.
                if (AudioService.State.PLAYING.name().equals(intent.getStringExtra("com.mivorio.dev230101.app214420.extra.STATE")) && Audio20783.this.seekBar != null) {
                    // The bar's maximum is the track duration, so the positions sent later fit its
                    // range.
                    Audio20783.this.seekBar.setMax(Audio20783.this.audioService.getDuration());
                    // Removing before posting keeps a single progressUpdater chain when several
                    // PLAYING broadcasts arrive.
                    Audio20783.this.seekBar.removeCallbacks(Audio20783.this.progressUpdater);
                    Audio20783.this.seekBar.post(Audio20783.this.progressUpdater);
                }
                intent.getIntExtra("com.mivorio.dev230101.app214420.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio20783.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev230101.app214420.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position arrives in the broadcast, and TimeFormatter turns it into the
                // time label.
                if (Audio20783.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev230101.app214420.extra.SEEK_POSITION", 0);
                    Audio20783.this.seekBar.setProgress(position);
                    Audio20783.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev230101.app214420.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev230101.app214420.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev230101.app214420.broadcast.ERROR".equals(action)) {
                // Error messages replace the status text and are kept for saving in the Bundle.
                String message = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio20783.this.setStatusText(message);
                }
            }

        }
    }

    /**
     * When the service already holds a non-empty playlist matching this one, the activity adopts
     * the service's instance so its index and state carry over. When the service has no playlist
     * or an empty one, it receives this playlist. A non-matching list is left alone. A pending
     * auto-play or reload then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. bindRequested stays set, so onStart does not bind again
            // until onStop has unbound.
            audioBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // ServiceBinder holds its service through a reference, and get() may return null. The
            // playlist work below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // Non-empty means the service is already serving a list that may be this one.
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.matches(currentList)) {
                        playlist = currentList;
                        audioService.playMode = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this one, in playMode 1
                    // with autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.playMode = 1;
                    audioService.setAutoPlay(false);
                }

                // Auto-play wins over a pending reload, and both are cleared once handled.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
        }
    };

    /**
     * Moves the cache service onto the shared "audio_cache.dat" file, then merges this activity's
     * own "Audio20783_cache.dat" into it if that file exists. Finally it starts CacheSyncTask to
     * check the records against disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The service reference is kept. Only the bound flag and pendingInfoTask are cleared.
            cacheBound = false;
            pendingInfoTask = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Read from the binder's reference, as in audioConnection.
            cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
            cacheBound = true;
            // If a map from another non-empty file is loaded, it is registered and saved under
            // that file before the switch. The boolean passed to setCurrentFile differs between
            // the branches.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                        if (cacheService.currentFile != null && cacheService.currentFile.length() > 0) {
                            AudioCacheService.registerCacheMap(cacheService.currentFile, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.setCurrentFile("audio_cache.dat", false);
                        } else {
                            cacheService.setCurrentFile("audio_cache.dat", true);
                        }
                    }
                } else {
                    cacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // AudioCacheLoader merges this file's records into the current map and, with
            // MERGE_AND_DELETE, removes the file afterwards.
            if ("Audio20783_cache.dat".length() > 0 &&
                    !AudioCacheService.isNotFound(cacheService, "Audio20783_cache.dat") && !"Audio20783_cache.dat".equals(cacheService.currentFile)) {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev230101.app214420.extra.FILENAME", "Audio20783_cache.dat");
                loadIntent.putExtra("com.mivorio.dev230101.app214420.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }

            // A new sync task starts on every connection. onStop cancels the one referenced here.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio20783.this;
            syncTask.execute();
        }
    };

    /**
     * Each tick alternates the current-time view between visible and invisible. Ticks do nothing
     * until the view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (Audio20783.this.currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * Updates the seek bar and time label from the service's position, and posts itself again one
     * second later while the service is playing. It stops once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {

                    int position = audioService.getPosition();
                    // A position of -1 is written to the bar as it is, while the label shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The next tick is queued only while playing. STATE_CHANGED restarts the chain
                    // when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

    };

    /**
     * Fills the dialog fields for a live stream. With real stream info, the title gains the
     * station name after a blank line, and the stream block lists status, current and total
     * listeners, peak, maximum and bitrate, one per line. Without it, only the title and
     * description are set. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String nl = System.getProperty("line.separator");
        String desc;
        // StreamInfo.empty() is compared by identity, so only that exact object is treated as no
        // info.
        if (info != null && info != StreamInfo.empty()) {
            // An empty station name leaves the plain playlist title.
            trackTitle = info.getName().length() > 0 ? (item.title + nl + nl + info.getName()) : item.title;
            desc = getString(info.online != 0 ? R.string.metadata_status_online : R.string
                    .metadata_status_offline);
            desc = desc + nl;
            desc += getString(R.string.metadata_current_listeners, info.currentListeners, info
                    .totalListeners);
            desc += nl;
            desc += getString(R.string.metadata_peak_listeners, info.peakListeners);
            desc += nl;
            desc += getString(R.string.metadata_max_listeners, info.maxListeners);
            desc += nl;
            desc += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // The stream block is emptied, so onPrepareDialog hides it.
            trackTitle = item.title;
            desc = "";
        }

        // The stream block is also where fillTrackInfo(item, null) empties it after a failed asset
        // read.
        trackShoutcast = desc;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called by the stream task's listener and for streams whose info is skipped. The task state
     * is cleared straight away, and the dialog swap is posted to the main thread: remove progress
     * dialog 3, fill the fields, show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post( () -> {
                removeDialog(3);
                fillTrackInfo(item, info);
                scrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // Runs after the dialog is shown. lastBadHtml was already set by the listener on
                // failure.
                shouldFetchStreamInfo(item.url);
            });
        }

    }
}
