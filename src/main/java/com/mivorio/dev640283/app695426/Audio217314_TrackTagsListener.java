/*
 * Fills the activity's track-info fields from the AudioItem and the tags passed to onTrackInfo,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev640283.app695426;

final class Audio217314_TrackTagsListener implements TrackInfoListener
{
    final Audio217314 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.m_trackInfoTitle = item.title;
        // With null info, artist, album and year are set to empty strings, so values from an
        // earlier track are not shown.
        if (info != null)
        {
            activity.m_trackInfoArtist = info.artist;
            activity.m_trackInfoAlbum = info.album;
            activity.m_trackInfoYear = info.year;
        } else
        {
            activity.m_trackInfoArtist = "";
            activity.m_trackInfoAlbum = "";
            activity.m_trackInfoYear = "";
        }
        activity.m_trackInfoShoutcast = "";
        activity.m_trackInfoDescription = item.description;
        activity.m_showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio217314_TrackTagsListener(Audio217314 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
