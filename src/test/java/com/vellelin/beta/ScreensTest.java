/*
 * Runs the same Robolectric tests against each of the two audio screens, which are loaded by class
 * name from the parameter rows along with the toolbar title, first row text and row count each one
 * should show. Before each test, a mock web server is set up to answer every request with one
 * two-track M3U playlist. A fresh Host is created, the screen is built through its full lifecycle,
 * host.deliver() is called, and the RecyclerView is measured and laid out so its rows exist as
 * child views. Helpers read rows, drain started service intents, fetch prepared toolbar items,
 * read share intents and collect context menus.
 */
package com.vellelin.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Both audio screens as a user meets them: open, tap, options menu, indicator buttons, context
 * menu and share.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The display name is the first column, so each test is reported under the screen's simple
	 * class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Columns are simple class name, toolbar title, first row text and adapter item count;
		// Audio366538 is expected to list five rows against three.
		return Arrays.asList(new Object[][]{
				{"Audio366353", "Beta Audio", "Audio intro", 3},
				{"Audio366538", "Beta Radio", "Radio intro", 5}});
	}

	/**
	 * Fixed per parameter row; the fields below are rebuilt for every test by open().
	 */
	private final Class<? extends AndromoActivity> screen;
	private final String title;
	private final String firstRow;
	private final int rows;

	private MockWebServer web;
	private Host host;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity activity;
	private RecyclerView list;

	@SuppressWarnings("unchecked")
	public ScreensTest(String screen, String title, String firstRow, int rows) throws ClassNotFoundException {
		// The package prefix is prepended here, so a misspelled name fails construction with
		// ClassNotFoundException rather than a later test.
		this.screen = (Class<? extends AndromoActivity>) Class.forName("com.vellelin.beta." + screen);
		this.title = title;
		this.firstRow = firstRow;
		this.rows = rows;
	}

	@Before
	public void open() throws Exception {
		// The dispatcher ignores the request path, so any playlist the screens fetch gets the same
		// two entries.
		web = Host.serve(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody("#EXTM3U\n#EXTINF:3,First song\nfirst.mp3\n#EXTINF:4,Second song\nsecond.mp3\n");
			}
		});
		host = new Host();
		// setup() drives create, start, resume and visible in one call.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		// Called after setup and before layOut, so the list is laid out only after this call
		// returns.
		host.deliver();
		list = layOut();
	}

	@After
	public void close() throws Exception {
		web.shutdown();
	}

	/**
	 * Robolectric performs no real layout pass, so a fixed 480x800 exact measure and layout is
	 * forced here; without it getChildAt would find no bound rows.
	 */
	private RecyclerView layOut() {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private String rowText(int index) {
		// Child index equals adapter position only while the list is unscrolled, which holds
		// because nothing here scrolls it.
		return ((TextView) list.getChildAt(index).findViewById(R.id.title)).getText().toString();
	}

	private Intent nextStarted(String action) {
		Intent intent;
		// Each getNextStartedService call removes the intent it returns, so non-matching intents
		// are dropped for good, and a second search for the same action only sees later starts.
		while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private MenuItem optionsItem(int id) {
		// Idling first lets pending work finish before the menu is read.
		host.idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Re-preparing updates checked state and item presence from the current modes; findItem
		// returns null for an item the screen removed, as Audio366353 does with refresh.
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	private String sharedText() {
		// getNextStartedActivity consumes the intent, so each share must be read exactly once and
		// in order.
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	private RoboMenu contextMenu(int index) {
		RoboMenu menu = new RoboMenu(activity);
		((PlaylistAdapter.ContextMenuListener) activity).populateContextMenu(
				(ContextMenu) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
							// Only the four-int add(group, id, order, titleRes) overload is
							// forwarded to the RoboMenu; every other ContextMenu call returns
							// null, so this works only while populateContextMenu adds items that
							// way.
							if (method.getName().equals("add")) {
								return menu.add((int) args[0], (int) args[1], (int) args[2], (int) args[3]);
							}
							return null;
						}), index);
		return menu;
	}

	@Test
	public void opensWithTitleControlsAndRows() {
		assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		ImageButton play = activity.findViewById(R.id.play);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertNotNull(play.getColorFilter());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertNotNull(activity.findViewById(R.id.contentAdLayout));
		assertEquals(rows, list.getAdapter().getItemCount());
		assertEquals(firstRow, rowText(0));
		// no parent screen in this app, so no up navigation
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void recreationKeepsTheListTheTitleAndTheRefreshAction() {
		// Selecting row 0 first means the recreation happens with a track chosen.
		list.getChildAt(0).performClick();
		boolean refreshable = optionsItem(R.id.refresh) != null;
		// The old list belongs to the destroyed activity, so the new activity is fetched,
		// delivered to and laid out again before checking.
		controller.recreate();
		activity = controller.get();
		host.deliver();
		list = layOut();
		assertEquals(rows, list.getAdapter().getItemCount());
		assertEquals(refreshable, optionsItem(R.id.refresh) != null);
	}

	@Test
	public void refreshShowsProgressUntilTheManagerHasExpanded() {
		MenuItem refresh = optionsItem(R.id.refresh);
		if (screen == Audio366353.class) {
			assertNull(refresh); // built at once from its arrays: nothing to refresh
			return;
		}
		// The first selection expands the action view and asks the manager to expand; the second,
		// after the loaded playlist is cleared, must collapse it once delivered.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertNotNull(nextStarted("com.vellelin.beta.Audio366538.PlaylistManager.action.EXPAND"));
		Audio366538_PlaylistManager.setLoadedPlaylist(null); // the manager finds nothing to expand
		activity.onOptionsItemSelected(refresh);
		host.deliver();
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void storedModesWinOverThePlaylists() {
		// The first screen is fully destroyed before preferences are written; commit() stores them
		// synchronously so the new screen reads them at setup.
		controller.pause().stop().destroy();
		activity.getSharedPreferences("com.vellelin.beta.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		host = new Host(); // a service that holds no playlist yet
		controller = Robolectric.buildActivity(screen).setup();
		host.deliver();
		Playlist served = host.service(AudioService.class).getPlaylist();
		// The served playlist must take both modes from preferences.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, served.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
	}

	@Test
	public void tappingARowPlaysItThroughTheService() {
		list.getChildAt(1).performClick();
		// A missing TRACK_INDEX extra yields the -1 default and fails the check.
		Intent play = nextStarted("com.vellelin.beta.audio.action.PLAY");
		assertEquals(1, play.getIntExtra("com.vellelin.beta.extra.TRACK_INDEX", -1));
		assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
	}

	@Test
	public void shareTellsWhatIsSelectedOrTheAppName() {
		// With nothing selected, the share text falls back to the app name.
		activity.onOptionsItemSelected(optionsItem(R.id.share));
		assertEquals("Listening to Beta", sharedText());
		// Row rows - 2 is the web track on both screens: index 1 of 3 and index 3 of 5.
		list.getChildAt(rows - 2).performClick();
		activity.onOptionsItemSelected(optionsItem(R.id.share));
		assertEquals("Listening to Web track http://localhost:8080/" + screen.getSimpleName() + "/web_track.wav", sharedText());
	}

	@Test
	public void shuffleAndRepeatSubmenusFollowTheStoredModes() {
		// After these picks, each item is fetched from a freshly prepared menu, so the checked
		// states reflect what the screen stored.
		activity.onOptionsItemSelected(optionsItem(R.id.repeat_mode_all));
		activity.onOptionsItemSelected(optionsItem(R.id.shuffle_mode_on));
		assertTrue(optionsItem(R.id.repeat_mode_all).isChecked());
		assertTrue(optionsItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(optionsItem(R.id.shuffle_mode_off).isChecked());
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.vellelin.beta.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void gotoCurrentTrackAndStop() {
		// Nothing has played yet, so there is no current track to go to.
		activity.onOptionsItemSelected(optionsItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		activity.onOptionsItemSelected(optionsItem(R.id.stop));
		assertNotNull(nextStarted("com.vellelin.beta.audio.action.STOP"));
	}

	@Test
	public void indicatorButtonsCycleTheModesWithToasts() {
		View repeat = activity.findViewById(R.id.indicator_repeat);
		String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
		// Three clicks run the repeat cycle one track, all tracks, off, ending where it began.
		for (String toast : toasts) {
			repeat.performClick();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuOffersTheTrackEntriesAndSharesATrack() {
		RoboMenu menu = contextMenu(rows - 2);
		// Five items are expected in this group order; index 4, group 4, is the share entry used
		// below.
		int[] groups = {6, 1, 2, 3, 4};
		assertEquals(groups.length, menu.size());
		for (int i = 0; i < groups.length; i++) {
			assertEquals(groups[i], menu.getItem(i).getGroupId());
		}
		activity.onContextItemSelected(menu.getItem(4));
		assertEquals("Listening to Web track http://localhost:8080/" + screen.getSimpleName() + "/web_track.wav", sharedText());
		// An index past the adapter's end adds no items.
		assertEquals(0, contextMenu(99).size());
	}

	@Test
	public void sharedTrackTextNamesWhatTheTrackHas() {
		// The asset row's item is changed in place, and the same share item is reused for every
		// case.
		AudioItem asset = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
		MenuItem share = contextMenu(0).getItem(4);
		// The artist, album and year present are joined with ", " inside parentheses, and null
		// ones are skipped; with all three null, only the title is shared.
		String[][] cases = {
				{"A", "B", "2001", firstRow + " (A, B, 2001)"},
				{null, "B", "2001", firstRow + " (B, 2001)"},
				{null, null, "2001", firstRow + " (2001)"},
				{null, null, null, firstRow}};
		for (String[] c : cases) {
			asset.artist = c[0];
			asset.album = c[1];
			asset.year = c[2];
			activity.onContextItemSelected(share);
			assertEquals("Listening to " + c[3], sharedText());
		}
		// With an empty title, the shared text must end with the track's uri.
		asset.title = "";
		activity.onContextItemSelected(share);
		assertTrue(sharedText().endsWith(asset.uri));
	}
}
