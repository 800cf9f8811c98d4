/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loads go through loadPlaylist and a Playlist.Loader, expansions build a new playlist
 * from four string-array resources with a Playlist.PlaylistExpander, and saves go through
 * savePlaylist. The resulting playlist is kept in a static field shared by every instance, and
 * each status change goes through setStatus, which updates both the status field and a private
 * SharedPreferences entry that getStatus reads. A cancel intent is handled in onStartCommand on
 * the main thread, so it can flag a loader or expander that is running on the worker thread.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472455_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names all share the prefix from getActionPrefix, so senders and
     * receivers must match the full concatenated string.
     */
    private static final String ACTION_LOAD = Audio472455_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = Audio472455_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = Audio472455_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = Audio472455_PlaylistManager.getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = Audio472455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = Audio472455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = Audio472455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = Audio472455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = Audio472455_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    /**
     * Package-visible, unlike most of the extras, so other code in the package can put it into
     * intents or read it from broadcasts.
     */
    static final String EXTRA_FILENAME = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * createLoadIntent always puts 0 here, which turns off the staleness check in loadPlaylist; if
     * the extra is absent, onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives a single service instance: loads and expansions write it,
     * while expansions and saves read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // Preferences:
    private static final String PREFS_NAME = "com.example.michaeljacksonofflinealbums.Audio472455.PlaylistManager";
    // * STATUS -- status of object
    private static final String PREF_STATUS = "STATUS"; // PREF

    /**
     * Returns the status persisted by setStatus, or UNKNOWN when nothing has been stored yet; the
     * stored string must be the name of a PlaylistStatus constant for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call from any instance of the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.example.michaeljacksonofflinealbums.Audio472455.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio472455_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Builds a LOAD request with a max age of 0, so a playlist loaded through this intent is never
     * rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio472455_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public Audio472455_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio472455_PlaylistManager");
    }

    /**
     * onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel takes
     * effect at once instead of waiting in the queue. The cancel intent is still passed to super
     * and queued, but onHandleIntent ignores it. stopSelf leads to onDestroy, which cancels again
     * anything that is still pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; loads started through
                // createLoadIntent always carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading entirely and reports ERROR_LOADING with
                // an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAge);
                    // The cancel check comes after loadPlaylist returns, so a cancellation wins
                    // even if a playlist was loaded; the static playlist is then left unchanged.
                    if (this.cancelled ||
                            this.loader != null && this.loader.isCancelled() ||
                            this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // A null result here means loadPlaylist already set STALE, NOT_FOUND or
                // ERROR_LOADING, and the not-loaded broadcast carries that status name.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent displayIntent = new Intent();
                        displayIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before sending, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        displayIntent.putExtra(EXTRA_FILENAME, filename);
                        displayIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                        this.broadcastManager.sendBroadcast(displayIntent);
                    }
                } else {
                    Intent displayIntent = new Intent();
                    displayIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    displayIntent.putExtra(EXTRA_STATUS, status.name());
                    displayIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(displayIntent);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on the static current playlist, so an earlier load must have
                    // set it; if it is null, the outer else reports ERROR_EXPANDING with no
                    // filename or id.
                    Playlist playlist = getCurrentPlaylist();
                    String origID = null;
                    Playlist expanded = null;
                    if (playlist != null) {
                        origID = playlist.id;
                        Resources resources = this.getResources();
                        // Each resource id defaults to 0 when its extra is absent, so the caller
                        // must supply all four.
                        int filesResID
                                = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResID
                                = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descrResID
                                = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResID
                                = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // The flag is ignored for an empty filename. A null filename passes this
                        // test, but savePlaylist rejects it and reports ERROR_SAVING.
                        boolean saveAfterExpanding
                                = !"".equals(filename)
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                        // A cancel that arrived before expansion started is reported with the
                        // original playlist id.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlist.id);
                            return;
                        } else if (playlist != null) {
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.title);
                                if (this.expander != null) {
                                    final String[] files
                                            = resources.getStringArray(filesResID);
                                    final String[] titles
                                            = resources.getStringArray(titlesResID);
                                    final String[] descriptions
                                            = resources.getStringArray(descrResID);
                                    final String[] trackTypes
                                            = resources.getStringArray(trackTypesResID);
                                    // Copying the dates and the current item index onto the
                                    // expander keeps the expanded playlist's metadata and position
                                    // the same as the original's.
                                    this.expander.creationDate = playlist.creationDate;
                                    this.expander.loadDate = playlist.loadDate;
                                    this.expander.saveDate = playlist.saveDate;
                                    this.expander.currentItemNdx = playlist.currentItemNdx;

                                    // The four arrays are passed in parallel to addTracks, and
                                    // build returns a new playlist rather than changing the
                                    // original.
                                    expanded = this.expander.addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                        // onStartCommand may cancel the expander while addTracks is running, so
                        // the result is checked before it is published.
                        if (this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, origID);
                            return;
                        }
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, the broadcast and the static field all get the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent displayIntent = new Intent();
                                displayIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                displayIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcastManager.sendBroadcast(displayIntent);
                            }
                            // When this save runs, the status moves from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, origID);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        this.setStatus(PlaylistStatus.SAVING);
                        // Saves the static current playlist; if it is null or the filename is
                        // missing or empty, savePlaylist reports ERROR_SAVING.
                        this.savePlaylist(
                                Audio472455_PlaylistManager.getCurrentPlaylist(),
                                intent.getStringExtra(EXTRA_FILENAME));
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancellation is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in onHandleIntent and its helpers goes through this manager, so it must
        // be set before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist stores its own Loader in this.loader, so during SAVING the loader is the
        // one writing the file.
        if (this.status != PlaylistStatus.SAVING) {
            // Unless a save is in progress, cancel a loader that is still pending or running
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the header says the file is stale, cancelled or failed, or on I/O error;
     * the cause is left only in status (a cancel leaves it to the caller).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // A new Loader is created for each call and kept in a field so that onStartCommand and
        // onDestroy can cancel it.
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long nowTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() &&
                        !this.loader.hasFailed()) {
                    // Example: with maxAge at one day (86,400,000 ms) and a timestamp two days
                    // old, the age is 172,800,000, which exceeds maxAge, so the status becomes
                    // STALE and null is returned. A timestamp in the future gives a negative age
                    // and is also stale, and a maxAge of 0 skips the check.
                    long ageMilliSecs = nowTime - this.loader.timestamp;
                    if (maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // the static field and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playList, String filename) {
        if (playList != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The Loader wraps the playlist so it can be saved, and it replaces any loader from an
            // earlier load.
            this.loader = new Playlist.Loader(playList);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                Intent displayIntent = new Intent();
                displayIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                displayIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(displayIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is current before any
     * broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included so receivers can tell which operation failed; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent displayIntent = new Intent();
        displayIntent.setAction(BROADCAST_ACTION_ERROR);
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            displayIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            displayIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(displayIntent);
    }
}
