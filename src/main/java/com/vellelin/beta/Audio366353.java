package com.vellelin.beta;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio366353 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final String PLAYLIST_FOLDER = "Audio366353/";
	private static final String PLAYLIST_NAME = "playlist_833211_591227_366353";

	private static final String THEME_NAME = "material";

	private final static String EVENT_NAME = "Audio";

	// Stored preferences
	private final static String PREFS_NAME = "com.vellelin.beta.AudioActivity";
	private final static String PREF_LIST_INDEX = "listIndex";
	private final static String PREF_PLAYER_STATE = "playerState";
	private final static String PREF_CURRENT_TRACK = "currentTrack";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private final static String SAVED_PLAYLIST_NAME = "Audio366353_playlist.json";

	private static boolean defaultEnabled = true;

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	// Constants
	private final static int RINGTONE_TYPE_RINGTONE = 1;
	private final static int RINGTONE_TYPE_NOTIFICATION = 2;
	private final static int RINGTONE_TYPE_ALARM = 4;

	private final static int ACTION_CODE_MANAGE_WRITE_SETTINGS = 50;

	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	private final static String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String SAVED_INSTANCE_SHOWING_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private final static String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

	// Color of the music control bar
	private int toolbarColor;

	private String statusText;

	// Media
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Receivers
	private LocalBroadcastManager broadcastManager;

	// Playlist display
	private CacheSyncTask syncTask;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	AudioItem pendingTrackItem;
	LoadTask pendingTask;
	volatile String lastBadHtml;

	private boolean playlistExpandable, playFirstTrack, retainingConfig;

	// RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioLoader cacheListener;

	// Current track
	private SeekBar seekBar;

	// Time display text widgets
	private TextView timeCurrent;
	private TextView timeTotal;

	private TextView trackTitle;
	private ImageButton playButton, pauseButton;

	int labelIndex = -1;

	// Track and request code awaiting a permission
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType sourceType = PlayerType.STREAM; // gets overwritten with saved value in onStart()

	// Toast messages
	private Toast toast = null;

	// Color scheme
	private int primaryColor = -536870913, secondaryColor = -536870913;

	// Service connections
	private boolean serviceBound = false, serviceBinding = false;

	// Long-click dialog
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;

	private boolean blinkVisible = false;

	// Handlers
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	// Track to play automatically once bound to the service
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).service.get();
			serviceBound = true;

			// Set up the time displays
			updatePlaybackUi();

			// Blink the current time if paused on this playlist
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null)
					blinkController.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy if it is the same playlist
					if (playlist.isSame(servicePlaylist)) {
						// Adopting the service's instance keeps the activity and service sharing
						// one object, so index and shuffle-order changes made by either side are
						// seen by both.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service has no playlist or an empty one, so it is given this activity's
					// playlist. Playback then starts from the beginning without resuming.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResume(false);
				}

				// Perform any requested auto-play
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio366353_cache.dat");
			// Bring the cache records in line with the files and the player
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio366353.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (blinkVisible)
					timeCurrent.setVisibility(View.VISIBLE);
				else
					timeCurrent.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					// The service reports -1 until the track has loaded.
					if (currentPosition != -1)
					{
						// Track has started.

						// Set seekbar position and current time text
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else
					{
						// Track has not fully loaded yet.

						// Reset seekbar position and current time text
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					// If still playing, ask to update again after 1 second
					if (audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000L);
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() { return themeHelper.isReachable(this, THEME_NAME); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTypeForAnalytics() { return EVENT_NAME; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366353_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio366353_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		// Set up click listeners for play, pause, skip forward, skip backward, shuffle and repeat buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelIndex == -1)
			labelIndex = AppInfo.getThemeIndex(this);

		// Restore saved instance state
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Restore any track description being viewed
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoPending = false;

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// While the manager is still loading, the playlist arrives later through PLAYLIST_LOADED
		// instead of being built here.
		if (!Audio366353_PlaylistManager.isLoadingOrExpanding(this)) {
			// Detect if playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio366353_track_types, R.array.Audio366353_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist up to a day old is reused. The max
				// age drops to 0 when a track-info dialog is showing or pending after re-creation.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_FOLDER + PLAYLIST_NAME;
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio366353_track_files,
						R.array.Audio366353_track_titles, R.array.Audio366353_track_descriptions,
						R.array.Audio366353_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.infoActivityClassName = getClass().getName();
				playlist = trackExpander.build();

				refreshPlaylistAdapter();
			}
		} else
		{
			// After re-creation the expandable flag comes from the saved state, so it is only
			// recomputed on a first launch.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio366353_track_types,
						R.array.Audio366353_track_files);

			// Check if playlist is expanding to show Refresh menu item
			if (Audio366353_PlaylistManager.isExpanding(this))
				showRefreshIcon();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int primaryTextColor) {
		if (swatch != -1) {
			toolbarColor = swatch;

			// Set color of music control bar
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyColors(primaryTextColor);
	}

	private void applyColors(int textColor) {
		// -1 means use the toolbar theme's text color
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this, toolbarTheme));
		} else
			primaryColor = textColor;

		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), primaryColor);

		// Set text color of music control bar
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(primaryColor);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reload player type, to capture user settings change
		sourceType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !serviceBinding) {
			// serviceBinding stops a second bind while the first connection is still pending.
			serviceBinding = true;
			Intent intent = new Intent("com.vellelin.beta.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.vellelin.beta.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Prepare an intent filter to receive broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.vellelin.beta.broadcast.STATE_CHANGED");
			filter.addAction("com.vellelin.beta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.vellelin.beta.broadcast.POSITION_CHANGED");
			filter.addAction("com.vellelin.beta.broadcast.TRACK_CHANGED");
			filter.addAction("com.vellelin.beta.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Prepare an intent filter to receive broadcasts.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.vellelin.beta.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.vellelin.beta.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Prepare an intent filter to receive broadcasts.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Set up the time displays
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Load the playlist, if necessary
		if (playlistExpandable) {
			// Update ad settings
			AdManager.refresh();

			PlaylistStatus status = Audio366353_PlaylistManager.getStatus(this);
			// EXPANDED triggers a fresh expand, while SAVED reloads the saved file if it is under
			// a day old.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Pass on to superclass
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save current player state and visible recycler view position
		savePlaylistState();

		// Indicate no longer retaining state
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reload the content ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist, if loaded
		if (playlistExpandable && !Audio366353_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel playlist sync task, if running
		if (syncTask != null) {
			// The sync task reads activity fields in the background, so it must not outlive the
			// started state.
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind from the service, also while its connection is still pending
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister the broadcast receiver.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the broadcast receiver.
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the broadcast receiver.
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drop cached view references
		trackTitle = null;
		seekBar = null;
		hideRefreshIcon();
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;

		// Clear audio service reference
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This marks that the activity is being re-created for a configuration change. onPause
		// clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pass on to supertype
        super.onSaveInstanceState(outState);

        // Save any track being loaded
		if (pendingTrackItem != null)
			outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingTrackItem);
		outState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadHtml);

		// Save any track description being viewed
		outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				// The scroll offset is captured only while the dialog is visible, so a closed
				// dialog does not overwrite the last value.
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(SAVED_INSTANCE_SHOWING_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Track info strings
		outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Flag to run action showing activity progress if re-creation happens while showing
		outState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);

		// Whether the refresh action is needed
		outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);

		// Status of whether playlist can be expanded
		outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Current track name
		outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Expands the playlist.
	 */

	private void expandPlaylist() {
		// Build an intent to expand the playlist asynchronously
		Intent expandIntent = new Intent("com.vellelin.beta.Audio366353.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio366353_PlaylistManager.class);

		// Get playlist to expand
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_FOLDER + PLAYLIST_NAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.infoActivityClassName = getClass().getName();

		// Pass playlist to Audio playlist manager instance
		Audio366353_PlaylistManager.setPlaylist(expander.build());

		expandIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366353_track_files);
		expandIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366353_track_titles);
		expandIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366353_track_descriptions);
		expandIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366353_track_types);

		expandIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);

		// The manager is asked to persist the expanded playlist, so the next start can simply load
		// it.
		expandIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Start the Refresh menu item if still on screen
		showRefreshIcon();
	}

	void refreshPlaylistAdapter() {
		// Set up the adapter, if we haven't already, otherwise just update its data source
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366353));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore recyclerview's scroll position
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Perform any required startup actions
		if (playlist == null || audioService == null)
			return;

		// The auto-play track plays only when the service is stopped, or paused on another
		// playlist. Playback already under way is never interrupted.
		if (autoPlayTrack >= 0) {
			// Save whether media player corresponds to active playlist
			boolean playlistPlaying = playlist.isSame(audioService.getPlaylist());

			// If service is stopped, or paused on another playlist, play the stored auto-play track
			if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
				playTrack(autoPlayTrack);

			// Reset storage for auto-play track
			autoPlayTrack = -1;
		} else if (playFirstTrack) {
			// Save whether media player corresponds to active playlist
			boolean playlistPlaying = playlist.isSame(audioService.getPlaylist());

			// If service is stopped, or paused on another playlist, play the first track
			if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
				playTrack(0);
		} else
			return;

		// Reset flag used to auto-play once activity is bound to service
		playFirstTrack = false;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {
		// Set the playlist's current track index
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Get the corresponding item
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter is indexed by the same position as the playlist. A missing adapter or item
		// means nothing is played.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null)
		{
			// If track is available, restart media service with the selected track
			if (audioService != null)
			{
				// Associate the item's playlist with the service
				audioService.setPlaylist(playlist);

				// Set the service's position to 0
				audioService.startPosition = 0;

				audioService.setResume(false);

				// Start the service to play the selected track
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.vellelin.beta.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Clear stored track title view to allow audio service broadcast receiver to set it
				trackTitle = null;

				// Bind to service if unbound
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else
				{
					// Update the activity to reflect new playlist
					updatePlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @param r		The repeat mode to be set
	 * @param msg   Optional toast message, shown if text is non-null and non-empty
	 */

	private void setRepeatMode(Playlist.RepeatMode r, String msg) {
		// Set repeat mode for audio service
		if (audioService != null)
			audioService.setRepeatMode(r);

		// Set repeat mode for saved playlist copy
		if (playlist != null)
			playlist.repeatMode = r;

		// Update the indicator
		updateRepeatIcon(r);

		// Update preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Update repeat mode preference
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, r.name());
				prefsEditor.commit();
			}
		}

		// Display toast message if non-empty
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * @param s		The playlist mode (shuffle/sequential) to be set
	 * @param msg   Optional toast message, shown if text is non-null and non-empty
	 */

	private void setShuffleMode(Playlist.ShuffleMode s, String msg) {
		if (playlist != null) {
			// Update playlist shuffle mode
			playlist.shuffleMode = s;

			// Shuffle playlist copy if needed
			if (s == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Get playlist associated with audio service, if any
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		// Service may be using temporary playlist, so ensure it always uses set shuffle mode
		if (servicePlaylist != null) {
			// Set shuffle mode to that just stored
			servicePlaylist.shuffleMode = s;

			// Only shuffle if new mode set and service playlist doesn't match the current playlist
			if (s == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		// Update shuffle icon
		updateShuffleIcon(s);

		// Record shuffle state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Update shuffle mode preference
				prefsEditor.putString(PREF_PLAYLIST_MODE, s.name());
				prefsEditor.commit();
			}
		}

		// Display toast message if non-empty
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Returns the repeat mode
	 */

	private Playlist.RepeatMode getRepeatMode() {
		// Access the app's preferences to get the repeat mode
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

		// If not found, try using the saved playlist copy
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else {
				// if no saved playlist, check if audio service is bound
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Returns the playlist shuffle mode
	 */

	private Playlist.ShuffleMode getShuffleMode() {
		// Access the app's preferences to get the shuffle mode
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

		// If not found, try using the saved playlist copy
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else {
				// if no saved playlist, check if audio service is bound
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Save the player's state and playlist position
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Get the recycler view index
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// the list then restores to the top.
			if (listIndex == -1)
				listIndex = 0;

			// Save the last visible track in the activity
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					// Save index of the first fully visible item in the RecyclerView
					prefsEditor.putInt(PREF_LIST_INDEX, listIndex);

					if (playlist != null) {
						// Save player state
						prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());

						// Save current track
						prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// Save the settings
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from xml
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Hide the share option, if requested
		if (shareOptionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set share menu item icon
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// This applies a refresh-progress request made before the menu existed.
			if (startProgressWhenReady)
				showRefreshIcon();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Pass on the menu result to the superclass
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set shuffle mode menu item
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		// Set repeat mode menu item
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subMenuItemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						subMenuItemId = R.id.repeat_mode_off;
				}

				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond if an options menu item was selected
		boolean itemSelected = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Save current playlist state
				savePlaylistState();

				// Expand the playlist
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			/* Shuffle submenu */
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemSelected = false;	// let super method update menu item state
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemSelected = false;	// let super method update menu item state
				break;
			/* Repeat submenu */
			case R.id.repeat_mode_off:
				// Repeat changes are ignored while no playlist exists, and the selection falls
				// through to the superclass.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					itemSelected = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					itemSelected = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					itemSelected = false;
				break;
			case R.id.stop:
				// Start the service and stop playback
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.share:
				// Display the Share dialog
				String status = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder text is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						status = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUri()) {
						if (status.length() > 0)
							status += " ";
						status += audioItem.uri;
					}
				} else {
					// Get currently selected item
					if (playlist != null && playlist.getCurrentIndex() != -1)
						status = describeTrack(playlist.getCurrentItem());
				}

				// Indicate what activity user is listening to if no other information available
				if (status.length() == 0)
					status = getString(R.string.listening_to, AppInfo.getAppName(this, labelIndex));

				// Display chooser
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(sendIntent);
				break;
			default:
				itemSelected = false;
				break;
		}

		// Returning false for handled shuffle and repeat items lets the superclass update the
		// checked state of the menu items.
		return itemSelected ? true : super.onOptionsItemSelected(item);
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	// Creates the context menu for a playlist row
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		// Make sure the playlist has been loaded, and the selected item resolves to a track
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		// Get the selected item
		AudioItem item = playlist.getItem(index);

		// Set the menu's header title to the selected track's title
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// The menu group ids are the cases in onContextItemSelected; the item id carries the
			// track index.
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add ringtone option if it is enabled
		if (ringtoneEnabled && isPhoneDevice())
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

		// Add notification sound option if it is enabled
		if (notificationSoundEnabled)
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

		// Add alarm sound option if it is enabled
		if (alarmSoundEnabled)
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

		// Add share option if it is enabled
		if (shareEnabled)
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
	}

	// Option item selection handler: handles selection of an option from the context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Share intent for the selected track
		Intent shareIntent;

		// Act on the item
		int itemId = item.getItemId();
		// Items without a track index are left to the superclass.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Check if ringtone option is enabled
					if (ringtoneEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(1, itemId);
						else
							requestWriteSettingsPermission(1, itemId);
					}
					break;
				case 2:
					// Check if notification sound option is enabled
					if (notificationSoundEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(2, itemId);
						else
							requestWriteSettingsPermission(2, itemId);
					}
					break;
				case 3:
					// Check if alarm sound option is enabled
					if (alarmSoundEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(3, itemId);
						else
							requestWriteSettingsPermission(3, itemId);
					}
					break;
				case 4:
					// Check if sharing is enabled
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String msg = describeTrack(audioItem);

								// Indicate what activity user is listening to if no other information
								// available
								if (msg.length() == 0)
									msg = getString(R.string.listening_to, AppInfo.getAppName(this, labelIndex));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else
							{
								shareIntent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else
						{
							shareIntent = null;
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						// Start the activity
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case 6:
					// Get info about selected track
					if (playlist != null) {
						// Get the selected item
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;

							// Show dialog, and then retrieve info
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					// Download track and play it when ready
					if (playlist != null) {
						// Get the selected item
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Get a unique request code for the play intent
							int requestCode = RequestCodes.next();

							// Save a reference to the playlist in the auto-play intent
							Playlist playlistToLoad = playlist;

							// Remember track title
							String trackTitle = audioItem.title;

							// Set up an intent to start playing the track after it finishes loading
							Intent audioPlayIntent = new Intent("com.vellelin.beta.audio.action.PLAY",
									null, this, AudioService.class);

							audioPlayIntent.putExtra("com.vellelin.beta.extra.TRACK_INDEX", itemId);
							audioPlayIntent.putExtra("com.vellelin.beta.extra.PLAYER_TYPE", 0);

							// Store playlist if available
							if (playlistToLoad != null)
								audioPlayIntent.putExtra("com.vellelin.beta.extra.PLAYLIST_ID",
										playlistToLoad.id);

							audioPlayIntent.putExtra("com.vellelin.beta.extra.PLAYLIST_MANAGER_PREFIX",
									Audio366353_PlaylistManager.getActionPrefix());

							// Save track title
							if (trackTitle != null && !trackTitle.isEmpty())
								audioPlayIntent.putExtra("com.vellelin.beta.extra.TITLE", trackTitle);

							// Store playlist load intent
							Intent loadIntent = Audio366353_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_NAME);

							// The service can reload the saved playlist through this intent if it
							// has to play the track after this activity is gone.
							audioPlayIntent.putExtra("com.vellelin.beta.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent audioPlayPendingIntent = PendingIntent.getService(this,
									requestCode, audioPlayIntent, 0);

							if (audioPlayPendingIntent != null) {
								// Use audio cache if bound; otherwise start service and have it add to
								// queue
								if (audioCacheService != null)
									audioCacheService.queueDownload(audioItem.uri, false, true,
											audioPlayPendingIntent);
								else {
									// Make an intent to queue the selected item for caching and start
									// playing when caching starts or finishes
									Intent downloadIntent = new Intent("com.vellelin.beta.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.vellelin.beta.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.vellelin.beta.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.vellelin.beta.extra.AUTOPLAY_INTENT",
											audioPlayPendingIntent);

									// Start the service
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Manual download requested
					if (playlist != null) {
						// Get the selected item
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.downloadFile(audioItem.uri);
							else {
								// Make an intent to queue the selected item for caching
								Intent downloadIntent = new Intent("com.vellelin.beta.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.vellelin.beta.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.vellelin.beta.extra.AUTOPLAY", false);

								// Start the download task
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancel queued download
					if (playlist != null && audioCacheService != null) {
						// Get the selected item
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 14:
					// Play selected track
					playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					// Stream selected track
					playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause selected track, only if it is the active playing track
					if (audioService != null && playlist != null) {
						boolean proceed = false;

						// Check if current playlist is active; if so, only proceed if the
						// item matches the current index
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId))
							proceed = true;

						if (proceed) {
							// Set the service's position to 0
							audioService.startPosition = 0;

							audioService.setResume(false);

							// Start the service
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					// Stop selected track, only if it is the active playing track
					if (audioService != null && playlist != null) {
						boolean proceed = false;

						// Check if current playlist is active; if so, only proceed if the
						// item matches the current index
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId))
							proceed = true;

						if (proceed) {
							// Set the service's position to 0
							audioService.startPosition = 0;

							audioService.setResume(false);

							// Start the service
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					// Reset the item's download state
					if (audioService != null && playlist != null) {
						boolean proceed = false;

						// Check if current playlist is active; if so, only proceed if the
						// item matches the current index
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId))
							proceed = true;

						if (proceed) {
							// Set the service's position to 0
							audioService.startPosition = 0;

							audioService.setResume(false);

							// Seek to the start
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setCacheLength(playlist.getEntry(itemId), 0);
						} else {
							// For any other track, only the cache download state is reset, and
							// that also requires a bound cache service.
							if (audioCacheService != null) {
								audioCacheService.setCacheLength(playlist.getEntry(itemId), 0);
								proceed = true;
							}
						}

						// Update the adapter
						if (proceed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					// Delete cache
					if (playlist != null) {
						// Get the selected item
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(audioItem.uri);
							else {
								// Make an intent to delete the cached item
								Intent intent = new Intent("com.vellelin.beta.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.vellelin.beta.extra.FROM_URI", audioItem.uri);

								// Start the delete task
								startService(intent);
							}
						}
					}
					break;
				default:
					// Pass along to superclass
					return super.onContextItemSelected(item);
			}
		} else
			// Pass along to superclass
			return super.onContextItemSelected(item);

		return true;
	}

	private void requestRingtonePermission(int requestNumber, int index) {
		// Check if permission is granted
		pendingRequestCode = requestNumber;
		// The request is stored before any dialog or system prompt appears. The asynchronous
		// callbacks carry only the code and read the track from these fields.
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale explaining why the app needs the permission

				// Set up the listener for the OK and CANCEL buttons
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio366353.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				// Show the permission dialog
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						dialogClickListener,
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestNumber);
			}
		} else
		{
			// Request numbers are the context menu groups: 1 ringtone, 2 notification, 3 alarm
			switch (requestNumber) {
				case 1:
					setRingtone(index, RINGTONE_TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RINGTONE_TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RINGTONE_TYPE_ALARM);
					break;
			}

			// Reset values to prevent redundant calls
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener clickListener,
									   DialogInterface.OnCancelListener cancelListener) {
		// Build the dialog
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialogMessage)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the context menu groups: 1 ringtone, 2 notification, 3 alarm
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				// Pass any other requests on to superclass
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset values to prevent redundant calls
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestNumber, int index) {
		// Save requested action, including optional argument
		pendingRequestCode = requestNumber;
		pendingTrackIndex = index;

		// Set up the listener for the OK and CANCEL buttons
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// This package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.vellelin.beta"));
						startActivityForResult(intent, ACTION_CODE_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		// Show the permission dialog
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				dialogClickListener,
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSettings() {
		// Versions before Marshmallow require no special permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	void loadTrackInfo(final AudioItem item, final TrackInfo info) {
		// Reset pending task
		pendingTask = null;
		pendingTrackItem = null;

		// Ensure final action is run on main activity thread
		if (mainHandler != null) {
			// Run the update on the UI thread
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Ensure any earlier request to show the Getting track info dialog is hidden
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Set up track description
					if (info != null && info != TrackInfo.empty()) {
						// Get newline
						String newline = System.getProperty("line.separator");

						// Set up the track title
						if (info.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
						else
							trackInfoTitle = item.title;

						// Set up the shoutcast information
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						// Show basic track info

						// Set up the track title
						trackInfoTitle = item.title;

						// Set up the shoutcast information
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new track info always opens scrolled to the top. The saved scroll offset
					// applies only when restoring.
					trackInfoScrollY = 0;

					// Display the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					needsTrackInfoRefresh(item.uri);
				}
			});
		}
	}

	private boolean needsTrackInfoRefresh(String uri) {
		// A URI is fetched again unless it is the last one recorded as returning bad HTML. A null
		// URI never triggers a fetch.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Create appropriate dialog based on ID passed in
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Get the layout inflater
				LayoutInflater inflater = LayoutInflater.from(this);

				// Inflate the layout, and keep a reference to it (onPrepareDialog() needs to
				// access it)
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Set up the dialog
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Track info is no longer showing
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(new DialogInterface.OnCancelListener() {
					       @Override
					       public void onCancel(DialogInterface dialog) {
						       // Track info is no longer showing
						       showingTrackInfo = false;
					       }
				       }
				).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;

							// Stop the progress dialog
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Pass initialization on to super
		super.onPrepareDialog(id, dialog);

		// Perform additional setup
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Refresh dialog fields
				if (showingTrackInfo && trackInfoView != null) {
					// Title
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}

					// Artist
					// Managed as 3 items: heading gets visibility, horizontal line under
					// heading gets visibility, and value gets both
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistHLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistHLine != null)
							artistHLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistHLine != null)
							artistHLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Album
					// Managed as 3 items: heading gets visibility, horizontal line under
					// heading gets visibility, and value gets both
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumHLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumHLine != null)
							albumHLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumHLine != null)
							albumHLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Year
					// Managed as 3 items: heading gets visibility, horizontal line under
					// heading gets visibility, and value gets both
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearHLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearHLine != null)
							yearHLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearHLine != null)
							yearHLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Shoutcast info
					// Managed as 3 items: heading gets visibility, horizontal line under
					// heading gets visibility, and value gets both
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHLine = trackInfoView.findViewById(R.id.shoutcast_line);

					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastHLine != null)
							shoutcastHLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastHLine != null)
							shoutcastHLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Description
					// Managed as 3 items: heading gets visibility, horizontal line under
					// heading gets visibility, and value gets both
					View displayHeading = trackInfoView.findViewById(R.id.description_heading);

					View descriptionHLine = trackInfoView.findViewById(R.id.description_line);

					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (displayHeading != null)
							displayHeading.setVisibility(View.VISIBLE);
						if (descriptionHLine != null)
							descriptionHLine.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted until after layout, because before that the
								// scroll view has no content height and the restored offset would
								// be lost.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (displayHeading != null)
							displayHeading.setVisibility(View.GONE);
						if (descriptionHLine != null)
							descriptionHLine.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Check for show with no track item
				if (pendingTrackItem == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								// Stop the progress dialog
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio366353.this,
										R.string.error_could_not_identify_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
					}
					break;
				}

				// Live streams get their info from a fetched page. Other tracks are read from the
				// asset or the URI itself.
				if (pendingTrackItem.type.isLiveStream()) {
					if (needsTrackInfoRefresh(pendingTrackItem.uri)) {
						// Save reference to track
						final AudioItem item = pendingTrackItem;

						final String uri = pendingTrackItem.uri;

						// Set up the loader
						LoadTask.LoadListener<TrackInfo> l = new LoadTask.LoadListener<TrackInfo>() {
							@Override
							public final void onLoadFailed(LoadTask<TrackInfo> h) {
								// This can happen only once
								pendingTrackItem = null;
								pendingTask = null;
								// A stream whose page gives nothing is not asked again
								lastBadHtml = uri;

								// Load basic track info
								loadTrackInfo(item, TrackInfo.empty());
							}

							@Override
							public final void onLoadSucceeded(LoadTask<TrackInfo> h, TrackInfo info) {
								// This can happen only once
								pendingTask = null;

								if (info != null) {
									// Remove the progress dialog
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									// Show the loaded track information
									loadTrackInfo(item, info);
								}
							}
						};

						// Get the document
						HtmlLoadTask task = new HtmlLoadTask(l);
						pendingTask = task;
						task.execute(new String[]{uri});
					} else {
						// Use basic track info, to remove progress dialog and display track title
						loadTrackInfo(pendingTrackItem, TrackInfo.empty());
					}
				} else
				{
					// Save reference to track
					final AudioItem item = pendingTrackItem;

					LoadTask.LoadListener<TrackInfo> l = new LoadTask.LoadListener<TrackInfo>() {
						@Override
						public final void onLoadSucceeded(LoadTask<TrackInfo> h, TrackInfo trackInfo) {
							// This can happen only once
							pendingTask = null;

							if (trackInfo != null)
								loadTrackInfo(item, trackInfo);
							else {
								// Reset the pending item before displaying error popup
								pendingTrackItem = null;

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// Stop the progress dialog
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											Toast.makeText(Audio366353.this,
													R.string.error_unable_to_get_track_info, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}

						@Override
						public final void onLoadFailed(LoadTask<TrackInfo> h) {
							// This can happen only once
							pendingTask = null;

							// Reset pending track
							pendingTrackItem = null;

							// Ensure final action run on main activity thread
							if (mainHandler != null) {
								// Run the update on the UI thread
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										// Stop the progress dialog
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										Toast.makeText(Audio366353.this,
												R.string.error_unable_to_get_track_info,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					};

					if (pendingTrackItem.isAsset()) {
						// Get asset descriptor
						AssetFileDescriptor afd;
						AssetMetadataTask task = new AssetMetadataTask(l);
						pendingTask = task;
						try {
							// Get selected asset file path
							String filePath;
							String filename = pendingTrackItem.uri;
							String folder = playlist.folder;
							// Example: folder "music" and file "a.mp3" give "music/a.mp3". A null
							// or empty folder uses the file name alone.
							if (folder == null || "".equals(folder))
								filePath = filename;
							else
								filePath = folder + "/" + filename;

							// Get a descriptor for the asset file at the specified path
							afd = getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();

							// Cancel the task
							pendingTask = null;
							pendingTrackItem = null;

							// Ensure final action run on main activity thread
							if (mainHandler != null)
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										// Stop the progress dialog
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										Toast.makeText(Audio366353.this,
												R.string.error_could_not_read_selected_track,
												Toast.LENGTH_LONG).show();
									}
								});
						}
					} else {
						// Read the track's info from its URI
						StreamMetadataTask task = new StreamMetadataTask(l);
						pendingTask = task;
						task.execute(new String[]{pendingTrackItem.uri});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Returning from the system write-settings screen resumes the stored request only
				// if permission was actually granted.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			} else {
				// Reset request data
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as a phone, so the ringtone option stays available.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int index, int type) {
		// Check if external storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// Get the selected item (if available)
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					// Live streams can't be used
					if (item.type.isLiveStream()) {
						// Show a toast message and return
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Ensure ringtones can be set only on phone devices
					if (!isPhoneDevice() && type == RINGTONE_TYPE_RINGTONE) {
						// Show a toast message and return
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start setting the ringtone
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.vellelin.beta.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.vellelin.beta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.vellelin.beta.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case Audio366353.RINGTONE_TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case Audio366353.RINGTONE_TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case Audio366353.RINGTONE_TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three ringtone constants are valid, and any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	// Description: Returns a description of the selected track
	private String describeTrack(AudioItem item) {
		String result = "";

		// Ensure item is associated with a name and non-empty
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				// Append artist, album and year, if any of them are available

				// Look for artist, album and year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					// Start putting additional information together
					String extraInfo = name + " (";

					// Add any values present
					if (hasArtist) {
						// Artist
						extraInfo += artist;

						// Album
						if (hasAlbum)
							extraInfo += ", " + album;

						// Year
						if (hasYear)
							extraInfo += ", " + year;
					} else if (hasAlbum) {
						// Album
						extraInfo += album;

						// Year
						if (hasYear)
							extraInfo += ", " + year;
					} else {
						if (hasYear)
							extraInfo += year;
					}

					// Close parentheses
					extraInfo += ")";

					name = extraInfo;
				}

				// If track is stored online, append URL
				if (item.hasWebUri()) {
					if (name.length() > 0)
						name += " ";
					name += item.uri;
				}

				result = name;
			} else {
				// Track has no name; see if there is non-null, non-empty URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					result = item.uri;
				else
					result = "";
			}
		} else
			result = "";

		// An empty result stays empty, so that callers fall back to the app name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
	}

	@Override
	public void onClick(View vw) {
		if (vw == null)
			return;

		int id = vw.getId();
		if (id == R.id.play) {
			// Replay active track
			if (audioService != null) {
				// Associate the item's playlist with the service
				audioService.setPlaylist(playlist);

				// Set the service's position to 0
				audioService.startPosition = 0;

				// Start the service to play the requested track
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Track 0 is used when there is no playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.vellelin.beta.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.vellelin.beta.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Request that track be paused
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service is on another playlist, prev and next move only this playlist's
			// selection and do not start playback.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else {
				// Determine the previous track
				if (playlist != null) {
					// Select the previous track
					playlist.previous();

					// Update the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else {
				// Determine the next track
				if (playlist != null) {
					// Select the next track
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Update the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle state
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Toggle repeat state
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Before onCreateOptionsMenu has run there is no menu item. The request is remembered and
	 * applied when the menu is built.
	 */
	void showRefreshIcon() {
		// Show there's progress, or remember to do so once the menu item exists
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Get the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Set up the time displays
		if (seekBar != null) {
			// The seek bar is live only while the service plays this playlist. Otherwise every
			// display is reset to its idle state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// Enable the bar
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// Get the track duration
					seekBar.setMax(audioService.getDuration());

					// Get the track title
					if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Get the playback position
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						// Track is playing.
						// Set seekbar position and current time text
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else
					{
						// Track has not fully loaded yet.
						// Reset seekbar position and current time text
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Get the total duration
					int totalPosition = audioService.getDuration();
					if (totalPosition != -1)
						setTotalTime(TimeFormat.format(totalPosition));
					else
						setTotalTime("0:00");

					// If currently playing, ask to update again after 1 second
					if (audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000L);
				} else {
					// Reset time displays
					seekBar.setProgress(0);
				}

				// Track position change
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// If user changed seek bar, seek to the specified position
						if (fromUser) {
							if (audioService != null)
							{
								// Dragging while another playlist plays updates only the time
								// label, not the playback position.
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);

								// Update time display
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Display the appropriate play/pause button
				setPlayPauseVisibility(audioService.isPlaying());
			} else {
				// Disable the bar
				seekBar.setEnabled(false);

				// Set to 0%
				seekBar.setProgress(0);

				// Hide pause button and show play button
				setPlayPauseVisibility(false);

				// Set times to 0:00
				setCurrentTime("0:00");
				setTotalTime("0:00");

				// Clear current track title
				setTrackTitle(getString(R.string.no_track));

				// Stop blinking
				resetBlink();

				// Refresh the rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// Load the playlist asynchronously
		Intent loadIntent = new Intent("com.vellelin.beta.Audio366353.PlaylistManager.action.LOAD",
				null, this, Audio366353_PlaylistManager.class);

		loadIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);

		loadIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	private void savePlaylist() {
		// Save the playlist asynchronously
		Intent saveIntent = new Intent("com.vellelin.beta.Audio366353.PlaylistManager.action.SAVE",
				null, this, Audio366353_PlaylistManager.class);

		saveIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);

		// The manager saves the playlist instance set here, so it must be assigned before the
		// service starts.
		Audio366353_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	// Merges the service's playback position into the given playlist and hands it to the service
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service already holds this activity's playlist object, only the player
				// state is copied. Otherwise the service's current track is located in the new
				// playlist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// The new playlist is not handed to the service when it is a different
					// playlist from the one the service is playing.
					if (!servicePlaylist.isSame(newPlaylist))
						return;

					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is still the
					// track the service reports. Otherwise the track is searched for by identity
					// and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}

					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * @param playing If true, the pause button is displayed, otherwise the play button,
	 *                provided the current playlist is the one playing
	 */

	private void setPlayPauseVisibility(boolean playing) {
		// The pause button shows only when the service is playing this activity's playlist.
		playing = playing && isPlayingCurrentPlaylist();

		// Ensure references to the buttons are cached
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode s) {
		ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (s) {
				case SEQUENTIAL:
					// Set to default icon
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Set to shuffle
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode r) {
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (r) {
				case OFF:
					// Set to repeat off
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// Set to repeat on
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// Create a toast message if not already created
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				// Set the toast message
				toast.setText(msg);

				// Display the toast message
				toast.show();
			}
		}
	}

	private void setTotalTime(String s) {
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(s);
	}

	private void setCurrentTime(String s) {
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(s);
	}

	private void setTrackTitle(String s) {
		statusText = s;
		// statusText is updated even when the view is missing, so onSaveInstanceState keeps the
		// latest title.
		if (trackTitle == null)
			trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setText(s);
	}

	void resetBlink() {
		if (blinkController != null && timeCurrent != null) {
			blinkController.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	// Whether the cached file with the given name exists
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Identify the broadcast
			String action = intent.getAction();
			if ("com.vellelin.beta.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.vellelin.beta.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Receive broadcasts from the playlist manager
		@Override
		public void onReceive(Context context, Intent intent) {
			// Identify the broadcast
			String action = intent.getAction();
			// Check if playlist has been loaded
			if ("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only reassign the service's playlist if it has none or already uses this playlist
				boolean isBound = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// Set playlist from manager
				Playlist newPlaylist = Audio366353_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					// The repeat and shuffle modes read from preferences before the swap are
					// applied again. A freshly loaded playlist therefore keeps the user's current
					// settings.
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					adoptPlaylist(playlist);

					// Notify views the playlist has changed
					refreshPlaylistAdapter();

					// Refresh the shuffle and repeat indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist
					savePlaylist();

					// Reset audio service playlist if bound
					if (isBound) {
						// Associate the fresh playlist with the service
						audioService.setPlaylist(playlist);

						// Reset its position to 0
						audioService.startPosition = 0;
					}

					// Update GUI, to reflect any changes
					updatePlaybackUi();

					// Blink the current time if paused on this playlist
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start blinking
						if (blinkController != null)
							blinkController.start();
					}
				}
			} else if ("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load failure falls back to building and expanding the playlist from resources.
				// That expansion also saves the result.
				expandPlaylist();
			} else if ("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only reassign the service's playlist if it has none or already uses this playlist
				boolean isBound = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// Set playlist from manager
				Playlist newPlaylist = Audio366353_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					adoptPlaylist(playlist);

					// Notify views the playlist has changed
					refreshPlaylistAdapter();

					// Refresh the shuffle and repeat indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Reset audio service playlist if bound
					if (isBound) {
						// Associate the fresh playlist with the service
						audioService.setPlaylist(playlist);

						// Reset its position to 0
						audioService.startPosition = 0;
					}
				}

				// Hide the refresh indicator
				hideRefreshIcon();
			} else if ("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Extract any broadcast information
				String status = intent.getStringExtra("com.vellelin.beta.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Hide the refresh indicator
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		// Receive broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			// Identify the broadcast
			String action = intent.getAction();

			// Ignore broadcasts that don't pertain to the active playlist
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.vellelin.beta.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new state
				String state = intent.getStringExtra("com.vellelin.beta.extra.STATE");

				intent.getIntExtra("com.vellelin.beta.extra.PLAYER_TYPE", 0);

				// Update the activity's UI, based on the state it has changed to
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState) {
					case Preparing:
						// Set the display to the selected track
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Show the pause button
						setPlayPauseVisibility(true);

						// Reset blinking
						resetBlink();

						// Clear the position indicator
						if (seekBar != null)
							seekBar.setProgress(0);

						// Reset the time display
						setCurrentTime("0:00");

						break;
					case Stopped:
						// Ensure the seek bar is retrieved
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							// Clear the position indicator
							seekBar.setProgress(0);

						// Set current time to 0:00
						setCurrentTime("0:00");

						// Show the play button
						setPlayPauseVisibility(false);

						// Stop blinking
						resetBlink();

						// Clear the displayed name, if not already done
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					case Playing:
						// Update the UI
						updatePlaybackUi();

						// Show the pause button
						setPlayPauseVisibility(true);

						// Reset blinking
						resetBlink();

						break;
					case Paused:
						// Show the play button
						setPlayPauseVisibility(false);

						// Start blinking
						if (blinkController != null)
							blinkController.start();

						break;
					default:
						break;
				}

				// Refresh the rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.vellelin.beta.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the position indicator
				if (seekBar != null) {
					// Get the audio track's position
					int position = intent.getIntExtra("com.vellelin.beta.extra.SEEK_POSITION", 0);

					// Update the time indicator
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.vellelin.beta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the now playing text
				String text = intent.getStringExtra("com.vellelin.beta.extra.NOW_PLAYING_TEXT");

				if (text != null && text.length() != 0) {
					// If we're stopped, don't display cached text
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else
					// If text is empty or NULL, set it to "(No track)" message
					text = getString(R.string.no_track);

				// Display the text
				setTrackTitle(text);
			} else if ("com.vellelin.beta.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.vellelin.beta.broadcast.ERROR".equals(action)) {
				// Extract any broadcast information
				String errorMessage = intent.getStringExtra("com.vellelin.beta.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {
		Audio366353 activity;

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean)obj;

			// Refresh the rows if some change was made, and if not cancelled
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changeMade = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isQueueEnabled();

				if (activity.audioService != null)
				{
					// Get the current track
					boolean sameList = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check each item's cache state against the cache directory and the player
					int itemCount = activity.playlist.size();
					// The loop checks isCancelled each pass, so onStop's cancel ends the scan
					// early.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String assetName = item.uri;

							boolean playingThis = item.matches(currentItem);

							if (activity.audioCacheService.isInCache(assetName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(assetName);

								if (cacheItem.downloaded)
								{
									// Clear the downloaded flag if the file is gone
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloadedFlag(assetName, false);
										changeMade = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									// Mark as downloaded if the file exists, otherwise as uncached
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setDownloadedFlag(assetName, true);
									else
										activity.audioCacheService.setCacheState(assetName, CacheItem.State.NONE);

									changeMade = true;
								}

								CacheItem.State state = cacheItem.state;
								if (queueEnabled && state == CacheItem.State.QUEUED) {
									// Request the queued download
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								} else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
										&& (!sameList || !playingThis)) {
									// Track is no longer active
									activity.audioCacheService.setCacheState(assetName, CacheItem.State.STOPPED);
									changeMade = true;
								}
							}

							// Reflect the service's state for the track it is playing
							if (sameList && playingThis) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setCacheState(assetName, CacheItem.State.STREAMING);
									else
										activity.audioCacheService.setCacheState(assetName, CacheItem.State.PLAYING);
								} else {
									if (!activity.audioService.isPaused())
										continue;

									activity.audioCacheService.setCacheState(assetName, CacheItem.State.PAUSED);
								}

								changeMade = true;
							}
						}
					}
				} else
				{
					// Check each item's cache state against the cache directory
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String assetName = item.uri;
							if (activity.audioCacheService.isInCache(assetName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(assetName);

								if (cacheItem.downloaded)
								{
									// Here the service is not bound, so only the file-existence
									// checks run, without any playing-state updates.
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
										continue;

									// Clear the downloaded flag since the file is gone
									activity.audioCacheService.setDownloadedFlag(assetName, false);
								} else
								{
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
										continue;

									// Mark as downloaded if the file exists, otherwise as uncached
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setDownloadedFlag(assetName, true);
									else
										activity.audioCacheService.setCacheState(assetName, CacheItem.State.NONE);
								}

								changeMade = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// This branch runs when the cache service is unbound and changes nothing.
				AudioCacheService service = activity.audioCacheService;
			}

			// The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
			return new Boolean(changeMade);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
