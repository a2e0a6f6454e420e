/*
 * Bound to one owner and AudioItem: received metadata goes to the owner's handler together with
 * that item, and only the two status-page error codes set the owner's status message, while other
 * codes are ignored.
 */
package com.mivorio.dev640283.app695426;

final class Audio217320_StreamInfoListener implements TrackMetadataRequest.ExpandListener
{

    Audio217320_StreamInfoListener(Audio217320 audio217320, AudioItem audioitem)
    {
        owner = audio217320;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audio217320.access$3100(owner, item, trackmetadata);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        switch (i)
        {
            case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
            case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
                owner.statusMessage = s;
                break;
            default:
                break;
        }
    }

    final Audio217320 owner;
    final AudioItem item;
}
