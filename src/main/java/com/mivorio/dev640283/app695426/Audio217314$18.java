package com.mivorio.dev640283.app695426;

final class Audio217314$18
    implements Runnable
{
    final Audio217314 activity;
    final AudioItem item;

    /**
     * Shows dialog 2 for the item with only title and description. Every other field is blanked so
     * nothing from an earlier track remains.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio217314.access$5100(activity);
        Audio217314.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio217314.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio217314$18(Audio217314 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
