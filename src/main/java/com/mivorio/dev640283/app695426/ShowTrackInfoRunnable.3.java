/*
 * Removes dialog 3 and calls the owner's access$5100, access$5300 and access$4900 helpers. It then
 * shows dialog 2 with track info built only from the item's own title and description.
 */
package com.mivorio.dev640283.app695426;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio217317 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio217317 audio217317,
			AudioItem audioitem) {
		owner = audio217317;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio217317.access$5100(owner);
		Audio217317.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast fields are blanked so values left from an earlier
		// track are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio217317.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
