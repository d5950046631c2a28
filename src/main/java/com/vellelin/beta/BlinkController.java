/*
 * Repeats a runnable on the main thread every 500 ms: start posts the first run, each run reposts
 * itself while running, and stop clears the flag and removes the pending post.
 */
package com.vellelin.beta;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop().
 */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean running;

	public BlinkController(final Runnable runnable) {
		blink = new Runnable() {
			@Override
			public void run() {
				if (running) {
					runnable.run();
					handler.postDelayed(this, INTERVAL_MILLIS);
				}
			}
		};
	}

	public void start() {
		// Without this guard, a second start would post a second chain of runs and double the
		// rate.
		if (!running) {
			running = true;
			handler.postDelayed(blink, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(blink);
	}
}
