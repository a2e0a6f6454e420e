/*
 * Fills the owner's info fields from an AudioItem alone, blanking artist, album, year and comment,
 * then marks the info dialog pending and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217320_ItemInfoRunnable
    implements Runnable
{

    Audio217320_ItemInfoRunnable(Audio217320 audio217320, AudioItem audioitem)
    {
        owner = audio217320;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio217320.access$5100(owner);
        Audio217320.access$5300(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio217320.access$4900(owner);
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }

    final Audio217320 owner;
    final AudioItem item;
}
