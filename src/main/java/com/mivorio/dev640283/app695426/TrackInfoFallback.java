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
        owner.closeAllPopups();
        owner.shouldStopAfterAction();
        
        owner.infoTitle = item.title;

        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.nextWebsite();
        owner.trackInfoChanged = true;
        owner.showDialog(2);
    }
}
