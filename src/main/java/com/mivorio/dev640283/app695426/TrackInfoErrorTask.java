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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
