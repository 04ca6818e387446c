/*
 * Holds a list of AudioItems with its modes and a play order, and moves through it: next and
 * previous shift position inside playOrder, while currentIndex and currentItem map that position
 * back to an item. Lists come from Builder for an activity's resource arrays, from Expander on a
 * worker thread, or from a Store whose load() succeeded, passed to the Playlist(Store, Context)
 * constructor; Store(Playlist).write saves one. The only state lists share is the static Random
 * used for shuffling, made on first use by ensureInitialized.
 */
package com.mivorio.dev230101.app214420;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor. The cursor, position, indexes playOrder, which lists
 * the item indexes in the order they play: in item order when sequential, mixed when shuffled.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL lists are built by the app through a Builder; EXPANDED ones by an Expander.
     */
    public enum SourceType { MANUAL, EXPANDED }

    /**
     * MANUAL is a step the user asks for; AUTOMATIC follows the end of a track, so it honours
     * ONE_TRACK.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * The saved playlist, in the app's private files.
     */
    static final String SAVED_FILE = "Audio20783_playlist.json";

    /**
     * Mixes shuffled play orders; made on first use.
     */
    private static Random random;

    public String playlistId;
    public String title;
    /**
     * The asset folder of the list's asset tracks: the part of playlistId before its first "/".
     */
    public String folder;
    public String description;
    public String imageUrl;
    public List<AudioItem> items;
    /**
     * Index into playOrder of the current track, or -1 when there is none.
     */
    public int position;
    public int[] playOrder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public SourceType sourceType;
    /**
     * Class name of the activity the list belongs to.
     */
    public String ownerClass;
    /**
     * The state of the service playing this list, kept up to date by that service.
     */
    public AudioService.State playbackState;

    private Playlist(String playlistId, String title, List<AudioItem> items, ShuffleMode shuffleMode) {
        this.playlistId = playlistId;
        this.title = title;
        this.items = items;
        this.shuffleMode = shuffleMode;
        folder = folderOf(playlistId);
        playOrder = order(items.size(), shuffleMode);
        // A new list has no current track; its first next() or previous() moves to position 0.
        position = -1;
        playbackState = AudioService.State.STOPPED;
    }

    /**
     * Rebuilds a list from a loaded store. The title is not saved: it is the app's label, read
     * anew so that it follows the device's language.
     */
    public Playlist(Store store, Context context) throws IOException {
        // Needs a store whose load() succeeded; json is set nowhere else, so an unloaded store
        // leaves it null.
        JSONObject json = store.json;
        try {
            playlistId = json.getString("playlistId");
            title = labelOf(context);
            folder = folderOf(playlistId);
            // optString falls back to null for a missing key, which is how write stores a null
            // field, since JSONObject.put with a null value removes the key.
            description = json.optString("description", null);
            imageUrl = json.optString("imageUrl", null);
            ownerClass = json.optString("ownerClass", null);
            // valueOf throws IllegalArgumentException for a name that is not a constant, which the
            // catch below turns into an IOException along with any missing key.
            sourceType = SourceType.valueOf(json.getString("sourceType"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray savedItems = json.getJSONArray("items");
            items = new ArrayList<>();
            for (int n = 0; n < savedItems.length(); n++) {
                items.add(AudioItem.fromJson(savedItems.getJSONObject(n)));
            }
            // The saved order is restored rather than rebuilt, so a shuffled list resumes in the
            // same order at the same position.
            JSONArray savedOrder = json.getJSONArray("playOrder");
            playOrder = new int[savedOrder.length()];
            for (int n = 0; n < playOrder.length; n++) {
                playOrder[n] = savedOrder.getInt(n);
            }
            position = json.getInt("position");
            // The playback state is not saved, so a loaded list always starts STOPPED.
            playbackState = AudioService.State.STOPPED;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist " + playlistId, e);
        }
    }

    public static boolean hasSavedPlaylist(Context context) {
        // getFileStreamPath resolves the name inside the app's private files directory, where
        // openFileInput reads it.
        return context.getFileStreamPath(SAVED_FILE).exists();
    }

    /**
     * Makes the random source that shuffled play orders are mixed with.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    private static String folderOf(String playlistId) {
        // Example: "rock/live" gives "rock"; "rock" and "/live" both give the empty string, since
        // a slash at index 0 is not taken as a folder.
        int slash = playlistId.indexOf('/');
        return (slash > 0) ? playlistId.substring(0, slash) : "";
    }

    private static String labelOf(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Item indexes in play order: 0 to size - 1, mixed for SHUFFLE.
     */
    private static int[] order(int size, ShuffleMode shuffleMode) {
        // Starts as the identity order, so SEQUENTIAL plays items 0, 1, 2 and so on.
        int[] order = new int[size];
        for (int n = 0; n < size; n++) {
            order[n] = n;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            // A Fisher-Yates shuffle: each step swaps slot n with a random slot from 0 to n.
            // Example, size 3: n=2 swaps with a slot from 0 to 2, then n=1 with a slot from 0 to
            // 1, so each of the six orders is equally likely. Sizes 0 and 1 skip the loop.
            for (int n = size - 1; n > 0; n--) {
                int other = random.nextInt(n + 1);
                int index = order[n];
                order[n] = order[other];
                order[other] = index;
            }
        }
        return order;
    }

    private static AudioItem itemFrom(String[] files, String[] titles, String[] descriptions, String[] types, int index) {
        // Each array must be at least as long as files; a shorter one throws
        // ArrayIndexOutOfBoundsException at the first index it lacks.
        return new AudioItem(files[index], titles[index], descriptions[index], AudioItem.Source.fromType(types[index]));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * A track is available when the index is in the list and the track has an address to play.
     */
    public boolean isAvailable(int index) {
        // An index outside the list yields a null url, so it is unavailable, as is an item with an
        // empty address.
        String url = urlAt(index);
        return (url != null) && (url.length() > 0);
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return (item != null) ? item.url : null;
    }

    /**
     * Lists match when they have the same id, whichever copy of it they are.
     */
    public boolean matches(Playlist other) {
        return (other != null) && (playlistId != null) && playlistId.equals(other.playlistId);
    }

    public int currentIndex() {
        // Returns an item index, not a play position. Example: playOrder {2, 0, 1} with position 0
        // gives 2; position -1, or one at or past the end of the order, gives -1.
        return ((position >= 0) && (position < playOrder.length)) ? playOrder[position] : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex());
    }

    /**
     * An index outside the list leaves no current track.
     */
    public void setCurrentIndex(int index) {
        position = -1;
        // Searches the order for the item. Example: playOrder {2, 0, 1} and index 0 set position
        // to 1.
        for (int n = 0; n < playOrder.length; n++) {
            if (playOrder[n] == index) {
                position = n;
                break;
            }
        }
    }

    /**
     * Moves to the track after the current one, or to the first when there is none. After the
     * last it goes back to the first unless repeat is OFF. An AUTOMATIC step stays on the track
     * with ONE_TRACK. Returns false when there is no track to go to.
     */
    public boolean next(AdvanceMode mode) {
        if (playOrder.length == 0) {
            return false;
        }
        // The no-track case is handled first, so even an AUTOMATIC step with ONE_TRACK starts at
        // the first track.
        if (position == -1) {
            position = 0;
        } else if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        } else if (position + 1 < playOrder.length) {
            position++;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            position = 0;
        }
        return true;
    }

    /**
     * Moves to the track before the current one, or to the first when there is none. Before the
     * first it goes to the last unless repeat is OFF. Returns false when there is no track to go
     * to.
     */
    public boolean previous() {
        if (playOrder.length == 0) {
            return false;
        }
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            position = playOrder.length - 1;
        }
        return true;
    }

    /**
     * Builds a list for an activity, with no tracks or with the tracks of its resource arrays.
     */
    public static class Builder {
        /**
         * EMPTY, the default, builds a list with no tracks even if setResources was called.
         */
        public enum LoadMode { EMPTY, FROM_RESOURCES }

        public String playlistId;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public LoadMode loadMode = LoadMode.EMPTY;

        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(Context context) {
            title = labelOf(context);
        }

        /**
         * The four arrays are matched by position: file (an asset name or an address), title,
         * description and type ("asset", "remote" or "live").
         */
        public void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            // FROM_RESOURCES needs setResources first; with files unset, the loop fails on a null
            // array.
            if (loadMode == LoadMode.FROM_RESOURCES) {
                for (int n = 0; n < files.length; n++) {
                    items.add(itemFrom(files, titles, descriptions, types, n));
                }
            }
            // The play order is made here from shuffleMode, so that must be set before build; the
            // other modes are copied after because the constructor does not take them.
            Playlist playlist = new Playlist(playlistId, title, items, shuffleMode);
            playlist.sourceType = sourceType;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            return playlist;
        }
    }

    /**
     * The saved form of a list: a JSON file in the app's private files.
     */
    public static class Store {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that CANCELLED, set from another thread, is seen by a load running on a
         * worker thread.
         */
        public volatile State state;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long savedTime;

        private final Playlist playlist;
        /**
         * Set only by a successful load and read by the Playlist(Store, Context) constructor.
         */
        private JSONObject json;

        /**
         * A store to load into.
         */
        public Store() {
            playlist = null;
            state = State.IDLE;
        }

        /**
         * A store that writes the given list.
         */
        public Store(Playlist playlist) {
            this.playlist = playlist;
            state = State.IDLE;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a cancel while reading stops it, leaving the state CANCELLED. Throws
         * FileNotFoundException when there is no such file, and an IOException (state FAILED)
         * when it cannot be read.
         */
        public void load(Context context, String fileName) throws IOException {
            // A store cancelled before it starts reads nothing and keeps the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            // A missing file, a FileNotFoundException from openFileInput, lands in this catch too,
            // so it also sets FAILED before it is rethrown.
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                // Cancel is checked before each read, so at most one more 4096-char chunk is read
                // after it.
                while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Partial text from a cancelled read is never parsed; json keeps whatever it held
            // before.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without savedTime fails here and is reported as unreadable.
                savedTime = json.getLong("savedTime");
                state = State.LOADED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        /**
         * Writes the list as JSON in UTF-8, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // Stamped before the JSON is built, so savedTime changes even when the write then
            // fails.
            savedTime = System.currentTimeMillis();
            try {
                JSONObject saved = new JSONObject();
                saved.put("savedTime", savedTime);
                saved.put("playlistId", playlist.playlistId);
                // A null description, imageUrl or ownerClass removes the key, so load reads it
                // back as null.
                saved.put("description", playlist.description);
                saved.put("imageUrl", playlist.imageUrl);
                saved.put("ownerClass", playlist.ownerClass);
                // sourceType, repeatMode and shuffleMode must be set, otherwise name() throws
                // NullPointerException; Builder and Expander always set them.
                saved.put("sourceType", playlist.sourceType.name());
                saved.put("repeatMode", playlist.repeatMode.name());
                saved.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray savedItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    savedItems.put(item.toJson());
                }
                saved.put("items", savedItems);
                JSONArray savedOrder = new JSONArray();
                for (int index : playlist.playOrder) {
                    savedOrder.put(index);
                }
                saved.put("playOrder", savedOrder);
                // Saved as it is, so -1 comes back on load as no current track.
                saved.put("position", playlist.position);
                // The caller owns out; it is neither flushed nor closed here.
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + playlist.playlistId, e);
            }
        }
    }

    /**
     * Rebuilds a list from resource arrays on a worker thread, keeping the place and modes of the
     * list it replaces. cancel() may come from another thread and stops it between tracks.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile because cancel() and isCancelled() are called from different threads.
         */
        public volatile State state = State.PENDING;
        /**
         * The defaults describe a fresh list: no current track, no repeat, sequential order.
         */
        public int position = -1;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /**
         * Kept when it still fits the new number of tracks; otherwise a new order is made.
         */
        public int[] playOrder;

        private final String playlistId;
        private final String title;
        private Playlist playlist;

        public Expander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Builds the list from the four arrays, matched by position as in Builder.setResources.
         * Returns this expander, whose getPlaylist() then holds the list, or null if cancelled.
         */
        public Expander expand(String[] files, String[] titles, String[] descs, String[] types) {
            // Checking and setting RUNNING under the lock means a cancel either stops the run here
            // or is caught at a later check.
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                state = State.RUNNING;
            }
            List<AudioItem> items = new ArrayList<>();
            for (int n = 0; n < files.length; n++) {
                // Checked before each track; a cancel returns with playlist still unset.
                if (isCancelled()) {
                    return this;
                }
                items.add(itemFrom(files, titles, descs, types, n));
            }
            // The constructor already makes a fresh order from shuffleMode; a saved order replaces
            // it below only when its length matches. Example: a saved order of 5 is kept for 5
            // tracks and dropped for 6.
            Playlist expanded = new Playlist(playlistId, title, items, shuffleMode);
            expanded.sourceType = SourceType.EXPANDED;
            expanded.repeatMode = repeatMode;
            if ((playOrder != null) && (playOrder.length == items.size())) {
                expanded.playOrder = playOrder;
            }
            // A position of -1 passes through; a position past the new order is dropped, leaving
            // the constructor's -1. Example: position 4 with 3 tracks gives -1.
            if (position < expanded.playOrder.length) {
                expanded.position = position;
            }
            // The final check and publish share the lock with cancel(), so the run ends either
            // DONE with a list or CANCELLED with none.
            synchronized (this) {
                if (!isCancelled()) {
                    playlist = expanded;
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * Null until expand ends in DONE.
         */
        public Playlist getPlaylist() {
            return playlist;
        }
    }
}
