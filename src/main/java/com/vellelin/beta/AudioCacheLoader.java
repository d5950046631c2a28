package com.vellelin.beta;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map in the app's private file EXTRA_FILENAME, hands it to
 * AudioCacheService.putCacheMap under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with the file name and the request's MERGE_AND_DELETE flag, which tells the service whether to
 * merge the map into its current one and delete the file.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.vellelin.beta.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.vellelin.beta.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCacheMap(filename, load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Reads a map AudioCacheSaver wrote; FileNotFoundException when there is no such file. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		try (InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead()) {
			return AudioCacheMap.read(in);
		}
	}
}
