package com.mivorio.dev640283.app695426;

final class TrackInfoResultListener implements TrackInfoListener {

	final Audio217306 owner;
	
	final AudioItem item;

	TrackInfoResultListener(Audio217306 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The pending dialog is removed first. A null info blanks artist, album
		// and year so that values from an earlier track are not shown.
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
