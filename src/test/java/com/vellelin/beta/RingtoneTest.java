/*
 * Drives the context-menu route from a track row to SetRingtoneService on the Audio366353 and
 * Audio366538 screens and checks the copied file, the media store row, the default sound and the
 * broadcast. setUp starts a MockWebServer for the playlist file and a web track, registers
 * MediaProvider, mounts external storage, grants both permissions and listens for the service's
 * broadcasts through Host. Each test opens a screen, chooses a menu entry by group and row, then
 * lets Host deliver the work; groups 1, 2 and 3 pick ringtone, notification and alarm. The
 * permission test withdraws permissions and walks the write-settings dialog, the settings page
 * (request code 50) and the storage prompt, whose request code equals the group.
 */
package com.vellelin.beta;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the context menu of either
 * screen: the permission steps, the refusals, and SetRingtoneService's copy, media store entry
 * and default. The media store is MediaProvider below, registered for its authority (without a
 * provider, Robolectric's content resolver refuses the service's delete); Robolectric's
 * RingtoneManager shadow stores the default in Settings.System.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Prefix of SetRingtoneService's actions and extras.
	 */
	private static final String PREFIX = "com.vellelin.beta.SetRingtoneService.";
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio366353.class, Audio366538.class);
	/**
	 * Every insert is answered with this id, so the expected default URI is the external audio
	 * content URI with 7 appended.
	 */
	private static final long ROW_ID = 7;

	private MockWebServer server;
	/**
	 * Broadcasts of RINGTONE_SET and ERROR caught through Host, in arrival order.
	 */
	private List<Intent> broadcasts;
	private Host host;
	private MediaProvider media;

	/** Stands in for the media store: keeps the rows inserted, each answered as row ROW_ID. */
	public static class MediaProvider extends ContentProvider {

		/**
		 * Values of each insert in order; assertSet reads the first, and the fetch test counts
		 * them.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, ROW_ID);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Deletes report zero rows removed.
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Audio366538's track list names a playlist file on localhost:8080
		server = Host.serve(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if ("/Audio366538/playlist.m3u".equals(request.getPath())) {
					// The playlist file lists one song, so Audio366538's list expands as the
					// screen opens.
					return new MockResponse().setBody("#EXTINF:1,Song\nsong.wav\n");
				}
				if ("/Audio366538/web_track.wav".equals(request.getPath())) {
					// Body of the web track; the fetch test compares the saved alarm file with it.
					return new MockResponse().setBody("RIFF web track");
				}
				// Any other path gets 404, the failure the fetch test expects when Audio366353's
				// web track is requested.
				return new MockResponse().setResponseCode(404);
			}
		});
		host = new Host();
		media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
		// Mounted storage and both permissions granted let the plain tests go straight from the
		// menu to the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setCanWrite(true);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		broadcasts = host.hear(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
	}

	@After
	public void tearDown() throws IOException {
		server.shutdown();
	}

	@Test
	public void audio366353SetsTheAssetTrackAsRingtone() throws IOException {
		Activity screen = open(Audio366353.class);
		choose(screen, 1, 0);
		host.deliver();
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Audio366353/audio_intro.wav", "Audio intro");
	}

	@Test
	public void audio366538SetsTheAssetTrackAsNotificationSound() throws IOException {
		Activity screen = open(Audio366538.class);
		// Group 2 on row 0, Audio366538's asset track radio_intro.wav.
		choose(screen, 2, 0);
		host.deliver();
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Audio366538/radio_intro.wav", "Radio intro");
	}

	@Test
	public void audio366353SetsTheAssetTrackAsAlarmSound() throws IOException {
		Activity screen = open(Audio366353.class);
		choose(screen, 3, 0);
		host.deliver();
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Audio366353/audio_intro.wav", "Audio intro");
	}

	@Test
	public void webTracksAreFetchedAndAFailedFetchIsReported() throws IOException {
		Activity radio = open(Audio366538.class);
		// The web track is fetched from the server and saved as the alarm sound, with RINGTONE_SET
		// as the first broadcast.
		choose(radio, 3, row(radio, "Web track"));
		host.deliver();
		File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "web_track.wav");
		assertEquals("RIFF web track", new String(Files.readAllBytes(alarm.toPath()), "UTF-8"));
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ROW_ID),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());

		// The same track on Audio366353 gets a 404: an ERROR broadcast naming it, no default
		// notification sound, and still just the one media row from the alarm.
		Activity intro = open(Audio366353.class);
		choose(intro, 2, row(intro, "Web track"));
		host.deliver();
		assertEquals(PREFIX + "ERROR", broadcasts.get(1).getAction());
		assertTrue(broadcasts.get(1).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("HTTP 404"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(1, media.rows.size());
	}

	@Test
	public void refusalsShowTheirMessagesAndStartNothing() {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = open(type);
			choose(screen, 2, row(screen, "Live stream"));
			assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

			// Item id 99 names a row the list does not have.
			screen.onContextItemSelected(new ContextMenuBuilder(screen).add(3, 99, 0, "row 99"));
			assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());

			TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			// Without a phone type the menu offers no group 1 entry; selecting one anyway still
			// gives the refusal toast.
			assertNull("no ringtone entry without a phone", entry(screen, 1, 0));
			screen.onContextItemSelected(new ContextMenuBuilder(screen).add(1, 0, 0, "ringtone"));
			assertEquals("Unable to set a ringtone on a device that is not a phone", ShadowToast.getTextOfLatestToast());
			shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			choose(screen, 1, 0);
			assertEquals("Unable to set ringtone: no external storage", ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// ringtoneIntent drains everything started above and finds no SetRingtoneService
			// intent.
			assertNull(type.getSimpleName(), ringtoneIntent());
		}
	}

	@Test
	public void permissionStepsLeadToTheServiceAndEachRefusalDropsTheRequest() {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = open(type);
			ShadowActivity shadow = shadowOf(screen);
			String title = ((AudioItem) adapter(screen).getItem(0)).title;
			withoutPermissions();

			// WRITE_SETTINGS through the system page, then storage through the system prompt
			choose(screen, 3, 0);
			assertEquals(host.app.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
			ShadowActivity.IntentForResult page = settingsPage(shadow);
			assertEquals(Uri.parse("package:com.vellelin.beta"), page.intent.getData());
			// The settings page is started for result with request code 50, the code assertDropped
			// replays.
			assertEquals(50, page.requestCode);
			setCanWrite(true);
			shadow.receiveResult(page.intent, Activity.RESULT_OK, null);
			ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
			// Group 3 was chosen, so storage is requested with code 3.
			assertEquals(3, request.requestCode);
			assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
			// Nothing starts until storage is granted.
			assertNull(ringtoneIntent());
			shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
			screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
			Intent intent = ringtoneIntent();
			assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
			assertEquals(title, ((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM")).title);
			assertEquals(type.getSimpleName(), intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));

			// the write-settings dialog refused by its Cancel button or by a cancel
			for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, 0}) {
				withoutPermissions();
				choose(screen, 2, 0);
				// Answer 0 cancels the dialog instead of pressing a button.
				answer(answer);
				assertNull(settingsPage(shadow));
				assertDropped(screen);
			}

			// the system page left without the grant
			withoutPermissions();
			choose(screen, 2, 0);
			answer(DialogInterface.BUTTON_POSITIVE);
			shadow.receiveResult(settingsPage(shadow).intent, Activity.RESULT_CANCELED, null);
			assertDropped(screen);

			// storage with the rationale first: OK asks, and a denial drops the request
			withoutPermissions();
			setCanWrite(true);
			// With the rationale flag set, a dialog explains the storage request before the system
			// prompt.
			shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
			choose(screen, 1, 0);
			assertEquals(host.app.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
			request = shadow.getLastRequestedPermission();
			// Group 1 was chosen, so the request code is 1.
			assertEquals(1, request.requestCode);
			screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PERMISSION_DENIED});
			assertDropped(screen);

			// the rationale refused by its Cancel button or by a cancel
			for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, 0}) {
				setCanWrite(true);
				// assertDropped granted storage, so it is denied again before each pass.
				shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
				choose(screen, 1, 0);
				assertEquals(host.app.getString(R.string.file_save_permission_request), answer(answer));
				assertDropped(screen);
			}
			// Reset so the next screen starts without the rationale.
			shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
		}
	}

	/** Opens a screen and lets its playlist load. */
	private Activity open(Class<? extends Activity> type) {
		// setup runs the activity through create, start and resume; deliver then lets its playlist
		// load.
		Activity screen = Robolectric.buildActivity(type).setup().get();
		host.deliver();
		return screen;
	}

	/** The intent started for SetRingtoneService since the last call, if any; others are dropped. */
	private Intent ringtoneIntent() {
		Intent found = null;
		for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().endsWith(".SetRingtoneService")) {
				found = intent;
			}
		}
		return found;
	}

	private static PlaylistAdapter adapter(Activity screen) {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/**
	 * Index of the first row with that title; fails the test when none matches.
	 */
	private static int row(Activity screen, String title) {
		PlaylistAdapter adapter = adapter(screen);
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (title.equals(((AudioItem) adapter.getItem(i)).title)) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The entry of a group that the screen's context menu offers for a row, or null. */
	private static MenuItem entry(Activity screen, int group, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((PlaylistAdapter.ContextMenuListener) screen).populateContextMenu(menu, row);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(Activity screen, int group, int row) {
		screen.onContextItemSelected(entry(screen, group, row));
		// Idling lets dialogs, toasts and started intents appear before the caller checks them.
		host.idle();
	}

	/** Answers the showing dialog with a button, or 0 for a cancel; returns its message. */
	private String answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		if (button == 0) {
			dialog.cancel();
		} else {
			dialog.getButton(button).performClick();
		}
		host.idle();
		return message;
	}

	/** The system settings page started since the last call, if any; the permission prompts are skipped. */
	private static ShadowActivity.IntentForResult settingsPage(ShadowActivity shadow) {
		for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
			if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) {
				return started;
			}
		}
		return null;
	}

	/**
	 * WRITE_SETTINGS is set through the app-op; MODE_ERRORED makes it read as not allowed.
	 */
	private void setCanWrite(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void withoutPermissions() {
		setCanWrite(false);
		shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
	}

	/** With both permissions now there, a late return from the system page must start nothing. */
	private void assertDropped(Activity screen) {
		setCanWrite(true);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
		assertNull(ringtoneIntent());
	}

	/**
	 * The asset's file name is kept in the public directory of the sound type; its bytes must
	 * match the asset, the one media row must carry path, title and audio/x-wav with only the flag
	 * for this type true, and exactly one RINGTONE_SET must arrive.
	 */
	private void assertSet(int type, String directory, String asset, String title) throws IOException {
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(asset).getName());
		assertArrayEquals(host.app.getAssets().open(asset).readAllBytes(), Files.readAllBytes(file.toPath()));
		assertEquals(1, media.rows.size());
		ContentValues values = media.rows.get(0);
		assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ROW_ID),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
		assertEquals(1, broadcasts.size());
		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
	}
}
