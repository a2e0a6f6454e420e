package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of extra AUDIO_CACHE to the app-private file named by extra FILENAME and
 * broadcasts SAVED, or ERROR when the file cannot be written. The old file stays whole until the
 * new one is complete.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev640283.app695426.extra.AUDIO_CACHE");
		String result = "com.mivorio.dev640283.app695426.AudioCacheSaver.broadcast.SAVED";
		final AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
		FileOutputStream stream = null;
		try {
			stream = file.startWrite();
			final DataOutputStream out = new DataOutputStream(stream);
			map.writeTo(out);
			out.flush();
			file.finishWrite(stream);
		} catch (IOException e) {
			e.printStackTrace();
			file.failWrite(stream);
			result = "com.mivorio.dev640283.app695426.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent done = new Intent(result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.mivorio.dev640283.app695426.extra.FILENAME", fileName);
		sendBroadcast(done);
	}
}
