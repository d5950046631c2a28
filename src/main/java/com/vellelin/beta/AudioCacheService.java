/*
 * Keeps the active AudioCacheMap for the current cache file and serves it both to started intents
 * and to clients bound through a LocalBinder. Saving, loading, downloading and updating other
 * cache files are handed to AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater by intent, and their results return as local broadcasts to four inner
 * receivers registered in onCreate and unregistered in onDestroy. Maps pass between services
 * through the static cacheMaps registry keyed by file name. Each status change stamps
 * lastChangeTime, which decides whether a save is due. activeDownloads and pendingDownloads track
 * downloads in flight: the first keeps the service in the foreground, and when it drops to zero
 * the cache is saved if changed and the notification is removed.
 */
package com.vellelin.beta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works in two ways: started intents are dispatched in onStartCommand, and binding returns a
 * LocalBinder wrapping this instance, so clients call the public methods directly; both paths act
 * on the same cacheMap field.
 */
public class AudioCacheService extends Service implements AudioLoader {


    // ACTION_START keeps the service running.
    // ACTION_SAVE_CACHE - saves the cache to a file in the background.
    // ACTION_LOAD_CACHE - loads the cache from a file in the background.
    // ACTION_SET_ITEM - accepted, but does nothing.
    // ACTION_DOWNLOAD - starts a file download in the background.
    // ACTION_DELETE - starts deleting a file in the background and removes it from cache.

    public static final String ACTION_START = "com.vellelin.beta.AudioCache.action.START";

    /**
     * Saves to EXTRA_FILENAME, or to currentFilename when that extra is missing or empty; with
     * EXTRA_ONLY_IF_CHANGED true the save runs only when hasUnsavedChanges holds.
     */
    public static final String ACTION_SAVE_CACHE = "com.vellelin.beta.AudioCache.action.SAVE_CACHE";
    /**
     * Falls back to currentFilename like SAVE_CACHE; startLoading ignores the request when the
     * same file is already loading.
     */
    public static final String ACTION_LOAD_CACHE = "com.vellelin.beta.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.vellelin.beta.AudioCache.action.SET_ITEM";

    /**
     * Reads EXTRA_FROM_URI plus the OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras and passes them
     * to queueDownload.
     */
    public static final String ACTION_DOWNLOAD = "com.vellelin.beta.AudioCache.action.DOWNLOAD";
    /**
     * The item to delete is named by EXTRA_FROM_URI and handled by deleteCachedFile.
     */
    public static final String ACTION_DELETE= "com.vellelin.beta.AudioCache.action.DELETE";

    /**
     * Names a cache file in requests to this service and to the saver and loader, and is echoed in
     * SAVED, LOADED and CANCELLED broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.vellelin.beta.extra.FILENAME";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.vellelin.beta.extra.ONLY_IF_CHANGED";

    /**
     * Item key used in intents and broadcasts exchanged with AudioCacheUpdater.
     */
    public static final String EXTRA_KEY = "com.vellelin.beta.extra.KEY";
    /**
     * Item key as used by cacheMap; it is both the download source sent to FileDownloader and the
     * key in every download broadcast.
     */
    public static final String EXTRA_FROM_URI = "com.vellelin.beta.extra.FROM_URI";

    /**
     * Sent by statusListener with the state name under the STATUS extra and the item key under the
     * FILE extra.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.vellelin.beta.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.vellelin.beta.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.vellelin.beta.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent by queueDownload when the item's file already exists and overwrite is false, instead of
     * starting a download.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.vellelin.beta.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.vellelin.beta.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.vellelin.beta.AudioCache.broadcast.LOADED";
    /**
     * Sent from mapListener and from the deleteCachedFile callback after a successful delete, with
     * the key and the deleted path.
     */
    public static final String BROADCAST_DELETED = "com.vellelin.beta.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.vellelin.beta.AudioCache.broadcast.CANCELLED";
    /**
     * Carries either an ERROR_MESSAGE extra, a FILE extra, or both, depending on which helper or
     * branch sent it.
     */
    public static final String BROADCAST_ERROR = "com.vellelin.beta.AudioCache.broadcast.ERROR";

    /**
     * Static, so maps outlive this service instance and can be fetched by file name from the saver
     * and loader; it stays null until the first putCacheMap, and getCacheMap returns null until
     * then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    /**
     * Built once by buildDownloadNotification and reused, so each progress update overwrites text
     * and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Used for the channel created on API 26+ and for the builder, so download notifications land
     * in that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";



    /**
     * Empty means no cache file has been selected yet; selectCache treats that case by merging the
     * unnamed map into the first file chosen.
     */
    private String currentFilename = "";
    /**
     * File of the save in flight; startSaving refuses a second request for the same name, and the
     * saver receiver clears it to "" on any outcome so the name can be saved again.
     */
    private String savingFilename;
    /**
     * File of the load in flight; startLoading refuses to start the same file twice until the
     * loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * Checked after each save ends: a non-empty value starts that load and is then cleared, so the
     * load runs only after the save has finished.
     */
    private String queuedFilename = "";
    /**
     * Set by statusListener and by completed loads; hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Stamped when a save starts and copied to lastSavedTime when it succeeds; example: change at
     * 1000, save starts at 1500, another change at 1700, save ends, so lastSavedTime is 1500 and
     * 1700 > 1500 keeps the cache unsaved.
     */
    private long savingTime;
    /**
     * Keys queued here or reported as downloading; set back to null whenever the last key is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download started in queueDownload and lowered when a counted download
     * finishes, is cancelled or fails; it is clamped at 0, and reaching 0 saves if changed and
     * leaves the foreground.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; all receivers register and all broadcasts go through it, so they stay
     * inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached as statusListener of the active map; each item state change both broadcasts and
     * marks the cache as changed.
     */
    private AudioLoader.Listener statusListener = new AudioLoader.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            // This stamp is what makes hasUnsavedChanges true, so any state change, even from a
            // download, leads to a later save.
            lastChangeTime = System.currentTimeMillis();

            // handle with a local broadcast.

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.vellelin.beta.extra.STATUS", state.name());
            intent.putExtra("com.vellelin.beta.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // call listener directly.

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Turns deletion results reported by AudioCacheMap into a DELETED broadcast or an ERROR
     * broadcast with a formatted message.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built before onCreate runs; onCreate replaces it only when it is null or the shared EMPTY
     * map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // Inner receiver classes.

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the saver's SAVED, CANCELLED and ERROR broadcasts; each is acted on only when it
         * names savingFilename, then clears savingFilename and runs any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellelin.beta.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Ignores results for saves this service did not start, or for saves superseded by
                // a later one.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save holds the changes made before it started; a change made since
                    // keeps hasUnsavedChanges true.
                    lastSavedTime = savingTime;

                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_SAVED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(bintent);
                    // Cleared after the SAVED broadcast so a new save of the same file is accepted
                    // again.
                    savingFilename = "";

                    // The queued load starts only here, once the save has ended, and the queue is
                    // cleared right after.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.vellelin.beta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSavedTime unchanged, so the cache still counts
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.vellelin.beta.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The failed save leaves lastSavedTime untouched, so the next saveIfChanged
                    // tries again.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; MERGE_AND_DELETE results come from mergeAndDeleteCache and fold
     * another file into the active cache, while plain results complete a load of currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vellelin.beta.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Use merge-delete for other caches.

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    // Set only on loads started by mergeAndDeleteCache.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.vellelin.beta.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The loader left the loaded map in the registry under the file's name.
                        AudioCacheMap otherCacheMap = getCacheMap(filename);
                        // The current file and files with no loaded map are skipped, so nothing is
                        // merged or deleted for them.
                        if (!filename.equals(currentFilename) && otherCacheMap != null) {

                            // The loaded map becomes the active one, so it must report status and
                            // deletions back to this service.
                            otherCacheMap.mapListener = mapListener;
                            otherCacheMap.statusListener = statusListener;

                            // merge and keep the new loaded maps, delete and mark for deletion.

                            if (otherCacheMap != cacheMap && cacheMap != null)
                                otherCacheMap.mergeFrom(cacheMap);

                            // Entries from both maps now live in one map, stored under the current
                            // file name so the next save of that file writes the merged result.
                            cacheMap = otherCacheMap;
                            putCacheMap(currentFilename, cacheMap);


                            // delete cache file.

                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();

                            // Deletion runs on a FileDeleteTask; a failed delete still leaves the
                            // file marked not found below.
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // result is ignored.
                                    }
                                }).execute(path);
                            }


                            // Stops later mergeAndDeleteCache calls from asking the loader for
                            // this file again.
                            markNotFound(AudioCacheService.this, filename);


                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                // The merged file's own registry entry is dropped, since its
                                // entries now belong to the current map.
                                cacheMaps.remove(filename);
                            }

                            // Marks the merged cache as changed so the next saveIfChanged writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFilename)) {

                        // The loader registered the loaded map under this name, so switchCache
                        // reuses it and merges in entries the active map gathered meanwhile; if no
                        // map is found, startLoading inside switchCache does nothing because
                        // loadingFilename still names this file.
                        switchCache(filename, true);

                        // A load queued behind a save is satisfied by this one.
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after switchCache, which relies on it while it still names
                        // this file.
                        loadingFilename = "";
                    }
                }


            } else if ("com.vellelin.beta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load started by startLoading is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.vellelin.beta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.vellelin.beta.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only remembered, with no error broadcast.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }


            } else if ("com.vellelin.beta.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.vellelin.beta.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are not reported; only the tracked load produces an
                // error broadcast.
                if (mergeAndDelete);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; each is tied to a cache file by AUDIO_CACHE_FILENAME, and
     * downloads for the current file or for keys this map tracks update the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.vellelin.beta.extra.AUDIO_CACHE_FILENAME");

            // queueDownload tags every download with currentFilename, so this is false when the
            // cache was switched after the download began.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.vellelin.beta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Accepted for the current cache, or for a key the active map tracks even if the
                // download was started for another file.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {
                    String path = intent.getStringExtra("com.vellelin.beta.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.State.DOWNLOADING);
                    // Only adds the key; activeDownloads was already raised in queueDownload, and
                    // duplicate keys are ignored by the set.
                    addPendingDownload(key);

                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_DOWNLOADING);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_FROM_URI, key);
                    bintent.putExtra("com.vellelin.beta.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(bintent);
                }
            }

            if ("com.vellelin.beta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(key)) {

                        String path = intent.getStringExtra("com.vellelin.beta.extra.TO_PATH");

                        // Sets the downloaded flag before the DOWNLOADED state, so listeners fired
                        // by setState already see the flag.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.vellelin.beta.extra.AUTOPLAY", false);
                        // The pending intent is sent only when AUTOPLAY is true; a cancelled
                        // pending intent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.vellelin.beta.extra.AUTOPLAY_INTENT");
                            try {
                                if (autoplayIntent != null)
                                    autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }


                        // Read counted before removing the key from pendingDownloads; removing first
                        // would make isPendingDownload false and skip the activeDownloads
                        // decrement.
                        boolean counted = isCurrent || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Example: two downloads queued give activeDownloads 2; the first finish
                        // leaves 1 and the service stays in the foreground; the second gives 0,
                        // which starts a save if changed and removes the notification.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;


                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // Delegates other caches updating to the updaterService.

                    if (!isCurrent) {

                        // path is needed to mark item as downloaded.

                        String path = intent.getStringExtra("com.vellelin.beta.extra.TO_PATH");

                        // Downloads for another cache file are passed on to AudioCacheUpdater with
                        // all original extras plus the file, key and path; its result returns to
                        // AudioCacheUpdaterReceiver, where a still-pending key is counted down.
                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {


                            Context appContext = getApplicationContext();
                            Intent updaterIntent = new Intent("com.vellelin.beta.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext, AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.vellelin.beta.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra(EXTRA_KEY, key);
                            updaterIntent.putExtra("com.vellelin.beta.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            }


            if ("com.vellelin.beta.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {
                    // Both default to 0 when the downloader leaves them out.
                    long bytesRead = intent.getLongExtra("com.vellelin.beta.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.vellelin.beta.extra.TOTAL_BYTES", 0);
                    // show only the file name part of the path.
                    String path = intent.getStringExtra("com.vellelin.beta.extra.TO_PATH");
                    String displayName = "";

                    if (path != null) {
                        // Keeps only the part after the last separator, trying '/' first and then
                        // '\'; example: "a/b/song.mp3" gives "song.mp3", and "song.mp3" with no
                        // separator stays whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0)
                            index = path.lastIndexOf('\\');
                        if (index >= 0)
                            displayName = path.substring(index + 1);
                        else
                            displayName = path;

                    }

                    // Reuses the shared builder, so title, icon and ongoing flag come from
                    // buildDownloadNotification.
                    Notification notification = buildDownloadNotification()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) bytesRead, false)
                            .build();

                    // Same id as startForeground in queueDownload, so progress updates replace the
                    // foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.vellelin.beta.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {



                    // Marks the item cancelled even when it is not counted, so the map reflects
                    // the cancel.
                    cacheMap.setState(key, CacheItem.State.CANCELLED);



                    // counted only for current, or pending.

                    boolean counted = isCurrent || isPendingDownload(key);

                    if (counted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }


                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;


                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }

            if ("com.vellelin.beta.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {
                    // The ERROR state is set before broadcasting, so statusListener reports it
                    // first.
                    cacheMap.setState(key, CacheItem.State.ERROR);


                    String error = intent.getStringExtra("com.vellelin.beta.extra.ERROR_MESSAGE");

                    // Uses the downloader's message when one is given, otherwise the generic error
                    // broadcast with an empty FILE extra.
                    if (error != null && error.length() > 0) {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_ERROR);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.vellelin.beta.extra.ERROR_MESSAGE", error);
                        localBroadcastManager.sendBroadcast(bintent);
                    }
                    else
                        broadcastError();


                    // counted only for current, or pending.

                    boolean counted = isCurrent || isPendingDownload(key);

                    if (counted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }


                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;


                            saveIfChanged();
                            stopForeground(true);
                        }
                    }



                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that belong to another cache file; a
     * key still pending here lowers activeDownloads, since the DOWNLOADED branch skips that for
     * keys the active map does not track.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vellelin.beta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.vellelin.beta.extra.PATH");

                    // Autoplay is triggered here for downloads that went through the updater, the
                    // same way the downloader receiver does it.
                    boolean autoplay = intent.getBooleanExtra("com.vellelin.beta.extra.AUTOPLAY", false);
                    if (autoplay) {

                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.vellelin.beta.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null)
                                autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }

                    // Keys not pending here were counted elsewhere, so only the DOWNLOADED
                    // broadcast is sent for them.
                    if (isPendingDownload(key)) {


                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }


                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }


                    }
                    else
                        broadcastDownloaded(key, path);

                }
            }

            if ("com.vellelin.beta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    // Only pending keys lower the count; otherwise a cancel from the updater
                    // changes nothing here.
                    if (isPendingDownload(key)) {



                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }


                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;


                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.vellelin.beta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    // Only pending keys lower the count; no error broadcast is sent for an updater
                    // failure.
                    if (isPendingDownload(key)) {


                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }


                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;


                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {



        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26+, where a notification without a channel is
        // not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);

            // Low importance with no badge, lights or vibration, and hidden on the lock screen, so
            // progress updates stay quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }


        // EMPTY is a shared map and is replaced so this service never writes into it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);


        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls it after
        // unregistering, so none is registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellelin.beta.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.vellelin.beta.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.vellelin.beta.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.vellelin.beta.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.vellelin.beta.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);


        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellelin.beta.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.vellelin.beta.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.vellelin.beta.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration starts with no save in flight, so startSaving accepts any
                // file.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellelin.beta.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.vellelin.beta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.vellelin.beta.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.vellelin.beta.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // listen for audio cache updating broadcasts.

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellelin.beta.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.vellelin.beta.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.vellelin.beta.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }


    }



    /**
     * An intent with an action other than START is dispatched to the matching method; START itself
     * only keeps the service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {


            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Example: an empty EXTRA_FILENAME with currentFilename "main" saves "main"; if
                // both are empty, startSaving ignores the request.
                if (filename == null || filename.length() == 0)
                    if (this.currentFilename != null && this.currentFilename.length() > 0)
                        filename = this.currentFilename;

                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || this.hasUnsavedChanges())
                    this.requestSave(filename);

            } else if (action.equals(ACTION_LOAD_CACHE)) {


                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename == null || filename.length() == 0)
                    if (this.currentFilename != null && this.currentFilename.length() > 0)
                        filename = this.currentFilename;

                // An empty name is ignored by startLoading.
                this.startLoading(filename);

            }
            else if (action.equals(ACTION_SET_ITEM)) {
            }

            else if (action.equals(ACTION_DOWNLOAD)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra("com.vellelin.beta.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.vellelin.beta.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.vellelin.beta.extra.AUTOPLAY_INTENT");
                this.queueDownload(key, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals(ACTION_DELETE)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                this.deleteCachedFile(key);
            }


        }


        // Not restarted with a null intent after being killed.
        return START_NOT_STICKY;
    }



    /**
     * Persists a "notfound_" flag per file in the private "AudioCacheService" preferences; apply
     * writes it in the background, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;


        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;


        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * The name must be non-null; files flagged by markNotFound and the current file are skipped,
     * otherwise the loader runs with the merge flag and the loader receiver folds the result into
     * the active cache.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
            if (!notFound && !filename.equals(currentFilename)) {

                // call cache loader service

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.vellelin.beta.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    /**
     * Saves under currentFilename only when something changed since the last successful save; an
     * empty currentFilename makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            this.startSaving(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Saves whether or not anything changed, unlike saveIfChanged.
     */
    private void requestSave(String filename) {
        this.startSaving(filename, this.cacheMap);
    }

    /**
     * Skips empty names, a null map and a file already being saved; the map is put in the static
     * registry so the saver can fetch it by file name.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {


        if (filename != null && filename.length() > 0
            && cacheMap != null && !filename.equals(this.savingFilename)) {

            // call cache saver service

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // pass map directly to the service ...
            putCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            // Captured before the saver starts, so changes made while it runs stay newer than
            // lastSavedTime.
            savingTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26+ and startService below.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips empty names and a file already loading; loadingFilename is set before the service
     * starts so a second request for that file is refused.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {

            // call cache loader service

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * A null map removes the entry; empty names are ignored and the registry is created on first
     * use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps != null) {
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for empty names, before any map is registered, or when the name is absent.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * A missing map starts empty (with merge set, the map now active goes on under the new name)
     * and a load is requested; an existing map is reused, and with merge set it takes in the
     * entries of the map now active.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Without merge a fresh empty map is started; with merge the active map goes on under
            // the new name, keeping its entries.
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);

            // The empty or carried-over map is registered first, so the loader's result finds it
            // and switchCache reuses it then.
            startLoading(filename);

        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;

            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so later downloads are tagged with the new file.
        currentFilename = filename;
    }


    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra("com.vellelin.beta.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra("com.vellelin.beta.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellelin.beta.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellelin.beta.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.vellelin.beta.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    /**
     * The name must be non-null. Selecting the current file does nothing. With a named current
     * file, its map is stored and saved, then the new file gets its own map. With no current name,
     * the unnamed map carries over to the new file through a merge.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {

                if (filename.equals(currentFilename))
                    return;

                if (currentFilename != null && currentFilename.length() > 0) {

                    // Stored before requestSave so the registry and the saver see the map being
                    // left.
                    putCacheMap(currentFilename, cacheMap);   // store old map ...
                    requestSave(currentFilename);

                }
                else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Compares timestamps in milliseconds; equal values count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * ArraySet ignores a key that is already present.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(filename);
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Queues without overwrite or autoplay and returns queueDownload's result.
     */
    public final boolean downloadFile(String key) {
        return this.queueDownload(key, false, false, null);
    }

    private NotificationCompat.Builder buildDownloadNotification() {
        // Built once with the fixed title, icon and flags; callers only set text and progress.
        if (notificationBuilder == null) {
            Context context = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already cached with an existing file, or now
     * queued; false for an empty key, no map, or caching disabled.
     */
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key))
            return true;

        if (cacheMap != null && key != null && key.length() > 0) {

            // With overwrite false, an existing file short-circuits the download; with overwrite
            // true the download always starts.
            if (!overwrite && cacheMap.contains(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    // Resets the item to READY so listeners see it as available.
                    cacheMap.setState(key, CacheItem.State.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra("com.vellelin.beta.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // Checked after the cache hit, so files already cached are reported even when caching
            // is disabled.
            if (!CacheSettings.isCacheEnabled())
                return false;

            // Only a download actually started is counted, since only it produces a finished
            // broadcast to lower the count again.
            Notification notification = buildDownloadNotification()
                    .setContentText("")
                    .build();
            activeDownloads++;
            // Started for each download with the same id, so repeated calls replace one
            // notification.
            startForeground(R.id.audio_download_notification, notification);

            cacheMap.setState(key, CacheItem.State.QUEUED);

            // Just queue, the file should be downloaded by the background service.

            File directory = new File(cacheMap.getDirectory());
            // Creates the cache directory and any missing parents before the path is generated.
            directory.mkdirs();

            // The generated path is stored before the intent is built, and the intent reads it
            // back from the map.
            String path = cacheMap.generatePath(key);
            cacheMap.setPath(key, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra("com.vellelin.beta.extra.TO_PATH", cacheMap.getPath(key));

            intent.putExtra("com.vellelin.beta.extra.ACCEPT_HEADER", "audio/*");

            intent.putExtra("com.vellelin.beta.extra.AUTOPLAY", autoplay);
            // Lets the receivers compute isCurrent; a download whose cache was switched away is
            // routed to AudioCacheUpdater when it finishes.
            intent.putExtra("com.vellelin.beta.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.vellelin.beta.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.vellelin.beta.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The existing-file check above already ran, so the downloader is told not to
            // overwrite.
            intent.putExtra("com.vellelin.beta.extra.OVERWRITE", false); // already checked.

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Responses typed text/html are listed as unacceptable to the downloader.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.vellelin.beta.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(intent);


            // Added after the download starts, so a repeat queueDownload for the same key returns
            // true without starting another.
            addPendingDownload(key);

            return true;
        }
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items; the outcome returns as a downloader CANCELLED
     * broadcast, which lowers the count.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.State state = cacheMap.getState(key);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {

                Intent intent = new Intent("com.vellelin.beta.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.vellelin.beta.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("com.vellelin.beta.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns true once the key is in the map, even if the file is then deleted in the background
     * or the path is empty; false for an empty key, no map, caching disabled, or an unknown key.
     */
    public final boolean deleteCachedFile(String key) {

        if (this.cacheMap != null && key != null && key.length() > 0) {
            if (!CacheSettings.isCacheEnabled())
                return false;

            if (!this.cacheMap.contains(key))
                return false;

            final String path = this.cacheMap.getPath(key);
            if (path != null && !path.isEmpty()) {
                // The file is deleted in the background; only on success is the flag reset and
                // DELETED broadcast, otherwise an error message naming the path is sent.
                if (new File(path).exists())
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setState(key, CacheItem.State.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                else {
                    // A missing file needs no delete, so only the flag and state are reset, and no
                    // broadcast is sent.
                    cacheMap.setDownloaded(key, false);
                    this.cacheMap.setState(key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    // simple public getters

    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty when no map exists.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Uses isTracked, while hasCacheEntry below uses contains; the two answer different questions
     * about the map.
     */
    public final boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        return false;
    }

    public final boolean hasCacheEntry(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    public final void setDownloadedFlag(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    public final void setCacheLength(String key, int length) {
        if (cacheMap != null)
            cacheMap.setLength(key, length);
    }

    public final void setCacheState(String key, CacheItem.State state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    /**
     * Returns "" when no map exists.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }


    // overriden events

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no broadcast arriving afterwards touches this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set; startSaving registers the map under currentFilename
        // for the saver.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Second receiver of status changes; statusListener calls it only when it is non-null.
     */
    private AudioLoader.Listener listener;

}
