/*
 * Lets a Shoutcast lookup's result be shown against the item it was started for, since the
 * callbacks themselves receive only the stream info or an error.
 */
package com.mivorio.dev230101.app214420;

/**
 * Receives the result of a Shoutcast fetch for one item and passes it to the outer activity.
 */
final class Audio20783_StreamInfoListener implements StreamInfoTask.Listener
{
	/**
	 * Kept because onStreamInfo is given only the stream info, not the item it belongs to.
	 */
	final AudioItem item;

	Audio20783_StreamInfoListener(Audio20783 audio20783, AudioItem audioitem)
    {
        outer = audio20783;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 keep the error text in lastBadHtml; every other code is ignored.
        switch(i)
        {
        default:
            break;

        case -3: 
        case -1: 
            // The text is only stored here; nothing in this listener shows it or tells the user.
            outer.lastBadHtml = s;
            return;
        }
    }

    final Audio20783 outer;
}
