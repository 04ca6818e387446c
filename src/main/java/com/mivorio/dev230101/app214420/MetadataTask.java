/*
 * Declares the base for background metadata reads and a helper that passes a TrackMetadata's
 * fields to a Listener, or four nulls when nothing was found.
 */
package com.mivorio.dev230101.app214420;

import android.os.AsyncTask;

/**
 * A background read of a track's information, P being what it reads from and R what it finds.
 * The screen keeps the running one so it can cancel it.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a track's tags on the main thread; all are null when they could not be read. */
    interface Listener {
        void onMetadata(String title, String album, String artist, String year);
    }

    /** Hands the tags read to the listener, all null when they could not be read. */
    static void deliver(Listener listener, TrackMetadata metadata) {
        // A null result still calls the listener once, so it always hears back.
        if (metadata != null) {
            listener.onMetadata(metadata.title, metadata.album, metadata.artist, metadata.year);
        } else {
            listener.onMetadata(null, null, null, null);
        }
    }
}
