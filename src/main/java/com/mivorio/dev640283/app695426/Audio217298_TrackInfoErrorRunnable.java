/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217298_TrackInfoErrorRunnable implements Runnable {
    Audio217298_TrackInfoErrorRunnable(Audio217298 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio217298 outer;
}
