package com.vellelin.beta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer for both audio screens. A screen binds it (LocalBinder), hands
 * it the playlist and starts it with the play, pause, stop, next and previous actions; the service
 * tells every screen what happens through local broadcasts, and keeps a notification in the
 * foreground while it plays. Asset tracks play from the playlist's asset folder; a web track that
 * AudioCacheService (bound as the screens bind it) holds downloaded plays from its cached file, other
 * web tracks and live streams from their uri. A PLAY intent may also name a playlist the service
 * does not hold: it then sends the intent that loads that playlist and plays the track once the
 * playlist's manager reports it through onPlaylistLoaded or onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.vellelin.beta.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.vellelin.beta.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.vellelin.beta.audio.action.STOP";
	private static final String ACTION_NEXT = "com.vellelin.beta.audio.action.NEXT";
	private static final String ACTION_PREV = "com.vellelin.beta.audio.action.PREV";

	private static final String EXTRA_TRACK_INDEX = "com.vellelin.beta.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.vellelin.beta.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.vellelin.beta.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.vellelin.beta.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.vellelin.beta.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.vellelin.beta.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.vellelin.beta.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.vellelin.beta.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.vellelin.beta.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.vellelin.beta.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.vellelin.beta.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.vellelin.beta.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.vellelin.beta.broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running instance, which the managers' reports reach; set and read on the main thread. */
	private static AudioService running;

	/** Where the next track that is opened starts, in milliseconds; used once. */
	public int startPosition;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private boolean prepared;
	private int openPosition;
	/** Set by pausing: a PLAY of the paused track then goes on where it stopped. */
	private boolean resume;
	private int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/** The audio now open comes from the network. */
	private boolean streaming;

	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	// A PLAY that waits for its playlist to be loaded
	private String pendingPlaylistId;
	private int pendingIndex;

	/** A manager has loaded a playlist from its saved file. Called on the manager's worker thread. */
	public static void onPlaylistLoaded(Playlist playlist) {
		report(playlist);
	}

	/** A manager has expanded a playlist (it passes the expanded playlist). */
	public static void onPlaylistExpanded(Playlist playlist) {
		report(playlist);
	}

	private static void report(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (running != null) {
					running.playlistReported(playlist);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
				if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
					// Another playlist: have its manager load it, and play once it is reported
					pendingPlaylistId = playlistId;
					pendingIndex = index;
					sendLoadIntent((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
				} else {
					pendingPlaylistId = null;
					play(index);
				}
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
					play(playlist.getCurrentIndex());
				}
			} else if (ACTION_PREV.equals(action)) {
				if (playlist != null && playlist.previous()) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void sendLoadIntent(PendingIntent loadIntent) {
		try {
			if (loadIntent != null) {
				loadIntent.send();
			}
		} catch (PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
		}
	}

	private void playlistReported(Playlist reported) {
		if (reported == null || pendingPlaylistId == null || !pendingPlaylistId.equals(reported.id)
				|| !reported.isValidIndex(pendingIndex)) {
			return;
		}
		pendingPlaylistId = null;
		playlist = reported;
		startPosition = 0;
		resume = false;
		play(pendingIndex);
	}

	/** Plays the playlist's track at index: goes on with it if it is paused, else opens it. */
	private void play(int index) {
		if (playlist != null && index == -1) {
			// nothing chosen yet: start at the first track in play order
			playlist.next(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		if (resume && state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
			resume = false;
			player.start();
			setState(PlaybackState.Playing);
			showNotification();
			return;
		}
		open(item);
	}

	private void open(AudioItem item) {
		releasePlayer();
		currentItem = item;
		openPosition = startPosition;
		startPosition = 0;
		resume = false;
		streaming = false;

		Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		broadcast(trackChanged);
		Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(textChanged);
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						player.setDataSource(descriptor);
					} else {
						player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
								descriptor.getLength());
					}
				} finally {
					descriptor.close();
				}
			} else {
				String cached = (cacheService != null && cacheService.getCacheItem(item.uri).downloaded
						? cacheService.getCachePath(item.uri) : "");
				streaming = (cached.length() == 0 || !new File(cached).exists());
				player.setDataSource(streaming ? item.uri : cached);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (openPosition > 0) {
			mediaPlayer.seekTo(openPosition);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		showNotification();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist applies the repeat mode and the shuffled order
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	/** The track cannot be opened or played: stop, and say so. */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_could_not_read_selected_track));
		broadcast(error);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			resume = true;
			setState(PlaybackState.Paused);
			stopForeground(false);
		}
	}

	private void stop() {
		pendingPlaylistId = null;
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent stateChanged = new Intent(BROADCAST_STATE_CHANGED);
		stateChanged.putExtra(EXTRA_STATE, newState.name());
		stateChanged.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(stateChanged);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** The notification that keeps the service in the foreground; a tap opens the playlist's screen. */
	private void showNotification() {
		PendingIntent contentIntent = null;
		if (playlist != null && playlist.infoActivityClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.infoActivityClassName);
			open.putExtra("fromNotification", true);
			int immutable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
			contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable);
		}
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(contentIntent)
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	public PlaybackState getState() {
		return state;
	}

	/** A track is open and ready: its position and duration are known. */
	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track's audio comes from the network, not from an asset or a cached file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Milliseconds into the track, or -1 before the track is ready. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, or -1 when unknown (a live stream has none). */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Moves within the track; before the track is ready, sets where it starts. */
	public void seekTo(int position) {
		if (!prepared) {
			openPosition = position;
			return;
		}
		player.seekTo(position);
		Intent positionChanged = new Intent(BROADCAST_POSITION_CHANGED);
		positionChanged.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(positionChanged);
	}

	/** The current track's title, with its artist, album and year in brackets where set. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		String text = (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
		String details = "";
		for (String detail : new String[] { currentItem.artist, currentItem.album, currentItem.year }) {
			if (detail != null && detail.length() > 0) {
				details += (details.length() > 0 ? ", " : "") + detail;
			}
		}
		return details.length() > 0 ? text + " (" + details + ")" : text;
	}

	/** The track the service has open or last had open, or null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Whether a PLAY of the paused track goes on where it stopped (pausing sets it) or starts it at startPosition. */
	public void setResume(boolean resume) {
		this.resume = resume;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}
}
