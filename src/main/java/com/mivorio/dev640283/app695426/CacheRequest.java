package com.mivorio.dev640283.app695426;

/**
 * The audio cache map, keyed by the URI a file was downloaded from. Setters add the URI when the
 * map does not hold it yet.
 */
public interface CacheRequest {
	boolean contains(String uri);

	/** True when the map holds the URI and its file is complete. */
	boolean isCached(String uri);

	CacheItem getItem(String uri);

	CacheItem.CacheItemState getStatus(String uri);

	void setStatus(String uri, CacheItem.CacheItemState status);

	void setStatusWithProgress(String uri, int progress, CacheItem.CacheItemState status);

	/** The path of the cached file, or "" when none was set. */
	String getPath(String uri);

	void setPath(String uri, String path);

	/** The file name of the cached file, or "" when no path was set. */
	String getName(String uri);

	/** The directory cached files are downloaded to. */
	String getCachePath();

	void setComplete(String uri, boolean complete);

	void setProgress(String uri, int progress);

	/** A new path in the cache directory for the file of a URI. */
	String createPath(String uri);

	void setListener(CacheListener listener);
}
