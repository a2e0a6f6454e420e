/*
 * Fills the activity's track-info fields when a lookup returns: it removes dialog 3, takes title
 * and description from the item and artist, album and year from the info, using empty strings when
 * the info is null, then shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class ShowTrackInfoListener implements TrackInfoListener {
  final Audio217310 audio;
  final AudioItem item;
  
  ShowTrackInfoListener(Audio217310 activity, AudioItem audioItem ) {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.trackInfoTitle = item.title;

    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;  
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = ""; 
    }
    
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showingTrackInfo = true;
    audio.showDialog( 2 );
  }
}
