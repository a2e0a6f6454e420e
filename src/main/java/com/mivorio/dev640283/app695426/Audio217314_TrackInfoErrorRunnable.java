/*
 * Clears dialog 3 and reports in a long toast that track info was unavailable, without changing
 * any info field or flag on the activity.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217314_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio217314 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio217314_TrackInfoErrorRunnable(Audio217314 activity)
    {
        this.activity = activity;
    }
}
