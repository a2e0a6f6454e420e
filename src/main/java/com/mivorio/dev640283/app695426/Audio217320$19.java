package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217320$19
    implements Runnable
{

    Audio217320$19(Audio217320 audio217320)
    {
        owner = audio217320;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio217320 owner;
}
