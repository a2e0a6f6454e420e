package com.mivorio.dev640283.app695426;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio217322 audio;
	TrackInfoCallback(Audio217322 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio217322.access$5100(audio);

		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so no values from an earlier item
		// remain.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio217322.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio217322.access$5300(audio);
		audio.showDialog(2);
	}
}
