/*
 * Fills the activity's track-info fields from the AudioItem alone, blanks artist, album, year and
 * Shoutcast, then removes dialog 3 and shows dialog 2 with m_showingTrackInfo set.
 */
package com.mivorio.dev640283.app695426;

final class Audio217314_ItemInfoRunnable
    implements Runnable
{
    final Audio217314 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.m_trackInfoTitle = item.title;
        activity.m_trackInfoArtist = "";
        activity.m_trackInfoAlbum = "";
        activity.m_trackInfoYear = "";
        activity.m_trackInfoShoutcast = "";
        activity.m_trackInfoDescription = item.description;
        activity.m_showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio217314_ItemInfoRunnable(Audio217314 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
