package com.vellelin.beta;

/**
 * The audio cache's entries by key. TODO issue 8
 */
public class AudioCacheMap {

	public interface Listener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public Listener mapListener;
	public AudioLoader.Listener statusListener;

	public AudioCacheMap(Listener listener) {
		this.mapListener = listener;
	}

	public boolean contains(String key) { return false; }
	public boolean isTracked(String key) { return false; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public String getPath(String key) { return ""; }
	public void setPath(String key, String path) { }
	public CacheItem.State getState(String key) { return CacheItem.State.NONE; }
	public void setState(String key, CacheItem.State state) { }
	public void setDownloaded(String key, boolean downloaded) { }
	public void setLength(String key, long length) { }
	public String generatePath(String key) { return ""; }
	public String getDirectory() { return ""; }
	public void mergeFrom(AudioCacheMap other) { }
}
