/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, reports each
 * outcome by broadcast, and stores a status in private shared preferences so the static helpers
 * can read it without a running service. One shared playlist lives in a static field: a successful
 * load or expand replaces it through the broadcast helpers, and a save writes it out. Cancel
 * intents are acted on at once on the main thread, which flags the in-flight file or builder, and
 * the worker checks those flags after each step. onDestroy cancels an unfinished expansion, and
 * also an unfinished file operation unless the status is SAVING.
 */
package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217319_PlaylistManager extends IntentService
{
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Actions accepted by onHandleIntent; CANCEL does its work earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT; error and not-loaded broadcasts also
	 * carry the status name under EXTRA_PLAYLIST_STATUS.
	 */
	private static final String SAVED_PLAYLIST = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String LOADED_PLAYLIST = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String LOAD_FAILED = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED_PLAYLIST = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS";

	private static final String MANAGER_SHARED_PREFS_NAME = "com.mivorio.dev640283.app695426.Audio217319.PlaylistManager";

	/**
	 * Static so it outlives each service instance; expand and save read it, and the loaded and
	 * expanded broadcasts and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The in-flight file operation and builder are kept in fields so the main thread can cancel
	 * them while the worker uses them.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.Builder expander;

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the last value committed by
	 * setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(Audio217319_PlaylistManager.MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(Audio217319_PlaylistManager.PREF_STATUS))
	    {
	    	statusPref = PlaylistStatus.valueOf(prefs.getString(Audio217319_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return statusPref;
	}

	/**
	 * True while the worker is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audio217319_PlaylistManager()
	{
		// IntentService needs a name for its worker thread; the class's simple name is used.
		super(Audio217319_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
		{
			storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// called on the main thread
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (storage != null)
				{
					storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including cancel, is still passed on and queued for onHandleIntent, where
		// CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra defaults to 86,400,000 ms; loadPlaylist treats zero or a
				// negative value as no age limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel that arrives mid-load reports
					// CANCELLED_LOADING and discards any playlist read, leaving currentPlaylist
					// unchanged.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING,
						// which broadcastPlaylistNotLoaded sends along.
						if (loadedPlaylist != null)
						{
							broadcastPlaylistLoaded(filename, loadedPlaylist);
						}
						else
						{
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist; without one the status becomes
				// ERROR_EXPANDING and the error broadcast carries no id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// An absent extra gives resource id 0, which getStringArray rejects, so
					// callers must pass all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename disables saving.
					boolean saveAfterExpanding = filename != null && !"".equals(filename);
					// Saving happens only when a filename is present and the flag is also true.
					if (saveAfterExpanding)
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					String[] files, titles, types, descriptions;
					if (cancelled)
					{
						// can't expand playlist if operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before use so a cancel from the main thread can
							// reach the builder.
							expander = new Playlist.Builder(playlist.id, playlist.title);
							if (expander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(trackTypesResId);
								// id and title come through the constructor; the remaining
								// metadata is copied from the current playlist.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.source = playlist.source;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// The cancel check above has already broadcast, so this branch is skipped to
					// avoid a second error broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported above
					}
					else if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// Status goes EXPANDED, then, if saving, SAVING and SAVED or
							// ERROR_SAVING; the expanded broadcast replaces currentPlaylist before
							// the save begins.
							setStatus(PlaylistStatus.EXPANDED);
							broadcastPlaylistExpanded(null, expandedPlaylist);
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; a null playlist or empty filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh, otherwise null, after setting a
	 * status for the outcome; a cancelled load sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;
		storage = new Playlist.PlaylistFile();
        if (storage != null)
        {
            try
            {
            	// Taken before the load, so the file's age is measured from when loading began.
            	long now = System.currentTimeMillis();
            	storage.load(this, filename);
            	if (storage.isCancelled() || storage.isFailed())
            	{
            		// nothing to load - the operation was cancelled or failed
            		if (storage.isFailed())
            		{
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
            	}
            	else
            	{
	            	long ageOfFile = now - storage.timestamp;
	            	// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
	            	// STALE and null; a timestamp in the future gives a negative age, which is
	            	// also STALE.
	            	if (maxAge > 0 && (ageOfFile < 0 || ageOfFile > maxAge))
	            	{
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            	else
	            	{
		            	loadedPlaylist = storage.toPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
	            	}
            	}
            }
            catch (FileNotFoundException fnf)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field like a load, but onDestroy leaves it uncancelled while the status
			// is SAVING.
			storage = new Playlist.PlaylistFile(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the in-memory status used in broadcast extras, then commits synchronously so getStatus
	 * already sees the new value when the broadcast arrives.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
	    SharedPreferences prefs = this.getSharedPreferences(Audio217319_PlaylistManager.MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(Audio217319_PlaylistManager.PREF_STATUS, status.name());
	    		editor.commit();
	    	}
	    }
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(SAVED_PLAYLIST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(LOADED_PLAYLIST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before sending because the playlist is not put in the intent; receivers fetch
		// it through getCurrentPlaylist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(LOAD_FAILED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
		// tell why nothing loaded.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(EXPANDED_PLAYLIST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get only the id and read the expanded playlist through getCurrentPlaylist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		// Filename and id are added only when non-null, so receivers must handle either extra
		// being absent.
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
}
