/*
 * Drives an audio playlist screen. It shows the tracks in a RecyclerView, mirrors and controls
 * playback in a bound AudioService, and lets the user set a track as ringtone, notification or
 * alarm sound, share it, or view its metadata. A playlist is either built at once from resource
 * arrays or, when expandable, loaded and expanded by Audio366538_PlaylistManager, which hands it
 * back through a static slot and a local broadcast. onStart binds the audio service and registers
 * three local receivers, and onStop undoes both, so service callbacks and broadcasts arrive only
 * between those two calls. The activity's playlist, the service's playlist and the stored shuffle
 * and repeat modes are kept in step on every load, connect and mode change.
 */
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
import android.media.RingtoneManager;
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

/**
 * Registered as the click listener of the transport buttons and as the item-click and context-menu
 * listener of its PlaylistAdapter, so taps and long presses on rows come back to onItemClick,
 * populateContextMenu and onContextItemSelected.
 */
public class Audio366538 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private static boolean retainState = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
	 * being recreated for a configuration change, and back to false in every onPause.
	 */
	private boolean retainingInstance;
	private View trackInfoView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle and re-shown in onCreate, and other methods compare it with the no_track string
	 * to decide whether a new now-playing text may replace it.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * Only a starting value; onStart replaces it from PodcastPreferences each time the activity
	 * becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is available and startRefreshAnimation clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
	 * expandable playlists, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays describe a playlist that the manager must expand; it controls
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * These four flags decide which context-menu entries populateContextMenu adds and which
	 * choices onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	/**
	 * Vertical scroll offset of the track-info dialog, saved while that dialog shows so a
	 * recreated dialog scrolls back to the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track-info dialog. onTrackInfoLoaded fills them, onPrepareDialog shows one
	 * row per non-empty field, and all six travel through the saved bundle.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	
	/**
	 * The item whose info is being fetched. It is set by the track-info context choice and cleared
	 * by onTrackInfoLoaded or a cancel, and while non-null it is saved so onCreate treats the
	 * screen as showing info.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata loader, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	LoadTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata came back empty; isNewHtml returns false for it,
	 * so asking again for that stream skips the fetch and shows the plain title at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the detail dialog is meant to be visible; its button and cancel listeners reset
	 * it, and onSaveInstanceState stores the scroll offset only while it holds.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not yet resolved; onCreate reads it once from AppInfo, and the share paths use it
	 * to get the app name for default text.
	 */
	int themeIndex = -1;

	/**
	 * Makes updatePlaylistAdapter and onServiceConnected start the first track; onCreate resets it
	 * to false.
	 */
	private boolean autoPlayFirstPending;
	/**
	 * Playlist index to start once both playlist and service are ready, read from the
	 * "AutoPlayTrack" intent extra; -1 means none, and each consumer resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Starting values only; applyColors at the end of onCreate replaces primaryColor whenever the
	 * toolbar theme attribute is set, and always derives secondaryColor from it.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Background of the controls bar, set from onToolbarSwatchReady when a swatch is given.
	 */
	private int swatchColor;

	// audio service
	private Audio366538.AudioServiceReceiver audioReceiver;
	/**
	 * Non-null from onServiceConnected onward and cleared in onDestroy; almost every control
	 * checks it, because the activity works before binding completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between connection and onStop's unbind; bindingPending stops onStart
	 * from binding again while an earlier bind is still outstanding, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	// cache service
	private AudioCacheService cacheService;
	/**
	 * Set by cacheConnection; the cache-related context choices fall back to starting
	 * AudioCacheService with an intent when cacheService is null.
	 */
	private boolean cacheBound;

	// playlist manager
	private Audio366538.PlaylistManagerReceiver playlistReceiver;

	// ringtone settings
	private Audio366538.SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Pending ringtone request kept across the permission dialogs: the code is the sound type (1
	 * ringtone, 2 notification, 3 alarm) and the index is the playlist row; -1 in both means
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Screen rotation captured in onCreate, or -1 when no display is returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * When false, onCreateOptionsMenu removes the share action; otherwise it is shown as an
	 * always-visible toolbar icon.
	 */
	private boolean shareMenuEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366538_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key, so the answer depends
		// only on that checker and this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from a string-array resource, so the list of parent screens is
		// changed in resources rather than here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {}
	
	/**
	 * Order matters here: the controls stub is inflated before its buttons are looked up, saved
	 * state is restored before the playlist is loaded so the load can see whether track info is
	 * showing, and colors are applied last, once every tinted view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call inherited
		super.onCreate(savedInstanceState);

		// broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set title
		setToolbarTitle(R.string.Audio366538_activity_title);

		// include controls view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn!=null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn!=null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn!=null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn!=null) {
			btn.setOnClickListener(this);
		}

		// No null check: the layout must contain the recycler, since updatePlaylistAdapter,
		// playTrack and the receivers all call methods on it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppInfo.getThemeIndex(this);
		}

		// initialize state
		boolean showingInfo = false;
		// Either a visible info dialog or a pending info request counts as showing info, which
		// later forces a fresh playlist load instead of the saved file.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingTrackInfoItem) {
				showingInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back on screen at once, before the service connects and
			// sends a new one.
			if (statusText!=null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check intent for extra play
		Intent intent = getIntent();
		if (intent!=null) {
			// An absent extra gives -1, so autoplay stays off unless the launcher asked for a
			// track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}
		autoPlayFirstPending = false;

		// load playlist
		boolean pendingExpansion = Audio366538_PlaylistManager.isLoadingOrExpanding(this);
		if (!pendingExpansion) {
			// Expandability depends only on the track types and files arrays, so it is the same
			// for every launch of a given build.
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio366538_track_types,R.array.Audio366538_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it is sent as MAX_AGE_MILLISECS,
				// so a saved playlist file older than a day is not accepted.
				long maxSaveFileAge = 86400000L;
				if (showingTrackInfo || showingInfo) {
					// do not use persisted playlist when getting or showing track info,
					// so specify max age = 0
					maxSaveFileAge = 0;
				}
				// The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
				// the receiver call expandPlaylist.
				loadPlaylist(maxSaveFileAge);
			}
			else {
				// create playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio366538/playlist_833211_591227_366538";
				builder = builder.addTracks(this,R.array.Audio366538_track_files,R.array.Audio366538_track_titles,R.array.Audio366538_track_descriptions,R.array.Audio366538_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.infoActivityClassName = getClass().getName();
				playlist = builder.build();
				// update adapter
				updatePlaylistAdapter();
			}
		}
		else {
			// After a rotation these flags came from the bundle; only a fresh launch that finds
			// the manager busy has to compute them again.
			if (null==savedInstanceState) {
				// may be waiting for playlist manager response after a screen rotation
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio366538_track_types,R.array.Audio366538_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Since the options menu does not exist yet, this call only sets
			// startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
			if (Audio366538_PlaylistManager.isExpanding(this)) {
				// indicate in action bar that playlist is expanding
				startRefreshAnimation();
			}
		}

		// controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		
		// get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) {
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyColors to take the text color from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Tints the transport controls. A color of -1 means derive the primary color from the toolbar
	 * theme; the secondary color is then derived from the primary one. Play, pause, prev, next,
	 * title and both times use the primary color, while the shuffle and repeat indicators use the
	 * secondary one, so the indicator methods can switch an icon to primary to mark its mode as
	 * active.
	 */
	private void applyColors(int color) {
		if (color==-1) {
			int tbIndex = ThemeUtils.getThemeAttr(this,R.attr.toolbar_theme);
			if (tbIndex!=0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this,tbIndex));
			}
		}
		else {
			primaryColor = color;
		}
		// use same primary color in theme to match title text
		secondaryColor = primaryColor;
		int tbIndex = ThemeUtils.getThemeAttr(this,R.attr.toolbar_theme);
		if (tbIndex!=0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this,tbIndex),primaryColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button!=null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button!=null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text!=null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text!=null) {
			text.setTextColor(primaryColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button!=null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button!=null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button!=null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button!=null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text!=null) {
			text.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, so the controls bar keeps its background; the text color is still
		// passed on, and a -1 there makes applyColors fall back to the theme.
		if (swatchColor!=-1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout!=null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyColors(textColor);
	}
	
	/**
	 * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs on every return to the foreground; it pairs with onStop, which unbinds the service and
	 * unregisters each receiver it registers here.
	 */
	@Override
	protected void onStart() {
		// call inherited
		super.onStart();

		// type of player
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to service if not already bound or binding
        if (!serviceBound && !bindingPending) {
    		bindingPending = true;
            // PLAYER_TYPE is sent as 0 whatever onStart just read into playerType;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.vellelin.beta.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.vellelin.beta.extra.PLAYER_TYPE", 0);
    		bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // bind to cache service if not already bound
        if (!cacheBound) {
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // register broadcaster for audio service
        if (audioReceiver==null) {
	        // TRACK_CHANGED is in the filter, but the receiver's branches act only on state,
	        // position, now-playing text and error broadcasts.
	        IntentFilter intentFilter = new IntentFilter("com.vellelin.beta.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.vellelin.beta.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.vellelin.beta.broadcast.POSITION_CHANGED");
		    intentFilter.addAction("com.vellelin.beta.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.vellelin.beta.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new Audio366538.AudioServiceReceiver();
	        if (audioReceiver!=null) {
		        broadcastManager.registerReceiver(audioReceiver, intentFilter);
	        }
        }

        // register broadcaster for ringtone service
        if (ringtoneReceiver==null) {
	        IntentFilter intentFilter = new IntentFilter("com.vellelin.beta.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.vellelin.beta.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new Audio366538.SetRingtoneReceiver();
	        if (ringtoneReceiver!=null) {
		        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
	    }

        // register broadcaster for playlist manager
        if (playlistReceiver==null) {
	        IntentFilter intentFilter = new IntentFilter("com.vellelin.beta.Audio366538.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.vellelin.beta.Audio366538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.vellelin.beta.Audio366538.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.vellelin.beta.Audio366538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.vellelin.beta.Audio366538.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new Audio366538.PlaylistManagerReceiver();
	        if (playlistReceiver!=null) {
		        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
	        }
        }

		// On the first start audioService is still null, so this shows the idle controls;
		// onServiceConnected refreshes them again once bound.
		refreshPlaybackUi();
    }
	
	@Override
	protected void onRestart() {
		// call inherited
		super.onRestart();
		// refresh playlist display if needed
		if (playlistExpandable) {
			AdManager.refresh();
			// Only an expandable playlist is reconsidered when the activity comes back from the
			// stopped state; a built-in one never changes.
			PlaylistStatus status = Audio366538_PlaylistManager.getStatus(this);
			// An expanded status makes expandPlaylist send a new expand request and skip the load;
			// a saved status reloads the file with the same one-day limit as onCreate.
			if (status==PlaylistStatus.EXPANDED) {
				// playlist is expanded - update adapter with it
				expandPlaylist();
				return;
			}
			if (status==PlaylistStatus.SAVED) {
				// playlist is available - load it
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		// call inherited
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// call inherited
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// call inherited
		super.onPause();

		// save list position and playback state
		savePlaybackState();

		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// call method to load and display ad
		AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		// call inherited
		super.onStop();

		// Skipped while the manager is still saving or expanding, so two writes to the same
		// playlist file are not started at once.
		if (playlistExpandable && !Audio366538_PlaylistManager.isSavingOrExpanding(this)) {
			// save playlist for next restart
			savePlaylist();
		}

		// cancel cache task if pending
		if (cacheTask!=null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind audio service if bound
        if (serviceBound || bindingPending) {
        	// A binding still pending is released too; both flags are reset so the next onStart
        	// binds again.
        	unbindService(audioConnection);
        	serviceBound = false;
        	bindingPending = false;
        }
        if (cacheBound) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }

        // unregister broadcasters if receiving
        if (audioReceiver!=null) {
	        broadcastManager.unregisterReceiver(audioReceiver);
	        audioReceiver = null;
		}
        if (ringtoneReceiver!=null) {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
	    }
        if (playlistReceiver!=null) {
	        broadcastManager.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
		}

        // Clearing these forces a fresh lookup on the next start; a null trackTitleView also makes
        // refreshPlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The animation restarts later only if a manager broadcast or another expand request calls
        // startRefreshAnimation again.
        stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a metadata load still running so its listener does not reach a destroyed
		// activity.
		if (trackInfoTask!=null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
 		}
        pendingTrackInfoItem = null;
		audioService = null;
		// call inherited once refs are nullified so they can be garbage-collected
		super.onDestroy();
	}
	
	/**
	 * Reached only when the activity is recreated for a configuration change; onPause sets the
	 * flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// flag that we are retaining state between instances
		retainingInstance = true;
		// call inherited
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a load is pending; onCreate treats a restored item as showing info.
		if (null!=pendingTrackInfoItem) {
			outState.putParcelable("GettingTrackInfo",pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored value is kept in the field but not written to the bundle.
		if ((showingTrackInfo) && (trackInfoView!=null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		// Keys must match the ones read in onCreate; a renamed key silently restores null or
		// false.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the manager service to build the full playlist from the four resource arrays. An empty
	 * playlist carrying the id, source, modes and info class goes into the manager's static slot
	 * first, the EXPAND intent with the array ids and file name follows, and the refresh animation
	 * runs until the EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		// Built on the application context, so the request does not hold on to this activity.
		Intent msgIntent = new Intent("com.vellelin.beta.Audio366538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366538_PlaylistManager.class);
		// create loaded playlist
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio366538/playlist_833211_591227_366538";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.infoActivityClassName = getClass().getName();
		Playlist loadedPlaylist = builder.build();
		Audio366538_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILES_RES_ID",R.array.Audio366538_track_files);
		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366538_track_titles);
		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366538_track_descriptions);
		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366538_track_types);
		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", "Audio366538_playlist.json");
		// The manager is asked to save after expanding, so the EXPANDED branch of the receiver
		// never calls savePlaylist itself.
		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		// start expanding playlist in playlist manager service
		startService(msgIntent);
		// indicate in action bar that playlist is expanding
		startRefreshAnimation();
	}

	/**
	 * The playlist goes to the manager through its static slot rather than the intent; the file
	 * name must match the one loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {
		Intent msgIntent = new Intent("com.vellelin.beta.Audio366538.PlaylistManager.action.SAVE", null, this, Audio366538_PlaylistManager.class);
		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", "Audio366538_playlist.json");
		Audio366538_PlaylistManager.setLoadedPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * An age of 0, sent by onCreate while track info is involved, keeps the saved file from being
	 * used; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxSaveFileAge) {
		// send intent to load playlist
		Intent msgIntent = new Intent("com.vellelin.beta.Audio366538.PlaylistManager.action.LOAD", null, this, Audio366538_PlaylistManager.class);
		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME","Audio366538_playlist.json");
		msgIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.MAX_AGE_MILLISECS",maxSaveFileAge);
		startService(msgIntent);
	}

	/**
	 * Called whenever this.playlist changes. It installs or updates the adapter, scrolls to the
	 * row saved by savePlaybackState, and then runs any pending autoplay, which needs both a
	 * playlist and a connected service.
	 */
	void updatePlaylistAdapter() {
		if (recyclerView==null) {
			return;
		}
		// create adapter if not yet created
        if (recyclerView.getAdapter()==null) {
    		// The first call creates the adapter with this activity as both its item-click and
    		// context-menu listener; later calls only swap the playlist.
    		recyclerView.setAdapter(new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_audio366538));
		}
        else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        // set playlist in adapter
	        if (null!=adapter) {
		        adapter.setPlaylist(playlist);
	        }
	    }
		// set views from saved preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null!=prefs) {
			// restore list view index
			int listIndex = prefs.getInt("listIndex",0);
			if (layoutManager!=null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Without a connected service the pending autoplay is kept; onServiceConnected later picks
		// up autoPlayTrack itself.
		if ((playlist!=null) && (audioService!=null)) {
			if (autoPlayTrack>=0) {
				// start the track if the service is stopped, or paused on another playlist
				boolean playlistMatches = playlist.isSame(audioService.getPlaylist());
				// Playback is not taken over from the user: a stopped service always starts, a
				// paused one starts only when it holds another playlist, and a playing one never
				// does. For example, a service paused on this same playlist gives canStart false,
				// and the request is dropped.
				boolean canStart = 
					(audioService.isStopped() || 
					(audioService.isPaused() && 
					 !playlistMatches));
				if (canStart) {
					playTrack(autoPlayTrack);
				}
				// Reset even when canStart was false, so a later adapter update does not start the
				// track unexpectedly.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirstPending) {
				// start the first track if the service is stopped, or paused on another playlist
				boolean playlistMatches = playlist.isSame(audioService.getPlaylist());
				boolean canStart = 
					(audioService.isStopped() || 
					(audioService.isPaused() && 
					 !playlistMatches));
				if (canStart) {
					playTrack(0);
				}
			}
			autoPlayFirstPending = false;
		}
	}

	// playlist adapter item click listener
	@Override
	public final void onItemClick(int index) {
		// check that playlist adapter set an index into the playlist (otherwise, ignore)
		if (index<0) {
			return;
		}
		// start playing at selected track
		playTrack(index);
		
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts the track at index. The playlist's current index moves first, the item is then looked
	 * up through the adapter, and a null item ends the method before the service is touched. With
	 * a service, the play intent carries the index, and the service is bound with that intent if
	 * not bound yet, or the controls are refreshed at once.
	 */
	private void playTrack(int index) {
		if (null!=playlist) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter!=null ? (AudioItem)adapter.getItem(index) : null);
        if (audioItem==null) {
        	return;
        }
		if (audioService!=null) {
			audioService.setPlaylist(playlist);
			// startPosition 0 and setResume(false) make the chosen track start from its beginning
			// instead of a remembered position.
			audioService.startPosition = 0;
			audioService.setResume(false);
			// alert service to start playing audio item
			Intent intent = new Intent(audioService.getPlayAction(),
						  null,
						  Audio366538.this,
						  audioService.getClass());
			intent.putExtra("com.vellelin.beta.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the next refreshPlaybackUi to rewrite the title, since the old title belongs
			// to the previous track.
			trackTitleView = null;
			// bind to service if not already bound
			if (!serviceBound) {
				bindingPending = true;
				// Binding with the play intent covers a service that has not connected yet;
				// onServiceConnected refreshes the UI afterwards.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				// refresh controls immediately (UI does not wait for broadcast)
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A named file rather than getPreferences, so these mode keys do not live in the activity's
	 * own file with listIndex.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.vellelin.beta.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, then the playlist, then the indicator, then stores it; a
	 * null or empty msg shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// set mode in service
		if (audioService!=null) {
			audioService.setRepeatMode(repeatMode);
		}
		// set mode in current playlist
		if (playlist!=null) {
			playlist.repeatMode = repeatMode;
		}
		// update UI
		updateRepeatIndicator(repeatMode);
		// save
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new value straight
				// afterwards, as onPrepareOptionsMenu does.
				editor.commit();
			}
		}
		if (null!=msg) {
			if (msg.length()>0) {
				showToast(msg);
			}
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, reshuffling each,
	 * then updates the indicator and stores the mode name.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist!=null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle
				playlist.shuffle();
			}
		}
		// set shuffle mode in the service's current playlist
		Playlist servicePlaylist = (audioService!=null ? audioService.getPlaylist() : null);
		if (servicePlaylist!=null) {
			// set mode in service
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle only if it does not already reflect the shuffled state
				if (playlist==null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// update UI
		updateShuffleIndicator(shuffleMode);
		// save
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (null!=msg) {
			if (msg.length()>0) {
				showToast(msg);
			}
		}
	}

	/**
	 * The stored name wins; the playlist, service and OFF fallbacks run only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// constant name.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (repeatMode==null) {
			if (playlist!=null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				// may not be connected to service yet...
				if (audioService!=null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Default SEQUENTIAL applies when nothing is stored yet; like the repeat mode, an
			// unknown stored name throws.
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode==null) {
			if (playlist!=null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				// may not be connected to service yet...
				if (audioService!=null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
	private void savePlaybackState() {
		if (layoutManager!=null) {
			// save list index so it can be restored on restart
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex==RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// save shared preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null!=prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null!=editor) {
					editor.putInt("listIndex",listIndex);
					if (playlist!=null) {
						// Player state and current track are written with the position; this class
						// reads back only listIndex.
						editor.putString("playerState",playlist.playerState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Options come from one menu resource; items are removed below rather than added, so the
		// resource must contain share and refresh.
		inflater.inflate(R.menu.audio_list_options_menu,menu);
		
		// show or hide share menu item
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem!=null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Repeats the check and call above, then sets the share icon drawn on the toolbar.
				if (shareItem!=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// remove refresh item if playlist cannot be refreshed
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// start scheduled refresh animation
			if (startProgressWhenReady){
				startRefreshAnimation();
			}
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
    }
	
	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat sub-items follow the stored
	 * modes even after a toolbar-button change.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		int checkedId;
		// set shuffle menu item sub-item check based on current mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item!=null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu!=null) {
				checkedId = (getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = subMenu.findItem(checkedId);
				if (subItem!=null) {
					subItem.setChecked(true);
				}
			}
		}
		// set repeat menu item sub-item check based on current mode
		item = menu.findItem(R.id.repeat_mode);
		if (item!=null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu!=null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// ONE_TRACK and ALL_TRACKS map to their own sub-items; OFF and any other value
				// check the off item.
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(checkedId);
				if (subItem!=null) {
					subItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Position and state are saved first because the receiver's updatePlaylistAdapter
			// restores the scroll position once the new list arrives.
			case R.id.refresh:
				// save scroll position and playback state so they can be
				// restored when playlist manager broadcasts playlist ready
				savePlaybackState();
				// expand playlist
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
			   	// Share text is built in falling order: from the service when a track is prepared,
			   	// otherwise from the playlist's current item, otherwise a default naming the app.
			   	// For a prepared track with now-playing text T and a web URI U, the text is the
			   	// listening_to string formatted with T, then a space, then U.
			   	Intent intent = null;
				String shareText = "";
		    	if (audioService!=null && audioService.isPrepared()) {
					String nowPlayingTrackInfo = audioService.getNowPlayingText();
					if (nowPlayingTrackInfo!=null && 
						nowPlayingTrackInfo.length()>0 &&
						!nowPlayingTrackInfo.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to,nowPlayingTrackInfo);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem!=null && audioItem.hasWebUri()) {
						if (shareText.length()>0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
		    	}
				else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length()==0) {
					// no track text - use default text
					shareText = getString(R.string.listening_to,AppInfo.getAppName(this,themeIndex));
				}
			    intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT,shareText);
			    startActivity(intent);
			    handled = true;
		    	break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				// The shuffle cases leave handled false, so the item is also passed to the
				// superclass.
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes are ignored while no playlist exists, and then fall through to
				// the superclass as unhandled.
				if (null!=playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null!=playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null!=playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Always answers with the no_current_track message, whatever is playing.
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				// Sends the service's stop action as a start command; without a service the item
				// is still reported as handled.
				if (null!=audioService) {
					// alert service to stop playing audio item
					Intent stopIntent = new Intent(audioService.getStopAction(),
										  null,
										  Audio366538.this,
										  audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * True only when a service is connected and holds this playlist; controls, seek events and
	 * service broadcasts are ignored or handled locally when false.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService!=null && playlist!=null && playlist.isSame(audioService.getPlaylist()));
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		if (null != playlist) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem!=null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6,index,Menu.NONE,R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// A device without telephony gets no ringtone entry; hasPhone treats a missing
				// TelephonyManager as having a phone.
				if (ringtoneEnabled && hasPhone()) {
					menu.add(1,index,Menu.NONE,R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2,index,Menu.NONE,R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3,index,Menu.NONE,R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4,index,Menu.NONE,R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index; -1 marks items that did not come from
		// populateContextMenu and are left to the superclass.
		int index = item.getItemId();
		if (index==-1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
			case 6:
				if (playlist!=null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem!=null) {
						audioItem.type.isLiveStream();
						// get info about audioItem, showing progress dialog
						pendingTrackInfoItem = audioItem;
						showDialog(3);
				    }
			   }
				break;
			case 1:
				if (ringtoneEnabled) {
					// Setting a sound needs two grants in turn: WRITE_SETTINGS, through the system
					// page opened by requestWriteSettings, then storage, through
					// setWithStoragePermission. The type and index ride along in
					// permissionRequestCode and pendingItemIndex.
					if (canWriteSettings()) {
						// we have permission, set ring tone in a service
						setWithStoragePermission(1,index);
					}
					else {
						// we do not have permission, request permission
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						// we have permission, set notification sound in a service
						setWithStoragePermission(2,index);
					}
					else {
						// we do not have permission, request permission
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						// we have permission, set alarm sound in a service
						setWithStoragePermission(3,index);
					}
					else {
						// we do not have permission, request permission
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist!=null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// buildNowPlayingText supplies title, details and web URI; the length
							// check falls back to the app-name text.
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								// use default text
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this,themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (playlist!=null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem!=null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// download with autoplay when done
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The play intent carries the playlist id, manager prefix and a
						// PendingIntent that reloads the saved playlist, so the service can play
						// the downloaded track even if this activity is gone by then.
						Intent playIntent = new Intent("com.vellelin.beta.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.vellelin.beta.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.vellelin.beta.extra.PLAYER_TYPE", 0);
						if (currentPlaylist!=null) {
							playIntent.putExtra("com.vellelin.beta.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.vellelin.beta.extra.PLAYLIST_MANAGER_PREFIX", Audio366538_PlaylistManager.getActionPrefix());
						if (title!=null && !title.isEmpty()) {
							playIntent.putExtra("com.vellelin.beta.extra.TITLE", title);
						}
						Intent loadIntent = Audio366538_PlaylistManager.createLoadIntent(this, "Audio366538_playlist.json");
						playIntent.putExtra("com.vellelin.beta.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent!=null) {
							// Uses the bound cache service directly when available; otherwise
							// starts AudioCacheService with the same request as intent extras.
							if (cacheService!=null) {
								cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
							}
							else {
								// service not running - call service to start it and queue request
								Intent downloadIntent = new Intent("com.vellelin.beta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.vellelin.beta.extra.FROM_URI",audioItem.uri);
								downloadIntent.putExtra("com.vellelin.beta.extra.AUTOPLAY",true);
								downloadIntent.putExtra("com.vellelin.beta.extra.AUTOPLAY_INTENT",pendingIntent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist!=null) {
					AudioItem audioItem = playlist.getItem(index);
					// Live streams are never queued for download; cacheable files are queued
					// without autoplay.
					if (audioItem!=null && audioItem.isCacheable()) {
						if (!audioItem.type.isLiveStream()) {
							// queue for caching without autoplay
							if (cacheService!=null) {
								cacheService.downloadFile(audioItem.uri);
							}
							else {
								// service not running - call service to start it and queue request
								intent = new Intent("com.vellelin.beta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.vellelin.beta.extra.FROM_URI",audioItem.uri);
								intent.putExtra("com.vellelin.beta.extra.AUTOPLAY",false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Stopping a download needs a bound cache service; otherwise the choice does
				// nothing.
				if ((playlist!=null) && (cacheService!=null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem!=null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing, and they also reset the start position to 0.
			case 16:
				if (audioService!=null) {
					if ((playlist!=null && playlist.isSame(audioService.getPlaylist()))) {
						if (playlist.isCurrent(index)) {
							audioService.startPosition = 0;
							audioService.setResume(false);
							startService(new Intent(audioService.getPauseAction(),
												  null,
												  Audio366538.this,
												  audioService.getClass()));
						}
					}
				}
				break;
			case 17:
				if (audioService!=null) {
					if ((playlist!=null && playlist.isSame(audioService.getPlaylist()))) {
						if (playlist.isCurrent(index)) {
							audioService.startPosition = 0;
							audioService.setResume(false);
							startService(new Intent(audioService.getStopAction(),
												  null,
												  Audio366538.this,
												  audioService.getClass()));
						}
					}
				}
				break;
			case 18:
				if (audioService!=null && playlist!=null) {
					boolean refresh = false;
					// For the current track of the service's playlist, playback seeks to 0 and the
					// cache position is reset; for any other row only the cache service's saved
					// position is reset. The list is redrawn only when something changed.
					boolean isServiceCurrentTrack = 
						playlist.isSame(audioService.getPlaylist()) &&
						  playlist.isCurrent(index);

					if (isServiceCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setResume(false);
						audioService.seekTo(0);
						if (cacheService!=null) {
							cacheService.setCacheLength(playlist.getEntry(index),0);
						}
						refresh = true;
					}
					else if (cacheService!=null) {
						cacheService.setCacheLength(playlist.getEntry(index),0);
						refresh = true;
					}
					
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null!=adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist!=null) {
					// remove from cache
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem!=null) {
						if (cacheService!=null) {
							// Deleting with the cache service unbound starts it with a DELETE
							// intent carrying the URI.
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							// service not running - call service to start it and queue request
							intent = new Intent("com.vellelin.beta.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.vellelin.beta.extra.FROM_URI",audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group, including those that did nothing, reports true.
		return true;
	}

	/**
	 * Stores the type and index before checking, so whichever path finishes the request, the grant
	 * result or the dialog listeners, can reuse or clear them.
	 */
	private void setWithStoragePermission(int type, int index) {
		// set permission request code and pending item index
		permissionRequestCode = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If a rationale is due, the permission request waits until the user confirms the
			// explanation dialog; any other button or a cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show an explanation before requesting permission
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// explanation has been displayed, so request permission
										ActivityCompat.requestPermissions(Audio366538.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									default:
										// clear request code
										permissionRequestCode = -1;
										// clear item index
										pendingItemIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// clear request code
								permissionRequestCode = -1;
								// clear item index
								pendingItemIndex = -1;
							}
						};
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			// already have permission for STORAGE
			switch (permissionRequestCode) {
				case 1:
					// set ringtone
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// set notification sound
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// set alarm sound
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// clear permission request code
			permissionRequestCode = -1;
			// clear item index
			pendingItemIndex = -1;
		}
	}

	/**
	 * Builds and shows the confirmation dialog; callers rely on the OK listener receiving
	 * BUTTON_POSITIVE to continue, and any other button or a cancel clearing the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Audio366538.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// callback with results of permission request
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted - can set ringtone
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted - can set notification sound
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted - can set alarm sound
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// clear request code
		permissionRequestCode = -1;
		// clear item index
		pendingItemIndex = -1;
	}

	/**
	 * Explains the need and, on OK, opens the system settings page for this package; the answer
	 * returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettings(int type, int index) {
		// set permission request code and pending item index
		permissionRequestCode = type;
		pendingItemIndex = index;
		// request permission to write settings
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// show the system page for the write settings permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the WRITE_SETTINGS page for this app only.
								intent.setData(Uri.parse("package:com.vellelin.beta"));
								// The request code used in starting this activity
								// will be sent back to onActivityResult()
								startActivityForResult(intent, 50);
								break;
							default:
								// clear request code
								permissionRequestCode = -1;
								// clear item index
								pendingItemIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// clear request code
						permissionRequestCode = -1;
						// clear item index
						pendingItemIndex = -1;
					}
				};
		showConfirmDialog(message, okListener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M, WRITE_SETTINGS is granted at install time, so true is returned without
		// asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Common end of every metadata load, whichever loader produced it. It clears the running task
	 * and pending item, then posts to the main thread handler to close the progress dialog, fill
	 * the detail fields and show dialog 2.
	 */
	void onTrackInfoLoaded(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler!=null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						// No info leaves just the item's title and blanks the stream block, so the
						// detail dialog hides that row.
						if ((null == trackInfo) || (trackInfo == TrackInfo.empty())) {
							trackTitle = audioItem.title;
							trackShoutcast = "";
						}
						else {
							String NEWL = System.getProperty("line.separator");
							// lead with stream title if there is one
							if (trackInfo.getStreamTitle().length() > 0) {
								// With a stream title the item title comes first, then a blank
								// line, then the stream title.
								trackTitle = audioItem.title + NEWL + NEWL + trackInfo.getStreamTitle();
							} else {
								trackTitle = audioItem.title;
							}
							// Any non-zero status shows as online, 0 as offline.
							String onlineStatus = getString((trackInfo.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline));
							// Builds a five-line block: online status, current and unique
							// listeners, peak, maximum and bitrate, each line from a format
							// string.
							trackShoutcast =
									onlineStatus + NEWL +
											getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NEWL +
											getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NEWL +
											getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NEWL +
											getString(R.string.metadata_bitrate, trackInfo.bitrate)
							;
						}
						// Cleared so their rows stay hidden; only title, stream block and
						// description are filled here.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = audioItem.description;
						// A new result opens at the top instead of the scroll offset of an older
						// dialog.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(audioItem.uri);
					}
				}
			);
		}
	}
	
	/**
	 * True for any non-null URI other than the one recorded as giving no metadata; a null URI
	 * returns false, so such a stream is never fetched.
	 */
	private boolean isNewHtml(final String uri) {
		return uri!=null && !uri.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		
		switch (dialogId) {
			case 2:
				// create layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}
						)
						.create();
				break;
			case 3:
	   			ProgressDialog progressDialog = new ProgressDialog(this);
	   			dialog = progressDialog;
   				// set message to display
   				progressDialog.setMessage(getString(R.string.getting_track_info));
   				// indeterminate duration
   				progressDialog.setIndeterminate(true);
	        	// Cancelling the spinner stops the running loader and forgets the pending item, so
	        	// a late result is not shown.
	        	progressDialog.setOnCancelListener(
	        		new DialogInterface.OnCancelListener() {
	        			@Override
	        			public void onCancel(DialogInterface dialog) {
	    					if (trackInfoTask!=null) {
	    						trackInfoTask.cancel(true);
	    						trackInfoTask = null;
	    						pendingTrackInfoItem = null;
	    						removeDialog(3);
	    					}
	        			}
	        		});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		} 

		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		// call inherited
		super.onPrepareDialog(dialogId, dialog);
		TextView textView;
		
		switch (dialogId) {
			case 2:
				// Each optional field shows its heading, divider and text only when non-empty;
				// otherwise all three are hidden so no blank row remains.
				if ((showingTrackInfo) && (trackInfoView!=null)) {
	   				// get text fields
	   				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	   				if (textView!=null) {
	   					// An empty title shows the track_has_no_title text instead.
	   					if (trackTitle!=null && trackTitle.length()>0) {
	   						textView.setText(trackTitle);
	   					}
	   					else {
	   						textView.setText(getString(R.string.track_has_no_title));
	   					}
	   				}
	   				View headingView = trackInfoView.findViewById(R.id.artist_heading);
	   				View lineView = trackInfoView.findViewById(R.id.artist_line);
	   				TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	   				if (trackArtist!=null && trackArtist.length()>0) {
	   					// show "artist" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.VISIBLE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.VISIBLE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setText(trackArtist);
	   						valueView.setVisibility(View.VISIBLE);
	   					}
	   				}
	   				else {
	   					// hide "artist" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.GONE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.GONE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setVisibility(View.GONE);
	   					}
	   				}
	   				headingView = trackInfoView.findViewById(R.id.album_heading);
	   				lineView = trackInfoView.findViewById(R.id.album_line);
	   				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
	   				if (trackAlbum!=null && trackAlbum.length()>0) {
	   					// show "album" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.VISIBLE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.VISIBLE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setText(trackAlbum);
	   						valueView.setVisibility(View.VISIBLE);
	   					}
	   				}
	   				else {
	   					// hide "album" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.GONE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.GONE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setVisibility(View.GONE);
	   					}
	   				}
	   				headingView = trackInfoView.findViewById(R.id.year_heading);
	   				lineView = trackInfoView.findViewById(R.id.year_line);
	   				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
	   				if (trackYear!=null && trackYear.length()>0) {
	   					// show "year" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.VISIBLE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.VISIBLE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setText(trackYear);
	   						valueView.setVisibility(View.VISIBLE);
	   					}
	   				}
	   				else {
	   					// hide "year" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.GONE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.GONE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setVisibility(View.GONE);
	   					}
	   				}
	   				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	   				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	   				valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	   				if (trackShoutcast!=null && trackShoutcast.length()>0) {
	   					// show "shoutcast info" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.VISIBLE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.VISIBLE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setText(trackShoutcast);
	   						valueView.setVisibility(View.VISIBLE);
	   					}
	   				}
	   				else {
	   					// hide "shoutcast info" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.GONE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.GONE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setVisibility(View.GONE);
	   					}
	   				}
	   				headingView = trackInfoView.findViewById(R.id.description_heading);
	   				lineView = trackInfoView.findViewById(R.id.description_line);
	   				valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
	   				if (trackDescription!=null && trackDescription.length()>0) {
	   					// show "description" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.VISIBLE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.VISIBLE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setText(trackDescription);
	   						valueView.setVisibility(View.VISIBLE);
	   						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	   						if (scrollView!=null) {
	   							// Posted so the scroll happens after the new text is laid out;
	   							// scrolling at once could clamp to the old, shorter height.
	   							scrollView.post(
	   								new Runnable() {
	   									@Override
	   									public void run() {
	   										scrollView.scrollTo(0,trackInfoScrollY); 
	   									}
	   								}
	   							);
	   						}
	   					}
	   				}
	   				else {
	   					// hide "description" line
	   					if (headingView!=null) {
	   						headingView.setVisibility(View.GONE);
	   					}
	   					if (lineView!=null) {
	   						lineView.setVisibility(View.GONE);
	   					}
	   					if (valueView!=null) {
	   						valueView.setVisibility(View.GONE);
	   					}
	   				}
				}
				break;
			case 3:
				// Preparing the progress dialog starts the load: live streams use HtmlLoadTask,
				// assets AssetMetadataTask, and other items StreamMetadataTask. Every path ends in
				// onTrackInfoLoaded.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem!=null) {
		    		if (audioItem.type.isLiveStream()) {
		        		// fetch stream metadata unless this URL already returned nothing
			        	if (isNewHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
		        			LoadTask.LoadListener<TrackInfo> onLoadListener = 
		        				new LoadTask.LoadListener<TrackInfo>() {
		        				    @Override
		        				    public final void onLoadFailed(LoadTask<TrackInfo> task) {
		        				        onLoadSucceeded(task, null);
		        				    }
		        				    @Override
		        				    public final void onLoadSucceeded(LoadTask<TrackInfo> task, TrackInfo data) {
										TrackInfo trackInfo = data;
										// An empty result records the URI so the next request for
										// that stream is skipped.
										if (trackInfo==null || trackInfo==TrackInfo.empty()) {
											lastBadHtml = audioItem.uri;
										}
										onTrackInfoLoaded(audioItem, trackInfo);
		        				    }
		        				};
		        			HtmlLoadTask task = new HtmlLoadTask(onLoadListener);
		            		trackInfoTask = task;
		        			task.execute(new String[]{audioItem.uri});
		        			return;
						}
	 	        		onTrackInfoLoaded(audioItem, TrackInfo.empty());
	 	        		return;
			    	}
					pendingTrackInfoItem = audioItem;
					LoadTask.LoadListener<TrackInfo> onLoadListener = 
						new LoadTask.LoadListener<TrackInfo>() {
							@Override
							public final void onLoadFailed(LoadTask<TrackInfo> task) {
								onLoadSucceeded(task, null);
							}
							@Override
							public final void onLoadSucceeded(LoadTask<TrackInfo> task, TrackInfo data) {
								onTrackInfoLoaded(audioItem, data);
							}
						};
					if (audioItem.isAsset()) {
						// read metadata from the asset file
						AssetMetadataTask task = new AssetMetadataTask(onLoadListener);
						trackInfoTask = task;
						try {
							String uri = audioItem.uri;
							String folder = playlist.folder;
							// With folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
							// an empty or null folder uses the uri alone.
							String path = (folder!=null && !"".equals(folder) ? folder + "/" + uri : uri);
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e) {
							// An asset that cannot be opened still ends the progress dialog,
							// through an empty result posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler!=null) {
								handler.post(
									new Runnable() {
										@Override
										public void run() {
											onTrackInfoLoaded(audioItem, TrackInfo.empty());
										}
									}
								);
							}
							return;
						}
					}
					StreamMetadataTask task = new StreamMetadataTask(onLoadListener);
					trackInfoTask = task;
					task.execute(new String[]{audioItem.uri});
					return;
				}
				// With no pending item, for example after a restore, the spinner is removed
				// through the handler, after this prepare call has returned.
				if (handler!=null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						}
					);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used by requestWriteSettings. With WRITE_SETTINGS now granted and a
		// request still pending, the flow moves on to the storage permission; otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// we have permission, continue with storage permission
				if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
					setWithStoragePermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				// permission denied
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhone() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means
		// none.
		return (telManager==null || telManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Hands the chosen track to SetRingtoneService with its folder and sound type, after checks in
	 * order: external storage mounted, playlist present, valid index, not a live stream, and a
	 * phone for ringtones. Each failed check shows its own message instead.
	 */
	private void setRingtoneOrSound(int index, int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist!=null) {
	    		AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
	        	if (audioItem!=null) {
	        		if (!audioItem.type.isLiveStream()) {
						if (!hasPhone() && (type==RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this,SetRingtoneService.class);
							intent.putExtra("com.vellelin.beta.SetRingtoneService.AUDIO_ITEM",audioItem);
							intent.putExtra("com.vellelin.beta.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
							intent.putExtra("com.vellelin.beta.SetRingtoneService.RINGTONE_TYPE",type);
							startService(intent);
						}
	        		}
	        		else {
	        			// live streams cannot be set as sounds
	        			final String typeName = getSetTypeName(type);
		        		Toast.makeText(this,getString(R.string.unable_to_set_live_stream,typeName),Toast.LENGTH_LONG).show();
	        		}
			    }
	        	else {
	        		Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
	        	}
	        }
	        else {
	        	Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
	        }
    	}
    	else {
    		String typeName = getSetTypeName(type);
    		Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,typeName),Toast.LENGTH_LONG).show();
    	}		
	}
	
	/**
	 * Any type other than the three RingtoneManager types throws; all callers pass one of those
	 * three.
	 */
	private String getSetTypeName(int type) {
		// return user-visible name for type
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION :
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM :
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
	}
	
	/**
	 * Returns the listening_to string formatted with the track text. With title "Song", artist "A"
	 * and album "B" the text is "Song (A, B)", and a web URI is added after a space. With only a
	 * year it is "Song (year)". Without a title only the URI is used, and with neither the result is
	 * empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// lead text with title and any artist, album and year
		String text = "";
		if (audioItem!=null) {
			String title = audioItem.title;
			if (title!=null && title.length()>0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist!=null && artist.length()>0);
				boolean haveAlbum = (album!=null && album.length()>0);
				boolean haveYear = (year!=null && year.length()>0);
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) {
							title = title + ", " + album;
						}
						if (haveYear) {
							title = title + ", " + year;
						}
			    	}
					else if (haveAlbum) {
						title = title + album;
						if (haveYear) {
							title = title + ", " + year;
						}
					}
					else if (haveYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (audioItem.hasWebUri()) {
					// append the URL
					text = (title.length()>0 ? title + " " : title) + audioItem.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri!=null && uri.length()>0) {
					text = audioItem.uri;
				}
			}
		}
		return (text.length()>0 ? getString(R.string.listening_to,text) : text);
	}

	@Override
	public void onClick(View view) {
		int viewId;
		if (null!=view) {
			if ((viewId=view.getId())==R.id.play) {
				if (audioService!=null) {
					// Play always sends the activity's playlist first, so the service plays what
					// this screen shows even if it held another list.
					audioService.setPlaylist(playlist);
					// restart track from beginning
		      		audioService.startPosition = 0;
					// alert service to start playing audio item at currently chosen track
					Intent intent = new Intent(audioService.getPlayAction(),
											   null,
											   Audio366538.this,
											   audioService.getClass());
					// The playlist's current index is the track played; with no playlist, index 0
					// is sent.
					int scheduledIndex = 
						(null!=playlist ?
						 playlist.getCurrentIndex() : 0);
					intent.putExtra("com.vellelin.beta.extra.TRACK_INDEX", scheduledIndex);
					intent.putExtra("com.vellelin.beta.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId==R.id.pause) {
				if (audioService!=null) {
					// alert service to pause playing audio item
					Intent intent = new Intent(audioService.getPauseAction(),
											   null,
											   Audio366538.this,
											   audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId==R.id.stop) {
				if (audioService!=null) {
					// alert service to stop playing audio item
					Intent intent = new Intent(audioService.getStopAction(),
						  null,
						  Audio366538.this,
						  audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId==R.id.prev) {
				// When the service plays this playlist, prev and next go to the service; otherwise
				// only the playlist's current track moves and the list is redrawn, with no audio
				// started.
				if (isServicePlayingPlaylist()) {
					// alert service to continue playback at previous track
					Intent intent = new Intent(audioService.getPrevAction(),
											   null,
											   Audio366538.this,
											   audioService.getClass());
					startService(intent);
				}
				else if (playlist!=null) {
					// change current track in the playlist
					playlist.previous();
					// refresh display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null!=adapter) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					// no playlist in adapter
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId==R.id.next) {
				if (isServicePlayingPlaylist()) {
					// alert service to continue playback at next track
					Intent intent = new Intent(audioService.getNextAction(),
											   null,
											   Audio366538.this,
											   audioService.getClass());
					startService(intent);
				}
				else if (playlist!=null) {
					// change current track in the playlist
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// refresh display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null!=adapter) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					// no playlist in adapter
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId==R.id.indicator_shuffle) {
				// The toggle reads the stored mode, so it stays right after a menu change too.
				if (getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId==R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
				// to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Without a refresh menu item the request is only recorded, and onCreateOptionsMenu starts the
	 * animation once the item exists.
	 */
	void startRefreshAnimation() {
		if (refreshMenuItem!=null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        startProgressWhenReady = false;
		}
		else {
			// action bar not yet created - start progress later if needed
	    	startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem!=null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
        // Cleared even without a menu item, so a pending start is dropped too.
        startProgressWhenReady = false;
	}
	
	/**
	 * Runs once per second while the service plays: it copies the position into the seek bar and
	 * current time, then reposts itself on the seek bar only while isPlaying stays true, so
	 * pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = 
		new Runnable() {
			@Override
	    	public void run() {
	    		if (audioService!=null) {
		    		if (seekBar!=null) {
		        		int position = audioService.getPosition();
		        		// -1 means the service has no position yet, and the time shows 0:00.
		        		if (position!=-1) {
		    		 	    seekBar.setProgress(position);
							setCurrentTime(TimeFormat.format(position));
		        	    }
		        	    else {
			        	    seekBar.setProgress(position);
			    	    	setCurrentTime("0:00");
			    	    }
			        	// if still playing, loop
			        	if (audioService.isPlaying()) {
				            seekBar.postDelayed(this, 1000);
			        	}
			    	}
			    }
			}
		};

	// cache state task

	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Owning activity whose playlist and services the task reads from its background thread.
		 */
		Audio366538 activity;
	   	
   		/**
   		 * Brings the cache service's records in line with the files on disk and the player state,
   		 * returning true when anything changed so onPostExecute redraws the list. With a service
   		 * it also fixes playing, streaming and paused marks; without one it only checks files.
   		 */
   		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
    		boolean updated = false;
    		if (currentPlaylist!=null && activity.cacheService!=null) {
    			boolean cacheEnabled = CacheSettings.isCacheEnabled();
    			boolean queueEnabled = CacheSettings.isQueueEnabled();
    			if (activity.audioService!=null) {
					boolean isPlayingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
    				// When the service plays another playlist, an empty item stands in, so no row
    				// here counts as the current one.
    				AudioItem currentAudioItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
	    			int countItems = activity.playlist.size();
					// The cancel check in the loop condition lets onStop's cancel end a long scan
					// between items.
					for (int i=0; i<countItems && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem!=null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentAudioItem);
				    		if (activity.cacheService.isInCache(uri)) {
				    			CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
				    			if (cacheItem.downloaded) {
				    				// A record marked cached whose file is gone, or whose caching
				    				// is now disabled, is unmarked.
				    				if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
				    					// cached file is gone
				    					activity.cacheService.setDownloadedFlag(uri, false);
					                    updated = true;
				    				}
				    			}
				    			else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
							    	if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloadedFlag(uri, true);
				    				}
				    				else {
										activity.cacheService.setCacheState(uri, CacheItem.State.NONE);
					                }
				    				updated = true;
				    			}
				    			CacheItem.State cacheItemState = cacheItem.state;
				    			// Items left queued are queued again when queuing is enabled;
				    			// items marked playing or streaming that are not the current track
				    			// of this playlist become STOPPED.
				    			if (queueEnabled && 
				    				cacheItemState==CacheItem.State.QUEUED) {
				    				if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
			    						// queue for caching without autoplay
			    						activity.cacheService.downloadFile(audioItem.uri);
				    				}
				    			}
				    			else if ((cacheItemState==CacheItem.State.PLAYING ||
				    					 cacheItemState==CacheItem.State.STREAMING) &&
				    					 (!isPlayingPlaylist || !isCurrentItem)) {
									activity.cacheService.setCacheState(uri, CacheItem.State.STOPPED);
				                    updated = true;
				    			}
			    			}
				    		// set state for the currently playing track
							if (isPlayingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setCacheState(uri, CacheItem.State.STREAMING);
									}
									else {
										activity.cacheService.setCacheState(uri, CacheItem.State.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setCacheState(uri, CacheItem.State.PAUSED);
								}
								updated = true;
				    		}
						}
					}
    			}
    			else {
	    			int countItems = activity.playlist.size();
					for (int i=0; i<countItems && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem!=null) {
							String uri = audioItem.uri;
				    		if (activity.cacheService.isInCache(uri)) {
				    			CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
				    			if (cacheItem.downloaded) {
				    				// Without a service the same file checks run; the continue
				    				// statements skip rows that need no change, so only real
				    				// changes set updated.
				    				if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
				    					continue;
				    				}
				    				activity.cacheService.setDownloadedFlag(uri, false);
				    			}
				    			else {
				    				if (cacheItem.state != CacheItem.State.DOWNLOADED) {
				    					continue;
				    				}
				    				if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
				    					activity.cacheService.setDownloadedFlag(uri, true);
				    				}
				    				else {
				    					activity.cacheService.setCacheState(uri, CacheItem.State.NONE);
				    				}
				    			}
				    			updated = true;
				    		}
						}
					}
    			}
    		}
    		else if (activity.playlist!=null) {
    			AudioCacheService service = activity.cacheService;
    		}
    	    return updated;
	    }
	    
   		@Override
   		protected final void onPostExecute(Boolean updated) {
			// No redraw after a cancel or when nothing changed.
			if (!isCancelled() && updated && activity.recyclerView!=null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null!=adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
   		
   		@Override
   		protected final void onCancelled() {}
	}
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/*
	 * broadcast receivers for services
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.vellelin.beta.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.vellelin.beta.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Receives the manager's results. Loaded and expanded playlists replace this.playlist, take
	 * the stored modes, are synced with the service's current track and refill the list; a failed
	 * load starts an expansion; an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.vellelin.beta.Audio366538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only update the service if it has no playlist or has this one
				if (audioService==null
						|| audioService.getPlaylist()!=null && !audioService.getPlaylist().isSame(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio366538_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist!=null) {
					playlist = loadedPlaylist;
					// The loaded file's modes are replaced by the stored ones, so toolbar changes
					// survive a reload.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateModeIndicators();
					// A playlist that came from the saved file is written back at once.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// If the service is paused on this playlist, the current time starts blinking
					// just as it does after a connect.
					if (audioService!=null && isServicePlayingPlaylist()
							&& audioService.getState()==AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
				return;
			}
			if ("com.vellelin.beta.Audio366538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, for instance one older than the age limit, so the full
				// expansion is requested instead.
				expandPlaylist();
				return;
			}
			if ("com.vellelin.beta.Audio366538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// only update the service if it has no playlist or has this one
				if (audioService==null
						|| audioService.getPlaylist()!=null && !audioService.getPlaylist().isSame(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio366538_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist!=null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when the loaded slot is empty, so the animation never keeps spinning
				// after an EXPANDED broadcast.
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts reach this test; the status extra names the failure, and only
			// an expansion error needs the animation stopped.
			if (!"com.vellelin.beta.Audio366538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.vellelin.beta.Audio366538.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.vellelin.beta.PlaylistManager.extra.STATUS");
				if (status!=null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Broadcasts while the service plays another playlist are ignored, so this screen's
    		// controls never show another list's track.
    		if (!isServicePlayingPlaylist()) {
    			// this activity is not playing the service's playlist, so ignore broadcasts
    			return;
    		}
		    if ("com.vellelin.beta.broadcast.STATE_CHANGED".equals(action)) {
    			String state = intent.getStringExtra("com.vellelin.beta.extra.STATE");
				intent.getIntExtra("com.vellelin.beta.extra.PLAYER_TYPE", 0);
    			// The STATE extra must be a PlaybackState constant name; valueOf throws otherwise.
    			AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
        		switch (stateEnum) {
	        		case Preparing :
	                	if (audioService!=null) {
		        			setTrackTitle(audioService.getNowPlayingText());
	                	}
	        			// show pause button
			        	updatePlayPauseButtons(true);
	        			// stop periodic blink of current time display
                    	stopBlink();
                    	if (seekBar!=null) {
                    		seekBar.setProgress(0);
                    	}
	        	    	setCurrentTime("0:00");
	        	    	break;
	        		case Stopped :
	                	// Re-fetched here because onStop nulls the seek bar field and this
	                	// broadcast may arrive before refreshPlaybackUi has run again.
	                	if (seekBar==null) {
	                		seekBar = (SeekBar) findViewById(R.id.seekbar);
	                	}
                    	if (seekBar!=null) {
                    		seekBar.setProgress(0);
                    	}
	        	    	setCurrentTime("0:00");
                    	// show play button
	                	updatePlayPauseButtons(false);
	        			// stop periodic blink of current time display
                    	stopBlink();
                    	// clear status text unless it is the "no track" text
                    	if (null!=statusText) {
                    		// A stop clears the title unless it already shows the no_track text.
                    		if (!statusText.equals(getString(R.string.no_track))) {
		                    	setTrackTitle("");
                    		}
                    	}
	        	    	break;
	        		case Playing :
	                	// show playing state
        			    refreshPlaybackUi();
        			    // show pause button
			        	updatePlayPauseButtons(true);
        			    // stop periodic blink of current time
	                    stopBlink();
	        			break;
	        		case Paused :
	                	// show play button
	                	updatePlayPauseButtons(false);
	        	    	// start periodic blink of current time display
	                	startBlink();
	        			break;
	        		default:
	        			break;
        		}
            	// notify adapter to refresh state
       			RecyclerView.Adapter adapter = recyclerView.getAdapter();
       			// Every state broadcast redraws the list so the row of the current track shows its
       			// new state.
       			if (null!=adapter) {
       				adapter.notifyDataSetChanged();
       			}
    		}
    		else if ("com.vellelin.beta.broadcast.POSITION_CHANGED".equals(action)) {
            	// get updated position and update seek bar position
            	if (seekBar!=null) {
    		        int position = intent.getIntExtra("com.vellelin.beta.extra.SEEK_POSITION", 0);
    		 	    seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
    		}
    		else if ("com.vellelin.beta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.vellelin.beta.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service has stopped and the title shows
                // something else, a blank is shown instead of the new text.
                if (text==null || text.length()==0) {
                	text = getString(R.string.no_track);
                }
                else if (audioService!=null && 
                		 audioService.getState()==AudioService.PlaybackState.Stopped &&
		                 (null!=statusText) && 
		                 (!statusText.equals(getString(R.string.no_track)))) {
                	// show only blank text
                    text = "";
                } 
    		    setTrackTitle(text);
    		}
    		else if (!"com.vellelin.beta.broadcast.TRACK_CHANGED".equals(action)
    				&& "com.vellelin.beta.broadcast.ERROR".equals(action)) {
                // display error text
                String error = intent.getStringExtra("com.vellelin.beta.extra.ERROR_MESSAGE");
                if (null!=error) {
                	setTrackTitle(error);
                }
    		}
    	}
    	
	}

	/**
	 * Connects to AudioService through its LocalBinder. On connect it refreshes the controls,
	 * starts the pause blink if needed and reconciles playlists: a non-empty service list that is
	 * the same playlist replaces this one, an empty or missing one receives this one, and any
	 * other list is left alone. Pending autoplay then runs without checking the service's state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// set the reference to the service
			audioService = (AudioService) ((LocalBinder) binder).service.get();
			serviceBound = true;
         	refreshPlaybackUi();
			if (audioService!=null && isServicePlayingPlaylist()
					&& audioService.getState()==AudioService.PlaybackState.Paused) {
	        	// start periodic blink of current time display
				startBlink();
			}
			// use service playlist if service is currently playing this playlist
	    	if (playlist!=null && audioService!=null) {
	    		Playlist serviceList = audioService.getPlaylist();
		    	if (serviceList!=null && serviceList.size()!=0) {
	    			if (playlist.isSame(serviceList)) {
	    				// use playlist from service
	    				playlist = serviceList;
	    				audioService.startPosition = 0;
	    				audioService.setResume(false);
	    				// update adapter
	    				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    				if (adapter!=null) {
	    					adapter.setPlaylist(serviceList);
	    				}
	    			}
		    	}
		    	else {
		    		// set this playlist in service
		    		audioService.setPlaylist(playlist);
		    		audioService.startPosition = 0;
		    		audioService.setResume(false);
		    	}
				if (autoPlayTrack>=0) {
		    		// start playing pending track
	    			playTrack(autoPlayTrack);
		    		autoPlayTrack = -1;
		    		autoPlayFirstPending = false;
    	    	}
				else if (autoPlayFirstPending) {
		    		// start playing first track
	    			playTrack(0);
		    		autoPlayFirstPending = false;
    	    	}
	    	}

			// update shuffle and repeat indicators
			updateModeIndicators();
		}

	    @Override
		public void onServiceDisconnected(ComponentName className) {
	    	// Only the bound flag is reset; audioService keeps its last reference until onDestroy.
	    	serviceBound = false;
	    }

	};

	/**
	 * Connection for AudioCacheService; on connect it points the service at the shared state file
	 * and this screen's own state file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// set the reference to the service
			cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio366538_cache.dat");
			// bring the cache records in line with the files and the player
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio366538.this;
			cacheTask.execute();
		}

	    @Override
		public void onServiceDisconnected(ComponentName className) {
	    	cacheBound = false;
  	    	// The cached loader reference is dropped with the connection.
  	    	cacheRequest = null;
	    }

	};

	private AudioLoader cacheRequest;

	/**
	 * Each run flips the current-time view between visible and invisible; startBlink and stopBlink
	 * control the controller, and stopBlink leaves the view visible.
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView!=null) {
	   		        if (blinkVisible) {
	    		        currentTimeView.setVisibility(View.VISIBLE);
		            }
		            else {
		        	    currentTimeView.setVisibility(View.INVISIBLE);
	  		        }
	  		        blinkVisible = !blinkVisible;
				}
			}
		}
	);

	private boolean blinkVisible;
	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity;
	 * the loader callbacks use it for UI work.
	 */
	private final Handler handler = new Handler();

	/**
	 * False for a missing service, a null or empty name, or a file not present at the cache path
	 * the service builds from that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService!=null && fileName!=null && fileName.length()>0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	// give the new playlist the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService!=null && newPlaylist!=null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist!=null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Index -1 or a mismatch between the service list's current entry and the
					// playing item means the position must be searched in the new list.
					if (index==-1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem!=null) {
							index = newPlaylist.indexOf(currentItem);
							if (index==-1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found in the new list, -1, leaves its current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Redraws the playback controls from the service. When the service plays this playlist and is
	 * prepared, it sets duration, position, times and title, starts the once-per-second updater
	 * and wires the seek bar; otherwise it disables and resets everything and shows no_track.
	 */
	private void refreshPlaybackUi() {
        // display current position in milliseconds
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null!=seekBar) {
        	if ((audioService!=null) && isServicePlayingPlaylist()) {
            	seekBar.setEnabled(true);
		 	    if (audioService.isPrepared()) {
		 		    seekBar.setMax(audioService.getDuration());
		 		    // The title is rewritten only when the view was cleared, no status exists or
		 		    // the status is the no_track text, so an error or status message is not
		 		    // replaced.
		 		    if (trackTitleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		 		    int position = audioService.getPosition();
		 		    if (position!=-1) {
		 		    	seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
		        	}
		        	else {
		        		seekBar.setProgress(0);
		    	    	setCurrentTime("0:00");
		        	}
		 	    	int duration = audioService.getDuration();
					if (duration!=-1) {
						setTotalTime(TimeFormat.format(duration));
			        }
			        else {
						setTotalTime("0:00");
					}
		        	// if still playing, loop
		        	if (audioService.isPlaying()) {
		        		seekBar.postDelayed(progressUpdater,1000);
		        	}
			 	}
			 	else {
	                seekBar.setProgress(0);
			 	}
        	    // A new listener is set on each refresh; only user drags seek, and only while the
        	    // service plays this playlist, though the time label follows the drag either way.
        	    seekBar.setOnSeekBarChangeListener(
        		    new SeekBar.OnSeekBarChangeListener() {
        		    	 @Override
	                     public void onProgressChanged(SeekBar seekBar, 
		                                               int progress, 
		                                               boolean fromUser) {
		                     if (fromUser) {
		                         if (audioService!=null) {
		                        	 if (isServicePlayingPlaylist()) {
		                        		 audioService.seekTo(progress);
		                        	 }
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
                // show pause button if playing
                updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
		    	seekBar.setEnabled(false);
		    	seekBar.setProgress(0);
		    	updatePlayPauseButtons(false);
		    	setCurrentTime("0:00");
		    	setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
		        // stop periodic blink of current time display
			    stopBlink();
			    // refresh display
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (null!=adapter) {
				    adapter.notifyDataSetChanged();
			    }
			}
        }
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this screen's playlist; in every other case
		// play is shown.
		boolean isServicePlayingPlaylist = (playing && isServicePlayingPlaylist());
		if (null==playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// show pause button instead of play button if playing
		if (null!=playButton) {
			if (isServicePlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null==pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null!=pauseButton) {
			if (isServicePlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current icon and tints it with the primary color; sequential and any
	 * other mode reset the icon and use the secondary tint, so an active mode reads as the
	 * stronger color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null!=btn) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the secondary tint, ALL_TRACKS the same icon in the
	 * primary tint, and ONE_TRACK the repeat-one icon in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (null!=img) {
			switch (repeatMode) {
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getColor(this,R.attr.colorPrimary);
					img.setColorFilter(color);
					img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * A single Toast is reused, so quick mode toggles replace the text instead of queuing one
	 * toast per tap.
	 */
	private Toast toast = null;
	
	private void showToast(String text) {
		if (text!=null && text.length()>0) {
			if (toast==null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast!=null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both time setters look up their view lazily and ignore a missing one, so they can be called
	 * before or after the controls are inflated.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView==null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView!=null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView==null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView!=null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives recreation and is
	 * shown again in onCreate.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView==null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView!=null) {
			trackTitleView.setText(text);
		}
	}

	private void startBlink() {
		// Starts the blink controller that toggles the current-time view.
		if (blinker!=null) {
			blinker.start();
		}
	}

	void stopBlink() {
		// With no current-time view looked up yet, the blinker is not stopped here.
		if ((blinker!=null) && (currentTimeView!=null)) {
			blinker.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
		}
	}

}
