/*
 * Fills the activity's track-info fields from the item and the read tags, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217321_TrackTagsListener implements TrackInfoListener {
	final Audio217321 activity;
	final AudioItem item;
	
	Audio217321_TrackTagsListener(Audio217321 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is discarded, not hidden, before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.trackInfoTitle = this.item.title;
		// With a null track these three fields are emptied rather than left holding an earlier
		// track's values.
		if (track != null) {
			this.activity.trackInfoArtist = track.artist;
			this.activity.trackInfoAlbum = track.album;
			this.activity.trackInfoYear = track.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this lookup.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
