/*
 * Receives the outcome of a remote track-info lookup for one item: metadata goes to the activity's
 * showTrackInfo with that item, and two named error codes leave their text in lastBadHtml.
 */
package com.mivorio.dev640283.app695426;

final class Audio217298_StreamInfoListener implements RemoteTrackInfoTask.ExpandListener {
    Audio217298_StreamInfoListener(Audio217298 audio, AudioItem track) {
        outer = audio;
        item = track;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml. All other codes are ignored.
        switch (code)
        {
            // Listing default first changes nothing, since a switch matches by value.
            default:
                break;
            case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
            case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
                outer.lastBadHtml = s;
                break;
        }
    }

    final Audio217298 outer;
    final AudioItem item;
}
