/*
 * Reads an asset track's tags off the main thread and passes the resulting TrackMetadata to the
 * listener through deliver in onPostExecute. The result is null when the retriever rejects the
 * file. The asset descriptor is always closed before the result is handed on.
 */
package com.mivorio.dev230101.app214420;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, then closes the asset.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {

    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read. The task owns it and closes it in the finally block,
        // whether or not the read succeeded.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine the retriever to this asset's slice of the descriptor,
            // which can point into the larger packed file that holds the asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException, as setDataSource throws for a source it cannot read, yields
            // null, and onPostExecute still delivers that null to the listener.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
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
