/*
 * Removes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio217303 activity;

	TrackInfoErrorRunnable(Audio217303 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
