/*
 * Listener that, when track info arrives, removes dialog 3 and closes all popups, copies the
 * item's title and description and the loaded artist, album and year into the owner, then calls
 * nextWebsite and shouldStopAfterAction before showing dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoLoadListener implements TrackInfoListener {

    final Audio217302 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio217302 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.closeAllPopups();
        
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.nextWebsite();
        owner.trackInfoChanged = true;
        owner.shouldStopAfterAction();
        
        owner.showDialog(2);
    }
}
