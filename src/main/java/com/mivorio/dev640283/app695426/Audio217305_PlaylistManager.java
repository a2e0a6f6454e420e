package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * It performs the lengthy actions in the background and broadcasts its results
 * with the category {@link Intent#CATEGORY_DEFAULT}.
 * <p>
 * The status of the manager is kept in shared preferences and can be read from
 * any activity or service via {@link #getStatus(ContextWrapper)}.</p>
 */
public class Audio217305_PlaylistManager extends IntentService {
	
	/** The current {@link Playlist} */
	static private Playlist currentPlaylist = null;

	/** The {@link Playlist.PlaylistFile} used for loading or saving, if it is instantiated */
	private volatile Playlist.PlaylistFile playlistLoader = null;
	
	/** The {@link Playlist.Builder} used for expanding, if it is instantiated */
	private volatile Playlist.Builder playlistExpander = null;	
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile.
	 * Only true is ever assigned, so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Mirrors the value last written to shared preferences. onDestroy reads it to leave a running
	 * save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Get the current playlist, can be <code>null</code>
	 * @return {@link Playlist} 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Get the current playlist status from shared preferences 
	 * @param context
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences settings = 
			context.getSharedPreferences("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager", 0);
		// A missing key yields UNKNOWN. valueOf throws IllegalArgumentException for a stored
		// string that is not a constant name, so only setStatus, which writes name(), may write
		// this key.
		if ((settings != null) && settings.contains("STATUS")) {
			return (PlaylistStatus.valueOf(settings.getString("STATUS", 
																														PlaylistStatus.UNKNOWN.name()))); 
		}
		return status;
	}


	/**
	 * Is the current playlist being expanded?
	 * @param context passed through to getStatus
	 * @return boolean <code>true</code> expanding, <code>false</code> else
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Is the current playlist being loaded or expanded?
	 * @param context passed through to getStatus
	 * @return boolean <code>true</code> loading or expanding, <code>false</code> else
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.LOADING == status) || 
						(PlaylistStatus.EXPANDING == status));
	}
	
	
	/**
	 * Is the current playlist being saved or expanded?
	 * @param context passed through to getStatus
	 * @return boolean <code>true</code> saving or expanding, <code>false</code> else
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.SAVING == status) || 
						(PlaylistStatus.EXPANDING == status));
	}


	/**
	 * Set the current playlist may be <code>null</code>
	 * @param playlist 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio217305_PlaylistManager() {
		super("Audio217305_PlaylistManager");
	}
	
	/**
	 * Save the {@link Playlist} to storage.
	 * @param playlist
	 * @param filename 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported with ERROR_SAVING, and the FILENAME extra is then
		// omitted or empty.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError(filename, null);
			return; 
		}
		// SAVING must be set before the file work starts so that onDestroy skips cancelling
		// playlistLoader mid-save.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			// save playlist
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast to the receiver that the playlist has been saved.
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// message contains the filename
			intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);		
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError(filename, null);
		}	
	}


	/**
	 * Persist the current playlist's status to shared preferences.
	 * @param playlistStatus
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// commit() writes synchronously, and every broadcast is sent after setStatus. A receiver
		// calling getStatus therefore already sees the new value.
		status = playlistStatus;
		SharedPreferences settings = 
			getSharedPreferences("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}


	/**
	 * Broadcast an error with the current status to the receiver.
	 * @param filename may be <code>null</code>
	 * @param playlistId may be <code>null</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// message contains the status name
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", 
										status.name());
		// an error that occurred during a LOAD or SAVE passes the filename
		if (filename != null) {
			intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", 
											filename);
		}
		// an error that occurred during an EXPAND passes the playlist ID
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		sendBroadcast(intent);
	}


	/**
	 * Load the saved playlist from the specified filename.
	 * @param filename url, or standard file path
	 * @param maxAge in millisecs, <code>positive</code> for expired playlist checks, 
	 * <code>0 or negative</code> means ignore expiry checks
	 * @return {@link Playlist}
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is taken before load, so load duration does not add to the age. Example:
			// maxAge 86400000 and a timestamp 25 h old gives delta 90000000, which is STALE.
			long dateTimeNow = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load leaves the status unchanged and a failed one sets ERROR_LOADING.
			// Both return null.
			if (!playlistLoader.isCancelled() &&
					!playlistLoader.isFailed()) {
				long delta = (dateTimeNow - playlistLoader.timestamp);
				// A negative delta (timestamp in the future) counts as stale unless maxAge <= 0
				// disables the check.
				if ((maxAge <= 0) || ((delta >= 0) && (delta <= maxAge))) {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} 
			else if (playlistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}			
		return playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * Cancel any running load or expansion.
	 */
	@Override
	public void onDestroy() {
		if (PlaylistStatus.SAVING != status) {
			if ((playlistLoader != null) && 
			   (playlistLoader.isRunning() || playlistLoader.isPending())) {
				// The state is set directly; the load itself is expected to stop on seeing
				// CANCELLED.
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && 
		   (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Perform actions on the {@link Playlist}: load, expand and save.
	 * 
	 * @param intent {@link Intent} with the action LOAD, EXPAND, SAVE or CANCEL;
	 * LOAD uses the extras FILENAME and MAX_AGE_MILLISECS
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	
		// Intents are handled one at a time on the worker thread, and the intent may be null.
		if (intent != null) {
			boolean toSave = false;
			Playlist playlist = null;
			
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
				// max age of a loaded playlist, defaults to 24 hours
				final long maxAge = intent.getLongExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", 
																								 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a cancel overrides a successful
					// load. playlistExpander may still be one left by an earlier EXPAND.
					if (cancelled || 
							(((playlistLoader != null) &&
							    playlistLoader.isCancelled()) ||
							((playlistExpander != null) &&
							    playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);				
						broadcastError(filename, null);
					} else {					
						if (playlist != null) {
							// Broadcast to the receiver that the playlist 
							// has loaded
							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only when a fresh playlist was
								// loaded.
								currentPlaylist = playlist;
								// message contains the filename
								intent1.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", 
																	filename);
								sendBroadcast(intent1);
							}
						} else {
							// Broadcast to the receiver that the playlist has failed to 
							// be loaded.
							Intent intent1 = new Intent();
							intent1.setAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// message contains the status name
							intent1.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", 
															status.name());
							// message contains the filename
							intent1.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", 
															filename);
							sendBroadcast(intent1);
						}
					}
				}
			}
			else if ("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// load and expand playlist
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					// Each array resource id must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
					// A null or empty filename disables saving.
					if ((filename != null) && !"".equals(filename)) {
						toSave = intent.getBooleanExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);					
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.Builder(current.id, current.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.Builder expander = playlistExpander;
								expander.author = current.author;
								expander.link = current.link;
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								// add the tracks from the resource arrays
								playlist = expander.addTracks(
										  files, 
										  titles,
										  descriptions,
										  trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during addTracks discards the result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Broadcast to the receiver that the playlist 
							// has expanded
							Intent intent1 = new Intent();
							intent1.setAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// the expanded playlist replaces the current playlist,
							// message contains the playlist ID
							currentPlaylist = playlist;
							intent1.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", 
																	playlist.id);
							sendBroadcast(intent1);
						}
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (toSave) {
							savePlaylist(playlist, filename);						
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}			
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because the worker is busy with the running
		// intent. The intent is still queued, and onHandleIntent ignores it.
		if ((intent != null) && "com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
	    // onDestroy also cancels a running loader or expander, except a loader that is saving.
	    stopSelf();
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
		
}
