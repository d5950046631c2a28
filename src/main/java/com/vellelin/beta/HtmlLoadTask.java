package com.vellelin.beta;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (7.html, at the root of the stream's host and port)
 * and fills a TrackInfo. The page holds one line, possibly inside html and body tags: current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate, then the song,
 * which may itself hold commas. A page that cannot be reached or read gives no result.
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
		HttpURLConnection connection = null;
		try {
			URL page = new URL(new URL((String) params[0]), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Stream servers answer a player's request for this page with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return parse(bytes.toString("UTF-8"));
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The page's line as a TrackInfo, or null when it lacks a field or a number. */
	private static TrackInfo parse(String html) {
		String line = Html.fromHtml(html).toString().trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.streamTitle = fields[6].trim();
		return info;
	}
}
