/*
 * Tracks are built from playlist JSON by fromJson, passed between components as Parcels and
 * compared in two ways. equals wants every field alike, while the static matches treats two items
 * as one track when their normalized addresses agree. album, artist and year start empty and are
 * filled later, for instance from asset tags by AudioService.readTags. Source decides whether a
 * track's address shows, whether it can be cached and whether it is opened from assets.
 */
package com.mivorio.dev230101.app214420;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. For an asset the url is the file name inside the playlist's asset
 * folder; otherwise it is the address to play from.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The lower-case name is the type string of the track_types arrays.
     */
    public enum Source {
        /**
         * The constant names are what toJson, the Parcel and fromType store and read, so renaming
         * one breaks items already saved.
         */
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            // Blanks and case are ignored, so " live " gives LIVE; any other word throws
            // IllegalArgumentException. Locale.US keeps the upper-casing the same whatever the
            // device language is.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    public Source source;

    /**
     * The tag fields start empty, never null.
     */
    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
        album = "";
        artist = "";
        year = "";
    }

    /**
     * An item that stands for no track: every text is empty, so it matches no real track.
     */
    public static AudioItem empty() {
        // Being an asset, it shows no address and cannot be cached.
        return new AudioItem("", "", "", Source.ASSET);
    }

    /**
     * Assets are named by their file alone, so only other tracks show their address.
     */
    public boolean showsUrl() {
        return source != Source.ASSET;
    }

    /**
     * Only a remote file can be downloaded and kept; a live stream has no end.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Two items are the same track when their normalized addresses match, ignoring case.
     */
    public static boolean matches(AudioItem a, AudioItem b) {
        // A null item or address never matches, not even another null.
        return (a != null) && (b != null) && (a.url != null) && (b.url != null)
                && normalize(a.url).equalsIgnoreCase(normalize(b.url));
    }

    /**
     * Drops surrounding blanks, a "#fragment" and trailing slashes, which do not change the track
     * an address points to. For example " http://host/a.ogg/#t " gives "http://host/a.ogg".
     */
    public static String normalize(String url) {
        // A null url throws NullPointerException here; matches checks for null first.
        String normalized = url.trim();
        int hash = normalized.indexOf('#');
        // Everything from the first '#' on is dropped, even a '#' inside the path.
        if (hash != -1) {
            normalized = normalized.substring(0, hash);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("album", album);
        json.put("artist", artist);
        json.put("year", year);
        json.put("url", url);
        json.put("description", description);
        // Stored by name and read back with the case-sensitive valueOf, unlike the forgiving
        // fromType.
        json.put("source", source.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // url and source are required and throw JSONException when missing; the text fields fall
        // back to the empty string through optString.
        AudioItem item = new AudioItem(json.getString("url"), json.optString("title"),
                json.optString("description"), Source.valueOf(json.getString("source")));
        item.album = json.optString("album");
        item.artist = json.optString("artist");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // The tags count too: two items for the same address with different titles are not equal,
        // though matches calls them the same track.
        return ObjectUtils.equals(title, item.title) && ObjectUtils.equals(album, item.album)
                && ObjectUtils.equals(artist, item.artist) && ObjectUtils.equals(year, item.year)
                && ObjectUtils.equals(url, item.url) && ObjectUtils.equals(description, item.description)
                && (source == item.source);
    }

    @Override
    public int hashCode() {
        // Uses url alone, so equal items always share a hash; the url is taken exactly as stored,
        // not normalized or case-folded as in matches.
        return (url != null) ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads the fields back in this order (url, title, description, source, album,
        // artist, year), so both must change together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first four strings are read in the
            // order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
