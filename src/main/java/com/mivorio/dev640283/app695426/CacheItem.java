package com.mivorio.dev640283.app695426;

/**
 * One entry of the audio cache map: where the file of a URI is cached, whether it is complete,
 * and the state of its download or playback.
 */
public class CacheItem {
	public enum CacheItemState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, CANCELLED, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheItemState state = CacheItemState.NONE;
	/** True once the whole file is at path. */
	public boolean complete;
	public String path = "";
	/** Playback position to resume from, in ms. */
	public int progress;

	/**
	 * A fresh entry for a URI the map does not hold, so a caller may read it without a null check.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
