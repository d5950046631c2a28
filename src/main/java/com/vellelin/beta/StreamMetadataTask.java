package com.vellelin.beta;

/**
 * Reads the tags of a file on the web into a TrackInfo.
 */
public class StreamMetadataTask extends LoadTask<TrackInfo> {

	public StreamMetadataTask(LoadTask.LoadListener<TrackInfo> listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		return null; // TODO issue 6
	}
}
