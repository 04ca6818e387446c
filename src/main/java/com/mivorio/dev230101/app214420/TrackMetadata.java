/*
 * Copies four tags out of a MediaMetadataRetriever into plain fields.
 */
package com.mivorio.dev230101.app214420;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags, null where the track has none.
 */
final class TrackMetadata {

    final String title;
    final String album;
    final String artist;
    final String year;

    /** Reads the tags of the source the retriever was given. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
