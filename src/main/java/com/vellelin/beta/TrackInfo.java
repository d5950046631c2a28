package com.vellelin.beta;

/**
 * What is known about a track beyond its playlist entry: a live stream's status page (song,
 * listeners, bitrate) or a file's tags. empty() is one shared instance, so callers can compare
 * with ==.
 */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	/** The stream server's status: non-zero while the stream is up. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String artist;
	public String album;
	public String year;

	String streamTitle = "";

	public static TrackInfo empty() {
		return EMPTY;
	}

	/** The song the stream plays now, or the file's title tag; "" when unknown. */
	public String getStreamTitle() {
		return streamTitle != null ? streamTitle : "";
	}
}
