/*
 * Fills the outer activity's track fields for one item once its tags have been read, then opens
 * track-info dialog 2. The item is held because the callback is given only the metadata.
 */
package com.mivorio.dev230101.app214420;

final class Audio20783_TrackMetadataCallback implements TrackMetadataCallback
{
	final AudioItem item;

	Audio20783_TrackMetadataCallback(Audio20783 audio20783, AudioItem audioitem)
    {
        outer = audio20783;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata)
    {
        // Dismisses the progress UI before filling in the fields.
        outer.removeDialog(3);
        outer.hideRefreshProgress();
        outer.trackTitle = item.title;
        // Without metadata the artist, album and year are blanked, so nothing is left over from
        // the previous track.
        if(metadata != null)
        {
            // Each tag is stored as the metadata holds it, with no check for empty values.
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Cleared because this path has no stream info to put there, so no Shoutcast text carries
        // over from an earlier lookup.
        outer.trackShoutcast = "";
        // Title and description always come from the item itself.
        outer.trackDescription = item.description;
        outer.refreshAdapter();
        // Set before the playlist refresh and the dialog, so both already find track info marked
        // as showing.
        outer.showingTrackInfo = true;
        outer.refreshPlaylist();
        // Shown last so the dialog reads the fields set above.
        outer.showDialog(2);
    }

    final Audio20783 outer;
}
