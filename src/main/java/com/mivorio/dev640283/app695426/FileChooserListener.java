package com.mivorio.dev640283.app695426;

/**
 * Receives the remote {@link TrackMetadata} looked up for an {@link AudioItem},
 * and keeps the returned HTML for some failed responses.
 */
final class FileChooserListener 
	implements RemoteTrackInfoTask.ExpandListener {

	final Audio217306 owner;
	
	final AudioItem item;
	
	FileChooserListener(Audio217306 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the returned HTML in owner.lastBadHtml. All other codes are
		// ignored.
		switch (responseCode) {
			case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
			case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
				owner.lastBadHtml = html;
			break;
			default:
			break;
		}      
	} 
}
