/*
 * Lookup callback that passes a result to owner.showTrackInfo with the item it was built for, and
 * on error records the message only for the two status-page codes.
 */
package com.mivorio.dev640283.app695426;

final class TrackResultCallback implements TrackLookup.Callback {

	private final Audio217316 owner;
	private final AudioItem item;
	
	TrackResultCallback(Audio217316 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackResult t) {
		owner.showTrackInfo(item, t);
	}

	@Override
	public void onError(String msg, int statusCode) {
		// Any other status code is ignored, leaving lastBadHtml unchanged.
		switch(statusCode) {
		case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
		case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
			owner.lastBadHtml = msg;
			break;
		}
	}
}
