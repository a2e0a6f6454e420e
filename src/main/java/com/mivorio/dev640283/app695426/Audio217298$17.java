package com.mivorio.dev640283.app695426;

final class Audio217298$17 implements TrackInfoListener {
    Audio217298$17(Audio217298 audio, AudioItem track) {
        outer = audio;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // removeDialog discards dialog 3 instead of hiding it, so it is rebuilt the next time it
        // is shown.
        outer.removeDialog(3);
        Audio217298.access$5100(outer);
        outer.infoTitle = item.title;
        // Missing info leaves artist, album and year as empty strings, never null.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoExtra = "";
        outer.infoDescription = item.description;
        Audio217298.access$4900(outer);
        // hasTrackInfo is set before dialog 2 is shown.
        outer.hasTrackInfo = true;
        Audio217298.access$5300(outer);
        outer.showDialog(2);
    }

    final Audio217298 outer;
    final AudioItem item;
}
