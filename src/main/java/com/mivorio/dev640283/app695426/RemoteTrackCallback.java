/*
 * Receives the result of a remote track-info lookup for one item: a result is passed to the
 * activity for display, and an error only keeps the returned HTML for the two status-page error
 * codes.
 */
package com.mivorio.dev640283.app695426;

final class RemoteTrackCallback implements RemoteTrackInfoTask.ExpandListener {
	final Audio217303 activity;
	final AudioItem item;

	RemoteTrackCallback(Audio217303 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String badHtml, int error) {
		// Other error codes are ignored and leave the activity unchanged.
		switch (error) {
		case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
		case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
			activity.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
