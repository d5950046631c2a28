package com.vellelin.beta;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO issue 8
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
