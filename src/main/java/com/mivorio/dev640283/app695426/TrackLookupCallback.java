/*
 * Callback for a RemoteTrackInfoTask lookup that passes a result, together with the stored item,
 * to owner.showTrackInfo.
 */
package com.mivorio.dev640283.app695426;

final class TrackLookupCallback
        implements RemoteTrackInfoTask.ExpandListener {

    final Audio217302 owner;
    final AudioItem item;

    TrackLookupCallback(Audio217302 audio217302, AudioItem audioitem) {
        owner = audio217302;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackResult2) {
        owner.showTrackInfo(item, trackResult2);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the two status-page error codes keep their message in lastBadHtml; every other
        // error is dropped, and neither case shows anything.
        switch (code) {
            case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
            case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
                owner.lastBadHtml = message;
                break;
            default:
                break;
        }
    }

}
