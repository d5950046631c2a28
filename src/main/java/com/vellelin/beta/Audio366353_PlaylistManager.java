/*
 * Background IntentService that loads, expands and saves a single process-wide Playlist and
 * reports each outcome by local broadcast. Requests arrive as intents with LOAD, EXPAND, SAVE or
 * CANCEL actions; onHandleIntent runs them one at a time on the worker thread, while
 * onStartCommand handles CANCEL at once on the main thread by setting flags the worker checks. The
 * loaded or expanded playlist is kept in the static sharedPlaylist, so a later EXPAND or SAVE acts
 * on the result of an earlier request. Every status change is written to SharedPreferences,
 * letting other components query progress through the static getStatus helpers.
 */
package com.vellelin.beta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366353_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single intent or service instance within the process; it
	 * is replaced only after a successful load or expansion here, or through setPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy cancel them from
	 * the main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent and never reset in this class, so later LOAD and EXPAND requests
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every broadcast goes through it, so none leaves the app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio366353_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Audio366353_PlaylistManager");
	}

	static void setPlaylist(Playlist playlist) {
		Audio366353_PlaylistManager.sharedPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return Audio366353_PlaylistManager.sharedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled only by changing its state; a loader that has already
			// finished is left as it is.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike loading, an expansion is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier request instead of waiting its turn.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.vellelin.beta.Audio366353.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, where
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.vellelin.beta.Audio366353.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding is true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME");
				// Without the extra, saved copies up to 24 * 60 * 60 * 1000 = 86,400,000 ms old,
				// one day, are accepted.
				final long maxAge = intent.getLongExtra("com.vellelin.beta.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loaded = loadPlaylist(filename, maxAge);
				// Checked after loading returns, so even a load that finished normally is
				// discarded and reported as CANCELLED_LOADING if a CANCEL arrived meanwhile.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loaded != null) {
					if (loaded != null) {
						final Intent doneIntent = new Intent();
						doneIntent.setAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_LOADED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes the shared one before PLAYLIST_LOADED is sent, so
						// receivers can fetch it with getPlaylist.
						Audio366353_PlaylistManager.setPlaylist(loaded);
						doneIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", filename);
						doneIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						broadcastManager.sendBroadcast(doneIntent);
					}
					return;
				}
				// Stale, missing or unreadable files end here; the STATUS extra carries the status
				// loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
				final Intent doneIntent = new Intent();
				doneIntent.setAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.STATUS", status.name());
				doneIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(doneIntent);
				return;
			}

			// EXPAND works on the shared playlist, so an earlier LOAD or setPlaylist must have
			// supplied one; otherwise ERROR_EXPANDING is broadcast.
			if ("com.vellelin.beta.Audio366353.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist toExpand = Audio366353_PlaylistManager.getPlaylist();
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so the failure broadcasts below can still name the playlist when expansion
				// produces nothing.
				final String playlistId = toExpand.id;
				final Resources res;
				Playlist expanded = null;
				// Each of the four string-array resource IDs defaults to 0 when its extra is
				// absent; they are passed to addTracks in this order.
				int filesResId = intent.getIntExtra("com.vellelin.beta.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.vellelin.beta.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.vellelin.beta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.vellelin.beta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME");
				// A null filename passes this test and is then rejected inside savePlaylist, which
				// broadcasts ERROR_SAVING.
				final boolean saveWhenDone = !"".equals(filename) && intent.getBooleanExtra("com.vellelin.beta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A CANCEL received before this point ends the request before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else if (toExpand != null) {
					res = getResources();
					if (res != null) {
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								// Source, shuffle mode, repeat mode and info activity class are
								// copied from the current playlist onto the expander before tracks
								// are added and build is called.
								expander.source = toExpand.source;
								expander.shuffleMode = toExpand.shuffleMode;
								expander.repeatMode = toExpand.repeatMode;
								expander.infoActivityClassName = toExpand.infoActivityClassName;
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							}
					}
				}
				// A cancel that arrived during addTracks or build takes precedence, so a built
				// playlist is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expanded != null) {
					// AudioService is told first, then the playlist becomes the shared one and
					// PLAYLIST_EXPANDED is sent.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					final Intent doneIntent;
					if (expanded != null) {
						doneIntent = new Intent();
						doneIntent.setAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio366353_PlaylistManager.setPlaylist(expanded);
						doneIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(doneIntent);
					}
					// The save runs in the same worker call, so the status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveWhenDone) {
							savePlaylist(expanded, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if ("com.vellelin.beta.Audio366353.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is currently shared; a null playlist or an empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist toSave = Audio366353_PlaylistManager.getPlaylist();
				final String filename = intent.getStringExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME");
				savePlaylist(toSave, filename);
				return;
			}else if("com.vellelin.beta.Audio366353.PlaylistManager.action.CANCEL".equals(action)){
			}
		}
	}

	/**
	 * Returns a playlist only when the saved copy is recent enough; every other outcome returns
	 * null after setting a status that tells why, except plain cancellation, which leaves LOADING
	 * for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count towards the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: maxAge 86,400,000 and a copy saved 3,600,000 ms earlier give age
				// 3,600,000, which is FRESH; a timestamp later than now gives a negative age,
				// which is STALE unless maxAge is 0 or less.
				final long age = now - loader.timestamp;
				// A max age of zero or less accepts a saved copy of any age.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					final Playlist loaded = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the new playlist before onHandleIntent makes it the
					// shared one.
					AudioService.onPlaylistLoaded(loaded);
					return loaded;
				}
				setStatus(PlaylistStatus.STALE);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist toSave, final String filename) {
		if (toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saver in the loader field lets a CANCEL change its state, while
			// onDestroy leaves it alone during SAVING.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent saveDoneIntent = new Intent();
					saveDoneIntent.setAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveDoneIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveDoneIntent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Also stores the status in the preferences so it can be read from outside the service.
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences("com.vellelin.beta.Audio366353.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made after it returns already
				// sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet, for example before the service has
		// handled any request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.vellelin.beta.Audio366353.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio366353_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored value, so a request interrupted before its final setStatus
	 * still reads as in progress until a later status replaces it.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio366353_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio366353_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent("com.vellelin.beta.Audio366353.PlaylistManager.action.LOAD", null, context, Audio366353_PlaylistManager.class);
		loadIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a saved copy of any age, instead of the one-day
		// default used when the extra is absent.
		loadIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * The status name is always included, but filename and playlist ID are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.vellelin.beta.Audio366353.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Shared start of every action string this service handles or broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.vellelin.beta.Audio366353.PlaylistManager.";
	}
}
