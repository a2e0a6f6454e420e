/*
 * Callback that shows track info for one AudioItem when tags arrive. Artist, album and year come
 * from the TrackInfo, title and description from the item; it then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217311_TrackTagsListener
    implements TrackInfoListener
{

    final Audio217311 audio;
    final AudioItem item;

    Audio217311_TrackTagsListener(Audio217311 audio217311, AudioItem audioitem)
    {
        audio = audio217311;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens dialog 2, with empty strings, so no tag from the previous
        // track stays on screen.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
