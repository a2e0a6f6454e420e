/*
 * Runnable that fills the owner's track info fields from the item alone, blanking artist, album,
 * year and shoutcast, and then shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoApplier implements Runnable {

	final Audio217306 owner;
	
	final AudioItem item;

	TrackInfoApplier(Audio217306 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display steps as TrackInfoResultListener but with no lookup result.
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Set before showDialog(2), so the flag is already true when the dialog is requested.
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}
}
