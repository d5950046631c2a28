/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the volatile status field and
 * also written to SharedPreferences, so other components can read it through the static getStatus
 * helpers without a service instance. Cancel requests are handled in onStartCommand on the main
 * thread: they flag the running loader or expander, and onHandleIntent checks those flags once the
 * work returns. A loaded or expanded playlist is published through the static currentPlaylist, and
 * ACTION_EXPAND works on that playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio366423_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written by the worker in loadPlaylist and savePlaylist, and read on the main thread to
	 * cancel, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel command on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Every outcome is sent through this manager, so results stay inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// the playlist currently held by the playlist manager.
	private static Playlist currentPlaylist;
	
	public Audio366423_PlaylistManager() {
		super("Audio366423_PlaylistManager");
		
		// UNKNOWN is also what getStatus returns before setStatus has written anything to
		// preferences.
		status =  PlaylistStatus.UNKNOWN;		
	}
	
	/**
	 * Static, so the playlist outlives a single service instance, and a later ACTION_EXPAND
	 * request reads it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent reaches onHandleIntent, so the broadcast paths never see
		// this field unset.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * the service is getting destroyed, ask the playlist loader to stop loading the
		 * playlist.
		 */ 
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && 
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}

		// same for the playlist expander...
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check if the start command has the cancel action...
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handling cancel here, rather than in the worker queue, lets it take effect while the
			// worker is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// if there is a current playlist loader, try to gracefully cancel...
				if (playlistLoader != null) {
					// The state is set directly; the loader is expected to notice it while
					// loading.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
				}
				
				// if there is a current playlist expander, try to gracefully cancel...
				if (playlistExpander != null) {
					playlistExpander.cancel();					
				}
				
				// terminate the service as soon as possible...
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to super and queued, but onHandleIntent does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread. Every path ends by setting a status and sending a broadcast,
	 * except the cancel action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String filename;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				// createLoadIntent sends 0 instead, which turns the staleness check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				
				// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);							
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked before the null test, so a cancelled load reports
				// CANCELLED_LOADING even though loadPlaylist returned null.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers can read it
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
					
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason that loadPlaylist set, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);					
				
					broadcastManager.sendBroadcast(notLoadedIntent);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// the playlist to expand is the one currently held by the manager...
				final Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = "";
				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					
					// Each id must name a string array resource; getStringArray throws
					// Resources.NotFoundException for an id with no array, such as the default 0.
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);					
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpand = 
						"".equals(filename) == false &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);					
					
					// A cancel that arrived before expansion started skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);						
						return;
					}
					else if (playlistToExpand != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// The expander takes the id and name here, and the playback settings
							// are copied below, so the rebuilt playlist keeps the original's
							// source, shuffle, repeat and info activity.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.source = playlistToExpand.source;
								playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
								playlistExpander.repeatMode = playlistToExpand.repeatMode;
								playlistExpander.infoActivityClassName = playlistToExpand.infoActivityClassName;								
							
								// The four arrays are passed in parallel, so entries at the same
								// index belong to the same track.
								playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expansion is checked before the result, so a partly
					// built playlist is not published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio366423_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}						
						
						// Saving runs after the expanded broadcast and sets its own status, so the
						// stored status ends as SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				}	
				else {
					// With no current playlist there is no id to report, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is missing or stale, or throws an I/O error.
	 * In each case except cancel, status records the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;				
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {												
				// The time is taken before the load starts, so the playlist's age is measured from
				// when the request began.
				final long currentTimeMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// On cancel, status is left at LOADING; the caller then sees isCancelled and
				// reports CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {	
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// With maxAgeMillis 86,400,000 and a timestamp 25 hours old, the age is
				// 90,000,000, which is over the limit, so the result is STALE. A timestamp in the
				// future gives a negative age, which is also treated as stale.
				final long ageMillis = currentTimeMillis - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && 
					(ageMillis < 0 || ageMillis > maxAgeMillis)) {	// check if the playlist is stale																	
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// The loaded broadcast is sent later by onHandleIntent, after this returns.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException notFoundEx) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);								
			}			
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
			filename != null && 
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces any earlier loader; while status is SAVING, onDestroy leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {			
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(savedIntent);					
					
					// Returning here skips the shared error path below.
					return;
				}
				catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
			else {
				return;
			}
		}
			
		// Reached when the playlist or filename is missing, or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows; blocking is acceptable because callers run on the worker thread.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Reads the persisted status, so any context can query it, whether or not the service is
	 * running.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
			sharedPreferences.contains(PLAYLIST_STATUS_KEY)) {
			// The stored string is always a PlaylistStatus name written by setStatus, so valueOf
			// turns it back into the same constant.
			return PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_KEY, 
																	  PlaylistStatus.UNKNOWN.name()));
		}
		else {
			return defaultStatus;
		}		
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status== PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit load intent that targets this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, 
									   null, 
									   context, 
									   Audio366423_PlaylistManager.class); 
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		// a max age of zero disables the staleness check.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		

		return loadIntent;
	}
	
	/**
	 * Carries the current status, so receivers can tell which failure or cancel happened; the
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);		
	}	
	
	/**
	 * The action strings use this prefix, while the extras use the shorter PREFIX below.
	 */
	public static String getActionPrefix() {
		return "com.vellelin.beta.Audio366423.PlaylistManager.";
	}
	
	/**
	 * Requests handled by onStartCommand and onHandleIntent.
	 */
	public final static String ACTION_LOAD = Audio366423_PlaylistManager.getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = Audio366423_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE = Audio366423_PlaylistManager.getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL = Audio366423_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	/**
	 * Outcomes sent through broadcastManager.
	 */
	public final static String ACTION_PLAYLIST_LOADED = Audio366423_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = Audio366423_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED = Audio366423_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED = Audio366423_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR = Audio366423_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	public final static String PREFIX = "com.vellelin.beta.";
	/**
	 * Intent extra keys shared by requests and broadcasts.
	 */
	public final static String EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILENAME = PREFIX + "PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = PREFIX + "PlaylistManager.extra.FILES_RES_ID"; 
	public final static String EXTRA_TITLES_RES_ID = PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static  String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static  String EXTRA_MAX_AGE_MILLISECS = PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static  String EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID"; 
	public final static  String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preferences file and key under which setStatus stores the status name and getStatus
	 * reads it back.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.vellelin.beta.Audio366423.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
}
