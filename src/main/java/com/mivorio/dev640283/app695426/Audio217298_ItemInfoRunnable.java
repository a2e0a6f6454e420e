/*
 * Runnable that swaps dialog 3 for dialog 2 for an audio item. It fills the activity's track-info
 * fields from the item's title and description and blanks artist, album, year and shoutcast.
 */
package com.mivorio.dev640283.app695426;

final class Audio217298_ItemInfoRunnable implements Runnable {
    Audio217298_ItemInfoRunnable(Audio217298 audio, AudioItem track) {
        outer = audio;
        item = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio217298 outer;
    final AudioItem item;
}
