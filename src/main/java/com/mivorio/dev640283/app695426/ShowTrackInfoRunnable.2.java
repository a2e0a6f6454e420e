/*
 * Shows the track-info dialog for an item without looked-up details: it removes dialog 3, blanks
 * artist, album and year, and shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio217310 audio;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio217310 activity, AudioItem audioItem ) {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";  
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showingTrackInfo = true;
    audio.showDialog( 2 );
  }
}
