/*
 * Fills the owner's track-info fields without any lookup result: only the title and description
 * come from the item, and every other field is cleared. It then sets showingTrackInfo and swaps
 * the owner's dialogs, as TrackInfoLoadListener does.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoRunnable implements Runnable {
	private final Audio217308 owner;
	private final AudioItem item;

	TrackInfoRunnable(Audio217308 owner, AudioItem item) {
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
