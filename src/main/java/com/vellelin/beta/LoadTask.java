package com.vellelin.beta;

import android.os.AsyncTask;

/**
 * Loads one result in the background and reports it to its listener on the main thread: a
 * result as success, none as failure. A cancelled task reports nothing.
 */
public abstract class LoadTask<T> extends AsyncTask<Object, Void, T> {

	public interface LoadListener<T> {
		void onLoadSucceeded(LoadTask<T> task, T result);

		void onLoadFailed(LoadTask<T> task);
	}

	private final LoadListener<T> listener;

	protected LoadTask(LoadListener<T> listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(T result) {
		if (listener == null) {
			return;
		}
		if (result != null) {
			listener.onLoadSucceeded(this, result);
		} else {
			listener.onLoadFailed(this);
		}
	}
}
