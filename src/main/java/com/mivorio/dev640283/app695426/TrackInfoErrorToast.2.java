/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	private final Audio217316 owner;
	
	TrackInfoErrorToast(Audio217316 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
