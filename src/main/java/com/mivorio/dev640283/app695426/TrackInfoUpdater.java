/*
 * Runnable that opens dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty, as TrackInfoCallback does for a null result.
 */
package com.mivorio.dev640283.app695426;

final class TrackInfoUpdater
	implements Runnable
{
	final Audio217322 audio;
	final AudioItem item;

	TrackInfoUpdater(Audio217322 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
