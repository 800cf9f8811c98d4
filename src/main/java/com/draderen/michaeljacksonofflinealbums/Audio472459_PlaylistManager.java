/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each result to receivers in the same process with local broadcasts. A loaded
 * or expanded playlist is kept in a static field, so it outlives the service instance. The expand
 * and save requests work on that field, so a load or a call to setCurrentPlaylist must come first.
 * Each status change is written to private SharedPreferences, so other components can query
 * progress through the static readStatus helpers. A cancel request is handled in onStartCommand on
 * the main thread by setting flags that the worker checks between steps.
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

public class Audio472459_PlaylistManager extends IntentService{

	/**
	 * Static, so every service instance in the process shares it; it keeps its value after
	 * onDestroy for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request. A fresh service instance started after stopSelf begins with
	 * false again.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus; error broadcasts copy its name so receivers can
	 * tell which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sends the shared ERROR broadcast with the current status; the file name and playlist id are
	 * added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String fileName, String aPlaylistID){
		Intent intent = new Intent();
		intent.setAction(Audio472459_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null){
			intent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME", fileName);
		}

		if (aPlaylistID != null){
			intent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID", aPlaylistID);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if ((Audio472459_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing. createLoadIntent passes 0, which
				// turns the age check in loadPlaylist off.
				long maxAgeMilliSecs = intent.getLongExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A missing or empty file name fails at once with ERROR_LOADING and never creates
				// a loader.
				if ((fileName != null) && ( ! "".equals(fileName) ) ){
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

					// If we were cancelled after the loadPlaylist method ended, then abort now
					if ( cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) ){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers read it from the STATUS extra.
					if ( playlist == null ) {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(Audio472459_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The playlist was not loaded so add the status to the intent
						playlistNotLoadedIntent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						return;
					}else{
						if (playlist != null  ) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(Audio472459_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist was loaded so keep it in the static member.
							Audio472459_PlaylistManager.currentPlaylist = playlist;

							// Pass info back to the receivers
							playlistLoadedIntent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME", fileName);
							playlistLoadedIntent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}else if ((Audio472459_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once so that every later step works on the same playlist, even if another
				// call replaces the static field meanwhile.
				final Playlist intialPlaylist = Audio472459_PlaylistManager.currentPlaylist;

				if (intialPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A resource id is 0 when its extra is missing; each id given must name a
				// string-array resource.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				filesResId = intent.getIntExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String instructionFileName = intent.getStringExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME");

				// An empty file name turns saving off; a null name still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(instructionFileName)) ? false : intent.getBooleanExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist newPlaylist = null;

				// A cancel that arrived before expansion began stops here, before any resources
				// are read.
				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, intialPlaylist.id);
					return;
				}else{

					if (intialPlaylist != null){

						Resources res = this.getResources();

						if (res != null){

							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							// Stored in the field so that a cancel or onDestroy on the main thread
							// can stop the build while it runs.
							expander = new Playlist.PlaylistExpander(intialPlaylist.id, intialPlaylist.title);

							if ( expander != null ){
								// Expand the playlist with the resource arrays
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								expander.description = intialPlaylist.description;
								expander.author = intialPlaylist.author;
								expander.category = intialPlaylist.category;
								expander.artwork = intialPlaylist.artwork;

								// The four arrays are passed as given; they appear to hold one
								// entry per track each, in matching order.
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}

						}
					}
				}

				// A cancel during the build overrides any result, so a playlist built at that
				// moment is thrown away.
				if ((expander != null) && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, intialPlaylist.id);
				}else{

					if ( newPlaylist != null ){
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(Audio472459_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the expanded playlist as the current one
							Audio472459_PlaylistManager.currentPlaylist = newPlaylist;

							// Pass info back to the receivers
							playlistExpandedIntent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ){
							savePlaylist(newPlaylist, instructionFileName);
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, intialPlaylist.id);
					}
				}
			}else if ((Audio472459_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; with none loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio472459_PlaylistManager.currentPlaylist, intent.getStringExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME"));
			}else if ((Audio472459_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
			}
		}
	}

	@Override
	public void onCreate(){
		super.onCreate();

		// Created here because every broadcast needs it; onHandleIntent runs only after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){

		// Cancel the loader if it is busy
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) ){
			// Skipped while saving, so a save in progress is never marked cancelled at teardown.
			loader.state = Playlist.Loader.LoadState.CANCELLED;
		}

		if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) expander.cancel();

		super.onDestroy();
	}

	public Audio472459_PlaylistManager(){
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio472459_PlaylistManager");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){

		// Runs on the main thread before the intent is queued, so a cancel can reach a load or
		// expansion that is already running. The intent still goes to super, where onHandleIntent
		// ignores it.
		if ( (intent != null) && ((Audio472459_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) ) {
			cancelled = true;

			if (loader != null){ 
				// Abort any load in progress
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}

			// Stop expanding
			if (expander != null) expander.cancel();

			// Stopping the service leads to onDestroy, which checks and cancels the loader and
			// expander again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, staleness or an exception. Each case except a cancel sets a
	 * status; the caller detects a cancel itself.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs){
		Playlist playlist = null;

		// Kept in the field so a cancel request can change its state during load.
		loader = new Playlist.Loader();

		if (loader != null){
			try {
				// Taken before loading, so the age is measured from the start of the request and
				// not from its end.
				long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filePath);

				if ( loader.isCancelled() || loader.hasFailed() ){
					// A failure is reported as ERROR_LOADING; a cancel is left to the caller.
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}else{
					// With maxAgeMillisecs 0, as createLoadIntent sets, the age test below is
					// skipped and any timestamp passes.
					long timeSinceLastUpdate = currentMillisecs - loader.timestamp;

					// A timestamp in the future also counts as stale; e.g. max age 86400000
					// and an update 90000000 ms ago returns STALE.
					if ( (maxAgeMillisecs > 0) && ((timeSinceLastUpdate < 0) || ( timeSinceLastUpdate > maxAgeMillisecs ) ) ) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}else{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told at this point, so it gets the playlist even if a
						// cancel then makes onHandleIntent discard it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		return playlist;
	}

	private void setStatus(PlaylistStatus aStatus){
		this.status = aStatus;

		// The preferences file name is the action prefix without its trailing dot. commit writes
		// at once, so a readStatus call from elsewhere sees the new value right after this
		// returns.
		SharedPreferences prefs = this.getSharedPreferences(Audio472459_PlaylistManager.getActionPrefix().substring(0, Audio472459_PlaylistManager.getActionPrefix().length() - 1), ContextWrapper.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null){
				prefsEditor.putString("STATUS", aStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylist(Playlist aPlaylist, String fileName){
		// A null playlist or a null or empty name fails before any loader is created.
		if ((aPlaylist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}else{
			setStatus(PlaylistStatus.SAVING);


			// Replaces the loader field; because the status is SAVING, onDestroy will not cancel
			// this loader.
			loader = new Playlist.Loader(aPlaylist);
			if (loader == null) return;

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction( Audio472459_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The playlist was saved so add the file name to the intent
				playlistSavedIntent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME", fileName);

				broadcastManager.sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Builds a LOAD request with max age 0, so any saved copy is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filePath){
		Intent loadIntent = 
				new Intent(
						Audio472459_PlaylistManager.getActionPrefix() +"action.LOAD",
						null,
						context,
						Audio472459_PlaylistManager.class
						);

		loadIntent.putExtra(
				"com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME",
				filePath
				);

		loadIntent.putExtra("com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return loadIntent;
	}

	static boolean isExpanding(ContextWrapper context){
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);

		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);

		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must use the same file name as setStatus, or the stored status would not be found.
		SharedPreferences prefs = context.getSharedPreferences(Audio472459_PlaylistManager.getActionPrefix().substring(0, Audio472459_PlaylistManager.getActionPrefix().length() - 1), ContextWrapper.MODE_PRIVATE);
		if ( (prefs != null) && prefs.contains("STATUS") ){
			status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}

		return status;
	}

	/**
	 * Ends with a dot; each action and broadcast name is this prefix plus a suffix such as
	 * "action.LOAD" or "broadcast.ERROR".
	 */
	public static String getActionPrefix(){
		return "com.exampledev.michaeljacksonofflinealbums.Audio472459.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Lets other code set the playlist that a later EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist){
		Audio472459_PlaylistManager.currentPlaylist = aPlaylist;
	}
}
