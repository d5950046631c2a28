package com.vellelin.beta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a web file (FROM_URI) over http to a path (TO_PATH), one request after another, for
 * AudioCacheService. The request's ACCEPT_HEADER is sent, a response of one of the
 * UNACCEPTABLE_MIME_TYPES is refused, and the file appears at its path only once complete (it is
 * written beside it first). It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying the request's extras.
 * The CANCEL action is acted on in onStartCommand, on the main thread, so it can stop the download
 * in progress as well as the queued requests for the key made before it (by their TIMESTAMP).
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.vellelin.beta.FileDownloader.action.CANCEL";

	private static final String BROADCAST = "com.vellelin.beta.FileDownloader.broadcast.";
	private static final String EXTRA = "com.vellelin.beta.extra.";

	/** How often, at most, progress is broadcast. */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/** When each key was last cancelled; a request made at or before that time is called off. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancel(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Acted on in onStartCommand.
			return;
		}
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		if (isCancelled(intent)) {
			broadcast(intent, "CANCELLED", null, null);
		} else if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED", null, null);
		} else {
			download(intent, uri, file);
		}
	}

	private void download(Intent request, String uri, File file) {
		File partFile = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String type = connection.getContentType();
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
			}
			long total = connection.getContentLength();
			File directory = file.getParentFile();
			if (directory != null) {
				directory.mkdirs();
			}
			broadcast(request, "DOWNLOADING", null, null);
			long read = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) >= 0; ) {
					if (isCancelled(request)) {
						break;
					}
					out.write(buffer, 0, count);
					read += count;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						Intent progress = broadcastIntent(request, "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", read);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			if (isCancelled(request)) {
				partFile.delete();
				broadcast(request, "CANCELLED", null, null);
			} else if (partFile.renameTo(file)) {
				broadcast(request, "DOWNLOADED", null, null);
			} else {
				throw new IOException("Unable to write " + file.getPath());
			}
		} catch (IOException e) {
			partFile.delete();
			if (isCancelled(request)) {
				broadcast(request, "CANCELLED", null, null);
			} else {
				broadcast(request, "ERROR", EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void cancel(Intent intent) {
		String key = intent.getStringExtra(EXTRA + "FROM_URI");
		if (key != null) {
			cancelTimes.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
	}

	private static boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	/** The broadcast for a request: its action and all the request's extras. */
	private static Intent broadcastIntent(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		return intent;
	}

	private void broadcast(Intent request, String name, String extra, String value) {
		Intent intent = broadcastIntent(request, name);
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
