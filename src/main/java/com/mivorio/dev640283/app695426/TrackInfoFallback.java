/*
 * Runnable that fills the owner's track-info fields from the audio item alone, taking its title
 * and description and blanking artist, album, year and shoutcast, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoFallback implements Runnable {

    final Audio217302 owner;
    final AudioItem item;

    TrackInfoFallback(Audio217302 audio217302, AudioItem audioitem) {
        owner = audio217302;
        item = audioitem;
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
