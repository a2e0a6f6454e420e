/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a broadcast, and a PlaylistStatus is recorded in shared preferences
 * so other components can poll it through the static readStatus helpers. LOAD reads a playlist
 * file and, if it is young enough, publishes it as the static current playlist. EXPAND rebuilds
 * that current playlist with tracks from four string-array resources and may then save it, and
 * SAVE writes the current playlist to a file. A CANCEL intent is handled in onStartCommand on the
 * main thread, which sets the volatile cancelled flag and cancels whichever loader or expander is
 * live for the worker to notice when its step returns.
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

public class Audio217316_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance and is shared with setCurrentPlaylist callers;
	 * written by a successful LOAD or EXPAND and read as the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the most recent PlaylistFile, used for both loading and saving; volatile because
	 * onStartCommand and onDestroy on the main thread mark it cancelled while the worker is using
	 * it.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Builder of the running expansion, kept in a field so a cancel from the main thread can reach
	 * it.
	 */
	private volatile Playlist.Builder expander;
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, also persisted by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED reply read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load finished and the file is fresh enough; every other
	 * outcome returns null with the reason left in status, and a cancelled load leaves status
	 * unchanged. A max age of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long max_age_in_millis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the start of the load rather
				// than from its end.
				long current_time = System.currentTimeMillis();
				loader.load(this, filename);

				// A failed load gives ERROR_LOADING here; the caller checks the cancel flags itself.
				if (loader.isCancelled() || loader.isFailed()) {
					// halted
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = current_time - loader.timestamp;

					// Example: a timestamp one hour old with max age 86400000 gives age 3600000,
					// inside the range, so FRESH; a timestamp in the future gives a negative age
					// and is STALE unless max age is zero or less.
					if (max_age_in_millis <= 0 || (age >= 0 && age <= max_age_in_millis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException so a missing file
				// is told apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, from any context, returning UNKNOWN when none has
	 * been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences saved_values = context.getSharedPreferences("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager", Context.MODE_PRIVATE);

		if (saved_values != null && saved_values.contains("STATUS")) {
			status = PlaylistStatus.valueOf(saved_values.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success, broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING with an ERROR broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists the status name with commit, which writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences saved_values = getSharedPreferences("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager", Context.MODE_PRIVATE);

		if (saved_values != null) {
			SharedPreferences.Editor prefs_editor = saved_values.edit();

			if (prefs_editor != null) {
				prefs_editor.putString("STATUS", status.name());
				prefs_editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlist_id != null) {
			intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio217316_PlaylistManager() {
		super("Audio217316_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write is not marked cancelled, while a
		// pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent response;

		if (intent != null) {
			Playlist playlist;
			String action = intent.getAction();

			if ("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.action.LOAD".equals(action)) {
				// load playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
				// The default max age is 86400000 ms, which is 24 hours.
				long max_age_in_millis = intent.getLongExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				playlist = null;

				if (filename != null && !"".equals(filename)) {
					// If filename not null or empty
					playlist = loadPlaylist(filename, max_age_in_millis);

					// Cancellation is checked before the result, so a load cancelled partway
					// through is reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// If cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Playlist not null
						if (playlist != null) {
							response = new Intent();
							response.setAction("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.broadcast.PLAYLIST_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Publishing the playlist before broadcasting lets receivers read it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							response.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(response);
						}
					} else {
						// Playlist not loaded
						response = new Intent();
						response.setAction("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						response.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
						response.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(response);
					}
				} else {
					// Error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.action.EXPAND".equals(action)) {
				// expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with none, it
				// reports ERROR_EXPANDING with no id.
				playlist = currentPlaylist;
				String which_playlist = null;
				boolean save_after_expanding = false;

				if (playlist != null) {
					// Kept separately because playlist may be set to null below, and the error
					// broadcasts still need the id.
					which_playlist = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int playlist_item_rid = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0);
					int track_title_rid = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0);
					int track_description_rid = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_rid = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");

					// A null or empty filename disables saving.
					if (filename != null && !"".equals(filename)) {
						save_after_expanding = intent.getBooleanExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.Builder(playlist.id, playlist.title);

							if (expander != null) {
								// The four arrays go to addTracks together, and the builder is
								// given the source playlist's id, title, author, description, link
								// and image URL.
								String[] playlist_items = resources.getStringArray(playlist_item_rid);
								String[] track_titles = resources.getStringArray(track_title_rid);
								String[] track_descriptions = resources.getStringArray(track_description_rid);
								String[] track_types = resources.getStringArray(track_types_rid);
								Playlist.Builder builder = expander;
								builder.author = playlist.author;
								builder.description = playlist.description;
								builder.link = playlist.link;
								builder.imageUrl = playlist.imageUrl;
								playlist = builder.addTracks(playlist_items, track_titles, track_descriptions, track_types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel caught before building has already been broadcast, so this branch
					// avoids sending a second ERROR broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancelled before starting; already reported
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, which_playlist);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							response = new Intent();
							response.setAction("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							response.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(response);
						}

						// The save runs after the EXPANDED broadcast and moves status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, which_playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.action.SAVE".equals(action)) {
				// save playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
				String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev640283.app695426.Audio217316.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// A CANCEL intent is still handed to super here and queued, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
