/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track information
 * could not be obtained.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio217302 owner;

    TrackInfoErrorRunnable(Audio217302 audio217302) {
        owner = audio217302;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
