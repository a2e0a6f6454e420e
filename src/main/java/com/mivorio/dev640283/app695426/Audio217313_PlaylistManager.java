/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps one process-wide
 * current playlist in a static field, and reports each outcome by broadcast. onHandleIntent
 * branches on the action. LOAD reads a file through PlaylistFile and rejects it if it is too old.
 * EXPAND rebuilds the current playlist with tracks from string-array resources through Builder and
 * can save it again. SAVE writes the current playlist. Every status change is also written to
 * private SharedPreferences, so other components can read it through the static getStatus helpers.
 * CANCEL is caught in onStartCommand, which sets the volatile flag and cancels the running storage
 * or expander while the worker is still busy.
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
import com.mivorio.dev640283.app695426.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217313_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; it is replaced only after a load or expansion
	 * succeeds, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * so it and the fields below are volatile.
	 */
	private volatile PlaylistFile storage = null;
	private volatile Builder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset here, so once a CANCEL arrives every later check
	 * in this instance sees it.
	 */
	private volatile boolean cancelled = false;

	public Audio217313_PlaylistManager()
	{
		super("Audio217313_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * Reads the persisted status, not the field, so callers outside the service see the last value
	 * setStatus committed; with no stored key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", s.name()));
		
		return s;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
	    super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running; a pending or running load is only marked CANCELLED,
		// and an active expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning()))
			storage.state = LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Context context = this;

			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hour default
				if ((fileName != null) && (!"".equals(fileName)))
				{
					Playlist pl = loadPlaylist(fileName, maxAgeMilliSecs);
					// A result is reported only if neither the flag nor the storage or expander
					// was cancelled; otherwise any loaded playlist is dropped and
					// CANCELLED_LOADING is sent.
					if (!cancelled && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (pl != null)
						{
							if (pl != null)
							{
								Intent i = new Intent();
								i.setAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(pl);
								i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(i);
							}
						} else
						{
							Intent i = new Intent();
							i.setAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is whatever loadPlaylist recorded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(i);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else
				{
					// A missing or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist pl = getCurrentPlaylist();
				Playlist ePl = null;
				String plId = null;
				if (pl != null)
				{
					plId = pl.id;

					final int filesResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
					// A null or empty name disables saving.
					final boolean save = ((fileName != null) && (!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null)
					{
						Resources rsrc = context.getResources();
						if (rsrc != null)
						{
							// The new builder takes the current playlist's id and title, and the
							// copied fields below keep its other metadata in the expanded result.
							expander = new Builder(pl.id, pl.title);
							if (expander != null)
							{
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descs = rsrc.getStringArray(descriptionsResId);
								String[] types = rsrc.getStringArray(trackTypesResId);
								expander.author = pl.author;
								expander.imageUrl = pl.imageUrl;
								expander.description = pl.description;
								expander.link = pl.link;
								// The four resource arrays are passed together, files, titles,
								// descriptions and types, and build yields the expanded playlist.
								ePl = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancel that lands during the
					// build throws the built playlist away.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (ePl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (ePl != null)
						{
							Intent i = new Intent();
							i.setAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(ePl);
							i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", ePl.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion first; savePlaylist then moves the status on to SAVING and
						// SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(ePl, fileName); // re-save file after expanding
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
				// A null current playlist or an empty name makes savePlaylist end in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, which is what lets a
		// cancel reach work the worker thread is already doing; the CANCEL intent still goes to
		// super and later reaches onHandleIntent, which ignores it.
		if  ((intent != null) &&
			 "com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (storage != null)
				storage.state = LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}

	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a getStatus
	 * call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", s.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns null whenever no usable playlist results, leaving the reason in status. Example:
	 * timestamp 1,000,000 and now 1,800,000 gives an age of 800,000 ms, within the 86,400,000
	 * default, so FRESH; a timestamp later than now gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist pl = null;

		storage = new PlaylistFile();
		if (storage != null)
		{
			try
			{
				// The time is taken before loading, so the time the load takes is not counted in
				// the file's age.
				final long curTimeMillis = System.currentTimeMillis();
				storage.load(this, fileName);
				if  (!storage.isCancelled() &&
					 !storage.isFailed())
				{
					long ageMilliSecs = (curTimeMillis - storage.timestamp);
					if ((maxAgeMilliSecs <= 0) || // can specify <=0 to turn off check
						((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) // age is fine
					{
						pl = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * SAVED and the PLAYLIST_SAVED broadcast follow only a save that returns normally; a null
	 * playlist, an empty name or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName)
	{
		boolean saved = false;

		if (((pl != null) && (fileName != null) && (!"".equals(fileName))))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing storage lets onDestroy see this save and, while status is SAVING, leave it
			// uncancelled.
			storage = new PlaylistFile(pl);
			if (storage != null)
			{
				try
				{
					storage.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;

					Intent i = new Intent();
					i.setAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(i);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The error broadcast always carries the current status name and adds the file name or
	 * playlist id only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
}
