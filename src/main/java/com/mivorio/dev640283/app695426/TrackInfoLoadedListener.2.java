/*
 * Removes dialog 3 and fills the owner's track info fields from a TrackInfo result plus the item's
 * title and description. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio217317 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio217317 audio217317,
			AudioItem audioitem) {
		owner = audio217317;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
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
