/*
 * Fills the owner's track-info fields from the item's title and description plus tag data, after
 * removing dialog 3, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217319_TrackTagsListener implements TrackInfoListener {
	final Audio217319 owner;
	final AudioItem item;
	
	Audio217319_TrackTagsListener(Audio217319 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.trackInfoTitle = item.title;
		// Without tag data, artist, album and year are blanked so no values from a previously
		// shown item remain.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

	
		owner.showingTrackInfo = true;

	
		owner.showDialog(2);
	}
}
