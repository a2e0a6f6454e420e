/*
 * Passes RemoteTrackInfoTask results to the owner: a result goes with the item to showTrackInfo.
 * For the two status-page error codes, the error string is kept in owner.lastBadHtml; other codes
 * are ignored.
 */
package com.mivorio.dev640283.app695426;

final class TrackResultCallback implements RemoteTrackInfoTask.ExpandListener {
	final Audio217308 owner;
	final AudioItem item;

	TrackResultCallback(Audio217308 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(TrackMetadata extractorTask) {
        owner.showTrackInfo(item, extractorTask);
    }

    @Override
    public final void onError(String s, int i) {
    	switch(i) {
	    	case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
	    	case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
	    		owner.lastBadHtml = s;
				break;
	    	default:
	    		break;
	    }
    }
}
