/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217305_TrackInfoErrorRunnable implements Runnable {
    final Audio217305 activity;
	
    Audio217305_TrackInfoErrorRunnable(Audio217305 arg1) {
      activity = arg1;
    }
    
    @Override
    public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
