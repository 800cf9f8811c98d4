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
 * Provides a background service that loads, expands and saves playlists 
 * and reports the results through local broadcasts.
 */
public class Audio471013_PlaylistManager extends IntentService {

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * the loader or expander while the worker thread is using them.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static final String PACKAGE
            =  "com.draderen.michaeljacksonofflinealbums.Audio471013.PlaylistManager";
    /**
     * The preferences file shares the package string, so the status is visible to other components
     * through readStatus.
     */
    static final String PREFS = PACKAGE;
    static final String ACTION_PREFIX = PACKAGE + ".action.";
    private static final String CATEGORY_PREFIX = PACKAGE + ".";
    static final String BROADCAST_PREFIX = PACKAGE + ".broadcast.";
    private static final String EXTRA_PREFIX = "com.draderen.michaeljacksonofflinealbums.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private LocalBroadcastManager broadcastManager;

    /**
     * This is static so the playlist survives across service instances and can be reached from
     * getCurrentPlaylist without a service reference.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    /**
     * Creates an Intent that will be interpreted by the PlaylistManager 
     * service as a valid instruction to load the specified playlist 
     * filename, without any limit on the file's age. The playlist is 
     * loaded on the service's worker thread.
     * 
     * @param context the Context to use to create the Intent
     * @param playlistFilename the name of the file to load
     * @return the Intent
     */
    static Intent buildLoadIntent (Context context, String playlistFilename) {
        Intent intent = new Intent (ACTION_LOAD,
                null, context, Audio471013_PlaylistManager.class);
        intent.putExtra (
                EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 disables the staleness check in loadPlaylist. An intent with no value
        // at all gets one day in onHandleIntent.
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the specified playlist file. If the maximum age is positive 
     * and the file is older than that, no playlist is returned.
     */
    private Playlist loadPlaylist (String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.Loader ();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load duration does not count toward the
                // file's age.
                long now = System.currentTimeMillis ();
                loader.load (this, playlistFilename);
                if (loader.isCancelled () || loader.hasFailed ()) {
                    // Loading was interrupted or failed, so return null; a failure is reported
                    // as ERROR_LOADING, a cancel by the caller.
                    if (loader.hasFailed ()) {
                        setStatus (PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long fileAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
                        // Playlist is stale
                        setStatus (PlaylistStatus.STALE);
                        return null;
                    } else {
                        // Get the playlist
                        playlist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded (playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the indicated playlist data to the indicated filename.
     * 
     * @param p the playlist to save
     * @param filename the file to save the playlist to
     */
    private void savePlaylist (Playlist p, String filename) {
        // The status must be set before broadcastError, because the broadcast reads the status
        // field.
        if (p == null || filename == null || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        } else {
            setStatus (PlaylistStatus.SAVING);
        }
        loader = new Playlist.Loader (p);
        if (loader == null) {
            return;
        }
        try {
            loader.save (this, filename);
            setStatus (PlaylistStatus.SAVED);
            Intent localIntent = new Intent ();
            localIntent.setAction (BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory (Intent.CATEGORY_DEFAULT);
            localIntent.putExtra (EXTRA_FILENAME, filename);
            // The broadcast goes out only after the SAVED status is committed, so receivers that
            // call readStatus see SAVED.
            broadcastManager.sendBroadcast (localIntent);
        } catch (IOException e) {
            e.printStackTrace ();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * Returns the prefix shared by this service's action and broadcast names.
     * 
     * @return the prefix
     */
    public static String getPrefix () {
        return CATEGORY_PREFIX;
    }

    /**
     * Indicates if the specified playlist manager is busy, in which case
     * its assigned task should be completed before requesting another task.
     * 
     * @param context the ContextWrapper used to read saved preferences
     * @return true if busy, false if available for work
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the specified playlist manager is saving or expanding.
     * 
     * @param context the ContextWrapper used to read saved preferences
     * @return true if busy, false if available for work
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the specified playlist manager is expanding a playlist.
     * 
     * @param context the ContextWrapper used to read saved preferences
     * @return true if busy, false if available for work
     */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the current PlaylistStatus, which can be UNKNOWN.
     * 
     * @param context the ContextWrapper used to read saved preferences
     * @return the current PlaylistStatus
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences (PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains ("STATUS")) {
            // valueOf throws if the stored string is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
        }
        return status;
    }

    /**
     * Saves the indicated PlaylistStatus into the current service preferences
     * so that other components can use it to test if this service is currently
     * active or not.
     * 
     * @param status the PlaylistStatus to set
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences (PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString ("STATUS", status.name ());
                // commit writes synchronously, so the status is in preferences before any
                // broadcast that follows.
                editor.commit ();
            }
        }
    }

    /**
     * Sends a local broadcast reporting the specified playlist filename 
     * and the PlaylistManager's current status.
     * 
     * @param filename the filename to include, or null to omit
     * @param playlistId the playlistId to include, or null to omit
     */
    private void broadcastError (String filename, String playlistId) {
        Intent localIntent = new Intent ();
        localIntent.setAction (BROADCAST_ERROR);
        localIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // status must be non-null here. The constructor sets it to UNKNOWN so that this line
        // cannot fail.
        localIntent.putExtra (EXTRA_STATUS, status.name ());
        if (filename != null) {
            localIntent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast (localIntent);
    }

    /**
     * Returns the current playlist, or null if it has not
     * yet been loaded (or some other problem loading it occurred)
     * 
     * @return the current Playlist, or null if unavailable/unknown
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Set the current playlist to the one provided.
     * 
     * @param playlist the playlist to use
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates the PlaylistManager service.
     */
    public Audio471013_PlaylistManager () {
        super ("Audio471013_PlaylistManager");

        // Initialize status
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    /**
     * Abandons any task still in progress, except saving.
     */
    @Override
    public void onDestroy () {
        // A save in progress is allowed to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending () || loader.isRunning ())) {
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending () || expander.isRunning ())) {
            expander.cancel ();
        }
        super.onDestroy ();
    }

    /**
     * Handle field actions embedded in the Intent.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction ();
        if (ACTION_LOAD.equals (action)) {
            setStatus (PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra (
                    EXTRA_FILENAME);
            // When the extra is missing, the default is one day. buildLoadIntent always sends 0,
            // which means no limit.
            final long maxAgeMillisecs = intent.getLongExtra (
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist;
            if (playlistFilename == null || "".equals (playlistFilename)) {
                setStatus (PlaylistStatus.ERROR_LOADING);
                broadcastError (playlistFilename, null);
            } else {
                playlist = loadPlaylist (playlistFilename, maxAgeMillisecs);
                // A cancelled load reports an error instead of a result.
                if (cancelled || (loader != null && loader.isCancelled ())
                        || (expander != null && expander.isCancelled ()))  {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (playlistFilename, null);
                } else if (playlist != null) {
                    Intent localIntent = new Intent ();
                    localIntent.setAction (BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra (EXTRA_FILENAME, playlistFilename);
                    localIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast (localIntent);
                } else {
                    Intent localIntent = new Intent ();
                    localIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // status is the value loadPlaylist set, such as STALE or NOT_FOUND, so
                    // receivers can tell why the load failed.
                    localIntent.putExtra (EXTRA_STATUS, status.name ());
                    localIntent.putExtra (EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast (localIntent);
                }
            }
        } else if (ACTION_EXPAND.equals (action)) {
            setStatus (PlaylistStatus.EXPANDING);
            Resources res;
            boolean saveAfterExpanding = false;
            Playlist tracks = null;
            // Expanding requires a prior load or setCurrentPlaylist. Otherwise it reports
            // ERROR_EXPANDING with no id.
            final Playlist unexpanded = currentPlaylist;
            if (unexpanded == null) {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, null);
                return;
            }
            String playlistId = unexpanded.id;
            final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra (EXTRA_FILENAME);
            // A null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals (filename)) {
                saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A cancelled expansion reports an error.
            if (cancelled) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, unexpanded.id);
                return;
            } else if (unexpanded != null
                    && (res = getResources ()) != null) {
                expander = new Playlist.PlaylistExpander (
                        unexpanded.id, unexpanded.title);
                if (expander != null) {
                    // A resource id missing from the intent defaults to 0, which getStringArray
                    // rejects by throwing.
                    final String [] filesArray = res.getStringArray (filesResId);
                    final String [] titlesArray = res.getStringArray (titlesResId);
                    final String [] descriptionsArray = res.getStringArray (descriptionsResId);
                    final String [] trackTypesArray = res.getStringArray (trackTypesResId);
                    expander.description = unexpanded.description;
                    expander.creator = unexpanded.creator;
                    expander.category = unexpanded.category;
                    expander.version = unexpanded.version;
                    tracks = expander.addTracks (
                            filesArray,
                            titlesArray,
                            descriptionsArray,
                            trackTypesArray).build ();
                }
            }
            // This is checked after building, because onStartCommand can cancel the expander while
            // addTracks runs.
            if (expander != null && expander.isCancelled ()) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, playlistId);
                return;
            }
            if (tracks != null) {
                setStatus (PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded (tracks);
                if (tracks != null) {
                    Intent localIntent = new Intent ();
                    localIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast and
                    // before any save.
                    currentPlaylist = tracks;
                    localIntent.putExtra (EXTRA_PLAYLIST_ID, tracks.id);
                    broadcastManager.sendBroadcast (localIntent);
                }
                // If all is successful and flag set, also save
                if (saveAfterExpanding) {
                    savePlaylist (tracks, filename);
                }
            } else {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, playlistId);
            }
        } else if (ACTION_SAVE.equals (action)) {
            // SAVING is set here and again in savePlaylist. isSavingOrExpanding reports busy
            // during this time.
            setStatus (PlaylistStatus.SAVING);
            final String playlistFilename = intent.getStringExtra (
                    EXTRA_FILENAME);
            savePlaylist (currentPlaylist, playlistFilename);
        } else if (ACTION_CANCEL.equals (action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handle life-cycle limited actions that can be interpreted
     * without being assigned to worker threads.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction ();
            // Cancel runs here on the main thread because onHandleIntent would process it only
            // after the queued work had finished.
            if (ACTION_CANCEL.equals (action)) {
                // The flags must be set before stopSelf, so the worker sees the cancellation when
                // onDestroy runs.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel ();
                }
                // Force stopping
                stopSelf ();
            } 
        }
        return super.onStartCommand (intent, flags, startId);
    }

}
