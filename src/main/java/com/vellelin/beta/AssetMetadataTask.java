package com.vellelin.beta;

/**
 * Reads an asset file's tags into a TrackInfo.
 */
public class AssetMetadataTask extends LoadTask<TrackInfo> {

	public AssetMetadataTask(LoadTask.LoadListener<TrackInfo> listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		return null; // TODO issue 6
	}
}
