/*
 * Handles a RemoteTrackInfoTask result for one AudioItem: metadata goes to the owner's
 * showTrackInfo, a missing or bad status page leaves the raw response in lastBadHtml, and all
 * other errors are ignored.
 */
package com.mivorio.dev640283.app695426;

final class Audio217319_StreamInfoListener implements RemoteTrackInfoTask.ExpandListener {
	final Audio217319 owner;
	final AudioItem item;
	
	Audio217319_StreamInfoListener(Audio217319 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String responseString, int failureId) {
		switch(failureId)
		{
			case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE :
			case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE :
				// Remember the response that could not be used.
				owner.lastBadHtml = responseString;
				break;
			default :
				break;
		}
	}
}
