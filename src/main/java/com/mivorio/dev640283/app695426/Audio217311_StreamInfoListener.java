/*
 * Forwards one item's remote track metadata to the activity and, for the two status-page error
 * codes, keeps the error text in lastBadHtml.
 */
package com.mivorio.dev640283.app695426;

final class Audio217311_StreamInfoListener
    implements RemoteTrackInfoTask.ExpandListener
{

    final Audio217311 audio;
    final AudioItem item;

    Audio217311_StreamInfoListener(Audio217311 audio217311, AudioItem audioitem)
    {
        audio = audio217311;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 keep the text in lastBadHtml. Code -2 and any other code leave it
        // unchanged.
        switch(i)
        {
        // Returning here skips the assignment after the switch, while the two named constants
        // break out of it to reach that assignment.
        case -2: 
        default:
            return;

        case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
        case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE: 
            break;
        }
        audio.lastBadHtml = s;
    }
}
