package com.vellelin.beta;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, the current track, and the order in which they play. The shuffled
 * order is kept beside the list, so the list itself never changes order.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC, MANUAL }

	/** Why the playlist moves on: the user asked, or the current track came to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	/** Asset folder of the playlist's asset tracks: the part of the id before its first '/'. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public String infoActivityClassName;

	private final List<AudioItem> items;
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		int slash = (id != null ? id.indexOf('/') : -1);
		folder = (slash > 0 ? id.substring(0, slash) : "");
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The uri of the track at index, or null. */
	public String getEntry(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		List<Integer> sequence = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
	 * the end of the list wraps under ALL_TRACKS and otherwise stays put. Returns false when there
	 * is no next track.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> sequence = playOrder();
		if (currentIndex == -1) {
			currentIndex = sequence.get(0);
			return true;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int position = sequence.indexOf(currentIndex);
		if (position + 1 < sequence.size()) {
			currentIndex = sequence.get(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence.get(0);
			return true;
		}
		return false;
	}

	/** Moves to the previous track in play order; the start wraps only under ALL_TRACKS. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = sequence.get(position - 1);
			return true;
		}
		if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence.get(sequence.size() - 1);
			return true;
		}
		if (position == -1) {
			currentIndex = sequence.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Draws a new play order for shuffle mode. The current track leads it, so next() reaches
	 * every other track before the end.
	 */
	public void shuffle() {
		Collections.shuffle(order);
		if (order.remove((Integer) currentIndex)) {
			order.add(0, currentIndex);
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	/** The same playlist: the same id, whichever instance holds it. */
	public boolean isSame(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same instance. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Nothing is loaded lazily: the model is ready once the class is. */
	public static void ensureLoaded() {
	}

	/** True when the types array names a playlist file, which the manager must expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four track arrays. build() reads each playlist file in the list
	 * (an .m3u or .pls on the web) and puts the tracks it names in its place; it gives null when a
	 * playlist file cannot be read, and stops between tracks once cancelled.
	 */
	public static class PlaylistExpander {

		private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		public String playlistId;
		private String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String infoActivityClassName;

		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile ExpanderState state = ExpanderState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "", files[i],
						AudioItem.Type.fromName(i < types.length ? types[i] : "")));
			}
			return this;
		}

		public Playlist build() {
			if (state == ExpanderState.CANCELLED) {
				return null;
			}
			state = ExpanderState.RUNNING;
			List<AudioItem> expanded = new ArrayList<>();
			for (AudioItem track : tracks) {
				if (state == ExpanderState.CANCELLED) {
					return null;
				}
				if (track.type == AudioItem.Type.PLAYLIST) {
					try {
						expanded.addAll(readPlaylistFile(track.uri));
					} catch (IOException e) {
						e.printStackTrace();
						finish();
						return null;
					}
				} else {
					expanded.add(track);
				}
			}
			if (!finish()) {
				return null;
			}
			Playlist playlist = new Playlist(playlistId, name, expanded);
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.infoActivityClassName = infoActivityClassName;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public synchronized void cancel() {
			state = ExpanderState.CANCELLED;
		}

		/** Marks the run done unless it was cancelled; false when it was. */
		private synchronized boolean finish() {
			if (state == ExpanderState.CANCELLED) {
				return false;
			}
			state = ExpanderState.DONE;
			return true;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public boolean isPending() {
			return state == ExpanderState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpanderState.RUNNING;
		}

		/**
		 * Reads an .m3u (#EXTINF:length,title before each entry) or a .pls (FileN, TitleN,
		 * LengthN) from the web. Entries may be relative to the file; one of length -1 is a live
		 * stream.
		 */
		static List<AudioItem> readPlaylistFile(String uri) throws IOException {
			URL url = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				// file, title and length of each entry, by number
				Map<Integer, String[]> entries = new TreeMap<>();
				String[] extinf = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					Matcher pls = PLS_ENTRY.matcher(line);
					if (pls.matches()) {
						String[] entry = entries.get(Integer.valueOf(pls.group(2)));
						if (entry == null) {
							entry = new String[3];
							entries.put(Integer.valueOf(pls.group(2)), entry);
						}
						entry[PLS_KEYS.indexOf(pls.group(1).toLowerCase(Locale.ROOT))] = pls.group(3).trim();
					} else if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						extinf = (comma < 0 ? new String[] {null, null, line.substring(8)}
								: new String[] {null, line.substring(comma + 1).trim(), line.substring(8, comma).trim()});
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
							&& !PLS_HEADER.matcher(line).matches()) {
						String[] entry = (extinf != null ? extinf : new String[3]);
						entry[0] = line;
						entries.put(entries.size() + 1, entry);
						extinf = null;
					}
				}
				List<AudioItem> result = new ArrayList<>();
				for (String[] entry : entries.values()) {
					if (entry[0] != null) {
						String title = (entry[1] != null && entry[1].length() > 0 ? entry[1] : entry[0]);
						result.add(new AudioItem(title, "", new URL(url, entry[0]).toString(),
								"-1".equals(entry[2]) ? AudioItem.Type.STREAM : AudioItem.Type.WEB));
					}
				}
				return result;
			} finally {
				connection.disconnect();
			}
		}

		/** The .pls keys in the order of an entry's fields: file, title, length. */
		private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");
		private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");
		private static final Pattern PLS_HEADER = Pattern.compile("(?i)(NumberOfEntries|Version)=.*");
	}

	/**
	 * Writes a playlist, with the time of saving, to the app's private file, and reads it back.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** Milliseconds since the epoch when the loaded file was saved. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none, the failed state when it
		 * cannot be understood. A cancel leaves the cancelled state.
		 */
		public void load(Context context, String file) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			}
			Playlist read = null;
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				List<AudioItem> items = new ArrayList<>();
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
							track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				read = new Playlist(json.getString("id"), json.optString("name", null), items);
				read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				read.source = PlaylistSource.valueOf(json.getString("source"));
				read.infoActivityClassName = json.optString("infoActivityClassName", null);
				read.setCurrentIndex(json.optInt("currentIndex", -1));
				JSONArray order = json.getJSONArray("order");
				for (int i = 0; i < order.length() && i < read.order.size(); i++) {
					read.order.set(i, order.getInt(i));
				}
				timestamp = json.getLong("timestamp");
			} catch (JSONException | IllegalArgumentException e) {
				read = null;
			}
			if (!isCancelled()) {
				playlist = read;
				state = (read != null ? LoaderState.DONE : LoaderState.FAILED);
			}
		}

		/** The playlist that load read, or null when nothing was read. */
		public Playlist createPlaylist(Context context) {
			return (state == LoaderState.DONE ? playlist : null);
		}

		public void save(Context context, String file) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("source", playlist.source.name());
				out.put("infoActivityClassName", playlist.infoActivityClassName);
				out.put("currentIndex", playlist.currentIndex);
				out.put("order", new JSONArray(playlist.order));
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
							.put("album", item.album).put("year", item.year));
				}
				out.put("tracks", tracks);
				try (FileOutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
