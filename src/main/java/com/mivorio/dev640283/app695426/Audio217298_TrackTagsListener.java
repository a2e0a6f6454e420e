/*
 * Receives fetched tags for one audio item: it removes dialog 3, fills the activity's track-info
 * fields and shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217298_TrackTagsListener implements TrackInfoListener {
    Audio217298_TrackTagsListener(Audio217298 audio, AudioItem track) {
        outer = audio;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year emptied so that values
        // from an earlier track do not remain.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // showingTrackInfo is set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio217298 outer;
    final AudioItem item;
}
