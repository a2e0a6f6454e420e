/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and keeps the
 * loaded or expanded result in a static field shared with callers. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll it through the static helpers, and each step reports its outcome by broadcast. LOAD reads a
 * file and, if it is fresh, makes it current. EXPAND builds a new playlist from the current one
 * plus string-array resources and can then save it. SAVE writes the current playlist. CANCEL is
 * handled in onStartCommand on the calling thread, which flags the in-flight file or builder and
 * stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio217320_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus. broadcastError and the NOT_LOADED broadcast copy its name
	 * into an extra. It is volatile because onDestroy reads it on the main thread while the worker
	 * thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand. Nothing here clears it, so it stays set for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Static, so it outlives the service instance. Successful LOAD, successful EXPAND and
	 * setCurrentPlaylist write it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Handles to the in-flight file job and expansion, kept so that onStartCommand and onDestroy
	 * can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Builder builder;

	public Audio217320_PlaylistManager() {
		super("Audio217320_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is within maxAge. Otherwise it
	 * returns null with status STALE, ERROR_LOADING or NOT_FOUND, or, on cancel, with status left
	 * as LOADING.
	 */
	private Playlist loadFromFile(String filename, long maxAge) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel no status is set here; the caller reports it. A failure sets
				// ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// A maxAge of 0 or less turns the check off. With maxAge 86400000 and a
					// timestamp 90000000 ms old, age exceeds maxAge and the result is STALE and
					// null. A timestamp in the future gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, so it works from any
	 * component without a service instance. With no stored key it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev640283.app695426.Audio217320.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			state = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return state;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
	 * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * usually follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev640283.app695426.Audio217320.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks use the persisted status, so a state written by a process that died stays
	 * visible until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the file object is left alone so a save in progress is not flagged
		// cancelled. Otherwise a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				// cancel load in progress...
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			// cancel expanding in progress...
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadFromFile(filename, maxAge);
					// Cancellation is checked first, so it wins over a loaded result. The builder
					// check also picks up a builder cancelled during an earlier EXPAND.
					if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Set before the broadcast, so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// The status extra, for example STALE or NOT_FOUND, tells receivers why
						// nothing was loaded.
						broadcastIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The source id is used in the error broadcasts. The success broadcast carries
					// the expanded playlist's id instead.
					String playlistId = playlist.id;
					final int filesArrayResId = intent.getIntExtra(
							"com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra(
							"com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra(
							"com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayResId = intent.getIntExtra(
							"com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
					// A null or empty filename disables saving.
					boolean savePlaylist = ((filename != null) && (!"".equals(filename)) && intent
							.getBooleanExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;

					// A cancel that arrived before this intent ran ends the work before any
					// resources are read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.Builder(
									playlist.id, playlist.folder);
							if (builder != null) {
								String[] files = res.getStringArray(filesArrayResId);
								String[] titles = res.getStringArray(titlesArrayResId);
								String[] descriptions = res.getStringArray(descriptionsArrayResId);
								String[] types = res.getStringArray(typesArrayResId);
								// Copies the source playlist's metadata, so the expanded playlist
								// keeps its author, image URL, description and link.
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
								builder.link = playlist.link;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked after build, so a builder cancelled mid-build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					boolean cancelled = (builder != null && builder.isCancelled());
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Replaced before the optional save, so savePlaylist writes the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after EXPANDED is set. The status then moves to SAVING and ends at
						// SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
				// If there is no current playlist, or the filename is null or empty, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelled...
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent runs queued intents one at a time, so a
		// CANCEL would otherwise wait behind the work it is meant to stop.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.Audio217320.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel load or expanding in progress...
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued. Its onHandleIntent branch does nothing, because the
		// flags are already set.
		return super.onStartCommand(intent, flags, startId);
	}

}
