/*
 * Runnable that closes one of the owner's dialogs and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	TrackInfoErrorToast(Audio217308 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio217308 owner;
}
