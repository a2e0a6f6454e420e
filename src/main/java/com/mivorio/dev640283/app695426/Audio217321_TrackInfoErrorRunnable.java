package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217321_TrackInfoErrorRunnable implements Runnable {
	final Audio217321 this$0;
	
	Audio217321_TrackInfoErrorRunnable(Audio217321 paramAudio217321) {
		this.this$0 = paramAudio217321;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure in a toast with duration 1, the long length.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
