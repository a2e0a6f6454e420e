/*
 * Runnable that fills the owner's track fields from the AudioItem alone, sets artist, album, year
 * and shoutcast to empty strings, then shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoFallback implements Runnable {
	final private Audio217316 owner;
	final private AudioItem item;
	
	TrackInfoFallback(Audio217316 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.cancelProgressDialogTask();
		owner.redrawPlayerIfActive();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showAlbumArt();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
