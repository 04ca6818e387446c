/*
 * Runs a MediaMetadataRetriever on a remote URL in the background and hands the tags, or null on
 * failure, to the listener on the main thread.
 */
package com.mivorio.dev230101.app214420;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
final class UrlMetadataTask extends MetadataTask<String, TrackMetadata> {

    private final Listener listener;

    UrlMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a header map selects the overload meant for network URLs; it sends no extra
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the native retriever is always freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        deliver(listener, metadata);
    }
}
