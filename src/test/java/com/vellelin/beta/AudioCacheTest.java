/*
 * Robolectric tests of the audio cache. setUp clears the map registered under the shared cache
 * file, builds a Host and its AudioCacheService, and records the service's broadcasts into heard
 * in arrival order. Each test then drives the service through onStartCommand or its public
 * methods. It runs started services and the main looper with host.deliver, host.idle or handle,
 * and checks cache items, files and heard. Tests that need the network start the file server
 * lazily through web, or through open for the screens. tearDown undoes the one static setting a
 * test changes and stops the server.
 */
package com.vellelin.beta;

import static com.vellelin.beta.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The audio cache's jobs through AudioCacheService as the host runs it, the screens' cache
 * context choices (groups 11-19), and the rules they rest on. A MockWebServer on port 8080 (the
 * port the screens' web rows name) serves the files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Extras are read and written by full name, this prefix plus names such as "AUTOPLAY",
	 * "TO_PATH", "TRACK_INDEX" or "ERROR_MESSAGE".
	 */
	private static final String X = "com.vellelin.beta.extra.";
	/**
	 * These uris match rows of the screens' playlists, which row() finds by uri.
	 */
	private static final String WEB_353 = "http://localhost:8080/Audio366353/web_track.wav";
	private static final String STREAM_353 = "http://localhost:8080/stream";
	private static final String WEB_538 = "http://localhost:8080/Audio366538/web_track.wav";
	/**
	 * 64 KB of audio body: large enough that the throttled response under /slow takes seconds to
	 * arrive.
	 */
	private static final byte[] AUDIO = new byte[64 * 1024];

	static {
		// Each byte holds its index cast to byte, so the pattern wraps every 256 bytes (index 256
		// stores 0). A copy that is truncated or shifted then fails assertArrayEquals.
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
	}

	/** Serves audio, an html page for *.html, a playlist for *.m3u, audio slowly under /slow. */
	private static final Dispatcher FILES = new Dispatcher() {
		@Override
		public MockResponse dispatch(RecordedRequest request) {
			// Playlist requests are answered before the audio default, so a .m3u path never gets
			// audio bytes.
			if (request.getPath().endsWith(".m3u")) {
				return new MockResponse().setBody("#EXTINF:-1,Listed\nhttp://localhost:8080/Audio366538/listed.wav\n");
			}
			if (request.getPath().endsWith(".html")) {
				// The text/html content type is what the download refuses; anHtmlPageIsRefused
				// checks that the error message names it.
				return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html></html>");
			}
			MockResponse response = new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(AUDIO));
			// At 1024 bytes per 100 ms, the 64 KB body takes about 64 × 100 ms = 6.4 s. That
			// leaves cancelStopsTheDownloadInProgress time to cancel during the transfer.
			return request.getPath().startsWith("/slow") ? response.throttleBody(1024, 100, TimeUnit.MILLISECONDS) : response;
		}
	};

	private MockWebServer server;
	private List<Intent> heard;
	private Host host;
	private Application app;
	private AudioCacheService service;
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception {
		// Clears whatever map is registered under the shared cache file name, so a map set up by
		// an earlier test cannot leak into this one.
		putCacheMap("audio_cache.dat", null);
		host = new Host();
		app = host.app;
		service = host.service(AudioCacheService.class);
		// Only these actions are recorded; actions() and last() read them in the order they
		// arrived.
		heard = host.hear(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
				BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_DELETED, BROADCAST_ERROR);
	}

	@After
	public void tearDown() throws Exception {
		// The test that turns caching off would otherwise leave it off for every later test.
		CacheSettings.cacheEnabled = true;
		if (server != null) {
			server.shutdown();
		}
	}

	// The service's jobs

	@Test
	public void downloadFetchesIntoTheCacheThenPlaysAndServesTheCachedFileAgain() throws Exception {
		String uri = web("/track.wav");
		// The download is asked to fire this intent when it finishes; its action is checked among
		// the app's broadcasts once the download has run.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(EXTRA_FROM_URI, uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
		// Right after onStartCommand the item is only queued; the download itself runs when
		// host.deliver runs the started services.
		assertEquals(CacheItem.State.QUEUED, service.getCacheItem(uri).state);
		host.deliver();

		File file = new File(service.getCachePath(uri));
		// The service keeps its files under the app's cache dir in "audio_cache"; cachedFile
		// writes to the same folder.
		assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// The download asks the server for audio through its Accept header.
		assertEquals("audio/*", server.takeRequest().getHeader("Accept"));
		assertTrue(service.getCacheItem(uri).downloaded);
		assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(uri).state);
		assertEquals(List.of(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED), actions());
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second request for a cached uri still returns true, but it only broadcasts
		// ALREADY_IN_CACHE with the file's path. The deliver of 0 confirms that no download was
		// started.
		assertTrue(service.downloadFile(uri));
		host.idle();
		assertEquals(BROADCAST_ALREADY_IN_CACHE, last().getAction());
		assertEquals(file.getPath(), last().getStringExtra(X + "TO_PATH"));
		assertEquals(0, host.deliver());

		// With caching turned off, downloadFile refuses at once and starts nothing.
		CacheSettings.cacheEnabled = false;
		assertFalse(service.downloadFile(web("/other.wav")));
		assertEquals(0, host.deliver());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItemOrReportsWhyNot() throws Exception {
		File file = cachedFile(service.cacheMap, "track", "track.wav");
		service.onStartCommand(new Intent(ACTION_DELETE, null, app, AudioCacheService.class)
				.putExtra(EXTRA_FROM_URI, "track"), 0, 1);
		host.idle();
		assertFalse(file.exists());
		assertFalse(service.getCacheItem("track").downloaded);
		assertEquals(CacheItem.State.READY, service.getCacheItem("track").state);
		assertEquals(BROADCAST_DELETED, last().getAction());
		assertEquals(file.getPath(), last().getStringExtra(X + "TO_PATH"));

		File busy = new File(app.getCacheDir(), "busy");
		// File.delete fails on a non-empty directory. A cache path that points at one therefore
		// makes the delete fail, which is reported with the unable_to_delete_file message while
		// the item keeps its downloaded flag.
		assertTrue(new File(busy, "inside").mkdirs());
		service.cacheMap.setPath("busy", busy.getPath());
		service.setDownloadedFlag("busy", true);
		assertTrue(service.deleteCachedFile("busy"));
		host.idle();
		assertEquals(BROADCAST_ERROR, last().getAction());
		assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()), last().getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(service.getCacheItem("busy").downloaded);
	}

	@Test
	public void saveAndLoadWriteAndReadTheCurrentCacheFile() throws Exception {
		// Selecting a cache whose file does not exist yet ends in BROADCAST_ERROR; the map then
		// starts empty under that name.
		service.selectCache("jobs.dat");
		host.deliver();
		assertEquals(BROADCAST_ERROR, last().getAction());

		service.setCacheState("key", CacheItem.State.STOPPED);
		service.onStartCommand(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class), 0, 1);
		host.deliver();
		assertEquals(BROADCAST_SAVED, last().getAction());
		assertEquals("jobs.dat", last().getStringExtra(EXTRA_FILENAME));

		// Removing the registered map makes the load read "jobs.dat" from disk. assertSame shows
		// that the service then works on exactly the map the loader registered.
		putCacheMap("jobs.dat", null);
		service.onStartCommand(new Intent(ACTION_LOAD_CACHE, null, app, AudioCacheService.class), 0, 2);
		host.deliver();
		assertEquals(BROADCAST_LOADED, last().getAction());
		assertSame(getCacheMap("jobs.dat"), service.cacheMap);
		assertEquals(CacheItem.State.STOPPED, service.getCacheItem("key").state);

		// A file that is not a saved map makes the load report BROADCAST_ERROR.
		Files.write(app.getFileStreamPath("jobs.dat").toPath(), "not a cache".getBytes());
		service.onStartCommand(new Intent(ACTION_LOAD_CACHE, null, app, AudioCacheService.class), 0, 3);
		host.deliver();
		assertEquals(BROADCAST_ERROR, last().getAction());
	}

	@Test
	public void aChangeMadeWhileASaveIsUnderWayIsSavedNextTime() throws Exception {
		service.selectCache("jobs.dat");
		host.deliver();
		service.setCacheState("a", CacheItem.State.STOPPED);
		service.onStartCommand(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class), 0, 1);
		// The saver writes on its own thread, and its SAVED waits on the main looper
		Intent save = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Thread.sleep(5);
		service.setCacheState("b", CacheItem.State.STOPPED);
		host.deliver();
		assertEquals(BROADCAST_SAVED, last().getAction());

		// EXTRA_ONLY_IF_CHANGED still writes here, because "b" changed after the earlier save
		// began. Reading the file back shows that "b" arrived.
		service.onStartCommand(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
				.putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 2);
		host.deliver();
		assertEquals(CacheItem.State.STOPPED, AudioCacheMap.read(app.openFileInput("jobs.dat")).getState("b"));
	}

	// The screens' cache context choices

	@Test
	public void screenSelectsTheSharedCacheMergesItsOwnFileAndChecksTheFiles() throws Exception {
		// The shared map has two downloaded entries: one whose file exists and one whose file is
		// deleted at once, so the check on opening must clear only the second flag.
		AudioCacheMap shared = new AudioCacheMap(null);
		cachedFile(shared, WEB_353, "web_track.wav");
		cachedFile(shared, STREAM_353, "stream").delete();
		putCacheMap("audio_cache.dat", shared);
		AudioCacheMap own = new AudioCacheMap(null);
		own.setState("old", CacheItem.State.STOPPED);
		// The screen's own cache file, which opening the screen is expected to merge into the
		// shared map and then remove.
		AudioCacheSaver.save(app, "Audio366353_cache.dat", own);

		open(Audio366353.class);
		assertTrue(service.getCacheItem(WEB_353).downloaded);
		assertFalse(service.getCacheItem(STREAM_353).downloaded);
		assertEquals(CacheItem.State.STOPPED, service.getCacheItem("old").state);
		assertFalse(app.getFileStreamPath("Audio366353_cache.dat").exists());
	}

	@Test
	public void group11DownloadsTheTrackWhichThenPlaysFromTheCacheWithTheServerStopped() throws Exception {
		Activity screen = open(Audio366538.class);
		AudioService audio = host.service(AudioService.class);
		int web = row(screen, WEB_538);
		// Gives the player a 90,000 ms track for the web uri, so preparing it succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB_538), new MediaInfo(90_000, 0));
		tap(screen, web);
		assertTrue(audio.isPlaying() && audio.isStreaming());
		// synced makes the screen pass the player's state to the cache, which records STREAMING
		// for a track played from the web.
		assertEquals(CacheItem.State.STREAMING, synced(WEB_538));

		select(screen, 11, web);
		// Runs the download that group 11 started. It is expected to finish by starting
		// AudioService with the play action for the same row.
		handle(find(started(), FileDownloader.class));
		assertTrue(service.getCacheItem(WEB_538).downloaded);
		Intent play = find(started(), AudioService.class);
		assertEquals(audio.getPlayAction(), play.getAction());
		assertEquals(web, play.getIntExtra(X + "TRACK_INDEX", -1));

		server.shutdown();
		server = null;
		// With the server gone and the web source made to fail, the later play can only succeed
		// from the cached path, which gets its own media info.
		ShadowMediaPlayer.addException(DataSource.toDataSource(WEB_538), new IOException("the server is stopped"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getCachePath(WEB_538)), new MediaInfo(90_000, 0));
		tap(screen, web);
		assertTrue(audio.isPlaying() && !audio.isStreaming());
		assertEquals(CacheItem.State.PLAYING, synced(WEB_538));
	}

	@Test
	public void group12DownloadsAWebTrackButNoStream() throws Exception {
		Activity screen = open(Audio366353.class);
		// Group 12 on the stream row starts nothing, which the deliver count of 0 confirms; on the
		// web row it downloads the file.
		select(screen, 12, row(screen, STREAM_353));
		assertEquals(0, host.deliver());
		select(screen, 12, row(screen, WEB_353));
		host.deliver();
		assertTrue(service.getCacheItem(WEB_353).downloaded);
		assertTrue(new File(service.getCachePath(WEB_353)).exists());
	}

	@Test
	public void group13CancelsTheQueuedDownload() throws Exception {
		Activity screen = open(Audio366538.class);
		select(screen, 12, row(screen, WEB_538));
		select(screen, 13, row(screen, WEB_538));
		List<Intent> intents = started();
		// The cancel (the second started intent) reaches a downloader before the queued download
		// (the first) is handled. The download then ends CANCELLED without writing a file.
		Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(intents.get(1), 0, 1);
		handle(intents.get(0));
		assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(WEB_538).state);
		assertFalse(new File(service.getCachePath(WEB_538)).exists());
	}

	@Test
	public void groups14And15PlayTheRow() throws Exception {
		Activity screen = open(Audio366353.class);
		AudioService audio = host.service(AudioService.class);
		// select passes the row as the menu item id, so group 14 plays row 1 and group 15 plays
		// row 0.
		select(screen, 14, 1);
		assertNotNull(audio.getPlaylist());
		assertEquals(1, find(started(), AudioService.class).getIntExtra(X + "TRACK_INDEX", -1));
		select(screen, 15, 0);
		assertEquals(0, find(started(), AudioService.class).getIntExtra(X + "TRACK_INDEX", -1));
	}

	@Test
	public void groups16And17PauseAndStopOnlyTheCurrentTrack() throws Exception {
		Activity screen = open(Audio366538.class);
		AudioService audio = host.service(AudioService.class);
		// Row 2 becomes the current track, and started() drains its intents so that later finds
		// see only new ones.
		select(screen, 14, 2);
		started();
		// Pause and stop on a row that is not current start nothing; on row 2 they send
		// AudioService's pause and stop actions.
		select(screen, 16, 0);
		select(screen, 17, 0);
		assertNull(find(started(), AudioService.class));
		select(screen, 16, 2);
		assertEquals(audio.getPauseAction(), find(started(), AudioService.class).getAction());
		select(screen, 17, 2);
		assertEquals(audio.getStopAction(), find(started(), AudioService.class).getAction());
	}

	@Test
	public void group18ResetsTheCachedLength() throws Exception {
		Activity screen = open(Audio366353.class);
		// A stored length of 5000 must go back to 0 after group 18.
		service.setCacheLength(WEB_353, 5000);
		select(screen, 18, row(screen, WEB_353));
		assertEquals(0, service.getCacheItem(WEB_353).length);
	}

	@Test
	public void group19DeletesTheCachedFile() throws Exception {
		Activity screen = open(Audio366538.class);
		File file = cachedFile(service.cacheMap, WEB_538, "web_track.wav");
		select(screen, 19, row(screen, WEB_538));
		host.idle();
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(WEB_538).downloaded);
		assertEquals(BROADCAST_DELETED, last().getAction());
	}

	// The rules

	@Test
	public void downloadsCountUntilEachEndsAndOnlyStartedOnesKeepTheForeground() throws Exception {
		// Two uris whose files share the name "track.wav" get different cache paths. The repeated
		// request for a starts no second download, so three calls give two intents.
		String a = web("/a/track.wav");
		String b = web("/b/track.wav");
		assertTrue(service.downloadFile(a));
		assertTrue(service.downloadFile(b));
		assertTrue(service.downloadFile(a));
		List<Intent> downloads = started();
		assertEquals(2, downloads.size());
		assertNotEquals(service.getCachePath(a), service.getCachePath(b));
		assertTrue(service.isPendingDownload(a) && service.isPendingDownload(b) && inForeground());

		// The service stays in the foreground while any download is pending and leaves it after
		// the last one ends.
		handle(downloads.get(0));
		assertFalse(service.isPendingDownload(a));
		assertTrue(service.isPendingDownload(b) && inForeground());
		handle(downloads.get(1));
		assertFalse(service.isPendingDownload(b) || inForeground());

		// A request answered from the cache does not enter the foreground again.
		assertTrue(service.downloadFile(a));
		host.idle();
		assertEquals(BROADCAST_ALREADY_IN_CACHE, last().getAction());
		assertFalse(inForeground());
	}

	@Test
	public void cancelStopsTheDownloadInProgress() throws Exception {
		String uri = web("/slow.wav");
		service.downloadFile(uri);
		// As Android runs it: the download on the downloader's own thread, the cancel meanwhile.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// takeRequest blocks until the server has the request, so the cancel below arrives while
		// the throttled body is still being sent.
		downloader.onStartCommand(started().get(0), 0, 1);
		server.takeRequest();
		service.cancelDownload(uri);
		// started() now holds the cancel intent that cancelDownload sent. It is given to the same
		// downloader, which is already busy with the transfer.
		downloader.onStartCommand(started().get(0), 0, 2);
		// The main looper is run up to 100 times, until the download thread has ended and the
		// pending flag is cleared.
		for (int i = 0; i < 100 && service.isPendingDownload(uri); i++) {
			host.idle();
		}
		assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(uri).state);
		assertFalse(new File(service.getCachePath(uri)).exists());
		// Neither the finished name nor the ".part" name may remain after a cancel.
		assertFalse(new File(service.getCachePath(uri) + ".part").exists());
		assertFalse(service.isPendingDownload(uri) || inForeground());
	}

	@Test
	public void anHtmlPageIsRefused() throws Exception {
		String uri = web("/page.html");
		service.downloadFile(uri);
		host.deliver();
		assertEquals(CacheItem.State.ERROR, service.getCacheItem(uri).state);
		assertFalse(new File(service.getCachePath(uri)).exists());
		assertEquals(BROADCAST_ERROR, last().getAction());
		assertTrue(last().getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void downloadsMadeBeforeACacheIsSelectedStayWhenItsFileLoads() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setState("saved", CacheItem.State.STOPPED);
		AudioCacheSaver.save(app, "audio_cache.dat", saved);
		String[] uris = {web("/a.wav"), web("/b.wav")};
		for (String uri : uris) {
			// These downloads run while no cache file has been selected. The load that follows
			// must keep them alongside the saved entry "saved".
			service.onStartCommand(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri), 0, 1);
		}
		host.deliver();
		service.selectCache("audio_cache.dat");
		host.deliver();
		assertEquals(BROADCAST_LOADED, last().getAction());
		for (String uri : uris) {
			assertTrue(service.isInCache(uri) && service.getCacheItem(uri).downloaded);
			assertTrue(new File(service.getCachePath(uri)).exists());
		}
		assertEquals(CacheItem.State.STOPPED, service.getCacheItem("saved").state);
	}

	@Test
	public void aDownloadForACacheNoLongerSelectedIsMarkedInItsOwnFile() throws Exception {
		String uri = web("/track.wav");
		service.selectCache("old.dat");
		host.deliver();
		service.downloadFile(uri);
		Intent download = started().get(0);
		// The download was queued for "old.dat" but finishes after "new.dat" is selected. It is
		// recorded in "old.dat" on disk, not in the current map, and it still broadcasts
		// DOWNLOADED and releases the foreground.
		service.selectCache("new.dat");
		handle(download);
		host.deliver();
		assertFalse(service.isInCache(uri));
		assertTrue(AudioCacheLoader.load(app, "old.dat").getItem(uri).downloaded);
		assertTrue(actions().contains(BROADCAST_DOWNLOADED));
		assertFalse(inForeground());
	}

	@Test
	public void aMergeTakesTheNewerEntriesAndKeepsOneFilePerKey() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The delete listener records each file the map removes, as key plus success flag.
		AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
		AudioCacheMap theirs = new AudioCacheMap(null);
		File replaced = cachedFile(mine, "one", "one.wav");
		File kept = cachedFile(theirs, "one", "one-1.wav");
		cachedFile(mine, "two", "two.wav");
		// In theirs, "two" only has a QUEUED state, while mine has it downloaded. The merge keeps
		// mine's downloaded flag, takes theirs' file for "one" and deletes mine's, adds "three"
		// and keeps "four".
		theirs.setState("two", CacheItem.State.QUEUED);
		theirs.setState("three", CacheItem.State.READY);
		mine.setState("four", CacheItem.State.STOPPED);

		mine.mergeFrom(theirs);
		host.idle();
		assertEquals(kept.getPath(), mine.getPath("one"));
		assertFalse(replaced.exists());
		// One file deleted, successfully, for key "one" only.
		assertEquals(List.of("one true"), deleted);
		assertTrue(mine.getItem("two").downloaded);
		assertEquals(CacheItem.State.READY, mine.getState("three"));
		assertEquals(CacheItem.State.STOPPED, mine.getState("four"));
	}

	@Test
	public void aSavedMapLoadsBackTheSame() {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("one", "/cache/one.wav");
		map.setDownloaded("one", true);
		map.setState("one", CacheItem.State.DOWNLOADED);
		map.setLength("one", 1234);
		map.setState("two", CacheItem.State.QUEUED);
		putCacheMap("round.dat", map);
		// The map is written by the saver service, then unregistered and read back by the loader
		// service, so the check covers the file format in both directions.
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA_FILENAME, "round.dat"));
		host.deliver();
		putCacheMap("round.dat", null);
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "round.dat"));
		host.deliver();

		AudioCacheMap loaded = getCacheMap("round.dat");
		assertNotSame(map, loaded);
		CacheItem one = loaded.getItem("one");
		assertTrue(one.downloaded);
		assertEquals(CacheItem.State.DOWNLOADED, one.state);
		assertEquals(1234, one.length);
		// The item's fileName is the key under which its path was stored.
		assertEquals("/cache/one.wav", loaded.getPath(one.fileName));
		assertEquals(CacheItem.State.QUEUED, loaded.getState("two"));
		// "two" only ever had a state, and contains is false for it even though its state loads
		// back.
		assertFalse(loaded.contains("two"));
	}

	// Helpers

	/** The uri of a file the test server serves. */
	private String web(String path) throws Exception {
		// The server starts on first use and serves the rest of the test.
		if (server == null) {
			server = Host.serve(FILES);
		}
		return server.url(path).toString();
	}

	private <T extends Activity> T open(Class<T> type) throws Exception {
		// The screens' web rows point at the server, so it must be up before the screen loads.
		server = Host.serve(FILES);
		ActivityController<T> opened = Robolectric.buildActivity(type).setup();
		controller = opened;
		host.deliver();
		// Broadcasts from opening the screen are dropped, so each test's assertions see only what
		// follows.
		heard.clear();
		return opened.get();
	}

	/** Taps the row as a user does, and lets the play request reach the audio service. */
	private void tap(Activity screen, int row) {
		Host.list(screen).getChildAt(row).performClick();
		host.deliver();
	}

	/** Leaves the screen and comes back, so that it syncs the cache with the player; the track's state then. */
	private CacheItem.State synced(String uri) {
		// Pausing, stopping, restarting and resuming the screen triggers its sync with the player;
		// deliver lets the resulting requests run.
		controller.pause().stop().restart().resume();
		host.deliver();
		return service.getCacheItem(uri).state;
	}

	private void select(Activity screen, int group, int row) {
		// The PopupMenu only supplies a Menu for building a MenuItem with the given group and, as
		// its id, the row.
		MenuItem item = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu().add(group, row, 0, "choice");
		assertTrue(screen.onContextItemSelected(item));
	}

	/** The screen's row of the track. */
	private static int row(Activity screen, String uri) throws Exception {
		// The screen keeps its playlist in a private field named "playlist", read here by
		// reflection.
		Field playlist = screen.getClass().getDeclaredField("playlist");
		playlist.setAccessible(true);
		return ((Playlist) playlist.get(screen)).indexOfUri(uri);
	}

	/** A downloaded entry for the key whose file is in the cache folder. */
	private File cachedFile(AudioCacheMap map, String key, String name) throws IOException {
		// Files go into the cache folder the service uses and hold the AUDIO bytes. The entry is
		// marked downloaded without any download running.
		File file = new File(new File(app.getCacheDir(), "audio_cache"), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		map.setPath(key, file.getPath());
		map.setDownloaded(key, true);
		return file;
	}

	/** Runs a FileDownloader request as Host.deliver does, and lets its broadcasts arrive. */
	private void handle(Intent intent) {
		// Builds the downloader for this intent, handles it on the calling thread and destroys it;
		// idle then delivers the broadcasts it posted.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
		host.idle();
	}

	/** The intents the app started since last asked. */
	private List<Intent> started() {
		List<Intent> intents = new ArrayList<>();
		// getNextStartedService removes each intent it returns, so a second call sees only intents
		// started after the first.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			intents.add(intent);
		}
		return intents;
	}

	private static Intent find(List<Intent> intents, Class<?> type) {
		for (Intent intent : intents) {
			// Services are matched by component class name; null when none of the intents targets
			// that class.
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	private boolean inForeground() {
		// In the foreground only when a notification has been posted and not stopped since.
		return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : heard) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private Intent last() {
		// Throws when nothing has been heard yet.
		return heard.get(heard.size() - 1);
	}
}
