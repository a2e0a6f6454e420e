/*
 * Fills the activity's track-info fields from a lookup result and opens dialog 2; title and
 * description always come from the item, and shoutcast is always blank.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoReceiver implements TrackInfoListener {
	final Audio217303 activity;
	final AudioItem item;

	TrackInfoReceiver(Audio217303 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank instead of
		// failing.
		if (null != info) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
