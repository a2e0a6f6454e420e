/*
 * Drops dialog 3 and shows a long failure toast when track info could not be fetched, leaving the
 * activity's info fields untouched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217311_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio217311 audio;

    Audio217311_TrackInfoErrorRunnable(Audio217311 audio217311)
    {
        audio = audio217311;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
