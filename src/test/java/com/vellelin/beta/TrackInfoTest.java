/*
 * Checks the track info dialog each audio screen opens from a row's context menu, and
 * HtmlLoadTask's reading of stream status pages. Before a screen opens, port 8080 is taken either
 * by a StreamServer over a temporary folder holding an M3U playlist, or by a mock server from
 * mock8080 serving that playlist and status pages in turn. Tags or errors are planted in
 * ShadowMediaMetadataRetriever, and the group 6 context item is picked. Results arrive after
 * background work, so waitFor idles the main looper and polls a condition every 10 ms for up to 5
 * seconds. Servers are stopped after each test.
 */
package com.vellelin.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Retriever shadow keys; they match only if the screen passes these exact uris for its web
	 * track rows.
	 */
	private static final String WEB_TRACK_353 = "http://localhost:8080/Audio366353/web_track.wav";
	private static final String WEB_TRACK_538 = "http://localhost:8080/Audio366538/web_track.wav";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so each test gets its own Host and counter.
	 */
	private final Host host = new Host();
	private StreamServer stream;
	private MockWebServer web;
	/**
	 * Counts only the /7.html requests mock8080 answers, including ones beyond the last listed
	 * page.
	 */
	private final AtomicInteger pageRequests = new AtomicInteger();

	@After
	public void stopServers() throws Exception {
		// Each test starts at most one of the two servers, and one test clears web after shutting
		// it down itself, so both are null-checked.
		if (stream != null) {
			stream.stop();
		}
		if (web != null) {
			web.shutdown();
		}
	}

	// --- a live stream: its song and the status block

	@Test
	public void audio366353LiveStreamShowsSongAndStatus() throws Exception {
		liveStreamShowsSongAndStatus(Audio366353.class);
	}

	@Test
	public void audio366538LiveStreamShowsSongAndStatus() throws Exception {
		liveStreamShowsSongAndStatus(Audio366538.class);
	}

	private void liveStreamShowsSongAndStatus(Class<? extends Activity> screen) throws Exception {
		// The song must be set before the screen asks for status.
		streamServer().setSong("Band, The - Song");
		Activity activity = open(screen);
		trackInfo(activity, "Live stream");
		Dialog info = infoDialog();
		assertEquals("Live stream\n\nBand, The - Song", text(info, R.id.title_text));
		// The status block shows online and the listener counts, peak, maximum and bitrate, each
		// on its own line.
		assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		// A stream title carries no artist here, so the artist rows must be hidden.
		assertHidden(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
		assertEquals("A live stream from the local stream server", text(info, R.id.description_text));
	}

	// --- a stream whose page gives nothing: the plain title, and the page is not asked again

	@Test
	public void audio366353DeadStreamShowsTitleAndIsNotAskedAgain() throws Exception {
		deadStreamShowsTitleAndIsNotAskedAgain(Audio366353.class);
	}

	@Test
	public void audio366538DeadStreamShowsTitleAndIsNotAskedAgain() throws Exception {
		deadStreamShowsTitleAndIsNotAskedAgain(Audio366538.class);
	}

	private void deadStreamShowsTitleAndIsNotAskedAgain(Class<? extends Activity> screen) throws Exception {
		// The first status request gets an empty page and later ones a valid line, so any second
		// request would show the song.
		mock8080(new MockResponse().setBody("<html><body></body></html>"),
				new MockResponse().setBody("3,1,3,32,2,128,Song"));
		Activity activity = open(screen);
		trackInfo(activity, "Live stream");
		Dialog info = infoDialog();
		assertEquals("Live stream", text(info, R.id.title_text));
		assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
		((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
		trackInfo(activity, "Live stream");
		infoDialog();
		// Only one status request may have reached the server: the empty result is reused, not
		// fetched again.
		assertEquals(1, pageRequests.get());
	}

	// --- an asset track and a web track: their tags, and a failure's own path on each screen

	@Test
	public void audio366353AssetTrackShowsItsTitleTag() throws Exception {
		tagsShown(Audio366353.class, "Audio intro", assetSource("Audio366353/audio_intro.wav"));
	}

	@Test
	public void audio366538AssetTrackShowsItsTitleTag() throws Exception {
		tagsShown(Audio366538.class, "Radio intro", assetSource("Audio366538/radio_intro.wav"));
	}

	@Test
	public void audio366353WebTrackShowsItsTitleTag() throws Exception {
		tagsShown(Audio366353.class, "Web track", DataSource.toDataSource(WEB_TRACK_353));
	}

	@Test
	public void audio366538WebTrackShowsItsTitleTag() throws Exception {
		tagsShown(Audio366538.class, "Web track", DataSource.toDataSource(WEB_TRACK_538));
	}

	/**
	 * The title tag follows the track's title; both screens clear artist, album and year before
	 * the dialog shows, and give a file's info the status block too, as offline.
	 */
	private void tagsShown(Class<? extends Activity> screen, String title, DataSource track) throws Exception {
		// Only the playlist server is needed here; the asset and web tracks are read through the
		// retriever shadow.
		streamServer();
		Activity activity = open(screen);
		// Tags must be planted before the item is picked, since the task reads them after that.
		tags(track);
		trackInfo(activity, title);
		Dialog info = infoDialog();
		// The title tag appears after a blank line under the row title.
		assertEquals(title + "\n\nTone", text(info, R.id.title_text));
		assertHidden(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
				R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text);
		// A file gets the status block too, marked offline.
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline\n"));
	}

	/** The retriever's key for an asset: its offset in the package (the descriptor differs per open). */
	private static DataSource assetSource(String asset) throws Exception {
		// This sets a global transform: every descriptor the retriever receives is keyed as
		// "asset@" plus its offset, so the screen's own open maps to the same key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// getStartOffset gives the asset's position inside the package, which is the same for
		// every open.
		long offset = RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
		return DataSource.toDataSource("asset@" + offset);
	}

	@Test
	public void audio366353UnreadableWebTrackToasts() throws Exception {
		streamServer();
		Activity activity = open(Audio366353.class);
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(WEB_TRACK_353),
				new IllegalArgumentException("not audio"));
		trackInfo(activity, "Web track");
		// The toast is posted from the task's result, so it is polled for rather than read at
		// once.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// Audio366353 leaves its progress dialog as the latest dialog and shows no info dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void audio366538UnreadableWebTrackShowsPlainTitle() throws Exception {
		streamServer();
		Activity activity = open(Audio366538.class);
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(WEB_TRACK_538),
				new IllegalArgumentException("not audio"));
		trackInfo(activity, "Web track");
		Dialog info = infoDialog();
		// Audio366538 still shows a dialog, with the plain row title and no status block.
		assertEquals("Web track", text(info, R.id.title_text));
		assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
	}

	private static void tags(DataSource track) {
		// All four tags are set so the tests can check that artist, album and year are hidden
		// despite having values.
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Vellelin");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
	}

	// --- cancelling the progress dialog cancels the task

	@Test
	public void audio366353CancelStopsTheTask() throws Exception {
		// NO_RESPONSE leaves the status request hanging, so the task is still running when the
		// dialog is cancelled.
		mock8080(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		Audio366353 activity = open(Audio366353.class);
		// The two screens keep their running task in differently named fields, so each passes its
		// own getter.
		cancelProgress(activity, () -> activity.pendingTask);
		assertNull(activity.pendingTask);
	}

	@Test
	public void audio366538CancelStopsTheTask() throws Exception {
		mock8080(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		Audio366538 activity = open(Audio366538.class);
		cancelProgress(activity, () -> activity.trackInfoTask);
		assertNull(activity.trackInfoTask);
	}

	private void cancelProgress(Activity activity, Callable<LoadTask<?>> task) throws Exception {
		trackInfo(activity, "Live stream");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The task is captured before cancelling, because the field is expected to be cleared
		// afterwards.
		LoadTask<?> running = task.call();
		progress.cancel();
		// idle() runs the looper for 300 ms, giving the cancellation time to take effect.
		idle();
		assertTrue(running.isCancelled());
		// No other dialog may appear after the cancel.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	// --- HtmlLoadTask reading status pages

	@Test
	public void goodPagesFillEveryFieldInOrder() throws Exception {
		// The seven fields are read in order: current listeners, status, peak, maximum, unique,
		// bitrate, then the title. The title keeps its own commas and has &amp; decoded.
		TrackInfo info = load("<html><body>7,1,9,32,5,128,Band, The - Song &amp; more</body></html>");
		assertEquals(7, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(9, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band, The - Song & more", info.getStreamTitle());

		// A bare line with no HTML wrapper and an empty title still parses; the trailing newline
		// is not part of the title.
		info = load("0,0,0,10,0,64,\n");
		assertEquals(0, info.status);
		assertEquals(64, info.bitrate);
		assertEquals("", info.getStreamTitle());
	}

	@Test
	public void shortBrokenAndMissingPagesFail() throws Exception {
		// Six fields, three fields, an empty body and a non-numeric field each fail.
		assertNull(load("<html><body>7,1,9,32,5,128</body></html>"));
		assertNull(load("<html><body>7,1,9</body></html>"));
		assertNull(load(""));
		assertNull(load("<html><body>7,1,nine,32,5,128,Song</body></html>"));
		// A 404 fails even though its body is a valid line.
		web.enqueue(new MockResponse().setResponseCode(404).setBody("1,1,1,1,1,1,Gone"));
		String url = web.url("/stream").toString();
		assertNull(loadFrom(url));
		// web is cleared after shutting it down, so a load to the closed server fails to connect
		// and stopServers() skips it.
		web.shutdown();
		web = null;
		assertNull(loadFrom(url));
	}

	private TrackInfo load(String page) throws Exception {
		// The server is started on first use and reused, so enqueued pages are answered in call
		// order within one test.
		if (web == null) {
			web = new MockWebServer();
			web.start();
		}
		web.enqueue(new MockResponse().setBody(page));
		TrackInfo info = loadFrom(web.url("/stream").toString());
		// The task asks for /7.html on the stream's host whatever path the stream uri has;
		// takeRequest also drains this request so the next check sees its own.
		assertEquals("/7.html", web.takeRequest().getPath());
		return info;
	}

	private static TrackInfo loadFrom(String streamUri) {
		// One-element arrays let the anonymous listener write results; result stays null when the
		// load fails.
		TrackInfo[] result = new TrackInfo[1];
		boolean[] done = new boolean[1];
		new HtmlLoadTask(new LoadTask.LoadListener<TrackInfo>() {
			@Override
			public void onLoadSucceeded(LoadTask<TrackInfo> task, TrackInfo info) {
				result[0] = info;
				done[0] = true;
			}

			@Override
			public void onLoadFailed(LoadTask<TrackInfo> task) {
				done[0] = true;
			}
		}).execute(streamUri);
		// The callbacks run only when the main looper is idled, which waitFor does on each poll.
		waitFor(() -> done[0]);
		return result[0];
	}

	// --- helpers

	/** Opens the screen and runs the playlist manager it starts. */
	private <A extends Activity> A open(Class<A> screen) {
		A activity = Robolectric.buildActivity(screen).setup().get();
		host.deliver();
		return activity;
	}

	/** Opens the context menu of the row with this title and picks its group 6 item, "Track info". */
	private static void trackInfo(Activity activity, String title) {
		// Only rows that are laid out are searched.
		RecyclerView list = Host.list(activity);
		for (int row = 0; row < list.getChildCount(); row++) {
			View view = list.getChildAt(row);
			if (title.equals(((TextView) view.findViewById(R.id.title)).getText().toString())) {
				// A real ContextMenuBuilder is filled by the row's own context menu listener
				// through createContextMenu.
				ContextMenuBuilder menu = new ContextMenuBuilder(activity);
				view.createContextMenu(menu);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.getGroupId() == 6) {
						activity.onContextItemSelected(item);
						// Idling after the pick lets the posted work run before the caller checks
						// dialogs.
						shadowOf(Looper.getMainLooper()).idle();
						return;
					}
				}
			}
		}
		// This is reached when no row has the title or the row's menu lacks a group 6 item.
		fail("no track info item for " + title + " in " + list.getChildCount() + " rows");
	}

	/*
	 * Each screen test holds port 8080, the arrays' web server, from before the screen opens:
	 * Audio366538 lists no tracks unless its playlist file there can be read.
	 */
	private static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1,Listed track\nlisted_track.wav\n";

	private StreamServer streamServer() throws Exception {
		// The playlist is written under Audio366538/ in the folder root, matching the path the
		// screen requests.
		File playlist = new File(folder.getRoot(), "Audio366538/playlist.m3u");
		playlist.getParentFile().mkdirs();
		Files.write(playlist.toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
		// The server listens on 8080 and serves files from the folder root.
		stream = new StreamServer(8080, folder.getRoot());
		stream.start();
		return stream;
	}

	/** Serves these status pages in turn (the last one from then on), and the playlist file. */
	private void mock8080(MockResponse... pages) throws Exception {
		web = Host.serve(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The playlist is answered on every request, outside the page sequence.
				if ("/Audio366538/playlist.m3u".equals(request.getPath())) {
					return new MockResponse().setBody(PLAYLIST);
				} else if (!"/7.html".equals(request.getPath())) {
					return new MockResponse().setResponseCode(404);
				}
				// Math.min keeps repeating the last page: with two pages, request 0 gets page 0
				// and requests 1, 2 and later get page 1.
				return pages[Math.min(pageRequests.getAndIncrement(), pages.length - 1)];
			}
		});
	}

	/** Dialog 2, once the task's result has posted. */
	private static Dialog infoDialog() {
		// ProgressDialog extends the framework AlertDialog, not the support one, so this check
		// skips the progress dialog; it must also be showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Reading a field also asserts it is visible, so a hidden row fails here instead of
		// returning stale text.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private static void assertHidden(Dialog dialog, int... views) {
		for (int view : views) {
			assertEquals(View.GONE, dialog.findViewById(view).getVisibility());
		}
	}

	private static void idle() {
		// The condition is never true, so this always runs the looper for the full 300 ms and
		// returns false.
		waitFor(() -> false, 300);
	}

	private static void waitFor(BooleanSupplier condition) {
		// Five seconds, then the test fails as timed out.
		if (!waitFor(condition, 5000)) {
			fail("timed out");
		}
	}

	private static boolean waitFor(BooleanSupplier condition, long millis) {
		// Each pass idles the main looper before checking, then sleeps 10 ms; it returns false
		// only after the full time passes without the condition holding.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt is turned into a test failure rather than ignored.
				throw new AssertionError(e);
			}
		}
		return false;
	}
}
