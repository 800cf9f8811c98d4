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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio472452_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all share getActionPrefix(), so receivers can filter on one
	 * prefix. Changing the prefix changes every action string.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_LOAD = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "action.LOAD";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_EXPAND = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "action.EXPAND";
	
	private static final String BROADCAST_ERROR = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_SAVE = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "action.SAVE";
	
	private static final String ACTION_CANCEL = 
			Audio472452_PlaylistManager.getActionPrefix() 
			+ "action.CANCEL";
	
	private static final String EXTRA_STATUS = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILENAME = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = 
			"com.example.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFERENCES_KEY = 
			"com.example.michaeljacksonofflinealbums.Audio472452.PlaylistManager";
	
	private static final String PREFERENCE_STATUS = 
			"STATUS";
	
	/**
	 * One day. It applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 
			DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it outlives each service instance. Load stores into it, and expand and save read
	 * from it. Null until a load or expand succeeds.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.Loader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Kept in memory for broadcasts. setStatus also persists it, so other components can read it
	 * through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Once set it is never cleared. Every later intent handled by this instance is then treated as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Prepares a new intent that will be used to 
	 * load a particular playlist.
	 * 
	 * @param context  The context that will be used to 
	 *                 send the intent, and later receive 
	 *                 the result.
	 * 
	 * @param filename  Name of the playlist file.
	 * 
	 * @return A newly prepared Intent.
	 */
	static Intent createLoadIntent(final Context context, 
			final String filename) {
		Intent intent = new Intent(
				Audio472452_PlaylistManager.ACTION_LOAD, 
				null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(
				Audio472452_PlaylistManager.EXTRA_FILENAME, 
				filename);
		// A max age of 0 disables the age check in loadPlaylist, so any saved playlist is
		// accepted.
		intent.putExtra(
				Audio472452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}

	/**
	 * Loads the specified playlist, if it exists, and is less 
	 * than a certain age.
	 * 
	 * @param filename  Name of the file from which to load 
	 *                  the playlist.
	 * @param maxAgeMilliSecs The maximum age, in milli sec, of 
	 *                        a previously loaded playlist.
	 * @return The loaded playlist, if available.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.Loader();
		if (this.loader != null) try {
			// The time is taken before reading, so time spent reading does not add to the
			// playlist's age.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// If the read is cancelled, the status stays LOADING; if it reports an error, the status
			// is ERROR_LOADING. Either way null is returned and the caller decides what to broadcast.
			if (!this.loader.isCancelled()) {
				if (!this.loader.hasFailed()) {
					// Example: now = 10,000 and timestamp = 4,000 give an age of 6,000. The
					// playlist is accepted if the max age is 0 or at least 6,000. A timestamp in
					// the future gives a negative age, which is rejected unless the max age is 0
					// or less.
					long priorAge = now 
							- this.loader.timestamp;
					if (maxAgeMilliSecs <= 0L 
							|| (priorAge >= 0L 
									&& priorAge <= maxAgeMilliSecs)) {
						loadedPlaylist = this.loader.getPlaylist(this);
						this.setStatus(
								PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						this.setStatus(
								PlaylistStatus.STALE);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException fnfe) {
			this.setStatus(
					PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(
					PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Returns the status of the Playlist Manager.
	 * 
	 * @param context The context used to read the shared preferences.
	 * @return The status of the Playlist Manager.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences(
						Audio472452_PlaylistManager.PREFERENCES_KEY, 
						Context.MODE_PRIVATE);
		if (preferences != null 
				&& preferences.contains(
						Audio472452_PlaylistManager.PREFERENCE_STATUS)) {
			// valueOf throws if the stored string is not a constant name. Only setStatus writes
			// this key, and it always stores status.name().
			status = PlaylistStatus.valueOf(
					preferences.getString(
							Audio472452_PlaylistManager.PREFERENCE_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	/**
	 * Returns the prefix of Actions that can be used by the Playlist Manager.
	 * 
	 * @return The prefix of Actions that can be used by the Playlist Manager.
	 */
	public static String getActionPrefix() {
		return "com.example.michaeljacksonofflinealbums.Audio472452.PlaylistManager.";
	}

	/**
	 * Returns the most recently loaded playlist,
	 * if it is currently available.
	 * 
	 * @return The most recently loaded playlist,
	 *         if it is currently available.
	 */
	static Playlist getLoadedPlaylist() {
		return Audio472452_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio472452_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Indicates whether the Playlist Manager is saving (or expanding) a playlist.
	 * 
	 * @param context The context that will be used to indirectly 
	 *                get the playlist manager status.
	 * @return True if the Playlist Manager is saving or expanding a playlist,
	 *         false otherwise.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = Audio472452_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or a write failure all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, 
			final String filename) {
		if (playlistToSave != null 
				&& filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.Loader(playlistToSave);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(
						PlaylistStatus.SAVED);
				Intent saveCompleteIntent = new Intent();
				saveCompleteIntent.setAction(
						Audio472452_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				saveCompleteIntent.addCategory(
						Intent.CATEGORY_DEFAULT);
				saveCompleteIntent.putExtra(
						Audio472452_PlaylistManager.EXTRA_FILENAME, 
						filename);
				this.broadcastManager.sendBroadcast(saveCompleteIntent);
				// Returning here skips the error status and broadcast at the end of the method.
				return;
			} catch (IOException ioe) {
				 ioe.printStackTrace();
			}
		}
		this.setStatus(
				PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a status read right after this call sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = 
				this.getSharedPreferences(
						Audio472452_PlaylistManager.PREFERENCES_KEY, 
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = 
					preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(
						Audio472452_PlaylistManager.PREFERENCE_STATUS, 
						status.name());
				preferencesEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				Audio472452_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				Audio472452_PlaylistManager.EXTRA_STATUS, 
				this.status.name());
		if (filename != null) {
			errorIntent.putExtra(
					Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Determines if the Playlist Manager is currently loading (or expanding) a playlist.
	 * 
	 * @param context The context that will be used to determine if the Playlist
	 *                Manager is currently loading a playlist.
	 * @return True if the Playlist Manager is currently loading or expanding a playlist,
	 *         false otherwise.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = Audio472452_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the Playlist Manager is currently expanding a playlist.
	 * 
	 * @param context The context that will be used to determine if the Playlist
	 *                Manager is currently expanding a playlist.
	 * @return True if the Playlist Manager is currently expanding a playlist,
	 *         false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (Audio472452_PlaylistManager.getStatus(context) 
				== PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so an in-progress write is left to finish.
		if (this.status != PlaylistStatus.SAVING 
				&& this.loader != null 
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state= Playlist.Loader.LoadState.CANCELLED;
		}
		if (this.expander != null 
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio472452_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(
						PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(
								Audio472452_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMilliSecs = 
						intent.getLongExtra(
								Audio472452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
								Audio472452_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = this.loadPlaylist(
							filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled 
							|| (this.loader != null && this.loader.isCancelled()) 
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						final Intent loadCompleteIntent = new Intent();
						if (loadedPlaylist != null) {
							loadCompleteIntent.setAction(
									Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadCompleteIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The static is set before broadcasting, so receivers calling
							// getLoadedPlaylist see the new playlist.
							Audio472452_PlaylistManager.loadedPlaylist = 
									loadedPlaylist;
							loadCompleteIntent.putExtra(
									Audio472452_PlaylistManager.EXTRA_FILENAME, 
									filename);
							loadCompleteIntent.putExtra(
									Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, 
									loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(loadCompleteIntent);
						}
					} else {
						final Intent loadErrorIntent = new Intent();
						loadErrorIntent.setAction(
								Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadErrorIntent.putExtra(
								Audio472452_PlaylistManager.EXTRA_STATUS, 
								this.status.name());
						loadErrorIntent.putExtra(
								Audio472452_PlaylistManager.EXTRA_FILENAME, 
								filename);
						this.broadcastManager.sendBroadcast(loadErrorIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without any attempt
					// to read.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (Audio472452_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = 
						Audio472452_PlaylistManager.loadedPlaylist;
				// Expanding works only on a playlist already held in the static field. With none
				// loaded, it reports an error with no filename or id.
				if (playlistToExpand == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				// Each resource id defaults to 0. Callers must supply all four array ids for
				// getStringArray to find them.
				final int filesResId = intent.getIntExtra(
						Audio472452_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						Audio472452_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						Audio472452_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						Audio472452_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(
						Audio472452_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) 
						? false 
						: intent.getBooleanExtra(
								Audio472452_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
								false));
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = 
								new Playlist.PlaylistExpander(
										playlistToExpand.id, playlistToExpand.title);
						if (this.expander != null) {
							final String[] filenames = resources.getStringArray(
									filesResId);
							final String[] titles = resources.getStringArray(
									titlesResId);
							final String[] descriptions = resources.getStringArray(
									descriptionsResId);
							final String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							this.expander.description = 
									playlistToExpand.description;
							this.expander.artwork = 
									playlistToExpand.artwork;
							this.expander.author = 
									playlistToExpand.author;
							this.expander.source = 
									playlistToExpand.source;
							expandedPlaylist = expander.addTracks(
									filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after expanding, and it wins even if a playlist was
				// built.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					final Intent expandCompleteIntent = new Intent();
					if (expandedPlaylist != null) {
						expandCompleteIntent.setAction(
								Audio472452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						expandCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast and
						// before any save.
						Audio472452_PlaylistManager.loadedPlaylist = expandedPlaylist;
						expandCompleteIntent.putExtra(
								Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandCompleteIntent);
					}
					if (saveAfterExpanding) {
						// The save runs on the same worker thread, after EXPANDED has been
						// broadcast.
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (Audio472452_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						Audio472452_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is held in the static field. If none is loaded,
				// ERROR_SAVING is reported.
				this.savePlaylist(
						Audio472452_PlaylistManager.loadedPlaylist, filename);
			} else if (Audio472452_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// There is no need to set the cancelled flag
				// here, since the same thing can be done when
				// onStartCommand() is called.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null 
				&& Audio472452_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread, so this takes effect while the worker is
			// busy. The cancel intent is still queued afterwards and does nothing in
			// onHandleIntent.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state= Playlist.Loader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping triggers onDestroy, which cancels any remaining reader or expander.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
