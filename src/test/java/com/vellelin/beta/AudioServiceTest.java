/*
 * Tests the audio service both through its screens and by sending it intents directly, under
 * Robolectric, whose shadow media player takes each track's duration and events from media info
 * registered by data source. setUp builds a Host and takes its single AudioService instance. It
 * registers media info for each asset and web uri so the player can prepare them, and starts
 * collecting the service's local broadcasts into one list. Each test then drives the service by
 * clicks or startService, calls host.deliver to hand started intents to their services and run the
 * main looper, and calls later to move the looper clock so playback time passes.
 */
package com.vellelin.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Runs each test against Robolectric's Android framework on the JVM, so activities, services and
 * the media player run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Registered in setUp with a 90 s duration, so a screen shows it as 1:30; WEB_538 is the same
	 * for the other folder.
	 */
	private static final String WEB = "http://localhost:8080/Audio366353/web_track.wav";
	private static final String WEB_538 = "http://localhost:8080/Audio366538/web_track.wav";
	/**
	 * The playlist helper types this uri as "stream", and setUp registers it with duration -1 and
	 * no end.
	 */
	private static final String STREAM = "http://localhost:8080/stream";
	/**
	 * Id of the playlist that save538 writes to disk and that the pending-play test asks the
	 * service for.
	 */
	private static final String ID_538 = "Audio366538/playlist_833211_591227_366538";

	/**
	 * Owns the single instance of each service class and delivers the intents the app starts.
	 */
	private Host host;
	private AudioService service;
	/**
	 * Filled in arrival order by host.hear, so tests read broadcasts by position and any change in
	 * the service's send order shows up here.
	 */
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// This is the instance Host made bindable, so assertions on it see whatever the screens
		// drive through their binding.
		service = host.service(AudioService.class);
		// What a host registers so that the player can open each kind of track
		for (String asset : new String[] { "Audio366353/audio_intro.wav", "Audio366538/radio_intro.wav" }) {
			// The descriptor only serves to build the DataSource key the player will match when it
			// opens the same asset.
			AssetFileDescriptor descriptor = host.app.getAssets().openFd(asset);
			// 200_000 ms is the 3:20 the first test expects; the second MediaInfo argument is the
			// preparation delay, 0 so prepare completes at once.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new MediaInfo(200_000, 0));
			descriptor.close();
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB), new MediaInfo(90_000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB_538), new MediaInfo(90_000, 0));
		// Duration -1 is what getDuration must report for the live stream, and the screen shows it
		// as 0:00.
		MediaInfo live = new MediaInfo(-1, 0);
		live.events.remove(-1); // a live stream does not end (an event far off keeps the shadow from ending it at once)
		// The listener does nothing, so even reaching that offset changes no state.
		live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), live);

		// Host.hear adds CATEGORY_DEFAULT to the filter, which is why assertBroadcast also checks
		// that category.
		broadcasts = host.hear("com.vellelin.beta.broadcast.STATE_CHANGED", "com.vellelin.beta.broadcast.NOW_PLAYING_TEXT_CHANGED",
				"com.vellelin.beta.broadcast.POSITION_CHANGED", "com.vellelin.beta.broadcast.TRACK_CHANGED", "com.vellelin.beta.broadcast.ERROR");
	}

	// ---- through the screens ----

	@Test
	public void tappingARowOfAudio366353PlaysItAndTheControlsFollow() {
		// open also delivers whatever the screen starts while it is set up, so the row click below
		// is the only new input.
		Audio366353 screen = open(Audio366353.class);
		// Row 0 is the asset track "Audio intro", 200 s long.
		row(screen, 0).performClick();
		host.deliver();
		assertTrue(service.isPlaying());
		assertEquals("Audio intro", service.getCurrentItem().title);
		assertPlayPause(screen, true);
		assertEquals("Audio intro", text(screen, R.id.track_title));
		assertEquals("3:20", text(screen, R.id.time_total));
		// The time follows each second (Robolectric adds a frame's time to each redraw: hence the delta)
		later(61_500);
		String[] time = text(screen, R.id.time_current).split(":");
		// At 61.5 s the label reads "1:01", that is 61 seconds, compared with getPosition()/1000 =
		// 61 within one second.
		assertEquals(service.getPosition() / 1000, Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]), 1);
		assertAt(61_500);

		// Pause: the play button comes back and the current time blinks
		screen.findViewById(R.id.pause).performClick();
		host.deliver();
		assertTrue(service.isPaused());
		assertPlayPause(screen, false);
		// Half a second after pausing, the blinking hides the current time.
		later(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// Play goes on where it was paused
		screen.findViewById(R.id.play).performClick();
		host.deliver();
		assertTrue(service.isPlaying());
		assertAt(61_500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// Dragging the seek bar moves the track and the time
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true does what a drag would; 150_000 ms must show as
		// 2:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 150_000, true);
		host.idle();
		assertAt(150_000);
		assertEquals("2:30", text(screen, R.id.time_current));

		// Next plays the web track, previous goes back
		screen.findViewById(R.id.next).performClick();
		host.deliver();
		assertEquals("Web track", text(screen, R.id.track_title));
		// A web track counts as streaming, while the asset track brought back by prev does not.
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("1:30", text(screen, R.id.time_total));
		screen.findViewById(R.id.prev).performClick();
		host.deliver();
		assertEquals("Audio intro", text(screen, R.id.track_title));
		assertFalse(service.isStreaming());

		// Stop from the menu
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.deliver();
		assertTrue(service.isStopped());
		assertPlayPause(screen, false);
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void audio366538PlaysItsLoadedPlaylistAndPrevNextOnlySelectWhileAnotherPlays() throws IOException {
		// The playlist file has to exist before the screen opens, so the screen loads it instead
		// of expanding its arrays.
		save538();
		Audio366538 screen = open(Audio366538.class);
		// Row 2 is "Live stream", the third track save538 wrote.
		row(screen, 2).performClick();
		host.deliver();
		assertEquals("Live stream", text(screen, R.id.track_title));
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(-1, service.getDuration());
		assertEquals("0:00", text(screen, R.id.time_total));
		assertPlayPause(screen, true);
		// Prev from index 2 selects index 1, the web track, 90 s long.
		screen.findViewById(R.id.prev).performClick();
		host.deliver();
		assertEquals("Web track", text(screen, R.id.track_title));
		assertEquals("1:30", text(screen, R.id.time_total));

		// The notification opens this screen
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// getSavedIntent reads back the intent wrapped in the notification's content
		// PendingIntent.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio366538.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// While the service plays another playlist, next moves only this screen's selection
		Playlist shown = service.getPlaylist();
		Playlist other = playlist("Other/list", STREAM);
		service.setPlaylist(other);
		// The service now plays other, so the screen's playlist is no longer the one playing.
		startService(service.getPlayAction(), 0);
		screen.findViewById(R.id.next).performClick();
		// Zero delivered intents shows the click started nothing; only the screen's selection
		// moved, from 1 to 2, while other stays at 0.
		assertEquals(0, host.deliver());
		assertEquals(2, shown.getCurrentIndex());
		assertEquals(0, other.getCurrentIndex());
	}

	// ---- the service's jobs and rules ----

	@Test
	public void broadcastsTellEachStepAndTheNowPlayingTextHasTheDetails() {
		Playlist list = playlist("Audio366353/list", WEB, STREAM);
		// These fields feed the now-playing text "Track 0 (Artist, 1999)".
		list.getItem(0).artist = "Artist";
		list.getItem(0).year = "1999";
		service.setPlaylist(list);
		startService(service.getPlayAction(), 0);
		assertEquals("Track 0 (Artist, 1999)", service.getNowPlayingText());
		// Starting a track sends, in order, track changed, now-playing text, Preparing and
		// Playing; a null extra checks action and category only.
		assertBroadcast(0, "TRACK_CHANGED", null, null);
		assertBroadcast(1, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Track 0 (Artist, 1999)");
		assertBroadcast(2, "STATE_CHANGED", "STATE", "Preparing");
		assertBroadcast(3, "STATE_CHANGED", "STATE", "Playing");
		service.seekTo(30_000);
		host.idle();
		// Index 4 is the position broadcast sent by seekTo, which carries the target in
		// milliseconds.
		assertEquals(30_000, broadcasts.get(4).getIntExtra("com.vellelin.beta.extra.SEEK_POSITION", 0));
		assertAt(30_000);
		startService(service.getPauseAction(), -1);
		assertBroadcast(5, "STATE_CHANGED", "STATE", "Paused");
		startService(service.getStopAction(), -1);
		assertBroadcast(6, "STATE_CHANGED", "STATE", "Stopped");
		// A stopped service reports position -1, and the foreground notification is removed.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
	}

	@Test
	public void startPositionAndResumeSayWhereATrackStarts() {
		service.setPlaylist(playlist("Audio366353/list", WEB));
		// Set before play, so the track opens at 20 s instead of 0.
		service.startPosition = 20_000;
		startService(service.getPlayAction(), 0);
		assertAt(20_000);
		later(5_000);
		startService(service.getPauseAction(), -1);
		// A paused track goes on where it stopped...
		startService(service.getPlayAction(), 0);
		// 20 s start plus 5 s of playback gives 25_000 ms.
		assertAt(25_000);
		// ...unless the screen asks for a fresh start
		startService(service.getPauseAction(), -1);
		// Without resume the next play starts the paused track from 0.
		service.setResume(false);
		startService(service.getPlayAction(), 0);
		assertAt(0);
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist list = playlist("Audio366353/list", WEB, WEB_538);
		service.setPlaylist(list);

		list.repeatMode = Playlist.RepeatMode.OFF;
		startService(service.getPlayAction(), 0);
		// With OFF, the first 90 s track ends and index 1 starts; when that last track ends
		// playback stops and the index stays at 1.
		later(90_000);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		later(90_000);
		assertTrue(service.isStopped());
		assertEquals(1, list.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Restarts index 1; with ONE_TRACK its end replays the same track from 0.
		startService(service.getPlayAction(), 1);
		later(90_000);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertAt(0);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of index 1, the last track, wraps to index 0.
		later(90_000);
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleFollowsThePlaylistsOrder() {
		String[] uris = new String[8];
		for (int i = 0; i < uris.length; i++) {
			// Alternates the two registered 90 s uris, so every one of the eight tracks can be
			// prepared.
			uris[i] = (i % 2 == 0 ? WEB : WEB_538);
		}
		Playlist list = playlist("Audio366353/list", uris);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		int expected;
		// Reshuffles until the track after index 0 is not 1, so the check below can tell shuffled
		// order from plain order.
		do {
			list.shuffle();
			list.setCurrentIndex(0);
			list.next(Playlist.AdvanceReason.MANUAL);
			expected = list.getCurrentIndex();
		} while (expected == 1);
		service.setPlaylist(list);
		startService(service.getPlayAction(), 0);
		// At the end of the first track the service must advance to the same index the shuffled
		// playlist gave.
		later(90_000);
		assertEquals(expected, list.getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotBeOpenedOrPlayedStopsWithAnError() throws IOException {
		// A uri the player refuses, an asset that is not there, a track the player fails on
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8080/gone.wav"), new IOException("404"));
		MediaInfo broken = new MediaInfo(90_000, 0);
		// This track prepares but raises an IO error 10 ms into playback.
		broken.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/broken.wav"), broken);
		Playlist list = playlist("Audio366353/list", "http://localhost:8080/gone.wav", "missing.wav", "http://localhost:8080/broken.wav");
		// Marking it ASSET makes the service open it from assets, where no such file exists.
		list.getItem(1).type = AudioItem.Type.ASSET;
		service.setPlaylist(list);
		for (int index = 0; index < 3; index++) {
			// Cleared each round so the last broadcast belongs to this index's failure.
			broadcasts.clear();
			startService(service.getPlayAction(), index);
			// 100 ms passes the error scheduled at 10 ms.
			later(100);
			assertTrue(service.isStopped());
			assertFalse(service.isPrepared());
			Intent error = broadcasts.get(broadcasts.size() - 1);
			assertEquals("com.vellelin.beta.broadcast.ERROR", error.getAction());
			assertEquals("Could not read the selected track", error.getStringExtra("com.vellelin.beta.extra.ERROR_MESSAGE"));
		}
	}

	@Test
	public void aPlayForAPlaylistTheServiceLacksPlaysOnceTheManagerHasLoadedIt() throws Exception {
		save538();
		// The service holds a different playlist, so the play intent's PLAYLIST_ID does not match
		// it.
		service.setPlaylist(playlist("Other/list", STREAM));
		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
		play.putExtra("com.vellelin.beta.extra.TRACK_INDEX", 1);
		play.putExtra("com.vellelin.beta.extra.PLAYLIST_ID", ID_538);
		play.putExtra("com.vellelin.beta.extra.PLAYLIST_MANAGER_PREFIX", Audio366538_PlaylistManager.getActionPrefix());
		play.putExtra("com.vellelin.beta.extra.TITLE", "Web track");
		// Request codes 7 and 8 differ, so the load and play pending intents do not replace each
		// other.
		play.putExtra("com.vellelin.beta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
				Audio366538_PlaylistManager.createLoadIntent(host.app, "Audio366538_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		// Sending the PendingIntent starts the service as the system would, and Host records it as
		// a started intent.
		PendingIntent.getService(host.app, 8, play, PendingIntent.FLAG_IMMUTABLE).send();
		// deliver keeps handing over started intents until none remain, so whatever the play
		// intent sets off runs before the asserts.
		host.deliver();
		assertEquals(ID_538, service.getPlaylist().id);
		assertEquals("Web track", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayWaitingOnAnExpansionPlaysTheExpandedTrack() {
		String id = "Audio366353/playlist_833211_591227_366353";
		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
		play.putExtra("com.vellelin.beta.extra.TRACK_INDEX", 1);
		play.putExtra("com.vellelin.beta.extra.PLAYLIST_ID", id);
		play.putExtra("com.vellelin.beta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
				Audio366353_PlaylistManager.createLoadIntent(host.app, "Audio366353_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		host.app.startService(play);
		host.deliver();
		// No saved playlist file exists yet, so the service still has no playlist after the play
		// intent.
		assertNull(service.getPlaylist());

		// As the screen does when the saved playlist is missing: expand it, and save the result
		Audio366353_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(id, null).build());
		Intent expand = new Intent("com.vellelin.beta.Audio366353.PlaylistManager.action.EXPAND", null, host.app,
				Audio366353_PlaylistManager.class);
		// The four resource arrays give each track's file, title, description and type.
		expand.putExtra("com.vellelin.beta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366353_track_files);
		expand.putExtra("com.vellelin.beta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366353_track_titles);
		expand.putExtra("com.vellelin.beta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366353_track_descriptions);
		expand.putExtra("com.vellelin.beta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366353_track_types);
		expand.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", "Audio366353_playlist.json");
		expand.putExtra("com.vellelin.beta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		host.app.startService(expand);
		host.deliver();
		// Once the expansion is saved, the waiting play runs with index 1, the web track.
		assertEquals(id, service.getPlaylist().id);
		assertEquals("Web track", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	// ---- helpers ----

	private void save538() throws IOException {
		// Three tracks typed asset, web and stream, in that order, with empty descriptions.
		Playlist saved = new Playlist.PlaylistExpander(ID_538, null).addTracks(
				new String[] { "radio_intro.wav", WEB_538, STREAM }, new String[] { "Radio intro", "Web track", "Live stream" },
				new String[] { "", "", "" }, new String[] { "asset", "web", "stream" }).build();
		// The notification uses this class name, which the screen test checks as the content
		// intent's component.
		saved.infoActivityClassName = Audio366538.class.getName();
		// Written under the file name that the pending-play test's load intent names.
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio366538_playlist.json");
	}

	/** Opens a screen. */
	private <T extends Activity> T open(Class<T> type) {
		// setup runs the activity through create, start and resume.
		T screen = Robolectric.buildActivity(type).setup().get();
		host.deliver();
		return screen;
	}

	/**
	 * Builds a playlist titled "Track 0", "Track 1" and so on, typing each uri "stream" if it
	 * equals STREAM and "web" otherwise.
	 */
	private static Playlist playlist(String id, String... uris) {
		String[] titles = new String[uris.length];
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			titles[i] = "Track " + i;
			types[i] = (uris[i].equals(STREAM) ? "stream" : "web");
		}
		return new Playlist.PlaylistExpander(id, null).addTracks(uris, titles, new String[0], types).build();
	}

	/**
	 * A negative index leaves out TRACK_INDEX, as pause and stop need.
	 */
	private void startService(String action, int index) {
		Intent intent = new Intent(action, null, host.app, AudioService.class);
		if (index >= 0) {
			intent.putExtra("com.vellelin.beta.extra.TRACK_INDEX", index);
		}
		host.app.startService(intent);
		host.deliver();
	}

	private void assertAt(int millis) {
		// Allows 100 ms either way, since looper steps do not land exactly on the target time.
		assertEquals(millis, service.getPosition(), 100);
	}

	private void later(long millis) {
		// idleFor advances the main looper clock and runs every task due by then, so playback
		// position and track ends follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertBroadcast(int index, String action, String extra, String value) {
		Intent intent = broadcasts.get(index);
		assertEquals("com.vellelin.beta.broadcast." + action, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
		if (extra != null) {
			assertEquals(value, intent.getStringExtra("com.vellelin.beta.extra." + extra));
		}
	}

	/**
	 * Host.list measures and lays out the list first; without a layout it would have no child rows
	 * to click.
	 */
	private static View row(Activity screen, int index) {
		return Host.list(screen).getChildAt(index);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void assertPlayPause(Activity screen, boolean playing) {
		// Play and pause buttons swap: only one is visible, the other GONE.
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}
}
