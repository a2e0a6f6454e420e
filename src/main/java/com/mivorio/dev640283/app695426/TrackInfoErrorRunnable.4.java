/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio217313 owner) {
		this.owner = owner;
	}

	private final Audio217313 owner;

	@Override
	public final void run() {
							    		
		owner.removeDialog(3); // progress dialog
	    Toast.makeText(
	    		owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();   		    		
	}
}
