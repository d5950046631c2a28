package com.vellelin.beta;

/**
 * Whether web tracks are cached, and whether queued downloads resume.
 */
public final class CacheSettings {

	static volatile boolean cacheEnabled = true;
	static volatile boolean queueEnabled = true;

	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isQueueEnabled() {
		return queueEnabled;
	}
}
