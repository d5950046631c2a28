package com.vellelin.beta;

/**
 * Something that loads audio into the cache and reports each file's state as it changes.
 */
public interface AudioLoader {

	interface Listener {
		void onStatusChanged(String key, CacheItem.State state);
	}
}
