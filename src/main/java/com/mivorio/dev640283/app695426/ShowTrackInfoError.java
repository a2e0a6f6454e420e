/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {

	final Audio217306 owner;
	
	ShowTrackInfoError(Audio217306 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
