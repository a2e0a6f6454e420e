/*
 * Shows dialog 2 from the item's title and description alone, emptying artist, album, year and
 * shoutcast so earlier values never appear.
 */
package com.mivorio.dev640283.app695426;

final class Audio217321_ItemInfoRunnable implements Runnable {
	final Audio217321 activity;
	final AudioItem item;
	
	Audio217321_ItemInfoRunnable(Audio217321 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The fields and the flag are set before showDialog requests dialog 2.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
