package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;


/**
 * An <code>IntentService</code> that loads (i.e., reads) and saves (i.e.,
 * writes) <code>Playlist</code> instances, and expands the current
 * <code>Playlist</code> into a new one built from string-array resources.
 * 
 * <p><strong>Note:</strong> The <strong><i>expand</i></strong> action
 * relies on the current <code>Playlist</code>, so it has to be loaded (or
 * set) before that action is started.</p>
 * 
 * <p>The <code>PlaylistManager</code> service can be started with an <em>
 * Intent</em> that has any of four <em>actions</em>:</p>
 * 
 * <ol>
 *  <li>
 *   <strong><i>Load</i></strong>: Loads a <code>Playlist</code> from the file
 *   named by <code>PlaylistManager.extra.FILENAME</code>. If
 *   <code>PlaylistManager.extra.MAX_AGE_MILLISECS</code> (by default
 *   86400000 milliseconds, or one day) is positive, an older file is
 *   treated as stale. Broadcasts <code>PLAYLIST_LOADED</code>,
 *   <code>PLAYLIST_NOT_LOADED</code> or <code>ERROR</code>.</li>
 *   
 *  <li>
 *   <strong><i>Expand:</i></strong> Builds a new <code>Playlist</code> from
 *   the current one and the string arrays named by
 *   <code>FILES_RES_ID</code>, <code>TITLES_RES_ID</code>,
 *   <code>DESCRIPTIONS_RES_ID</code> and <code>TRACK_TYPES_RES_ID</code>,
 *   broadcasts <code>PLAYLIST_EXPANDED</code>, and saves the result to
 *   <code>FILENAME</code> when <code>SAVE_AFTER_EXPANDING</code> is set.</li>
 *   
 *  <li>
 *   <strong><i>Save:</i></strong> Saves the current <code>Playlist</code> to
 *   the file named by <code>PlaylistManager.extra.FILENAME</code>, and
 *   broadcasts <code>PLAYLIST_SAVED</code> or <code>ERROR</code>.</li>
 *   
 *  <li>
 *   <strong><i>Cancel:</i></strong> Cancels a <em><i>load</i></em>,
 *   <em><i>expand</i></em>, or <em><i>save</i></em> that hasn't completed
 *   yet, and stops the service.</li>
 *   
 * </ol>
 */
public class Audio217321_PlaylistManager extends IntentService
{
	//	Member variables
	
	/** The currently-loaded <code>Playlist</code> instance. */
	private static Playlist								currentPlaylist;

	/** The <code>PlaylistLoader</code> instance for loading and saving. */
	private volatile Playlist.PlaylistFile				playlistLoader;

	/** The <code>PlaylistExpander</code> instance for expanding a <code>Playlist</code>. */
	private volatile Playlist.Builder					playlistBuilder;

	/** Flag set when a call to <code>onStartCommand</code> cancels the current <em>action</em>. */
	private volatile boolean							cancelled;

	/** The current status of this service. */
	private volatile PlaylistStatus						status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Simple, default constructor.
	 */
	public Audio217321_PlaylistManager()
	{
		//	Call the parent constructor.
		super("Audio217321_PlaylistManager");
	}
	
	/**
	 * Returns the <code>Playlist</code> instance that was most recently
	 * <i>loaded</i>, <i>expanded</i>, or set.
	 * 
	 * @return	The most recently <i>loaded</i>, <i>expanded</i>, or set
	 * 			<code>Playlist</code> instance.
	 */
	final static Playlist getCurrentPlaylist()
	{
		// Static, so every instance of this service and every caller in the same process shares
		// one current Playlist.
		return currentPlaylist;
	}
	
	/**
	 * Loads (i.e., reads) a serialized instance of the <code>Playlist</code>
	 * class stored in a local file.
	 * 
	 * @param fileName			The name of the file containing the
	 * 							serialized <code>Playlist</code> instance.
	 * @param maxAgeMillisecs	The maximum age of the file named <var>fileName
	 * 							</var>, or a value <code>&lt;= 0</code> if no
	 * 							maximum is to be enforced.
	 * @return					The <code>Playlist</code> instance from the file,
	 * 							or <code>null</code> if something went wrong.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillisecs )
	{
		Playlist	result = null;

		//	Instantiate a new PlaylistLoader, for either cancellation or status.
		playlistLoader = new Playlist.PlaylistFile();
		
		if( playlistLoader != null )
		{
			try
			{
				//	Keep track of the current time, to check data source age.
				long	now = java.lang.System.currentTimeMillis();
				
				//	Try to load the file.
				playlistLoader.load( this, fileName );
				
				//	Go on only if the load was neither cancelled nor failed.
				if( !playlistLoader.isCancelled() && !playlistLoader.isFailed() )
				{
					// The time is read before the load starts, so the time spent reading the file
					// does not add to the age.
					long ageOfPlaylist	= now - playlistLoader.timestamp;
					
					// A non-positive maximum disables the check. A negative age means the
					// timestamp lies in the future, and it also counts as stale. For example, with
					// the default 86400000, a file 90000000 ms old is stale.
					if( (maxAgeMillisecs > 0) && ((ageOfPlaylist < 0) || (ageOfPlaylist > maxAgeMillisecs)) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						// The Playlist is taken only when it is fresh. A stale file leaves result
						// null, so the caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
						result = playlistLoader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}				
				else if( playlistLoader.isFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			//	The playlist file doesn't exist (yet).
			catch( FileNotFoundException fnfE )
			{
				// This must stay ahead of the IOException catch, because FileNotFoundException is
				// a subclass of IOException.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException ioE )
			{
				//	Do nothing, but be traceable.
				ioE.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}			
		}
		
		return result;
	}
	
	/**
	 * Checks the status of the most recent call to this service.
	 * 
	 * @param context		The <code>Context</code> needed to access the
	 * 						Shared Preferences file.
	 * @return				The current status of this service.
	 */
	final static PlaylistStatus getStatus( ContextWrapper context )
	{
		//	Get the most recent status from the shared preferences.
		PlaylistStatus	result				= PlaylistStatus.UNKNOWN;
		// This file name and the "STATUS" key must match setStatus, so the status can be read
		// without a service instance.
		SharedPreferences playlistSaveFile	= context.getSharedPreferences( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager", Context.MODE_PRIVATE );

		if( (playlistSaveFile != null) && playlistSaveFile.contains( "STATUS" ) )
		{
			// The stored string must be the name of a PlaylistStatus constant, or Enum.valueOf
			// throws IllegalArgumentException. Renaming a constant breaks values that were already
			// stored.
			result = Enum.valueOf( PlaylistStatus.class, playlistSaveFile.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return result;
	}
	
	/**
	 * Sets the current <code>Playlist</code> instance.
	 * 
	 * @param playlist	The <code>Playlist</code> instance to make current.
	 */
	final static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves an instance of a <code>Playlist</code> locally.
	 * 
	 * @param thePlaylist	The <code>Playlist</code> instance to save.
	 * @param fileName		The name of the local file to store the
	 * 						<code>Playlist</code> instance in.
	 */
	private void savePlaylist( Playlist thePlaylist, String fileName )
	{
		// Null or empty input writes no file and is reported only through the ERROR broadcast.
		if( (thePlaylist == null) || (fileName == null) || ("".equals( fileName )) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
		else
		{			
			// While the status is SAVING, onDestroy leaves this loader alone, so a save is not
			// cancelled when the service stops.
			setStatus( PlaylistStatus.SAVING );
			
			// This replaces the field, so later cancellation targets this save's loader.
			playlistLoader = new Playlist.PlaylistFile( thePlaylist );

			if( playlistLoader != null )
			{
				try
				{
					playlistLoader.save( this, fileName );
	
					// SAVED is set only when save returns without an IOException.
					setStatus( PlaylistStatus.SAVED );
				
					//	Broadcast that the Playlist was saved successfully.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", fileName );
					sendBroadcast( broadcastIntent );				
				}
				catch( IOException ioE )
				{
					//	Be traceable, then report the failure.
					ioE.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( fileName, null );
				}
			}
		}
	}
	
	/**
	 * Saves <var>playlistStatus</var> in a Shared Preferences file.
	 * 
	 * @param playlistStatus	The current status of this service.
	 */
	private void setStatus( PlaylistStatus playlistStatus )
	{
		//	Remember the status, and persist it in the Shared Preferences file.
		status = playlistStatus;
		SharedPreferences playlistSaveFile	= getSharedPreferences( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager", Context.MODE_PRIVATE );

		if( playlistSaveFile != null )
		{
			SharedPreferences.Editor editor		= playlistSaveFile.edit();

			if( editor != null )
			{
				String theValue						= playlistStatus.name();

				editor.putString( "STATUS", theValue );
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();			
			}
		}		
	}
	
	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param fileName		The file involved, or <code>null</code>.
	 * @param playlistId	The ID of the playlist involved, or <code>null</code>.
	 */
	private void broadcastError( String fileName, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Receivers learn the reason from the status set just before this call.
		broadcastIntent.putExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name() );
		if( fileName != null )			{ broadcastIntent.putExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", fileName ); }
		if( playlistId != null )		{ broadcastIntent.putExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", playlistId ); }
		
		sendBroadcast( broadcastIntent );		
	}
	
	/**
	 * Indicates whether the <code>Playlist</code> represented by <var>context</var>
	 * is in the process of being built.
	 * 
	 * @param context	The current <code>Context</code>.
	 * @return			<code>true</code> if the <code>Playlist</code> is in
	 * 					the process of being built.
	 */
	final static boolean isExpanding( ContextWrapper context )
	{
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Indicates whether the <code>Playlist</code> represented by <var>context</var>
	 * is in the process of being loaded or built.
	 * 
	 * @param context	The current <code>Context</code>.
	 * @return			<code>true</code> if the <code>Playlist</code> is in
	 * 					the process of being loaded or built.
	 */
	final static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		// The status is read once, so both comparisons test the same value.
		PlaylistStatus	status	= getStatus( context );
		
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * Indicates whether the <code>Playlist</code> represented by <var>context</var>
	 * is in the process of being saved or built.
	 * 
	 * @param context	The current <code>Context</code>.
	 * @return			<code>true</code> if the <code>Playlist</code> is in
	 * 					the process of being saved or built.
	 */
	final static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus	status	= getStatus( context );
		
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	@Override
	public void onCreate()
	{
		//	Call the "parent" method.
		super.onCreate();		
	}
	
	@Override
	public void onDestroy()
	{
		//	Cancel the PlaylistLoader if it's still working (unless saving).
		if( (status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()) )
		{
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		//	Cancel the PlaylistExpander if it's still working.
		if( (playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()) )
		{
			playlistBuilder.cancel();
		}

		//	Call the "parent" method.
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		//	Get the action to perform from the incoming intent, if there was one.
		if( intent != null )
		{
			//	Get the action performed by the calling intent.
			final String	action	= intent.getAction();
	
			if( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.action.LOAD".equals( action ) )
			{
				//	Load the Playlist saved locally, in a file specified in the intent.
				setStatus( PlaylistStatus.LOADING );
				String	fileToLoad					= intent.getStringExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME" );
				// The default of 86400000 ms is one day. Zero or a negative value accepts a file
				// of any age.
				long	pmMaxAgeMillisecs			= intent.getLongExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				
				if( (fileToLoad != null) && !"".equals( fileToLoad ) )
				{
					Playlist showPlaylist				= loadPlaylist( fileToLoad, pmMaxAgeMillisecs );
					
					// Cancellation wins even when a Playlist was read, and in that case
					// currentPlaylist is left unchanged.
					if( (cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled())) )
					{
						//	Someone wants to cancel this intent.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileToLoad, null );
					}
					else if( showPlaylist != null )
					{
						if( showPlaylist != null )
						{
				        	//	Broadcast that the Playlist was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// This is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new Playlist.
							currentPlaylist = showPlaylist;
							broadcastIntent.putExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", fileToLoad );
							sendBroadcast( broadcastIntent );				
						}
					}
					else
					{
						//	Broadcast that the existing, local playlist file was not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", fileToLoad );
						sendBroadcast( broadcastIntent );				
					}
				}
				else
				{
					//	No file name was given.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileToLoad, null );
				}
			}
			else if( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.action.EXPAND".equals( action ) )
			{
				//	Build on the currentPlaylist.
				setStatus( PlaylistStatus.EXPANDING );

				Playlist	showPlaylist			= null;
				// A local copy is taken, so a concurrent setCurrentPlaylist cannot change the
				// source partway through.
				Playlist	sourcePlaylist			= currentPlaylist;
		
				//	Fail fast
				if( sourcePlaylist != null )
				{
					//	Get the extras specified by the intent.
					final String	trackTitlesExtra		= sourcePlaylist.id;
					// Each ID must name a string-array resource. getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, such as the
					// default 0.
					final int		trackFilesId			= intent.getIntExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int		trackTitlesId			= intent.getIntExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int		trackDescriptionsId 	= intent.getIntExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int		trackTypesId			= intent.getIntExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String	saveFilename			= intent.getStringExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME" );
					// A null or empty file name disables saving.
					final boolean	shouldSave				= (saveFilename != null) && (!"".equals( saveFilename )) && (intent.getBooleanExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ));

					// The cancel flag is checked before any resources are read or any building
					// begins.
					if( cancelled )
					{
						//	Someone wants to cancel this intent.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylist.id );
					}
					else if( sourcePlaylist != null )
					{
						//	Get the needed Resources instance.
						final Resources	resources	= getResources();
		
						if( resources != null )
						{
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it.
							playlistBuilder	= new Playlist.Builder( sourcePlaylist.id, sourcePlaylist.title );
							
							if( playlistBuilder != null )
							{
								//	Pass the PlaylistExpander all of the resources it needs.
								final String[]	trackFiles			= resources.getStringArray( trackFilesId );
								final String[]	trackTitles			= resources.getStringArray( trackTitlesId );
								final String[]	trackDescriptions	= resources.getStringArray( trackDescriptionsId );
								final String[]	trackTypes			= resources.getStringArray( trackTypesId );
								
								// Metadata is copied from the source Playlist, and only the tracks
								// come from the resources.
								playlistBuilder.author		= sourcePlaylist.author;
								playlistBuilder.description	= sourcePlaylist.description;
								playlistBuilder.imageUrl	= sourcePlaylist.imageUrl;
								playlistBuilder.link		= sourcePlaylist.link;
								showPlaylist				= playlistBuilder.addTracks( trackFiles, trackTitles, trackDescriptions, trackTypes ).build();
							}
						}
					}
					
					//	Was the expansion cancelled?
					if( (status != PlaylistStatus.CANCELLED_EXPANDING) && (playlistBuilder != null) && (playlistBuilder.isCancelled()) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, trackTitlesExtra );
					}
					//	Was an expanded Playlist built?
					else if( showPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
				        
				        //	Should the results be broadcast ?
						if( showPlaylist != null )
						{
				        	//	Broadcast that the Playlist was built successfully.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = showPlaylist;
							broadcastIntent.putExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", showPlaylist.id );
							sendBroadcast( broadcastIntent );				
						}
				        
				        //	Should the new playlist be saved?
						if( shouldSave )
						{
							// The save runs after the broadcast. Its outcome replaces EXPANDED
							// with SAVED or ERROR_SAVING, and a failure is sent as a separate
							// ERROR broadcast.
							savePlaylist( showPlaylist, saveFilename );
						}
					}
					else if( status != PlaylistStatus.CANCELLED_EXPANDING )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, trackTitlesExtra );
					}					
				}
				else
				{
					// With no current Playlist there is nothing to expand, so one must be loaded
					// or set first.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.action.SAVE".equals( action ) )
			{
				//	Save the current Playlist to the file specified in the intent.
            	final String	saveFilename	= intent.getStringExtra( "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME" );
            	// savePlaylist may change this to ERROR_SAVING when the Playlist or the file name
            	// is missing.
            	setStatus( PlaylistStatus.SAVING );
            	savePlaylist( currentPlaylist, saveFilename );
			}
			else if( "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.action.CANCEL".equals( action ) )
			{
				//	Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
    public int onStartCommand( Intent intent, int flags, int startID )
    {
		//	A cancel intent stops any running load, expansion or save.
		if( (intent != null) && ("com.mivorio.dev640283.app695426.Audio217321.PlaylistManager.action.CANCEL".equals( intent.getAction() )) )
		{
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker
			// thread, so these volatile fields reach the running action. Nothing in this class
			// resets cancelled.
			cancelled = true;
			if( playlistLoader != null )	{ playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED; }
			if( playlistBuilder != null )	{ playlistBuilder.cancel(); }
			stopSelf();
		}
		
        // The intent is still queued, so a CANCEL intent also reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand( intent, flags, startID );
    }

}
