package com.mivorio.dev640283.app695426;

final class Audio217314$17 implements TrackInfoListener
{
    final Audio217314 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio217314.access$5100(activity);
        activity.trackInfoTitle = item.title;
        // Without info, artist, album and year are blanked so values from an earlier track are not
        // shown.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, so leftover text from a previous stream never shows.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio217314.access$4900(activity);
        // All fields are set before the flag and dialog 2, which show them.
        activity.showingTrackInfo = true;
        Audio217314.access$5300(activity);
        activity.showDialog(2);
    }

    Audio217314$17(Audio217314 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
