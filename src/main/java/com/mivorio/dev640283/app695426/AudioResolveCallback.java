/*
 * Receives a RemoteTrackInfoTask result for one AudioItem and passes the metadata to the owner's
 * showTrackInfo. On error it keeps the message as lastBadHtml only for the two status-page error
 * codes, and every other error code is ignored.
 */
package com.mivorio.dev640283.app695426;

final class AudioResolveCallback implements RemoteTrackInfoTask.ExpandListener {
	final Audio217317 owner;
	final AudioItem item;

	AudioResolveCallback(Audio217317 audio217317,
			AudioItem audioitem) {
		owner = audio217317;
		item = audioitem;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String message, final int status) {
		switch (status) {
		case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
		case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
			owner.lastBadHtml = message;
			break;

		default:
			break;
		}
	}
}
