package com.vellelin.beta;

/**
 * One file's entry in the audio cache: its state, whether its file is downloaded, the file's path
 * and its name in the cache folder (AudioCacheMap.getPath leads from either the key or that name
 * to the path), and its length.
 */
public class CacheItem {

	public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public State state = State.NONE;
	public String fileName;
	public String path;
	public long length;

	public static CacheItem empty() {
		return EMPTY;
	}
}
