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
 * Runs load, expand and save one intent at a time on a worker thread. It reports results through
 * local broadcasts and persists the last status in shared preferences.
 */
public class Audio472461_PlaylistManager extends IntentService {

    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager";

    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;

    /**
     * Used for both loading and saving the playlist.
     */
    private volatile Playlist.Loader store;

    /**
     * Used for expanding the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Get Action command for loading playlist
     *
     * @param context Current application context
     * @param filename Filename to be loaded
     * @return The action command
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // The value 0 means "no age limit" in loadPlaylist, so this load never reports STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Loads the playlist from the file with the given name.
     *
     * @param filename The name of the playlist file.
     * @param maxAgeMillisecs The maximum age, in milliseconds, beyond which the file will
     *                        considered stale
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.Loader();
        if (store == null) {
            return playlist;
        }

        long startTimestamp = System.currentTimeMillis();

        try {
            store.load(this, filename);
            if (store.isCancelled() || store.hasFailed()) {
                // A failure is reported as ERROR_LOADING; a cancel is left to the caller.
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // A negative difference means the saved time is later than now, for example after the
            // clock was changed. It is treated as stale along with files older than
            // maxAgeMillisecs.
            long differenceMillisecs = startTimestamp - store.timestamp;
            // A max age of 0 or less disables the staleness check. createLoadIntent passes 0, so
            // its loads always accept the file whatever its age. An intent without the extra falls
            // back to 86400000 ms, which is one day.
            if (maxAgeMillisecs > 0) {
                if (differenceMillisecs < 0 || differenceMillisecs > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads a playlist operation status from shared preferences.
     *
     * @param context The current context for the shared preferences.
     * @return The playlist operation status read, UNKNOWN if shared preferences were
     * empty.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(STATUS)) {
                // The stored name must match a PlaylistStatus constant. Otherwise valueOf throws
                // IllegalArgumentException, for example after a constant is renamed.
                newStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return newStatus;
    }

    public static String getActionPrefix() {
        return "com.example.michaeljacksonofflinealbums.Audio472461.PlaylistManager.";
    }

    /**
     * Set a new currently loaded playlist.
     *
     * @param playlist The new current playlist value
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist as.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // playlist can be null, if expanding a playlist failed.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.Loader(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Send a message that the playlist was saved.
            final Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notifyIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the playlist operation status.
     *
     * @param newStatus The new playlist operation status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is kept in two places. The field feeds this instance's broadcasts, and the
        // preference lets the static isLoading/isExpanding checks see it from other components.
        // commit() writes synchronously, so the value is stored before any broadcast that follows.
        status = newStatus;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error by populating an intent and calling sendBroadcast().
     *
     * @param filename Filename or null. Filename if there is one.
     * @param playlistId Playlist id or null. Playlist Id if there is one.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Returns the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if a playlist expansion operation is in progress.
     *
     * @param context The current context.
     * @return True if an expansion operation is in progress,
     * false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus newStatus = readStatus(context);
        return newStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist load or expansion operation is in progress.
     *
     * @param context The current context.
     * @return True if a load or expansion operation is in progress,
     * false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus newStatus = readStatus(context);
        return newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist save or expansion operation is in progress.
     *
     * @param context The current context.
     * @return True if a save or expanding operation is in progress,
     * false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus newStatus = readStatus(context);
        return newStatus == PlaylistStatus.SAVING || newStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish when the service is destroyed. Only a load or an
        // expansion is marked cancelled, so a partly written playlist file is not abandoned by
        // this path.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.Loader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns, before the null check. A
                // cancelled load is therefore reported as an error broadcast with
                // CANCELLED_LOADING, and never as PLAYLIST_NOT_LOADED.
                if (cancelRequested || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist here covers several cases: a stale file, a missing file, a read
                // error, or a failed loader. The status extra, already saved by setStatus, tells
                // receivers which case happened.
                if (playlist == null)  {
                    final Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_STATUS, status.name());
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifyIntent);

                } else {
                    // Notify that the playlist is loaded
                    if (playlist != null) {
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on the playlist already in memory, so a load must have
                // succeeded earlier in this process. Otherwise ERROR_EXPANDING is reported with no
                // filename or id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // A resource id of 0 is never a valid resource, so getStringArray throws if any of
                // these extras is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default action is not to save a playlist
                // that is read from the intent
                boolean saveAfterExpanding = false;
                // A null filename passes this check, so a save requested with no filename reaches
                // savePlaylist. There it is reported as ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                }

                if (cancelRequested) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] newFiles = resources.getStringArray(filesResId);
                                String[] newTitles = resources.getStringArray(titlesResId);
                                String[] newDescriptions = resources.getStringArray(descriptionsResId);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResId);

                                // Playback position and modes are copied from the old playlist so
                                // that expanding does not reset where the user is.
                                expander.trackIndex = oldPlaylist.trackIndex;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.shuffle = oldPlaylist.shuffle;
                                expander.position = oldPlaylist.position;
                                playlist = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // expander can still hold the instance from an earlier expansion, or be set by
                // onStartCommand. A cancel that arrives during building discards the result.
                if (expander != null && expander.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist is passed here, and currentPlaylist is switched to it
                    // just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Send a message that the playlist was expanded.
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                    // Saving happens only after the expanded broadcast, so listeners learn about
                    // the new playlist even if the save then fails.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // save current playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // ignore
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent, because the worker thread
            // handles intents one at a time. A cancel queued there would only run after the load
            // or expand it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be running on the worker
                // thread. That is why cancelRequested, store and expander are volatile: the worker
                // sees these writes between its steps.
                cancelRequested = true;
                if (store != null) {
                    store.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        // Calling super keeps the intent queued even after ACTION_CANCEL. onHandleIntent then
        // reaches the CANCEL branch and does nothing, so the cancellation effect comes only from
        // the flags set here.
        return super.onStartCommand(intent, flags, startId);
    }
}
