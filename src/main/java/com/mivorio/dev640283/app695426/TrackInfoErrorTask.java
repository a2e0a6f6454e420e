/*
 * Runnable that removes dialog 3 on Audio217322 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class TrackInfoErrorTask
	implements Runnable
{
	final Audio217322 audio;

	TrackInfoErrorTask(Audio217322 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
