/*
 * Passes a remote track lookup's result for one item to its owner and keeps the URL of an unusable
 * status page; other error codes are ignored.
 */
package com.mivorio.dev640283.app695426;

final class ItemCallbackAdapter implements RemoteTrackInfoTask.ExpandListener {
	ItemCallbackAdapter(Audio217313 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio217313 owner;
	private final AudioItem item;
	
	@Override
	public final void onResult(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}      			

	@Override
	public final void onError(String url, int errorId) {
		switch (errorId) {
		case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
		case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
			// Both status-page errors keep only the latest URL, and each new one replaces the one
			// before it.
			owner.lastBadHtml = url;
			break;
		}
	}		
}
