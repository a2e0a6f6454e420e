package com.mivorio.dev640283.app695426;

final class Audio217321_ItemInfoRunnable implements Runnable {
	final Audio217321 this$0;
	final AudioItem paramItem;
	
	Audio217321_ItemInfoRunnable(Audio217321 paramAudio217321, AudioItem paramAudioItem) {
		this.this$0 = paramAudio217321;
		this.paramItem = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.paramItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.paramItem.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
