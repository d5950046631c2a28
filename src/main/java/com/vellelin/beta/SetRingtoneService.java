/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its folder
 * and the sound type from the extras, then takes the public directory for that type from
 * getDirectoryType. It copies the stream that open chooses into a file there, registers the file
 * through addToMediaStore and sets the returned content uri as the default. An IOException or
 * RuntimeException at any step becomes the error broadcast instead. Either result goes through
 * LocalBroadcastManager, so only receivers in this process hear it.
 */
package com.vellelin.beta;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist's folder, a local file or a web track) to the shared folder for its sound type, adds
 * the copy to the media store as that type and sets it as the type's default. Broadcasts
 * RINGTONE_SET when done, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	private static final String AUDIO_ITEM = "com.vellelin.beta.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.vellelin.beta.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.vellelin.beta.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.vellelin.beta.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.vellelin.beta.SetRingtoneService.ERROR";
	private static final String ERROR_MESSAGE = "com.vellelin.beta.SetRingtoneService.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A request without a type extra sets the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// getDirectoryType throws IllegalArgumentException for any other type. The
			// RuntimeException catch turns that into an ERROR broadcast before anything is
			// written.
			File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
			// mkdirs runs only when the directory is missing; if it still cannot be created, the
			// request fails before any copy starts.
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Cannot create " + directory);
			}
			File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
			copy(open(item, folder), file);
			Uri uri = addToMediaStore(file, item, type);
			// The default points at the media store entry returned by insert, not at the file
			// path.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			// toString gives the exception's class name followed by its message, for example
			// "java.io.IOException: HTTP 404 for ...".
			result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
		}
		// IntentFilter matching requires each category of the intent to appear in the filter, so
		// receivers must list CATEGORY_DEFAULT to hear this result.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Maps the three RingtoneManager types to their public folders; any other value throws.
	 */
	private static String getDirectoryType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/** An asset is read from the playlist's folder ("folder/uri", or the uri alone without one). */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// For folder "sounds" and uri "bell.ogg" this opens asset "sounds/bell.ogg"; a null or
		// empty folder opens "bell.ogg".
		if (item.isAsset()) {
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		if (item.hasWebUri()) {
			// Only a 200 response is read; any other status ends the request with an IOException
			// that names the uri.
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
			}
			return connection.getInputStream();
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}

	private static void copy(InputStream in, File file) throws IOException {
		// Listing the caller's stream in the try-with-resources makes copy its owner: both streams
		// are closed on success and on failure.
		try (InputStream input = in; OutputStream output = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			// Copies in 8 KB chunks until read reports -1 at end of stream; only the count
			// actually read is written.
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
		}
	}

	/** Replaces any earlier entry for the same path, so a sound set again gets one fresh entry. */
	private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// getDirectoryType has already rejected every other type, so exactly one of these three
		// flags is true.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Deleting by the DATA path first keeps one entry per path when the same sound is set
		// again.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = resolver.insert(table, values);
		// A null insert result becomes an IOException and so an ERROR broadcast, and the default
		// is left unchanged.
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}
}
