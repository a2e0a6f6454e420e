/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class Audio217319_TrackInfoErrorRunnable implements Runnable {
	final Audio217319 owner;
	
	Audio217319_TrackInfoErrorRunnable(Audio217319 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
