/*
 * Callback that receives a track's tags once they have been read.
 */
package com.mivorio.dev230101.app214420;

interface TrackMetadataCallback {

    /** Gets null when the track's tags could not be read. */
    void onTrackMetadata(TrackMetadata metadata);
}
