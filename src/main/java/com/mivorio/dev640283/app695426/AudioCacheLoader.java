package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app-private file named by extra FILENAME and broadcasts LOADED
 * with the map in extra AUDIO_CACHE, or ERROR when the file cannot be read. A file that does not
 * exist yet loads as an empty map, so the service saves to it later.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
		final Intent done = new Intent("com.mivorio.dev640283.app695426.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap map;
		try (DataInputStream in = new DataInputStream(new AtomicFile(new File(getFilesDir(), fileName)).openRead())) {
			map = AudioCacheMap.readFrom(in);
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			map = null;
			done.setAction("com.mivorio.dev640283.app695426.AudioCacheLoader.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.mivorio.dev640283.app695426.extra.FILENAME", fileName);
		done.putExtra("com.mivorio.dev640283.app695426.extra.AUDIO_CACHE", map);
		sendBroadcast(done);
	}
}
