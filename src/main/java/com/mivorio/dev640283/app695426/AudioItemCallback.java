/*
 * Passes the result of a remote track-info lookup for one AudioItem back to Audio217322: results
 * go to showTrackInfo, and only the two status-page errors keep the returned HTML.
 */
package com.mivorio.dev640283.app695426;

final class AudioItemCallback implements RemoteTrackInfoTask.ExpandListener
{
	final AudioItem item;
	final Audio217322 audio;
	AudioItemCallback(Audio217322 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackResult)
	{
		audio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Any status other than the two status-page errors returns early, so lastBadHtml keeps its
		// earlier value.
		switch (status)
		{
			case 0x1:
			case 0x3:
			default:
			return;

			case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
			case RemoteTrackInfoTask.ERROR_BAD_STATUS_PAGE:
		}

		audio.lastBadHtml = html;
	}
}
