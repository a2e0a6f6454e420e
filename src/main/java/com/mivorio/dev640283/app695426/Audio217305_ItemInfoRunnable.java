/*
 * Fills the activity's track-info fields from the item's own title and description, then closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217305_ItemInfoRunnable implements Runnable {
    final Audio217305 activity;
    final AudioItem item;
	
    Audio217305_ItemInfoRunnable(Audio217305 arg1, AudioItem arg2) {
      activity = arg1;
      item = arg2;
    }

    @Override
    public final void run() {
      activity.removeDialog(3);
      activity.trackInfoTitle = item.title;
      // The other fields are blanked so values from a previously shown track don't carry over.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
}
