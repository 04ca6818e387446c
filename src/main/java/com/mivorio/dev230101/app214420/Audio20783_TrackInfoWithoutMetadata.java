/*
 * Opens the track-info dialog for an item whose tags are not read, so every field comes from the
 * item or is blanked.
 */
package com.mivorio.dev230101.app214420;

final class Audio20783_TrackInfoWithoutMetadata implements Runnable
{
	final AudioItem item;

	Audio20783_TrackInfoWithoutMetadata(Audio20783 audio20783, AudioItem audioitem)
    {
        outer = audio20783;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as a metadata callback with no metadata: only the item's title and
        // description are kept.
        outer.removeDialog(3);
        outer.hideRefreshProgress();
        // Here the playlist is refreshed before the fields are set, whereas the metadata callback
        // refreshes it after them.
        outer.refreshPlaylist();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshAdapter();
        outer.showingTrackInfo = true;
        // Shown last, so dialog 2 reads the fields set above.
        outer.showDialog(2);
    }

    final Audio20783 outer;
}
