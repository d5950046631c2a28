package com.vellelin.beta;

/**
 * Told when a track's info has arrived; null when there is none.
 */
public interface InfoCallback {
	void onInfoReceived(TrackInfo info);
}
