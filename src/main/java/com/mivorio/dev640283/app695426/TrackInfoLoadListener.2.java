/*
 * Receives the TrackInfo lookup result for one AudioItem and fills the owner's track-info fields,
 * then swaps the owner's dialogs. Title and description always come from the item, and the
 * shoutcast field is cleared. Artist, album and year come from trackinfo, or are empty strings
 * when it is null.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoLoadListener implements TrackInfoListener {
	private final Audio217308 owner;
	private final AudioItem item;

	TrackInfoLoadListener(Audio217308 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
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
