/*
 * Keeps one in-memory audio cache map for the selected cache file and coordinates the helper
 * services that load, save, download into and update cache files. Requests arrive through
 * onStartCommand or, once a caller is bound through LocalBinder, through the AudioCacheController
 * methods. Work is handed to AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater by intents, and their results come back as local broadcasts to four inner
 * receivers. Those receivers update the map in use, the download queue and the active-download
 * count, then re-announce outcomes as AudioCache broadcasts. The service stays in the foreground
 * while downloads it started are unfinished, and saves the map, if changed, once that count
 * returns to zero.
 */
package com.draderen.michaeljacksonofflinealbums;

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
 * Service lifecycle callbacks and LocalBroadcastManager deliveries to the inner receivers both run
 * on the main thread, so the receivers never interleave with onCreate, onStartCommand or
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    //----------------------------------------------------------------------------------------
    // Loader receiver
    //----------------------------------------------------------------------------------------
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file a loadCache request is waiting on, or empty. It filters loader results so
     * that only the outstanding normal load is reported, and it blocks a second load of the same
     * file; merge-and-delete loads never set it. It starts null and is set to empty when the
     * receiver is registered in onCreate.
     */
    private String loadingFilename;
    /**
     * Handles results from AudioCacheLoader. The MERGE_AND_DELETE extra of each result decides
     * whether the loaded file is folded into the map in use or replaces it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDeleteFile =
                        intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.MERGE_AND_DELETE", false);
                    // A merge load is announced as loaded only when doMergeAndDeleteFile finds a
                    // registered map for the file; otherwise nothing is broadcast.
                    if (mergeAndDeleteFile) {
                        if (doMergeAndDeleteFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Loads for a file that is no longer current are dropped. For the current
                        // file, the map registered under its name takes over and the map in use is
                        // merged into it, keeping changes made while the load ran. If no map is
                        // registered, switchCache installs an empty one and asks for a reload,
                        // which loadCache skips while loadingFilename still names this file.
                        switchCache(filename, true);

                        // Clear the pending load request for this file
                        if (filename.equals(pendingFilename)) pendingFilename = "";

                        // Marks the loaded result as changed, so a later saveCurrentCache writes
                        // it even if nothing was downloaded; for example lastSaveTime 500 and now
                        // 900 makes hasUnsavedChanges true.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared only after switchCache; clearing it first would let the
                        // loadCache call inside switchCache start a second load of the same file
                        // when no map is registered.
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
                // Cancellations count only for the outstanding normal load; a cancelled merge load
                // or a stale file name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
                boolean mergeAndDeleteFile =
                    intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.MERGE_AND_DELETE", false);
                if (mergeAndDeleteFile) {
                    // A merge source that does not exist is remembered in preferences, so later
                    // mergeAndDelete calls for it do not start the loader. No broadcast is sent
                    // for it.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // For a normal load, a missing file is reported as a generic error only when
                    // it is the outstanding load, and the map in use is left as it was.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
                boolean mergeAndDeleteFile =
                    intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are silent and leave loadingFilename untouched.
                if (!mergeAndDeleteFile && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // Saver receiver
    //----------------------------------------------------------------------------------------
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the running save writes, or empty. It keeps startSaving from starting a
     * second save of the same file and lets the saver receiver ignore results for other files. A
     * save for a different file replaces it, after which the earlier file's result no longer
     * matches.
     */
    private String savingFilename;
    /**
     * Handles results from AudioCacheSaver. Each outcome that matches savingFilename frees the
     * save slot and then starts the load left in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.michaeljacksonofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Moving lastSaveTime to the time the save started makes hasUnsavedChanges()
                    // false, except for status changes made since then, which this save may lack.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    // Perform pending load request, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache clears pendingFilename itself when it starts that same file;
                        // the assignment below also clears it when loadCache declines because the
                        // file is already loading.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.michaeljacksonofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is not moved on cancel, so hasUnsavedChanges keeps its value
                    // and the next saveCurrentCache tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Perform pending load request, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.michaeljacksonofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Handled like a cancel apart from the broadcast: the unsaved state is kept,
                    // and the error carries no file name.
                    broadcastError();
                    savingFilename = "";

                    // Perform pending load request, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // Updater receiver
    //----------------------------------------------------------------------------------------
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles results from AudioCacheUpdater, which receives downloads that finished for a cache
     * file other than the current one. A result releases a download hold only if its key is still
     * queued; when the downloader receiver has already released it, the result is only
     * re-announced.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.michaeljacksonofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.PATH");

                    // If autoplay requested, send autoplay intent
                    boolean autoplayRequested =
                        intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.AUTOPLAY", false);
                    // A canceled PendingIntent is ignored, since there is nothing left to start.
                    if (autoplayRequested) {
                        final PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.example.michaeljacksonofflinealbums.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Example: a download started under file A finishes after selectCache switched
                    // to B, and B's map has no entry for the URI. The downloader receiver leaves
                    // it queued and forwards it to the updater, so it is dequeued and counted down
                    // here. Had B's map held the URI, it would already be dequeued and only the
                    // broadcast below would run.
                    if (isQueued(key)) {
                        // Remove from the queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // Broadcast downloaded
                        broadcastDownloaded(key, path);
                        // Each queued download holds one count taken in downloadAudio. At zero the
                        // count is clamped against going negative, the map in use is saved if it
                        // changed, and the foreground notification is removed.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.michaeljacksonofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error results only release the hold; this receiver sends no
                    // broadcast for them.
                    if (isQueued(key)) {
                        // Remove from the queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.michaeljacksonofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        // Remove from the queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // Downloader receiver
    //----------------------------------------------------------------------------------------
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader events. The AUDIO_CACHE_FILENAME extra, copied from currentFilename
     * when the download was started, tells whether the event belongs to the map in use; events for
     * another file are still applied when the current map has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename =
                intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.AUDIO_CACHE_FILENAME");
            // A missing extra gives null, which counts as not current.
            boolean isCurrentCache = (cacheFilename != null) && cacheFilename.equals(currentFilename);

            if ("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI");
                // Example: a download started under A, then selectCache switched to B. A
                // DOWNLOADING event naming A is applied only if B's map contains the URI.
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentCache || cache.contains(fromUri))) {

                    final String toPath = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH");

                    // Set status to DOWNLOADING and add to the queue
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The queue is a set, so a URI already added by downloadAudio stays a single
                    // entry; the hold count is not changed here.
                    addToQueue(fromUri);

                    // Broadcast downloading
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH");

                        // Set status to DOWNLOADED
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // If autoplay requested, send autoplay intent
                        boolean autoplayRequested =
                            intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.AUTOPLAY", false);
                        if (autoplayRequested) {
                            final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.michaeljacksonofflinealbums.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Remove from the queue
                        boolean knownDownload = isCurrentCache || isQueued(fromUri);
                        // knownDownload is read before this removal because afterwards isQueued
                        // would be false and the hold taken in downloadAudio would never be
                        // returned.
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // Broadcast downloaded
                        broadcastDownloaded(fromUri, toPath);

                        // A non-current event for a URI that was not queued changes no count, and
                        // a URI dequeued here is not counted down again when the updater reports
                        // it.
                        if (knownDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are also forwarded to AudioCacheUpdater,
                    // whether or not the map in use handled them above; the updater's result
                    // returns through the updater receiver.
                    if (!isCurrentCache) {
                        final String toPath = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH");
                        setDownloaded(cacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentCache || cache.contains(fromUri))) {
                    // Both byte counts default to 0 when the extra is missing.
                    final long progressBytes =
                        intent.getLongExtra("com.example.michaeljacksonofflinealbums.extra.PROGRESS_BYTES", 0);
                    final long totalBytes =
                        intent.getLongExtra("com.example.michaeljacksonofflinealbums.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH");

                    // Show only the file name of the target path
                    String displayName;
                    // Example: "dir/sub/song.mp3" shows "song.mp3"; a path with only backslashes
                    // is cut after the last one; a name with neither separator is shown whole.
                    if (toPath == null) {
                        displayName = "";
                    } else {
                        displayName = toPath;
                        int pos = displayName.lastIndexOf('/');
                        if (pos < 0)
                            pos = displayName.lastIndexOf('\\');
                        if (pos >= 0) {
                            displayName = displayName.substring(pos + 1);
                        }
                    }

                    // Update notification
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The byte counts are narrowed to int for the progress bar. Without
                    // TOTAL_BYTES this becomes setProgress(0, 0, false), which removes the bar so
                    // that only the file name shows.
                    Notification notification = builder.setContentText(displayName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Posting with the id used in startForeground replaces the foreground
                    // notification in place. The builder is shared, so this text stays until
                    // downloadAudio sets it empty for the next download, and the progress stays
                    // until the next update.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentCache || cache.contains(fromUri))) {
                    // Set status to CANCELLED
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Only current events or queued URIs release a hold, which keeps
                    // activeDownloads matched to the increments made in downloadAudio.
                    if (isCurrentCache || isQueued(fromUri)) {
                        // Remove from the queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentCache || cache.contains(fromUri))) {
                    // Set status to ERROR
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage =
                        intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded without a FILE extra; otherwise a generic
                    // ERROR with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentCache || isQueued(fromUri)) {
                        // Remove from the queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to the map in use in onCreate, switchCache and doMergeAndDeleteFile. Each status
     * change stamps lastChangeTime, the value hasUnsavedChanges compares, then re-announces the
     * change and passes it on to listener if one is set.
     */
    private AudioCacheController.StatusListener statusListener =
        new AudioCacheController.StatusListener() {
            @Override public void onStatusChanged(final String fromUri, final CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();

                // Broadcast local status change
                broadcastStatusChange(fromUri, status);

                // Call listener if not null
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        };

    /**
     * Optional second recipient of status changes; while null, only the broadcast is sent.
     */
    private AudioCacheController.StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads started by downloadAudio that have not yet reported done, cancelled or failed. It
     * is incremented only in downloadAudio and clamped at 0 when released.
     */
    private int activeDownloads;

    /**
     * Created lazily and set back to null whenever it empties, so null and empty mean the same to
     * isQueued.
     */
    private Set<String> queuedUrls;  // URLs being currently downloaded
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;  // For broadcasts within the app

    /**
     * Static, so registered maps outlive a single service instance within the process. The service
     * registers a map before starting the saver and reads the map registered for a file after a
     * load.
     */
    private static Map<String, AudioCacheMap> cacheMaps;  // File name -> cache map
    /**
     * Registers map under filename, or removes the entry when map is null; a null or empty name is
     * ignored and a later call replaces the earlier map for the same name.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Null for a null or empty name, before anything was registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the map in use under currentFilename only if a status change, load or merge happened
     * after the last successful save started; startSaving also declines while that file is already
     * being saved or when no file is current.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Static and touches only the preferences file named after this class, so it needs just a
     * context. The key is notfound_ followed by the file name, and apply writes it asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * One save per file name at a time: a request while savingFilename matches is dropped, not
     * queued.
     */
    private void startSaving(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
            !filename.equals(savingFilename)) {

            // Launch saver service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the file name, so the map is registered under it first and
            // stays registered after the save.
            putCacheMap(filename, map);
            intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the saver starts, so the SAVED handler can date the save from its
            // beginning.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current. A registered map is reused with this service's listeners attached,
     * optionally with the outgoing map merged into it; otherwise an empty map is installed and
     * registered at once, and a background load is requested whose LOADED result the loader
     * receiver handles.
     */
    private void switchCache(final String filename, boolean mergeIfExists) {
        AudioCacheMap newCache = getCacheMap(filename);

        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);

            // Load the cache file in the background
            loadCache(filename);
        } else {
            // Update listeners
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;

            // Optionally, merge the current cache into the new one
            if (mergeIfExists && cache != null && newCache != cache) {
                // The outgoing map's entries are merged into the incoming one; a null outgoing map
                // or the same object is not merged.
                newCache.merge(cache);
            }

            // Replace current cache
            cache = newCache;
        }

        // Remember which cache we are using
        currentFilename = filename;
    }

    /**
     * Folds the map in use into the map loaded from filename and then retires filename: the result
     * becomes the map in use under currentFilename, the file is deleted in the background, marked
     * not found and dropped from the registry. Returns false, changing nothing, for the current
     * file or when no map was registered for filename.
     */
    private boolean doMergeAndDeleteFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loadedCache = getCacheMap(filename);
            if (loadedCache != null) {
                loadedCache.deleteListener = deleteListener;
                loadedCache.statusListener = statusListener;
                if (loadedCache != cache && cache != null) {
                    loadedCache.merge(cache);
                }
                cache = loadedCache;
                // Registered under the current name, not the merged file's name, so a later save
                // of the current file writes the combined entries.
                putCacheMap(currentFilename, cache);

                // Delete the merged cache file in the background
                File file = getFileStreamPath(filename);
                final String absolutePath = file.getAbsolutePath();
                // getFileStreamPath resolves the name inside the app's files directory; the delete
                // callback ignores its result.
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(absolutePath);
                }
                // Marked even when the file was already absent, so later mergeAndDelete calls skip
                // this name.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                // On true the loader receiver stamps lastChangeTime and broadcasts LOADED for this
                // name.
                return true;
            }
        }
        return false;
    }

    /**
     * Name of the file the map in use belongs to; while empty, saves have no target.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to end. Each matching saver result starts and clears it,
     * and loadCache clears it when it starts that same file.
     */
    private String pendingFilename = "";
    /**
     * Milliseconds from System.currentTimeMillis. lastChangeTime is set by status changes, loads
     * and merges, saveStartTime when a save starts, and lastSaveTime only from saveStartTime on a
     * matching SAVED.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /**
     * True only after a status change that happened later than the start of the last successful
     * save. Both times start at 0, so a fresh service reports no changes.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * Called by a map when an entry's file deletion ends; a failure is sent as ERROR with the URI
     * and a message built from the unable_to_delete_file string and the path.
     */
    private AudioCacheMap.EntryDeleteListener deleteListener =
        new AudioCacheMap.EntryDeleteListener() {
        @Override public void onEntryDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else {
                String message =
                        getString(R.string.unable_to_delete_file,
                            path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Java runs field initializers in text order, so deleteListener above is already set here;
     * moving this line above it would hand the map a null listener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Built once and reused for every download notification on the audio_cache channel created in
     * onCreate; callers change text and progress on the shared builder before build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    /**
     * Writes the map in use under filename, whatever that name is, so SAVE_CACHE with another file
     * name saves the current entries under that name; any change check is left to the caller.
     */
    private void saveCacheFile(final String filename) {
        startSaving(filename, cache);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        // broadcastManager and notificationManager must exist before the receivers and
        // notifications below use them, and the static map directory is set before the map below
        // is replaced.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkChecker.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getAbsolutePath());

        // Notification channel required in Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; there a notification on an unregistered channel
            // is not shown, so this id must match the builder's audio_cache.
            int importance = NotificationManager.IMPORTANCE_LOW;

            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, so this replaces only a null map or the shared
        // EMPTY instance, then attaches the status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered once; onDestroy unregisters it and sets the
        // field back to null.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter =
                new IntentFilter("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter =
                new IntentFilter("com.example.michaeljacksonofflinealbums.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.michaeljacksonofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.michaeljacksonofflinealbums.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The name fields have no initializer and start null; they are set empty together
                // with the receiver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter =
                new IntentFilter("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter =
                new IntentFilter("com.example.michaeljacksonofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.michaeljacksonofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.michaeljacksonofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches on the intent action and returns at once; the heavy work runs in the helper
     * services started from the handlers.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.michaeljacksonofflinealbums.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.michaeljacksonofflinealbums.AudioCache.action.SAVE_CACHE")) {

            String filename= intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
            // Without a FILENAME extra the current file is used; with neither, nothing is saved.
            if (filename == null || filename.length() == 0)
                filename = currentFilename;
            if (filename != null && filename.length() > 0) {

                boolean onlyIfChanged =
                    intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED false saves unconditionally; true saves only when
                // hasUnsavedChanges.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCacheFile(filename);
                }
            }
        } else if (action.equals("com.example.michaeljacksonofflinealbums.AudioCache.action.LOAD_CACHE")) {

            // Same fallback as SAVE_CACHE; loadCache ignores the file if it is already loading.
            String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = currentFilename;
            if (filename != null && filename.length() > 0) {
                loadCache(filename);
            }
        } else if (action.equals("com.example.michaeljacksonofflinealbums.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.michaeljacksonofflinealbums.AudioCache.action.DOWNLOAD")) {
            final String fromUri =
                intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI");
            final boolean overwrite =
                intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.OVERWRITE", false);
            final boolean autoplay =
                intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.example.michaeljacksonofflinealbums.extra.AUTOPLAY_INTENT");
            // The return value is dropped; callers learn the outcome from the broadcasts.
            downloadAudio(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.michaeljacksonofflinealbums.AudioCache.action.DELETE")) {
            final String fromUri =
                intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI");
            deleteAudio(fromUri);
        }

        // If the process is killed, the service is not restarted until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The binder hands out this instance, so bound callers invoke the AudioCacheController methods
     * directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;  // ensure that onRebind() is also called
    }

    /**
     * Receivers are unregistered first, so results from helper services still running are no
     * longer handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFilename lets the final save below start even if a save of the same
            // file was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Final save if changed; the map stays in the static registry, where the saver can still
        // reach it after the service is gone.
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Listeners are detached so a map kept in the registry no longer calls into this destroyed
        // service; controller methods then see a null map and return their fallback values.
        cache = null;

        super.onDestroy();
    }

    // AudioCacheController

    final void loadCache(final String filename) {
        // Starts AudioCacheLoader for filename unless that exact file is already loading; the
        // result comes back to the loader receiver. Unlike saves, loads use startService rather
        // than a foreground start.
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
            // Load cache in the background
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME", filename);
            loadingFilename = filename;
            // Set before the start so the loader receiver can match the result.
            startService(loadIntent);

            // The pending load request for this file is now being served
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }
    @Override
    public final void setProgress(String fromUri, int percentComplete) {
        if (cache != null) cache.setProgress(fromUri, percentComplete);
    }
    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }
    @Override
    public final void setDownloaded(String fromUri, boolean success) {
        if (cache != null) cache.setDownloaded(fromUri, success);
    }

    /**
     * Returns true when the URI is already queued, already cached with its file present, or a new
     * download was started; false for an empty URI, no map or no network. overwrite only bypasses
     * the cache check, since the downloader is always told not to overwrite.
     */
    @Override
    public final boolean downloadAudio(final String fromUri, final boolean overwrite,
                                 final boolean autoplay, final PendingIntent autoplayIntent) {
        // A queued URI gets no second request and takes no second hold on activeDownloads.
        if (isQueued(fromUri)) return true;

        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cache record whose file is gone falls through to a fresh download.
                if (!overwrite && cache.isCached(fromUri)) {
                    final String toPath = cache.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }

                // Without network there is no download and no status change, and the caller gets
                // false.
                if (NetworkChecker.isAvailable()) {
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // The directory is created before the target path is chosen and recorded on
                    // the map, and the downloader receives that recorded path.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();

                    final String toPath = cache.createPath(fromUri);
                    cache.setPath(fromUri, toPath);

                    // The hold is taken only here, so that each one is given back by the
                    // downloader's terminal event.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    ++activeDownloads;
                    // Each download re-issues startForeground with the same id, which keeps a
                    // single notification and resets its text.
                    startForeground(R.id.audio_download_notification, notification);

                    // Launch downloader service
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.example.michaeljacksonofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.michaeljacksonofflinealbums.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the download and returns on every
                    // downloader event, so results reach the right map even if selectCache runs
                    // meanwhile.
                    intent.putExtra("com.example.michaeljacksonofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.example.michaeljacksonofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.example.michaeljacksonofflinealbums.extra.OVERWRITE", false);
                    // The downloader receives text/html as the one entry of its unacceptable-type
                    // list.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                        "com.example.michaeljacksonofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Queued after the start; the later DOWNLOADING event adds the same URI again
                    // without effect.
                    addToQueue(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shorthand with no overwrite and no autoplay.
     */
    public final boolean downloadAudio(final String fromUri) {
        return downloadAudio(fromUri, false, false, null);
    }

    /**
     * Only asks FileDownloader to cancel; queue, count and status change when the downloader
     * reports CANCELLED. URIs in any other status are left alone.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.example.michaeljacksonofflinealbums.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.michaeljacksonofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.michaeljacksonofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false for an empty URI, no map, no network or an uncached URI, and true otherwise,
     * including when the recorded path is empty and nothing changes. A missing file only resets
     * the record to not downloaded and READY.
     */
    @Override
    public final boolean deleteAudio(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkChecker.isAvailable()) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getPath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The file is removed on a background task. The cache record
                                // changes only after a successful delete, in the map that held
                                // it even if the service is gone by then, and a failure is
                                // broadcast with the path.
                                final AudioCacheMap itemCache = cache;
                                FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            // Update cache
                                            itemCache.setDownloaded(fromUri, false);
                                            itemCache.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            String message =
                                                getString(R.string.unable_to_delete_file,
                                                    path);
                                            broadcastErrorMessage(fromUri, message);
                                        }
                                    }
                                });
                                task.execute(path);
                                return true;
                            } else {
                                // Update cache record since file does not exist.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                return true;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * These queries answer from the map in use, with empty or false fallbacks once onDestroy has
     * cleared it.
     */
    @Override
    public final CacheItem getCacheItem(final String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Uses the same contains check by which the downloader receiver accepts events for other cache
     * files.
     */
    @Override
    public final boolean isReady(final String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Gives an empty string, not null, when no map is in use.
     */
    @Override
    public final String getFilePath(final String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    // File-specific operations

    @Override
    public final void mergeAndDelete(final String cacheFilename) {
        // Asks the loader to read another cache file for merging into the map in use; the result
        // goes to doMergeAndDeleteFile. Names marked not found and the current name are skipped.
        // loadingFilename is not touched, so this runs beside a normal load and each call starts
        // the loader again.
        if (cacheFilename.length() > 0) {
            boolean skip = false;
            if (cacheFilename.length() > 0) {

                SharedPreferences preferences = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (preferences != null)
                    skip = preferences.getBoolean("notfound_" + cacheFilename, false);
            }
            if (!skip && !cacheFilename.equals(currentFilename)) {
                // Load cache in the background
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME", cacheFilename);
                loadIntent.putExtra("com.example.michaeljacksonofflinealbums.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Switching away from a named file registers and saves the outgoing map without a change
     * check, then switches without merging. The first selection, when no name is current, switches
     * with merging, so the unnamed startup map joins a map already registered under the new name.
     */
    @Override
    public final void selectCache(final String cacheFilename) {
        if (cacheFilename.length() > 0) {
            // With no map in use, after onDestroy, nothing is saved and the switch still happens.
            if (cache != null) {
                if (cacheFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(cacheFilename, true);
                    return;
                }
                putCacheMap(currentFilename, cache);
                // Save old cache in the background
                saveCacheFile(currentFilename);
            }
            switchCache(cacheFilename, false);
        }
    }

    /**
     * All broadcast helpers below send local broadcasts with CATEGORY_DEFAULT, so they reach only
     * receivers in this process whose filters also list the default category.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when the failure carries no message.
     */
    final void broadcastError() {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // App-specific operations

    final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
        // Same ERROR action with the URI in FILE and a message; receivers can tell the variants
        // apart only by their extras.
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with a message but no FILE extra.
     */
    private void broadcastErrorMessage(final String errorMessage) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(final String fromUri,
                                         final CacheItem.Status status) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which Status.valueOf turns back into the constant.
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.STATUS", status.name());
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadAudio finds the file already present, and no
     * download starts.
     */
    private void broadcastAlreadyInCache(final String fromUri,
                                                      final String toPath) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri,
                                        final String toPath) {
        Intent intent =
            new Intent();
        intent.setAction("com.example.michaeljacksonofflinealbums.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.michaeljacksonofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands a download finished for a non-current cache file to AudioCacheUpdater. All extras of
     * the downloader event are copied first, then the file, key and path are set, overriding
     * copies under the same keys; nothing is sent unless all three are non-empty.
     */
    private void setDownloaded(final String cacheFilename, final String fromUri,
                                 final String toPath, Intent sourceIntent) {
        if (cacheFilename != null && cacheFilename.length() > 0 &&
            fromUri != null && fromUri.length() > 0 &&
            toPath != null && toPath.length() > 0) {

            Intent intent = new Intent(
                "com.example.michaeljacksonofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("com.example.michaeljacksonofflinealbums.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.example.michaeljacksonofflinealbums.extra.KEY", fromUri);
            intent.putExtra("com.example.michaeljacksonofflinealbums.extra.PATH", toPath);
            // Started as a foreground service like the saver; its result returns to the updater
            // receiver.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Low-level queue operations

    final boolean isQueued(final String fromUri) {
        // Handles a null queue and a null URI by answering false.
        return (queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri));
    }

    /**
     * ArraySet ignores duplicates, so adding the same URI twice leaves one entry.
     */
    private void addToQueue(final String fromUri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<String>();
        }
        queuedUrls.add(fromUri);
    }
}
