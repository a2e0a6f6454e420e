/*
 * Handles a remote track-info lookup for one item: a result goes to the activity to show, and some
 * errors keep their message.
 */
package com.mivorio.dev640283.app695426;

final class Audio217305_StreamInfoListener implements RemoteTrackInfoTask.ExpandListener {
    final Audio217305 activity;
    final AudioItem item;
	
    Audio217305_StreamInfoListener(Audio217305 arg1, AudioItem arg2) {
      activity = arg1;
      item = arg2;
    }

    @Override
    public final void onResult(TrackMetadata result) {
      activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int callCode) {
      // Only the two status-page errors store the message in lastBadHtml; any other error code is
      // ignored.
      switch(callCode) {
      case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
      case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
    	activity.lastBadHtml = message;
      }      
    }
}
