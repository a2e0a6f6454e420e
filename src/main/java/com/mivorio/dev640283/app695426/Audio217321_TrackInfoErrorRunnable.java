package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217321_TrackInfoErrorRunnable implements Runnable {
	final Audio217321 activity;
	
	Audio217321_TrackInfoErrorRunnable(Audio217321 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure in a long toast.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
