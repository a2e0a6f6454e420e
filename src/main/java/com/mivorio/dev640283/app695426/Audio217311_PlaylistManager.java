/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome as a
 * broadcast. IntentService runs onHandleIntent for one queued intent at a time on a worker thread.
 * onStartCommand runs on the main thread, so a CANCEL request acts at once instead of waiting
 * behind the running job. Every status change goes both to the status field and to shared
 * preferences, so the static getters can read progress without a service instance. A successful
 * load or expansion replaces the static current playlist, and SAVE and EXPAND read it.
 */
package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217311_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances; the load and expand branches of onHandleIntent
	 * replace it only on success, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status that setStatus last stored, and returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final String name = "com.mivorio.dev640283.app695426.Audio217311.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(name,MODE_PRIVATE);
		if (prefs == null)
			return retVal;
		if (prefs.contains("STATUS")) {
			String stateStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// setStatus stores status.name(), so valueOf gets back the same constant.
			retVal = PlaylistStatus.valueOf(stateStr);
		}
		return retVal;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio217311_PlaylistManager() {
		super("Audio217311_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still active while a save is in progress is left alone, because
		// savePlaylist reuses this field for the writer.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) 
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // Sets the flag and cancels the current loader and expander, so the worker thread
	        // finds the cancellation once its job returns.
	        if ("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (loader != null) 
	        		loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if ("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
	        	// Defaults to 86400000 ms, which is 24 hours; loadPlaylist skips the age check
	        	// when the value is zero or less.
	        	final long maxAge = intent.getLongExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS",
	        			86400000L);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {				
		        	playlist = loadPlaylist(filename, maxAge);
		            // Any of the three cancel paths wins over a loaded result, so a playlist read
		            // before CANCEL arrived is dropped.
		            if (cancelled || (loader != null && loader.isCancelled()) 
		            		|| (expander != null && expander.isCancelled())) { 
		            	// cancelled
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcast);
						}
		        	} else {
		            	Intent broadcast = new Intent();
		            	broadcast.setAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// The status here is NOT_FOUND, STALE or ERROR_LOADING, as set inside
		            	// loadPlaylist.
		            	broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", 
		            			status.name());
		            	broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME",
		            			filename);
		            	sendBroadcast(broadcast);
		        	}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
            } else if ("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
				Playlist expandedList = null;
				String id = null;
            	if (playlist != null) {
    				id = playlist.id;
            		// Get the parameters for the expander
					Intent intent2 = intent;
	            	// Each id must name a string array; Resources.getStringArray throws
	            	// Resources.NotFoundException for an id that names none.
	            	final int filesResId = intent2.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent2.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent2.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent2.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent2.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
					// A null or empty filename disables saving.
					final boolean saveAfterExpanding = ((filename != null) && ("".equals(filename) == false)	// only save if we have a filename
							&& intent2.getBooleanExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) { 
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {					
			    			expander = new Playlist.Builder(playlist.id,
			    					playlist.title);
			    			if (expander != null) {
			    				// Get files, titles, descriptions and track types for expander
			    				final String[] files = res.getStringArray(filesResId);
			    				final String[] titles = res.getStringArray(titlesResId);
			    				final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Set remaining expander parameters and expand
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expandedList = expander.addTracks(files, titles, descriptions, 
										trackTypes).build();
			    			}
						}
					}
	    			// The expander may be cancelled from another thread during addTracks(); that
	    			// outcome wins over any partial result.
	    			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	    				// status and error broadcast already sent above
	    			} else if (expander != null && expander.isCancelled()) {
						// cancelled
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, id);
					} else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedList != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedList;
							broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID",
									expandedList.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so receivers see the expanded list
						// before its save sets SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedList, filename);								
					} else { // error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
            	} else {
            		// error - no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
	        } else if ("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.action.SAVE".equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
	        	// A null current playlist or an empty filename makes savePlaylist report
	        	// ERROR_SAVING.
	        	savePlaylist(currentPlaylist, filename);
	        } else if ("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.action.CANCEL".equals(action)) {
	        	// handled in onStartCommand
	        }
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
    	if (loader != null) {
    		try {
    			// The time is taken before the load, so the time spent reading the file does not
    			// count toward the playlist's age.
    			final long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled load leaves the status at LOADING; the caller then sets
    			// CANCELLED_LOADING.
    			if (loader.isCancelled() || loader.isFailed()) { 
    				// cancelled or failed
    				if (loader.isFailed())
    					setStatus(PlaylistStatus.ERROR_LOADING);
    			} else {
        			long age = now - loader.timestamp;
        			// A negative age means a timestamp in the future, which also counts as stale;
        			// with maxAge 86400000, a file saved 25 hours earlier has an age of 90000000
        			// and is stale.
        			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
        				// Playlist is stale
        				setStatus(PlaylistStatus.STALE);
        			} else {        			
	    				playlist = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
        			}
    			}
    		} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// save the playlist
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			final Playlist list = playlist;
			setStatus(PlaylistStatus.SAVING);
			// The writer goes in the shared loader field, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistFile(list);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// fall through to error
			}
		}
		// error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then writes the name with commit(), which writes synchronously, so
	 * a getStatus call made later reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final String name = "com.mivorio.dev640283.app695426.Audio217311.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(name,MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set the error status before
		// calling this method.
		broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
