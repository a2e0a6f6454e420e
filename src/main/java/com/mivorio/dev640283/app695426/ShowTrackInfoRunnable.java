/*
 * Shows track info built only from the item's own title and description, blanking artist, album,
 * year and shoutcast, after clearing earlier track-info state on the activity.
 */
package com.mivorio.dev640283.app695426;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio217303 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio217303 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.updateTrackInfoVisibility();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs after all fields are assigned, so the text reflects this item rather than stale
		// values.
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
