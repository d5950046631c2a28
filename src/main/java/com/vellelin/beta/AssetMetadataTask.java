package com.vellelin.beta;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset file's tags (title, artist, album, year) into a TrackInfo; the title goes to
 * the stream-title slot. A file without any of these tags gives TrackInfo.empty(), one that
 * cannot be read gives no result.
 */
public class AssetMetadataTask extends LoadTask<TrackInfo> {

	public AssetMetadataTask(LoadTask.LoadListener<TrackInfo> listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return StreamMetadataTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			StreamMetadataTask.release(retriever);
		}
	}
}
