package com.mivorio.dev640283.app695426;

final class Audio217321_StreamInfoListener implements RemoteTrackInfoTask.ExpandListener {
	final Audio217321 this$0;
	final AudioItem paramItem;
	
	Audio217321_StreamInfoListener(Audio217321 paramAudio217321, AudioItem paramAudioItem) {
		this.this$0 = paramAudio217321;
		this.paramItem = paramAudioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata track) {
		this.this$0.showTrackInfo(this.paramItem, track);
	}
	
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
		case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
			this.this$0.lastBadHtml = html;
			break;
		}
	}
}
