package com.vellelin.beta;

import java.util.Locale;

/**
 * Formats a playback time for the controls bar.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/** "m:ss" below an hour, "h:mm:ss" from an hour on. */
	public static String format(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
