/*
 * Runnable that fills Audio217311's track-info fields from one AudioItem, taking its title and
 * description and blanking artist, album, year and shoutcast. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217311_ItemInfoRunnable
    implements Runnable
{

    final Audio217311 audio;
    final AudioItem item;

    Audio217311_ItemInfoRunnable(Audio217311 audio217311, AudioItem audioitem)
    {
        audio = audio217311;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
