/*
 * Fills the activity's track-info fields from tag data for one item, then closes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217305_TrackTagsListener implements TrackInfoListener {
    final Audio217305 activity;
    final AudioItem item;
	
    Audio217305_TrackTagsListener(Audio217305 arg1, AudioItem arg2) {
      activity = arg1;
      item = arg2;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      activity.removeDialog(3);
      activity.trackInfoTitle = item.title;
      // A null info sets artist, album and year to empty strings, so values from an earlier track
      // are cleared.
      if (info != null) {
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
