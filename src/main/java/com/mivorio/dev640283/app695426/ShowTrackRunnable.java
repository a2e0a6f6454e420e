/*
 * Shows the track info dialog built from the item alone, with artist, album, year and shoutcast
 * blank, after the progress dialog is closed.
 */
package com.mivorio.dev640283.app695426;

final class ShowTrackRunnable implements Runnable {
	ShowTrackRunnable(Audio217313 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio217313 owner;
	private final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3); // progress dialog
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;		
    	// The flag and fields are set before showDialog(2) is called.
    	owner.showingTrackInfo = true;
    	owner.showDialog(2); // track info dialog
	}
}
