/*
 * Receives the outcome of a RemoteTrackInfoTask lookup for one AudioItem: a result goes to the
 * activity's showTrackInfo with that same item, and some errors store the failing URL on the
 * activity.
 */
package com.mivorio.dev640283.app695426;

final class Audio217314_StreamInfoListener implements RemoteTrackInfoTask.ExpandListener
{
    final Audio217314 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata result)
    {
        // The item is held from construction because the result alone does not say which track was
        // asked for.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String originalUrl, int errorCode)
    {
        // Only codes -3 and -1 record the URL in m_lastBadHtml; every other code is ignored.
        switch(errorCode)
        {
        default:
            break;

        case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE: 
        case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE: 
            activity.m_lastBadHtml = originalUrl;
            break;
        }
    }

    Audio217314_StreamInfoListener(Audio217314 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
