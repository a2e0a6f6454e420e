/*
 * Passes one item's remote metadata to showTrackInfo, and on error only the two status-page codes
 * store the text in lastBadHtml.
 */
package com.mivorio.dev640283.app695426;

final class Audio217321_StreamInfoListener implements RemoteTrackInfoTask.ExpandListener {
	final Audio217321 activity;
	final AudioItem item;
	
	Audio217321_StreamInfoListener(Audio217321 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata track) {
		this.activity.showTrackInfo(this.item, track);
	}
	
	@Override
	public final void onError(String html, int code) {
		// There is no default, so any other code leaves lastBadHtml untouched.
		switch (code) {
		case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
		case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
			this.activity.lastBadHtml = html;
			break;
		}
	}
}
