package com.vellelin.beta;

import android.content.Context;

/**
 * The player settings the audio screens read when they start.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** Tracks are always streamed by AudioService. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
