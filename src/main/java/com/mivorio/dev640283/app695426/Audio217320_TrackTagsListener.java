/*
 * Fills the owner's info fields from the AudioItem plus the artist, album and year in the received
 * TrackInfo, then marks the info dialog pending and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217320_TrackTagsListener implements TrackInfoListener
{

    Audio217320_TrackTagsListener(Audio217320 audio217320, AudioItem audioitem)
    {
        owner = audio217320;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio217320.access$5100(owner);
        owner.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio217320.access$4900(owner);
        owner.infoDialogPending = true;
        Audio217320.access$5300(owner);
        owner.showDialog(2);
    }

    final Audio217320 owner;
    final AudioItem item;
}
