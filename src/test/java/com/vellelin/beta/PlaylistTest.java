/*
 * Checks Playlist directly under Robolectric: how next and previous move through the tracks under
 * each repeat mode, the shuffled play order, saving to and loading from an app file with
 * PlaylistLoader, and PlaylistExpander replacing playlist entries with the tracks listed in served
 * M3U and PLS files. assets builds the test playlists and is also used by the manager tests.
 */
package com.vellelin.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The playlist model: play order under the repeat and shuffle modes, saving and loading, expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds count asset tracks named t0.wav, t1.wav and so on, titled "Track 0", "Track 1"; count
	 * 3 gives t0.wav to t2.wav.
	 */
	static Playlist assets(String id, int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".wav";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		// An empty descriptions array is passed, so no track gets a description.
		return new Playlist.PlaylistExpander(id, "Name").addTracks(files, titles, new String[0], types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = assets("A/p", 3);
		// The first next on a fresh playlist lands on index 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// OFF: the ends stay put
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertTrue(playlist.previous());
		// Under OFF, previous from index 0 fails and the index stays at 0.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK: an ended track plays again, the user still moves on
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		// ALL_TRACKS: both ends wrap
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// From the last index 2 an ended track wraps to 0, and previous from 0 wraps back to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = assets("A/p", 8);
		Playlist sequential = assets("A/p", 8);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(3);
		// Shuffles with index 3 current; the play order then starts from that track.
		playlist.shuffle();
		assertTrue(playlist.hasSameOrder(playlist));
		// Eight shuffled tracks no longer follow the sequential order.
		assertFalse(playlist.hasSameOrder(sequential));
		Set<Integer> played = new HashSet<>();
		// Index 3 counts as played; each next must give an unseen index until next returns false,
		// and by then all eight have played.
		played.add(3);
		while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(8, played.size());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS the shuffled order wraps back to its first track, index 3.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, playlist.getCurrentIndex());
		// sequential play ignores the shuffled order
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// With shuffle off, next from index 3 goes to 4.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(4, playlist.getCurrentIndex());
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTimeOfSaving() throws Exception {
		Playlist playlist = assets("Audio366538/playlist_1", 4);
		playlist.getItem(1).artist = "Artist";
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.source = Playlist.PlaylistSource.MANUAL;
		playlist.infoActivityClassName = "com.vellelin.beta.Audio366538";
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		// Taken before saving so the saved timestamp can be bounded on both sides.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "saved.json");
		Playlist loaded = loader.createPlaylist(app);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.isSame(playlist));
		// The reloaded copy passes isSame but not isEqualTo, so the two checks differ.
		assertFalse(loaded.isEqualTo(playlist));
		assertEquals("Name", loaded.name);
		// The folder is the part of the id before the slash.
		assertEquals("Audio366538", loaded.folder);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.PlaylistSource.MANUAL, loaded.source);
		assertEquals("com.vellelin.beta.Audio366538", loaded.infoActivityClassName);
		// The current index and the shuffled order both survive the round trip.
		assertEquals(2, loaded.getCurrentIndex());
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(4, loaded.size());
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals(1, loaded.indexOf(playlist.getItem(1)));
		assertEquals(3, loaded.indexOfUri("t3.wav"));
		assertTrue(loaded.getItem(0).isAsset());
	}

	@Test
	public void missingOrUnreadableFileIsNotLoaded() throws Exception {
		try {
			new Playlist.PlaylistLoader().load(app, "none.json");
			fail("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{\"id\":".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "bad.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.createPlaylist(app));
	}

	@Test
	public void playlistFilesExpandInPlaceAndAnUnreadableOneGivesNothing() throws Exception {
		// Audio366538's arrays hold a playlist entry to expand; Audio366353's do not.
		assertTrue(Playlist.isExpandable(app, R.array.Audio366538_track_types, R.array.Audio366538_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio366353_track_types, R.array.Audio366353_track_files));
		// Three responses are queued and served in order: the M3U file, the PLS file, then a 404
		// for the last build.
		try (MockWebServer server = new MockWebServer()) {
			server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:123,First song\none.mp3\n\n"
					+ "#EXTINF:-1,Radio\nhttp://localhost/live?id=5\n"));
			// File2 is listed before File1, yet Second song comes before Radio two in the result,
			// so entries follow their numbers.
			server.enqueue(new MockResponse().setBody("[playlist]\nNumberOfEntries=2\nFile2=http://localhost/radio\n"
					+ "Title2=Radio two\nLength2=-1\nFile1=two.mp3\nTitle1=Second song\nLength1=200\nVersion=2\n"));
			server.enqueue(new MockResponse().setResponseCode(404));
			server.start();
			// Both lists sit under /lists/, so their relative names one.mp3 and two.mp3 resolve
			// there.
			String m3u = server.url("/lists/a.m3u").toString();
			String pls = server.url("/lists/b.pls").toString();
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("A/p", "Name").addTracks(
					new String[] {"intro.wav", m3u, pls, "http://localhost/c.wav"},
					new String[] {"Intro", "List", "Pls", "Web"}, new String[] {"", "", "", ""},
					new String[] {"asset", "playlist", "playlist", "web"});
			expander.source = Playlist.PlaylistSource.MANUAL;
			expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			expander.infoActivityClassName = "Info";
			Playlist playlist = expander.build();

			List<String> seen = new ArrayList<>();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				seen.add(item.title + " " + item.uri + " " + item.type);
			}
			// Each playlist entry is replaced in place by its tracks; length -1 gives STREAM and
			// the others become WEB.
			assertEquals("[Intro intro.wav ASSET, First song " + server.url("/lists/one.mp3") + " WEB, "
					+ "Radio http://localhost/live?id=5 STREAM, Second song " + server.url("/lists/two.mp3") + " WEB, "
					+ "Radio two http://localhost/radio STREAM, Web http://localhost/c.wav WEB]", seen.toString());
			assertEquals(Playlist.PlaylistSource.MANUAL, playlist.source);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
			assertEquals("Info", playlist.infoActivityClassName);
			// No expansion is still running once build has returned.
			assertFalse(expander.isRunning());

			// The third queued response is a 404, and build then returns null.
			assertNull(new Playlist.PlaylistExpander("A/p", "Name").addTracks(new String[] {m3u},
					new String[] {"List"}, new String[] {""}, new String[] {"playlist"}).build());
		}
	}
}
