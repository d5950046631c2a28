package com.vellelin.beta;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO issue 8
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
