package com.vellelin.beta;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map AudioCacheService left under EXTRA_FILENAME (AudioCacheService.getCacheMap)
 * to the app's private file of that name, and broadcasts SAVED, ERROR, or CANCELLED when no map
 * is there to write. The service starts it with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.vellelin.beta.AudioCacheSaver.broadcast.";

	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runInForeground(this, NOTIFICATION_ID);
	}

	/** Puts a cache file service in the foreground, as startForegroundService asks of it. */
	static void runInForeground(Service service, int notificationId) {
		service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				save(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Writes the map to the app's private file, whole or not at all. */
	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream out = file.startWrite();
		try {
			map.write(out);
			file.finishWrite(out);
		} catch (IOException e) {
			file.failWrite(out);
			throw e;
		}
	}
}
