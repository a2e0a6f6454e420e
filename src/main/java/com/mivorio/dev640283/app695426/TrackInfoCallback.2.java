/*
 * Fills Audio217322's track-info fields from a TrackInfo lookup for one AudioItem, then removes
 * dialog 3 and shows dialog 2.
 */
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

		audio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with empty artist, album and year.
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
		// The shoutcast field is always cleared, and the description comes from the item, not from
		// the lookup.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
