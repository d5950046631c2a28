package com.vellelin.beta;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by key (a track's uri): each one's state, downloaded flag, file path
 * and length. The files live in a folder under the app's cache folder. AudioCacheSaver writes a
 * map to an app file with write and AudioCacheLoader reads it back with read; since those run on
 * their own threads, the entries are only touched under the map's lock. statusListener hears of
 * every state change; mapListener of the files the map deletes itself when a merge drops one.
 */
public class AudioCacheMap {

	public interface Listener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder, under the app's cache folder, that holds the downloaded files. */
	private static final String DIRECTORY_NAME = "audio_cache";

	public Listener mapListener;
	public AudioLoader.Listener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(Listener listener) {
		this.mapListener = listener;
	}

	/** Whether the key has a file assigned to it, downloaded or still to come. */
	public synchronized boolean contains(String key) {
		CacheItem item = items.get(key);
		return item != null && item.path != null && item.path.length() > 0;
	}

	/** Whether the map keeps an entry for the key, in any state. */
	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	/** The key's entry itself, or the shared empty item when there is none. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The path of the key's file; an entry's fileName leads to the same path, which is how the
	 * screens check a cached file by its name. Empty when there is none.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if (item == null && key != null) {
			for (CacheItem other : items.values()) {
				if (key.equals(other.fileName)) {
					item = other;
					break;
				}
			}
		}
		return item != null && item.path != null ? item.path : "";
	}

	public synchronized void setPath(String key, String path) {
		CacheItem item = obtain(key);
		item.path = path;
		item.fileName = path != null ? new File(path).getName() : null;
	}

	public synchronized CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	/** Records the state and, when it is a change, tells statusListener (outside the lock). */
	public void setState(String key, CacheItem.State state) {
		AudioLoader.Listener listener;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item.state == state) {
				return;
			}
			item.state = state;
			listener = statusListener;
		}
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	public synchronized void setLength(String key, long length) {
		obtain(key).length = length;
	}

	/**
	 * A fresh path in the cache folder for the key's file, named after the uri's last segment:
	 * no entry uses it and no file is there ("track.mp3", else "track-1.mp3", ...).
	 */
	public synchronized String generatePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0 || name.startsWith(".")) {
			name = "audio" + name;
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File directory = new File(getDirectory());
		for (int n = 0; ; n++) {
			File file = new File(directory, n == 0 ? name : base + "-" + n + extension);
			if (!file.exists() && !isUsed(file.getPath())) {
				return file.getPath();
			}
		}
	}

	/** The folder of the cached files, under the app's cache folder. */
	public String getDirectory() {
		return new File(application().getCacheDir(), DIRECTORY_NAME).getPath();
	}

	/**
	 * Takes in the other map's entries. A key only the other map has is copied; for a key both
	 * have, the other's entry wins (it was recorded later: while this map loaded, or since this
	 * map's file was saved) unless only this map's entry has a downloaded file. When both have
	 * downloaded files at different paths, this map's file is deleted and mapListener told.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		Map<String, CacheItem> theirs = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				theirs.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		List<String[]> dropped = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem their = entry.getValue();
				if (mine != null && mine.downloaded) {
					if (!their.downloaded) {
						continue;
					}
					if (mine.path != null && !mine.path.equals(their.path)) {
						dropped.add(new String[] {entry.getKey(), mine.path});
					}
				}
				items.put(entry.getKey(), their);
			}
		}
		for (String[] file : dropped) {
			deleteFile(file[0], file[1]);
		}
	}

	/** Writes the entries as JSON, as AudioCacheSaver stores them. */
	public void write(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					JSONObject object = new JSONObject();
					object.put("key", entry.getKey());
					object.put("state", item.state.name());
					object.put("downloaded", item.downloaded);
					object.put("length", item.length);
					if (item.path != null) {
						object.put("path", item.path);
					}
					array.put(object);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Reads back what write wrote; a map without listeners. */
	public static AudioCacheMap read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, count);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String key = object.getString("key");
				CacheItem item = map.obtain(key);
				item.state = CacheItem.State.valueOf(object.getString("state"));
				item.downloaded = object.getBoolean("downloaded");
				item.length = object.getLong("length");
				if (object.has("path")) {
					map.setPath(key, object.getString("path"));
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private boolean isUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.downloaded = item.downloaded;
		copy.state = item.state;
		copy.fileName = item.fileName;
		copy.path = item.path;
		copy.length = item.length;
		return copy;
	}

	private void deleteFile(final String key, final String path) {
		new FileDeleteTask(new FileDeleteTask.Callback() {
			@Override
			public void onResult(boolean success) {
				Listener listener = mapListener;
				if (listener != null) {
					listener.onFileDeleted(key, path, success);
				}
			}
		}).execute(path);
	}

	/**
	 * The running application. A map has no context of its own (AudioCacheService makes its first
	 * map as a field, before the service has one), so the cache folder is found through the
	 * application the process runs.
	 */
	private static Context application() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
