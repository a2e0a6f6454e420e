/*
 * Runs playlist work as an IntentService: loading a playlist file, expanding the loaded playlist
 * with tracks taken from string-array resources, and saving it, with each outcome reported by
 * broadcast. Requests are handled one at a time on the worker thread in onHandleIntent, while
 * cancel intents are caught earlier in onStartCommand on the main thread. Cancelling works by
 * setting cancelRequested and cancelling the shared loader and expander objects. Status is kept
 * both in the volatile field and in SharedPreferences, so other components can query it through
 * the static getStatus helpers without a service instance. The playlist produced by a load or
 * expand is held in a static field, so EXPAND and SAVE only have something to work on after an
 * earlier LOAD or expand.
 */
package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev640283.app695426.Playlist.Builder;
import com.mivorio.dev640283.app695426.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217317_PlaylistManager extends IntentService 
{
	// Constants	
	public static final String BROADCAST_BASE 				= "com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast";
	/**
	 * Receivers must register for these exact action strings; each one is built by appending a
	 * suffix to BROADCAST_BASE.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED	= BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_BASE + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR				= BROADCAST_BASE + ".ERROR";
	/**
	 * onHandleIntent dispatches on these actions, except ACTION_CANCEL, which takes effect in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD     				= "com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE					= "com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL				= "com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND				= "com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME				= "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID		    = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS					= "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID			= "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Fields
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the value written to preferences; volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared in this class, so after a cancel every later
	 * load or expand in the same instance is reported as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Holds the PlaylistFile used for loading and also for saving, since savePlaylist replaces it;
	 * cancel and onDestroy act on whichever was created last.
	 */
	private volatile PlaylistFile loader = null;
	private volatile Builder expander = null;
	
	// Constructor
	public Audio217317_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio217317_PlaylistManager");
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Reads the status that setStatus stored; returns UNKNOWN when no status has been stored yet,
	 * and valueOf throws IllegalArgumentException if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}
	

	/**
	 * Null until a load or expand succeeds; the value is static, so it outlives the service
	 * instance.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Audio217317_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * commit writes synchronously, so getStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by the EXTRA_STATUS value; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() 
	{
		// If we're saving, let it finish, because cancelling might leave a corrupt file.
		if(status != PlaylistStatus.SAVING)
		{
			// Cancel any ongoing loading...
			if(loader != null)
			{
				if(loader.isPending() || loader.isRunning())
				{
					// Cancels the loader by setting its state field directly.
					loader.state = PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		// Cancel any ongoing expanding...
		if(expander != null)
		{
			// The expander is cancelled whatever the status, unlike the loader.
			if(expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// Status is set before any work so that getStatus shows the service as busy while
				// it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to 86,400,000 ms, which is 24
				// hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns; an expander left cancelled
					// by an earlier expand in this instance also counts.
					if(cancelRequested || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null playlist covers the NOT_FOUND, STALE and ERROR_LOADING outcomes
						// set by loadPlaylist; receivers read which one from EXTRA_STATUS.
						if(playlist == null)
						{
							Intent intentToSend = new Intent();
							intentToSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
							intentToSend.putExtra(EXTRA_STATUS, status.name());
							intentToSend.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentToSend);
						}
						else
						{
							if (playlist != null) 
							{
								Intent intentToSend = new Intent();
								intentToSend.setAction(BROADCAST_PLAYLIST_LOADED);
								intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is updated before the broadcast so receivers
								// calling getCurrentPlaylist get the new one; the status stays
								// FRESH from loadPlaylist.
								currentPlaylist = playlist;
								intentToSend.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intentToSend);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = currentPlaylist;
				if(unexpanded != null)
				{
					Playlist playlist = null;
					// An absent extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename disables saving.
					final boolean saveAfterExpanding = ((filename != null) && ("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
						
					// A cancel that arrived while earlier intents were queued stops the expand
					// before any work is done.
					if(cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
					else
					{
						Resources res = getResources();
						if(res != null)
						{
							// The Builder takes id and title, and the remaining metadata is copied
							// from the unexpanded playlist before the tracks are added.
							expander = new Builder(unexpanded.id, unexpanded.title);
							if(expander != null)
							{
								String[] files = res.getStringArray(trackFilesResId);
								String[] titles = res.getStringArray(trackTitlesResId);
								String[] descriptions = res.getStringArray(trackDescriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = unexpanded.description;
								expander.imageUrl = unexpanded.imageUrl;
								expander.author = unexpanded.author;
								expander.link = unexpanded.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The outcome is chosen in priority order: an early cancel, then a cancel
					// during building, then a failed build, then success.
					if(status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported as cancelled above.
					}
					else if((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
					else if(playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
					else
					{
						// EXPANDED is set before the broadcast and the optional save; a save then
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) 
						{
							Intent intentToSend = new Intent();
							intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intentToSend);
						}
						if(saveAfterExpanding)
						{
							// Saves the expanded playlist, not the unexpanded one.
							savePlaylist(playlist, filename);
						}
					}
				}
				else
				{
					// Reached when EXPAND arrives before any playlist has been loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// With a null current playlist or an empty filename, savePlaylist moves this
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy; the intent is still passed to super and later reaches
		// onHandleIntent, where it does nothing.
		if((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelRequested = true;
			// Cancel any ongoing loading or expanding...
			if(loader != null)
			{
				loader.state = PlaylistFile.LoadState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			// TODO: Need to make sure this causes processing to end...
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loaded without failure or cancel and is fresh enough,
	 * and sets a status for each outcome; a cancel leaves the status at LOADING for the caller to
	 * report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist retVal = null;
		loader = new PlaylistFile();
		if(loader != null)
		{
			try 
			{
				// The time is read before loading, so time spent loading does not add to the
				// file's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if((loader.isCancelled() == false) && (loader.isFailed() == false))
				{
					long ageMillis = nowMillis - loader.timestamp;
					// A maxAgeMillis of 0 or less turns off the age check, and a timestamp in the
					// future counts as stale; for example, a file saved 25 hours ago has an age of
					// 90,000,000 ms, which exceeds 86,400,000, so the status is STALE and the
					// method returns null.
					if((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
						retVal = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	/**
	 * Any failure, whether a null playlist, an empty filename or an IOException, ends in
	 * ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist unsaved, String filename)
	{
		boolean bSaved = false;
		if((unsaved != null) && (filename != null) && (!("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see the save in progress; onDestroy does not
			// cancel the loader while the status is SAVING.
			loader = new PlaylistFile(unsaved);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					bSaved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intentToSend = new Intent();
					intentToSend.setAction(BROADCAST_PLAYLIST_SAVED);
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					intentToSend.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentToSend);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		if(bSaved == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
}
