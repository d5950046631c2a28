/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand so they reach a job already running.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Each outcome is announced with a
 * LocalBroadcastManager broadcast. A load stores its result in the static loadedPlaylist, and
 * expand and save work on whatever playlist is held there, so a load or setLoadedPlaylist must
 * come first.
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

public class Audio366538_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the action and broadcast names built from it; getActionPrefix exposes it so
     * receivers can match those names.
     */
    private static final String PKG_TITLE = "com.vellelin.beta.Audio366538.PlaylistManager.";

    public static String getActionPrefix() {
        return PKG_TITLE;
    }

    /**
     * Preferences file that holds the last status under the STATUS key, written by setStatus and
     * read by getStatus.
     */
    private static final String PREFS_NAME = "com.vellelin.beta.Audio366538.PlaylistManager";

    private static final String ACTION_LOAD = PKG_TITLE + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.vellelin.beta.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellelin.beta.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS = "STATUS";

    private static final String EXTRA_STATUS = "com.vellelin.beta.PlaylistManager.extra.STATUS";

    static final String MSG_PLAYLIST_LOADED = PKG_TITLE + "broadcast.PLAYLIST_LOADED";
    static final String EXTRA_PLAYLIST_ID = "com.vellelin.beta.PlaylistManager.extra.PLAYLIST_ID";

    static final String MSG_PLAYLIST_NOT_LOADED = PKG_TITLE + "broadcast.PLAYLIST_NOT_LOADED";

    static final String MSG_ERROR = PKG_TITLE + "broadcast.ERROR";

    private static final String ACTION_CANCEL = PKG_TITLE + "action.CANCEL";

    private static final String ACTION_EXPAND = PKG_TITLE + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.vellelin.beta.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.vellelin.beta.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellelin.beta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellelin.beta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellelin.beta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = PKG_TITLE + "action.SAVE";



    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so any later load or expand in the same service instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance, which IntentService destroys once its
     * queue empties; load and expand replace it, while expand and save read it.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Replaced for each load and each save, so cancel and onDestroy reach the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the value last persisted by setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio366538_PlaylistManager() {
        super("Audio366538_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();

        broadcastManager =
            LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy(){

        // During a save, playlistLoader holds the saver, so the save is left to finish instead of
        // being marked cancelled when the service stops; a pending or running expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();

    }   // onDestroy()


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /****  Handler to respond to requests to cancel loading or expanding playlist ****/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before super queues the intent, so a CANCEL reaches a job
        // already running on the worker thread instead of waiting behind it; the queued copy is
        // then ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**** Handlers to respond to load, expand and save requests ****/

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours (24 × 60 × 60 × 1000); a value of 0 or
                // below turns off the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over any result, so a playlist loaded just
                    // before a CANCEL is dropped and loadedPlaylist is left unchanged.
                    if (cancelled ||
                            playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(MSG_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(MSG_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is set before the broadcast so receivers calling
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = result;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // The held playlist acts as a placeholder: its id, name, source and modes are
                // reused, while its tracks come from the array resources named in the intent.
                Playlist placeholderPlaylist = loadedPlaylist;
                if (placeholderPlaylist != null) {
                    String playlistId = placeholderPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // All four resource ids are needed; a missing extra defaults to 0, which
                    // getStringArray cannot resolve and answers with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename still enables it, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, placeholderPlaylist.id);
                        return;
                    } else if (placeholderPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(placeholderPlaylist.id, placeholderPlaylist.name);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source, shuffle and repeat modes and info activity of the
                                // placeholder carry over to the expanded playlist.
                                playlistExpander.source = placeholderPlaylist.source;
                                playlistExpander.shuffleMode = placeholderPlaylist.shuffleMode;
                                playlistExpander.repeatMode = placeholderPlaylist.repeatMode;
                                playlistExpander.infoActivityClassName = placeholderPlaylist.infoActivityClassName;
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, because a CANCEL or onDestroy can cancel the
                    // expander on the main thread while addTracks runs here.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expansion before the broadcast is sent and
                        // before loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {     // broadcast that the playlist has been expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction(MSG_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving starts only after the EXPANDED broadcast, so receivers see the
                        // expansion before a SAVED broadcast or a save error follows.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFilename);   // savePlaylist() will broadcast message and differentiate if it fails
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no playlist held there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; a null playlist or missing filename makes
                // savePlaylist report ERROR_SAVING.
                Playlist playlistToSave = loadedPlaylist;
                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, outputFilename);  // savePlaylist() will broadcast message and differentiate if it fails

            } else if (ACTION_CANCEL.equals(action)) {  // nothing to do, handled in onStartCommand()
            }
        }
    }


    /**
     * Returns the new playlist only when the file loads, is neither cancelled nor failed, and is
     * fresh. Every other path returns null after setting the status that explains why, except a
     * cancelled load, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            Playlist newPlaylist = null;
            try {
                // now is taken before loading, so the time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audio366538_PlaylistManager.this, filename);  // check filename exists
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {   // ie neither cancelled or error
                    long age = now - playlistLoader.timestamp;
                    // Example with maxAgeMillis 86400000: a playlist stamped 90000000 ms ago is
                    // STALE and one stamped 3600000 ms ago is FRESH. A timestamp later than now
                    // gives a negative age, which is also STALE. With maxAgeMillis 0, as
                    // createLoadIntent sends, any age is accepted.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return newPlaylist;
        }
        return null;
    }


    /**
     * The null and empty checks and a thrown IOException all fall through to ERROR_SAVING and an
     * error broadcast; only success returns early, after sending MSG_PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        if (playlist != null && outputFilename != null && !"".equals(outputFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader means a CANCEL during the save targets this saver instead of
            // the earlier loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, outputFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(MSG_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, outputFilename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes before returning, so the stored status is in place before the broadcast
        // that follows most calls.
        SharedPreferences playlistManagerPrefs = getSharedPreferences(Audio366538_PlaylistManager.PREFS_NAME,Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise returns the last name written by
     * setStatus, which outlives each service instance.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(Audio366538_PlaylistManager.PREFS_NAME,Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio366538_PlaylistManager.class);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return newIntent;
    }


    /*** Broadcasting ****/

    public static final String MSG_PLAYLIST_SAVED =  PKG_TITLE +"broadcast.PLAYLIST_SAVED";

    static final String MSG_PLAYLIST_EXPANDED = PKG_TITLE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * EXTRA_STATUS carries the current status name, which tells receivers whether the error came
     * from loading, expanding, saving or a cancellation.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(MSG_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


}
