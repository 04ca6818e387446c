/*
 * Reports on the outer activity that track info could not be had, holding only that activity,
 * which it needs both to remove its dialog and as the toast's Context.
 */
package com.mivorio.dev230101.app214420;

import android.widget.Toast;

final class Audio20783_TrackInfoErrorToast implements Runnable
{

    Audio20783_TrackInfoErrorToast(Audio20783 audio20783)
    {
        outer = audio20783;
    }

    @Override
    public final void run()
    {
        // Dismisses the progress dialog before a long toast reports the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio20783 outer;
}
