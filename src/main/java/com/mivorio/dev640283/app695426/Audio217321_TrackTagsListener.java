package com.mivorio.dev640283.app695426;

final class Audio217321_TrackTagsListener implements TrackInfoListener {
	final Audio217321 this$0;
	final AudioItem paramItem;
	
	Audio217321_TrackTagsListener(Audio217321 paramAudio217321, AudioItem paramAudioItem) {
		this.this$0 = paramAudio217321;
		this.paramItem = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.paramItem.title;
		if (track != null) {
			this.this$0.trackInfoArtist = track.artist;
			this.this$0.trackInfoAlbum = track.album;
			this.this$0.trackInfoYear = track.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this lookup.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.paramItem.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
