/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each step as
 * a PlaylistStatus kept in private SharedPreferences and as local broadcasts. LOAD reads a file
 * through Playlist.Loader, checks its age and, on success, stores it in the static current
 * playlist. EXPAND rebuilds that playlist with tracks from string-array resources and can then
 * save it, and SAVE writes the current playlist to a file. CANCEL is handled in onStartCommand on
 * the main thread, which sets flags that the worker checks after or between its steps.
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

public class Audio472457_PlaylistManager
		extends IntentService {

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.Loader storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Shared by every instance of the service. LOAD and EXPAND set it, and EXPAND and SAVE read
	 * it, so those two actions need a prior successful load or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio472457_PlaylistManager() {
		super( "Audio472457_PlaylistManager" );
	}

	/**
	 * A max age of zero turns off the freshness check, because loadPlaylist compares ages only
	 * when the limit is above zero.
	 */
	static Intent createLoadIntent( Context context , String file ) {
		Intent result = new Intent( getActionPrefix() + "action.LOAD" ,
			null , context , Audio472457_PlaylistManager.class );
		result.putExtra( "com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME" , file );

		// Set max age to zero, so that the Playlist won't expire.
		result.putExtra( "com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS" , 0L );

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. The stored string is always an enum
	 * name, since only writeStatus writes it.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
			"com.sampledev.michaeljacksonofflinealbums.Audio472457.PlaylistManager" ,
			Context.MODE_PRIVATE );
		if ( preferences != null ) {
			if ( preferences.contains( "STATUS" ) )
				result = PlaylistStatus.
					valueOf( preferences.getString( "STATUS" , PlaylistStatus.UNKNOWN.name() ) );
		}

		return result;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	public static String getActionPrefix() {
		return "com.sampledev.michaeljacksonofflinealbums.Audio472457.PlaylistManager.";
	}

	/* package */ static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename. These cases, like an IOException from
	 * the loader, end as ERROR_SAVING with an error broadcast. A successful save sends
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist( Playlist playlist , String filename ) {
		boolean saved = false;
		if ( ( playlist != null ) && ( filename != null ) && ( !"".equals( filename ) ) ) {
			writeStatus( PlaylistStatus.SAVING );

			storage = new Playlist.Loader( playlist );
			if ( storage != null ) {
				try {
					storage.save( this , filename );
					saved = true;
					writeStatus( PlaylistStatus.SAVED );

					Intent broadcast = new Intent();

					broadcast.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra(
						"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME" , filename );

					broadcastManager.sendBroadcast( broadcast );
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}
			else
				return;
		}

		if ( !saved ) {
			writeStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename , null );
		}
	}

	/**
	 * Returns null when the file is missing, the read fails, the load was cancelled or failed, or
	 * the file is stale. Each case but a cancel leaves its own status behind.
	 */
	private Playlist loadPlaylist(
		final String filename ,
		final long maxAgeMilllis )
	{
		Playlist result = null;

		storage = new Playlist.Loader();
		if ( storage != null ) {
			try {
				// The clock is read before the load, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();

				storage.load( this , filename );
				// A cancelled load writes no status here, so LOADING stays in place until
				// onHandleIntent records CANCELLED_LOADING.
				if ( ( !storage.isCancelled() ) && ( !storage.hasFailed() ) ) {
					boolean fresh = true;

					// With the one-day default (86,400,000 ms), a timestamp 90,000,000 ms old is
					// STALE. A timestamp in the future gives a negative age and is also treated as
					// stale.
					if ( maxAgeMilllis > 0 ) {
						long age = now - storage.timestamp;
						fresh = ( ( age >= 0 ) && ( age <= maxAgeMilllis ) );
					}

					if ( fresh ) {
						result = storage.getPlaylist( this );
						writeStatus( PlaylistStatus.FRESH );

						// AudioService is told before onHandleIntent sets currentPlaylist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded( result );
					}
					else
						writeStatus( PlaylistStatus.STALE );
				}
				else if ( storage.hasFailed() )
					writeStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch ( FileNotFoundException e ) {
				writeStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				writeStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}

	/**
	 * commit() writes synchronously, so a later readStatus from another component sees the new
	 * value.
	 */
	private void writeStatus( PlaylistStatus status ) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
			"com.sampledev.michaeljacksonofflinealbums.Audio472457.PlaylistManager" ,
			Context.MODE_PRIVATE );
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "STATUS" , status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers write the failing status first to
	 * report the right reason.
	 */
	private void broadcastError( String filename , String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.STATUS" , status.name() );
		if ( filename != null )
			intent.putExtra( "com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME" , filename );
		if ( playlistId != null )
			intent.putExtra( "com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID" , playlistId );

		broadcastManager.sendBroadcast( intent );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so the save is not marked cancelled.
		// The expander is cancelled in every case.
		if ( status !=  PlaylistStatus.SAVING ) {
			if ( ( storage != null ) &&
				( storage.isPending() || storage.isRunning() ) )
			{
				storage.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}

		if ( ( expander != null ) &&
			( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and handles one queued intent at a time, so the actions never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) {
				writeStatus( PlaylistStatus.LOADING );

				Playlist playlist = null;

				String filename = intent.getStringExtra(
					"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME" );
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(
					"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS" ,
					DateUtils.DAY_IN_MILLIS );
				// The cancel check comes after the load because onStartCommand can mark the loader
				// cancelled while load() is still reading.
				if ( ( filename != null ) && ( !"".equals( filename ) ) ) {
					playlist = loadPlaylist( filename , maxAgeMillis );
					boolean loadCancelled = ( cancelled ||
						( ( storage != null ) && ( storage.isCancelled() ) ) ||
						( ( expander != null ) && ( expander.isCancelled() ) ) );

					if ( ( !loadCancelled ) && ( playlist != null ) ) {
						if ( playlist != null ) {
							Intent broadcast = new Intent();

							broadcast.setAction( getActionPrefix() +
								"broadcast.PLAYLIST_LOADED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );

							// The playlist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;

							broadcast.putExtra(
								"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME" ,
								filename );
							broadcast.putExtra(
								"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID" ,
								playlist.id );

							broadcastManager.sendBroadcast( broadcast );
						}
					}
					else if ( loadCancelled ) {
						writeStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename , null );
					}
					else {
						// The status sent here is whatever loadPlaylist left behind, such as
						// NOT_FOUND, STALE or ERROR_LOADING.
						Intent broadcast = new Intent();

						broadcast.setAction( getActionPrefix() +
							"broadcast.PLAYLIST_NOT_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra(
							"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.STATUS" ,
							status.name() );
						broadcast.putExtra(
							"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME" ,
							filename );

						broadcastManager.sendBroadcast( broadcast );
					}
				}
				else {
					// A missing or empty filename fails before any file access.
					writeStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename , null );
				}
			}
			else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) {
				writeStatus( PlaylistStatus.EXPANDING );

				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if ( unexpandedPlaylist != null ) {
					String playlistId = unexpandedPlaylist.id;

					// The resource ids default to 0, so callers must supply all four ids for
					// getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(
						"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILES_RES_ID" , 0 );

					int titlesResId = intent.getIntExtra(
						"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.TITLES_RES_ID" , 0 );

					int descriptionsResId = intent.getIntExtra(
						"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , 0 );

					int trackTypesResId = intent.getIntExtra(
						"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0 );

					String filename = intent.getStringExtra(
						"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME" );

					boolean saveAfterExpanding = false;
					// A null filename passes this test, and savePlaylist later turns it into
					// ERROR_SAVING if saving was requested.
					if ( !"".equals( filename ) ) {
						saveAfterExpanding = intent.getBooleanExtra(
							"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ,
							false );
					}


					// The cancelled flag stays set for the life of this instance, so any EXPAND
					// queued after a CANCEL stops here.
					if ( cancelled ) {
						writeStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null , unexpandedPlaylist.id );
						return;
					}
					else if ( unexpandedPlaylist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							expander = new Playlist.PlaylistExpander(
								unexpandedPlaylist.id , unexpandedPlaylist.title );
							if ( expander != null ) {
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions =
									resources.getStringArray( descriptionsResId );
								String[] trackTypes =
									resources.getStringArray( trackTypesResId );

								expander.description = unexpandedPlaylist.description;
								expander.genre = unexpandedPlaylist.genre;
								expander.artist = unexpandedPlaylist.artist;
								expander.year = unexpandedPlaylist.year;

								expandedPlaylist = expander.
									addTracks( files , titles , descriptions , trackTypes ).build();
							}
						}
					}

					// The expander can be cancelled from the main thread while addTracks runs, so
					// a built playlist is discarded in that case.
					boolean expandCancelled = ( ( expander != null ) && ( expander.isCancelled() ) );

					if ( expandCancelled ) {
						writeStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null , playlistId );
					}
					else {
						if ( expandedPlaylist != null ) {
							writeStatus( PlaylistStatus.EXPANDED );

							// This receives the expanded playlist, which also replaces
							// currentPlaylist just below.
							AudioService.onPlaylistExpanded( expandedPlaylist );

							if ( expandedPlaylist != null ) {
								Intent broadcast = new Intent();
								broadcast.setAction( getActionPrefix() +
									"broadcast.PLAYLIST_EXPANDED" );
								broadcast.addCategory( Intent.CATEGORY_DEFAULT );

								currentPlaylist = expandedPlaylist;

								broadcast.putExtra(
									"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID" ,
									expandedPlaylist.id );
								broadcastManager.sendBroadcast( broadcast );
							}

							// Saving runs within the same intent, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if ( saveAfterExpanding )
								savePlaylist( expandedPlaylist , filename );
						}
						else {
							writeStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null , playlistId );
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					writeStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null , null );
				}
			}
			else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) {
				// If no playlist has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				writeStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist ,
					intent.getStringExtra(
						"com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
	 * already in progress. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent , int flags , int startId ) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
				cancelled = true;

				if ( storage != null )
					storage.state = Playlist.Loader.LoadState.CANCELLED;

				if ( expander != null )
					expander.cancel();

				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand( intent , flags , startId );
	}

}
