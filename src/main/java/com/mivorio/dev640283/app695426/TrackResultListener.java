/*
 * Relays a remote track lookup to the activity: a result goes straight to showTrackInfo with the
 * item, while an error only stores its raw content in lastBadHtml for the two status-page codes
 * and is otherwise dropped.
 */
package com.mivorio.dev640283.app695426;

final class TrackResultListener implements RemoteTrackInfoTask.ExpandListener {
  final Audio217310 audio;
  final AudioItem item;

  TrackResultListener(Audio217310 activity, AudioItem audioItem) {
    audio = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackMetadata tr) {
    audio.showTrackInfo(item, tr);
  }

  @Override
  public final void onError(String rawContent, int errorFlag) {
    // keep the raw content for these error codes
    switch (errorFlag) {
      case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
      case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
        audio.lastBadHtml = rawContent;
        break;
    }
  }
}
