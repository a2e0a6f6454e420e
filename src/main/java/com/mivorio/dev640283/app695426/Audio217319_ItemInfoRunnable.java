/*
 * Clears the owner's dialog 3, fills its track-info fields from the item's title and description
 * with artist, album, year and shoutcast blanked, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217319_ItemInfoRunnable implements Runnable {
	final Audio217319 owner;
	final AudioItem item;
	
	Audio217319_ItemInfoRunnable(Audio217319 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;


		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}			
}
