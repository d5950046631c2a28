package com.vellelin.beta;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO issue 8
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
