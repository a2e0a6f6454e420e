/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. The result is kept in the static currentPlaylist, which callers reach through
 * getCurrentPlaylist() and setCurrentPlaylist(). Each step records a PlaylistStatus through
 * updateStatus(), which commits it to SharedPreferences so readStatus() and the
 * isLoading/isExpanding helpers can query it from any ContextWrapper. Outcomes go out as
 * default-category broadcasts: loaded, not loaded, expanded, saved, or an error carrying the
 * status. A CANCEL intent is handled on the main thread in onStartCommand(), which marks the
 * running file or builder before onHandleIntent() checks them.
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

public class Audio217310_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance, which IntentService may destroy once its queue
	 * drains; a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy() on the main thread reads it while the worker writes it; error
	 * broadcasts and PLAYLIST_NOT_LOADED send this value, so updateStatus() must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in a field so onStartCommand() and onDestroy() can mark the file being loaded or saved
	 * as CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	/**
	 * Builder for the current EXPAND, held so it can be cancelled from outside the worker thread.
	 */
	private volatile Playlist.Builder playlistExpander;

	/**
	 * Set by a CANCEL intent and never reset, so later LOAD and EXPAND requests handled by this
	 * same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old. The status
	 * tells which, except for cancelled, where the caller's LOADING status is left in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before load(), so the measured age excludes the time spent
				// reading the file.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long ageOfPlaylist = nowMillis - playlistFile.timestamp;
					// A maxAgeMillisecs of zero or less disables the age check, and a negative age
					// (timestamp in the future) counts as stale; with 86400000, a file stamped
					// 3600000 ms ago is FRESH and one stamped 90000000 ms ago is STALE.
					if (maxAgeMillisecs <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMillisecs)) {
						playlist = playlistFile.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// in the reverse order this catch would be unreachable and would not compile.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	/**
	 * Falls back to UNKNOWN when the key has never been written; valueOf() needs the stored string
	 * to match a PlaylistStatus constant name, as written by updateStatus().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key as updateStatus(); renaming either one on only one side
		// splits the reader from the writer.
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager", Context.MODE_PRIVATE); 
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
		
			// Needed on the save-after-expand path, where the status is still EXPANDED until here;
			// it also stops onDestroy() from cancelling this file.
			updateStatus(PlaylistStatus.SAVING);
		
			// Replacing the field means a later cancel request marks this save's file rather than
			// an earlier load's.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// Cleared only after save() returns, so any exception leaves it true for the
					// ERROR_SAVING branch below.
					error = false;
					updateStatus(PlaylistStatus.SAVED);
					
					//send broadcast
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * commit() writes synchronously, so readStatus() from another context sees the new value once
	 * this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		//persist the status so it can be read through readStatus()
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status field, so callers set the error status first; the filename and
	 * playlistId extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		//send broadcast
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	public Audio217310_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent().
		super("Audio217310_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			//cancel a pending or running load so the service can stop sooner;
			//a save in progress is left alone
			
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			//playlist expansion hasn't been started yet or is busy running, so let's cancel it
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// an earlier request is still running in onHandleIntent().
		if (intent != null && "com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			//cancel request
			
			//the volatile flag makes onHandleIntent() abandon its work
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			//stop this service
			stopSelf();
		}
		
		// Every intent, CANCEL included, is passed on and queued; CANCEL then reaches the empty
		// branch in onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.action.LOAD".equals(action)) {
				//load a playlist given its file name
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
				// Defaults to one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result, so a cancel seen through the flag, the file or a
					// leftover builder wins even when a playlist was returned.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						//the playlist file has been loaded
						if (playlist != null) {
							//send broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getCurrentPlaylist() see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						//the status extra tells why the playlist wasn't loaded
						//send broadcast
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds what loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without opening any
					// file.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.action.EXPAND".equals(action)) {
				//expand the supplied playlist
				updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever currentPlaylist holds, so a LOAD or
				// setCurrentPlaylist() must come first; without one it ends in ERROR_EXPANDING
				// with no playlist id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;

					//grab some parameters from the calling intent
					
					//the resource IDs for the filenames, titles, descriptions and track types
					int filenamesArrayId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					//the filename to save the playlist to after expanding if so requested
					String saveFilename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
					//whether to save to the filename or not after expanding
					boolean saveAfterExpanding = (saveFilename != null && !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					//init expanded playlist ref
					Playlist expandedPlaylist = null;
					
					// Snapshot of the volatile flag; a cancel arriving after this point is caught
					// only through playlistExpander.isCancelled() below.
					boolean cancelledBeforeExpanding = cancelled;
					if (!cancelledBeforeExpanding) {
						if (unexpandedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored before any work is done, so a cancel from
								// onStartCommand() or onDestroy() can reach it.
								playlistExpander = new Playlist.Builder(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (playlistExpander != null) {
									String filenameArr[] = res.getStringArray(filenamesArrayId);
									String titlesArr[] = res.getStringArray(titlesArrayId);
									String descriptionsArr[] = res.getStringArray(descriptionsArrayId);
									String trackTypesArr[] = res.getStringArray(trackTypesArrayId);
									// Metadata is copied from the unexpanded playlist; only the
									// tracks come from the resource arrays.
									playlistExpander.description = unexpandedPlaylist.description;
									playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
									playlistExpander.author = unexpandedPlaylist.author;
									playlistExpander.link = unexpandedPlaylist.link;
									expandedPlaylist = 
										playlistExpander.addTracks(
											filenameArr,
											titlesArr,
											descriptionsArr,
											trackTypesArr
										).
										build();
								}
							}
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// Tested first because expandedPlaylist is still null here, so the cancel
					// already broadcast is not followed by an ERROR_EXPANDING one.
					if (cancelledBeforeExpanding) {
						//already reported as cancelled above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						//the playlist has been expanded
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							//send broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						// Reached when getResources() or build() gives null.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.action.SAVE".equals(action)) {
				//save the current playlist to the supplied filename
				updateStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist().
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.action.CANCEL".equals(action)) {
				//do nothing here as the handling that is to be done is done in onStartCommand() above
			}
		}
	}
}
