/*
 * Fills the owner's track info fields from a lookup result and the item, then shows the track info
 * dialog; a null result gives blank artist, album and year.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoCallback implements TrackInfoListener {
	TrackInfoCallback(Audio217313 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio217313 owner;
	private final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3); // progress dialog
		
		// Any track info already shown is closed before the fields are replaced.
		owner.closeTrackInfo();	    		

		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// no track info
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
    	}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Runs after the description field is assigned.
		owner.setTrackInfoDescription();
		    		    	
		owner.showingTrackInfo = true;
		// Called after showingTrackInfo is set and before the dialog is shown.
		owner.updateAdContainer();

    	owner.showDialog(2); // track info dialog
	}
}
