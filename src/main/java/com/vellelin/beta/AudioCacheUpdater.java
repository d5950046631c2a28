package com.vellelin.beta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download finished in a cache file other than AudioCacheService's current one: with
 * SET_DOWNLOADED, the entry KEY in the map of AUDIO_CACHE_FILENAME (the one in memory, else the
 * file's, else a new one) gets PATH, the downloaded flag and the DOWNLOADED state, and the map is
 * written to its file. It broadcasts SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). The service starts it with startForegroundService, so it runs in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.vellelin.beta.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String BROADCAST = "com.vellelin.beta.AudioCacheUpdater.broadcast.";

	private static final int NOTIFICATION_ID = 0x5a7f;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.runInForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.vellelin.beta.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.vellelin.beta.extra.PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.State.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
			result = "SAVED";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
