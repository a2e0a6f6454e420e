package com.mivorio.dev640283.app695426;

import android.os.Environment;

/**
 * The cache rules. The app's settings screen offers no cache settings, so the two policies are
 * fixed here.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	/**
	 * The cache sync checks complete entries against their files: an entry whose file is gone
	 * loses its complete mark.
	 */
	public static boolean isDeleteUnusedEnabled() {
		return true;
	}

	/** Downloads left queued (by an earlier run) are started again by the cache sync. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}

	/** The cache lives on external storage, which must be mounted for reading and writing. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
