package com.mivorio.dev640283.app695426;

/**
 * Told by the cache map each time the state of one of its entries changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheItem.CacheItemState status);
}
