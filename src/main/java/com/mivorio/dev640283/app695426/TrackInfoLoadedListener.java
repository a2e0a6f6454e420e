/*
 * Listener that, once track info arrives, fills the owner's track fields from the AudioItem and
 * the TrackInfo, then redraws the player and shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final private Audio217316 owner;
	final private AudioItem item;
	
	TrackInfoLoadedListener(Audio217316 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo ti) {
		owner.removeDialog(3);
		owner.cancelProgressDialogTask();
		owner.trackTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null, as
		// TrackInfoFallback does.
		if(ti != null) {
			owner.trackArtist = ti.artist;
			owner.trackAlbum = ti.album;
			owner.trackYear = ti.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showAlbumArt();
		owner.showingTrackInfo = true;
		owner.redrawPlayerIfActive();
		owner.showDialog(2);
	}
}
