/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts whose actions share
 * getActionPrefix(). A successful load or expand replaces the static currentPlaylist and notifies
 * AudioService before it broadcasts. An expand or a save works on whatever playlist the last load
 * or expand left there, so a LOAD must come before an EXPAND or a SAVE. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static
 * helpers taking a ContextWrapper read from outside the service. A CANCEL is acted on at once in
 * onStartCommand rather than waiting in the queue.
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

public class Audio366331_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by setStatus; it is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or the saver of the latest save, so onDestroy and a
     * CANCEL can mark whichever one is in flight as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL and never cleared in this instance, so any later LOAD or EXPAND handled by
     * the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and by callers of the static accessors, and an
     * EXPAND or SAVE in a later instance still finds the playlist loaded earlier.
     */
    private static Playlist currentPlaylist;

    /**
     * Prefix for the actions this service accepts (action.LOAD, action.EXPAND, action.SAVE,
     * action.CANCEL) and for the broadcast actions it sends.
     */
    public static String getActionPrefix() {
        return "com.vellelin.beta.Audio366331.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio366331_PlaylistManager() {
        super("Audio366331_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager needs the service as a Context, so it is fetched here and not in a
        // field initializer.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A destroy during SAVING leaves the loader running, so a save that has started is not cut
        // off part way through a write.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect even while onHandleIntent is busy with an earlier request.
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // then does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Intent broadcastIntent;

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME");
                // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent
                // sends 0, which turns off the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.vellelin.beta.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // Null and empty names both end as ERROR_LOADING, and for a null name
                // broadcastError leaves out FILENAME.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // The flag, the loader and the expander are all checked because a cancel can land
                // while loadPlaylist runs, and a cancelled load returns null without setting a
                // status of its own.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result covers NOT_FOUND, STALE and ERROR_LOADING from loadPlaylist,
                    // and the STATUS extra tells receivers which one it was.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND reads the shared currentPlaylist, so it needs an earlier successful load
                // or expand in this process.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                Playlist expandedPlaylist = null;
                // All four resource ids default to 0 when the extra is missing, and
                // Resources.getStringArray throws Resources.NotFoundException for an id it cannot
                // resolve, so callers must pass every one.
                final int filesResId = intent.getIntExtra("com.vellelin.beta.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.vellelin.beta.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.vellelin.beta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.vellelin.beta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME");
                boolean shouldSave = false;
                // An empty filename forces shouldSave to false, while a null filename still reads
                // the flag and then ends in savePlaylist as ERROR_SAVING.
                if (!"".equals(filename)) {
                    shouldSave = intent.getBooleanExtra("com.vellelin.beta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source, shuffle, repeat and info-activity
                            // settings before it is built, so the expanded playlist keeps those of
                            // the playlist it replaces.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] locations = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.source = playlistToExpand.source;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.infoActivityClassName = playlistToExpand.infoActivityClassName;
                                // A CANCEL from onStartCommand can land while addTracks and build
                                // run, which is checked just below.
                                expandedPlaylist = expander.addTracks(locations, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so a playlist built before a late
                // cancel is thrown away.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expansion before any broadcast receiver and before
                    // the optional save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (shouldSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE takes no playlist from the intent; it saves currentPlaylist, whatever the
                // last load or expand left there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, has not failed and is fresh, and every other
     * outcome returns null with the reason in status. A cancelled load is the exception: it leaves
     * the status at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so the age is measured from the start of the
                // request and not from after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled()) {
                    return loadedPlaylist;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                // Example: with maxAge 86,400,000, now 1,000,000,000 and timestamp 990,000,000,
                // age is 10,000,000 and the playlist is fresh. A timestamp later than now gives a
                // negative age and counts as stale, and a maxAge of 0 or less skips the check.
                long age = now - loader.timestamp;
                if ((maxAge > 0) &&
                        ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent replaces currentPlaylist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException one, since FileNotFoundException
                // is its subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reached from SAVE and from EXPAND with SAVE_AFTER_EXPANDING. It checks its input, writes
     * through a PlaylistLoader built around the playlist, then broadcasts PLAYLIST_SAVED or an
     * error.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if ((playlistToSave == null) ||
                (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the saver in loader lets onDestroy see it, and the SAVING status set just above
        // keeps onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * status is updated first so that broadcastError reports it. commit() writes synchronously, so
     * a getStatus call from another component right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences("com.vellelin.beta.Audio366331.PlaylistManager",
                MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it needs no reference to the service and reports the last
     * status even after the service has stopped. It returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(
                "com.vellelin.beta.Audio366331.PlaylistManager",
                MODE_PRIVATE);
        if ((pref != null) && pref.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus storedStatus = getStatus(cw);
        return (storedStatus == PlaylistStatus.LOADING) ||
                (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus storedStatus = getStatus(cw);
        return (storedStatus == PlaylistStatus.SAVING) ||
                (storedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service. MAX_AGE 0 makes loadPlaylist accept a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio366331_PlaylistManager.class);
        result.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME",
                filename);
        result.putExtra("com.vellelin.beta.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return result;
    }

    /**
     * STATUS carries the current status, so callers set the error status before calling. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.vellelin.beta.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
