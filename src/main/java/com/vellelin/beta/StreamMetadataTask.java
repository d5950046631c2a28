package com.vellelin.beta;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a file on the web into a TrackInfo; the title
 * goes to the stream-title slot. A file without any of these tags gives TrackInfo.empty(), one
 * that cannot be read gives no result.
 */
public class StreamMetadataTask extends LoadTask<TrackInfo> {

	public StreamMetadataTask(LoadTask.LoadListener<TrackInfo> listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource((String) params[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	/** The retriever's title, artist, album and year, or TrackInfo.empty() when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && info.artist == null && info.album == null && info.year == null) {
			return TrackInfo.empty();
		}
		info.streamTitle = title;
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// already released
		}
	}
}
