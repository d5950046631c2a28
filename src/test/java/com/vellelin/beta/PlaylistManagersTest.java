/*
 * Runs each of the four playlist manager services' LOAD, EXPAND, SAVE and CANCEL jobs through
 * Robolectric's IntentService controller, then checks the local broadcasts sent, the status the
 * manager reports and the playlist in its static slot. Manager wraps each manager's differently
 * named getters and setters as method references, so one check runs against all four. The @Before
 * step empties every slot and registers one receiver for every manager's broadcast actions; run()
 * clears what it caught, runs the job and reads the broadcasts after idling the main looper.
 * EXPAND jobs fetch a playlist file from a MockWebServer started through Host.serve. The last test
 * opens the Audio366538 screen and refreshes it after the served file changes.
 */
package com.vellelin.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The jobs of the four playlist managers, run as Android runs them, and the screen that uses
 * Audio366538's manager. The EXPAND jobs use the app's Audio366538 arrays, whose playlist file is
 * served on localhost:8080.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Intent extras are this prefix plus a key, for example EXTRA + "FILENAME"; broadcasts carry
	 * their status under EXTRA + "STATUS".
	 */
	private static final String EXTRA = "com.vellelin.beta.PlaylistManager.extra.";
	/**
	 * The one path the m3u dispatcher answers with a body; any other path gets 404.
	 */
	private static final String M3U = "/Audio366538/playlist.m3u";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), the max age given to most LOAD jobs.
	 */
	private static final long DAY = 86400000L;

	/** What the tests need of one manager: its class, names, static slot and status. */
	static final class Manager {
		/**
		 * The service class that run() builds and that intent() targets explicitly.
		 */
		final Class<? extends IntentService> type;
		/**
		 * Actions are built as prefix + "action." + name, and broadcasts as prefix + "broadcast."
		 * + name.
		 */
		final String prefix;
		/**
		 * Reads the playlist the manager holds; fill sets it, and null empties it.
		 */
		final Supplier<Playlist> slot;
		final Consumer<Playlist> fill;
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * The manager's own load intent, given only a file name; the max-age test uses it to load
		 * a file saved 30 days earlier.
		 */
		final BiFunction<Context, String, Intent> loadIntent;

		Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> slot, Consumer<Playlist> fill,
				Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
			this.type = type;
			this.prefix = prefix;
			this.slot = slot;
			this.fill = fill;
			this.status = status;
			this.loadIntent = loadIntent;
		}
	}

	static final Manager M331 = new Manager(Audio366331_PlaylistManager.class, Audio366331_PlaylistManager.getActionPrefix(),
			Audio366331_PlaylistManager::getCurrentPlaylist, Audio366331_PlaylistManager::setCurrentPlaylist,
			Audio366331_PlaylistManager::getStatus, Audio366331_PlaylistManager::createLoadIntent);
	static final Manager M353 = new Manager(Audio366353_PlaylistManager.class, Audio366353_PlaylistManager.getActionPrefix(),
			Audio366353_PlaylistManager::getPlaylist, Audio366353_PlaylistManager::setPlaylist,
			Audio366353_PlaylistManager::getStatus, Audio366353_PlaylistManager::createLoadIntent);
	static final Manager M423 = new Manager(Audio366423_PlaylistManager.class, Audio366423_PlaylistManager.getActionPrefix(),
			Audio366423_PlaylistManager::getCurrentPlaylist, Audio366423_PlaylistManager::setCurrentPlaylist,
			Audio366423_PlaylistManager::getStatus, Audio366423_PlaylistManager::createLoadIntent);
	static final Manager M538 = new Manager(Audio366538_PlaylistManager.class, Audio366538_PlaylistManager.getActionPrefix(),
			Audio366538_PlaylistManager::getLoadedPlaylist, Audio366538_PlaylistManager::setLoadedPlaylist,
			Audio366538_PlaylistManager::getStatus, Audio366538_PlaylistManager::createLoadIntent);
	/**
	 * Looped tests visit the managers in this order and put the class's simple name in each
	 * failure message.
	 */
	static final Manager[] ALL = {M331, M353, M423, M538};

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	/**
	 * Every broadcast caught, in arrival order; run() and the tests clear it before each job so it
	 * holds only that job's broadcasts.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	/**
	 * Emptying each slot first keeps a playlist left by an earlier test from changing a LOAD or
	 * EXPAND result or a null check.
	 */
	@Before
	public void listen() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (Manager m : ALL) {
			m.fill.accept(null);
			// Five broadcast names for each of four managers put twenty actions in the one filter.
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(m.prefix + "broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * The intent names the manager class as its component; a null file leaves FILENAME out, which
	 * is how the tests send an unnamed job.
	 */
	private Intent intent(Manager m, String action, String file) {
		Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
		return file == null ? intent : intent.putExtra(EXTRA + "FILENAME", file);
	}

	/**
	 * MAX_AGE_MILLISECS bounds how old the saved file's timestamp may be; the unreadable-file test
	 * passes 0.
	 */
	private Intent load(Manager m, String file, long maxAge) {
		return intent(m, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Uses Audio366538's resource arrays; SAVE_AFTER_EXPANDING is true only when a file is named,
	 * so expand(m, null) expands without saving.
	 */
	private Intent expand(Manager m, String file) {
		return intent(m, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio366538_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio366538_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio366538_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio366538_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", file != null);
	}

	/** Runs one job as the system does and gives the broadcasts it sent, each as "NAME STATUS". */
	private List<String> run(Manager m, Intent intent) {
		// create, handleIntent and destroy run the one job straight through on the test thread
		// before the broadcasts are read.
		received.clear();
		Robolectric.buildIntentService(m.type, intent).create().handleIntent().destroy();
		return broadcasts();
	}

	private List<String> broadcasts() {
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so it must
		// be idled before received is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Keeps the action's last segment and appends any status, for example
			// "...broadcast.PLAYLIST_NOT_LOADED" with status "STALE" gives "PLAYLIST_NOT_LOADED
			// STALE".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return names;
	}

	/**
	 * Built with an id and modes but no tracks added; EXPAND jobs fill it in, and the tests check
	 * that its source, modes and info activity carry over.
	 */
	private Playlist placeholder() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.playlistId = "Audio366538/playlist_1";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.infoActivityClassName = "com.vellelin.beta.Audio366538";
		return builder.build();
	}

	/** Saves a playlist to the file, dated at the given time. */
	private void saveDated(String file, long timestamp) throws Exception {
		// Saves a two-track playlist with id "Audio366538/saved", titled "Track 0" and "Track 1".
		new Playlist.PlaylistLoader(PlaylistTest.assets("Audio366538/saved", 2)).save(app, file);
		File saved = new File(app.getFilesDir(), file);
		// Rewrites the "timestamp" field of the saved JSON so the file's age can be set; a LOAD
		// compares it with the current time against the max age.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		Files.write(saved.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Serves the playlist file as it reads at the time of asking. */
	static Dispatcher m3u(String[] body) {
		return new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// body[0] is read at each request, so a test can change the served playlist
				// between requests by assigning to the array.
				return M3U.equals(request.getPath()) ? new MockResponse().setBody(body[0]) : new MockResponse().setResponseCode(404);
			}
		};
	}

	/**
	 * One finite track (length 10) with a relative path and one of length -1 with an absolute URL;
	 * checkExpand shows them become WEB and STREAM tracks, with the relative path resolved against
	 * the served file's folder.
	 */
	private static final String SONGS = "#EXTM3U\n#EXTINF:10,Song A\nsong_a.wav\n#EXTINF:-1,Radio B\nhttp://localhost:8080/radio\n";

	private void checkLoad(Manager m) throws Exception {
		// Dated one minute ago, well inside the one-day max age.
		saveDated("p.json", System.currentTimeMillis() - 60000);
		assertEquals("[PLAYLIST_LOADED]", run(m, load(m, "p.json", DAY)).toString());
		assertEquals("Audio366538/saved", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
		assertEquals("Audio366538/saved", m.slot.get().id);
		assertEquals("Track 1", m.slot.get().getItem(1).title);
	}

	private void checkExpand(Manager m) throws Exception {
		// The server answers the Audio366538 playlist path with SONGS and stays up only for this
		// block.
		try (MockWebServer server = Host.serve(m3u(new String[] {SONGS}))) {
			m.fill.accept(placeholder());
			// A play of the playlist's fourth track waits for it, and plays once it is expanded
			AudioService audio = host.service(AudioService.class);
			// Each track then reports a length of 1000 ms to the shadow media player.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
			// Index 3 is the fourth track, which the empty placeholder lacks; after the expansion
			// the service is playing "Web track", index 3 of the expanded list.
			audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.vellelin.beta.extra.TRACK_INDEX", 3)
					.putExtra("com.vellelin.beta.extra.PLAYLIST_ID", "Audio366538/playlist_1"), 0, 1);
			// Naming e.json makes the job save after expanding, hence the two broadcasts in that
			// order.
			assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(m, expand(m, "e.json")).toString());
			assertEquals("Web track", audio.getCurrentItem().title);
			assertEquals("Audio366538/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
			Playlist expanded = m.slot.get();
			List<String> tracks = new ArrayList<>();
			for (int i = 0; i < expanded.size(); i++) {
				tracks.add(expanded.getItem(i).title + " " + expanded.getItem(i).type);
			}
			// The playlist entry from the arrays is replaced in place by its two lines, between
			// Radio intro and Web track, giving five tracks.
			assertEquals("[Radio intro ASSET, Song A WEB, Radio B STREAM, Web track WEB, Live stream STREAM]", tracks.toString());
			// Entry 1 is song_a.wav resolved against the folder of the served
			// /Audio366538/playlist.m3u.
			assertEquals("http://localhost:8080/Audio366538/song_a.wav", expanded.getEntry(1));
			assertEquals(Playlist.PlaylistSource.MANUAL, expanded.source);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
			assertEquals("com.vellelin.beta.Audio366538", expanded.infoActivityClassName);
			Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
			saved.load(app, "e.json");
			// The saved file loads back with all five expanded tracks.
			assertEquals(5, saved.createPlaylist(app).size());
		}
	}

	@Test public void load366331() throws Exception { checkLoad(M331); }
	@Test public void load366353() throws Exception { checkLoad(M353); }
	@Test public void load366423() throws Exception { checkLoad(M423); }
	@Test public void load366538() throws Exception { checkLoad(M538); }
	@Test public void expand366331() throws Exception { checkExpand(M331); }
	@Test public void expand366353() throws Exception { checkExpand(M353); }
	@Test public void expand366423() throws Exception { checkExpand(M423); }
	@Test public void expand366538() throws Exception { checkExpand(M538); }

	@Test
	public void loadTakesAFileNoOlderThanTheMaxAgeAndAnyAgeAtMaxAgeZero() throws Exception {
		for (Manager m : ALL) {
			String name = m.type.getSimpleName();
			saveDated("a.json", System.currentTimeMillis() - DAY + 2000);
			assertEquals(name, "[PLAYLIST_LOADED]", run(m, load(m, "a.json", DAY)).toString());
			// Emptied so the STALE loads below can be shown to leave the slot null.
			m.fill.accept(null);
			saveDated("a.json", System.currentTimeMillis() - DAY - 2000);
			assertEquals(name, "[PLAYLIST_NOT_LOADED STALE]", run(m, load(m, "a.json", DAY)).toString());
			// A timestamp 2 seconds in the future also counts as STALE.
			saveDated("a.json", System.currentTimeMillis() + 2000);
			assertEquals(name, "[PLAYLIST_NOT_LOADED STALE]", run(m, load(m, "a.json", DAY)).toString());
			assertEquals(name, PlaylistStatus.STALE, m.status.apply(app));
			assertNull(name, m.slot.get());
			saveDated("a.json", System.currentTimeMillis() - 30 * DAY);
			assertEquals(name, "[PLAYLIST_LOADED]", run(m, m.loadIntent.apply(app, "a.json")).toString());
			assertEquals(name, PlaylistStatus.FRESH, m.status.apply(app));
		}
	}

	@Test
	public void missingUnreadableOrUnnamedFileIsNotLoaded() throws Exception {
		try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		for (Manager m : ALL) {
			String name = m.type.getSimpleName();
			assertEquals(name, "[PLAYLIST_NOT_LOADED NOT_FOUND]", run(m, load(m, "none.json", DAY)).toString());
			assertEquals(name, PlaylistStatus.NOT_FOUND, m.status.apply(app));
			assertEquals(name, "[ERROR ERROR_LOADING]", run(m, load(m, null, DAY)).toString());
			assertEquals(name, PlaylistStatus.ERROR_LOADING, m.status.apply(app));
			// Max age 0 here, so the failure comes from the file's content and not its age.
			assertEquals(name, "[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(m, load(m, "bad.json", 0)).toString());
			assertEquals(name, PlaylistStatus.ERROR_LOADING, m.status.apply(app));
			assertNull(name, m.slot.get());
		}
	}

	@Test
	public void saveNeedsAPlaylistAndANameAndLoadsBack() {
		for (Manager m : ALL) {
			String name = m.type.getSimpleName();
			// The slot is still empty from the @Before step.
			assertEquals(name, "[ERROR ERROR_SAVING]", run(m, intent(m, "SAVE", "s.json")).toString());
			Playlist playlist = PlaylistTest.assets("Audio366538/s", 3);
			m.fill.accept(playlist);
			assertEquals(name, "[ERROR ERROR_SAVING]", run(m, intent(m, "SAVE", null)).toString());
			assertEquals(name, PlaylistStatus.ERROR_SAVING, m.status.apply(app));
			assertEquals(name, "[PLAYLIST_SAVED]", run(m, intent(m, "SAVE", "s.json")).toString());
			assertEquals(name, PlaylistStatus.SAVED, m.status.apply(app));
			m.fill.accept(null);
			assertEquals(name, "[PLAYLIST_LOADED]", run(m, load(m, "s.json", DAY)).toString());
			assertTrue(name, m.slot.get().isSame(playlist));
			assertEquals(name, 3, m.slot.get().size());
		}
	}

	@Test
	public void expandNeedsAPlaceholderAndAReadablePlaylistFile() throws Exception {
		try (MockWebServer server = Host.serve(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setResponseCode(404);
			}
		})) {
			for (Manager m : ALL) {
				String name = m.type.getSimpleName();
				assertEquals(name, "[ERROR ERROR_EXPANDING]", run(m, expand(m, "e.json")).toString());
				Playlist placeholder = placeholder();
				m.fill.accept(placeholder);
				assertEquals(name, "[ERROR ERROR_EXPANDING]", run(m, expand(m, "e.json")).toString());
				assertEquals(name, PlaylistStatus.ERROR_EXPANDING, m.status.apply(app));
				assertSame(name, placeholder, m.slot.get());
			}
		}
	}

	@Test
	public void cancelStopsAQueuedLoadOrExpansion() throws Exception {
		saveDated("c.json", System.currentTimeMillis());
		for (Manager m : ALL) {
			String name = m.type.getSimpleName();
			received.clear();
			IntentServiceController<? extends IntentService> service =
					Robolectric.buildIntentService(m.type, load(m, "c.json", DAY)).create();
			service.get().onStartCommand(intent(m, "CANCEL", null), 0, 1);
			service.handleIntent();
			assertEquals(name, "[ERROR CANCELLED_LOADING]", broadcasts().toString());
			assertEquals(name, PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
			assertNull(name, m.slot.get());

			received.clear();
			Playlist placeholder = placeholder();
			m.fill.accept(placeholder);
			service = Robolectric.buildIntentService(m.type, expand(m, "x.json")).create();
			service.get().onStartCommand(intent(m, "CANCEL", null), 0, 1);
			service.handleIntent();
			assertEquals(name, "[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
			assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
			assertSame(name, placeholder, m.slot.get());
			// The cancelled expansion writes no x.json.
			assertFalse(name, new File(app.getFilesDir(), "x.json").exists());
		}
	}

	@Test
	public void cancelStopsAnExpansionUnderWay() throws Exception {
		// An array lets the dispatcher see the fresh pair of latches made for each manager:
		// latches[0] signals that the request arrived, latches[1] holds the response until CANCEL
		// is sent.
		CountDownLatch[] latches = new CountDownLatch[2];
		try (MockWebServer server = Host.serve(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
				latches[0].countDown();
				latches[1].await(10, TimeUnit.SECONDS);
				return new MockResponse().setBody(SONGS);
			}
		})) {
			for (Manager m : ALL) {
				String name = m.type.getSimpleName();
				latches[0] = new CountDownLatch(1);
				latches[1] = new CountDownLatch(1);
				received.clear();
				Playlist placeholder = placeholder();
				m.fill.accept(placeholder);
				// The EXPAND job is started through onStartCommand rather than handleIntent, and
				// the test waits until the server has seen its request, so the job is mid-fetch
				// when CANCEL arrives.
				IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(m.type).create();
				service.get().onStartCommand(expand(m, null), 0, 1);
				assertTrue(name, latches[0].await(10, TimeUnit.SECONDS));
				service.get().onStartCommand(intent(m, "CANCEL", null), 0, 2);
				latches[1].countDown();
				// Polls up to 500 × 20 ms, about 10 seconds, idling the main looper each time so a
				// sent broadcast is delivered.
				for (int i = 0; i < 500 && received.isEmpty(); i++) {
					Thread.sleep(20);
					shadowOf(Looper.getMainLooper()).idle();
				}
				service.destroy();
				assertEquals(name, "[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
				assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
				// The cancelled expansion leaves the placeholder object itself in the slot.
				assertSame(name, placeholder, m.slot.get());
			}
		}
	}

	@Test
	public void audio366538ShowsTheExpandedListAndRefreshExpandsAgain() throws Exception {
		String[] m3u = {SONGS};
		try (MockWebServer server = Host.serve(m3u(m3u))) {
			ActivityController<Audio366538> controller = Robolectric.buildActivity(Audio366538.class).setup();
			host.deliver();
			RecyclerView list = controller.get().findViewById(R.id.recycler);
			assertEquals("[Radio intro, Song A, Radio B, Web track, Live stream]", titles(list));

			// The new file lists one song and has no #EXTM3U header; after refresh Song C replaces
			// both Song A and Radio B.
			m3u[0] = "#EXTINF:20,Song C\nsong_c.wav\n";
			shadowOf(controller.get()).clickMenuItem(R.id.refresh);
			host.deliver();
			assertEquals("[Radio intro, Song C, Web track, Live stream]", titles(list));
			// The screen is taken down before the server closes.
			controller.pause().stop().destroy();
		}
	}

	private static String titles(RecyclerView list) {
		// Titles of the adapter's rows in order, as a list string such as "[Radio intro, Song A]".
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		return titles.toString();
	}
}
