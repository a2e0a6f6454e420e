/*
 * Removes dialog 3 and shows a long toast that track info was unavailable, while the owner's info
 * fields and pending flag stay unchanged.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217320_TrackInfoErrorRunnable
    implements Runnable
{

    Audio217320_TrackInfoErrorRunnable(Audio217320 audio217320)
    {
        owner = audio217320;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio217320 owner;
}
