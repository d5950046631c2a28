package com.vellelin.beta;

/**
 * Reads a live stream server's status page (7.html) and fills a TrackInfo.
 */
public class HtmlLoadTask extends LoadTask<TrackInfo> {

	public interface ResultListener {
		void onResult(TrackInfo info);

		void onError(String html, int code);
	}

	public HtmlLoadTask(LoadTask.LoadListener<TrackInfo> listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		return null; // TODO issue 6
	}
}
