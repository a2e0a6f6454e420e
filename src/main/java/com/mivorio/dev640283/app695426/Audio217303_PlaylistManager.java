package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages all activities on Playlist objects:
 * <ul>
 *  <li>Loading playlists from files</li>
 *  <li>Saving playlists to disk</li>
 *  <li>Expanding "shell" playlists with the tracks listed in resource arrays</li>
 * </ul>
 *  All interactions with the manager work through Intents.
 */
public class Audio217303_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects, while onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.Builder builder;
	
	/**
	 * Static so it outlives this service instance and carries over between the LOAD, EXPAND and
	 * SAVE intents.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio217303_PlaylistManager() {
		super("Audio217303_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist file's data into a playlist
	 * 
	 * @param filename - the file to load
	 * @param maximumAge - if greater than 0, then the file must be younger than this
	 * 			'maximumAge' in milliseconds before it can be loaded. Otherwise, this 
	 * 			method will return a null playlist with a status of "STALE".
	 * @return the extracted playlist, or null if not successful
	 */
	private Playlist loadPlaylist(String filename, long maximumAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before opening. A file timestamp later than this gives a
				// negative age, which is treated as stale below.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed open sets ERROR_LOADING. A cancelled one returns null without changing
				// the status, so the caller's LOADING status stays in place.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if ((loader.isCancelled()) || (loader.isFailed())) {
					return null;
				}
				long age = currentTime - loader.timestamp;
				// A maximumAge of 0 or less turns the check off. With the 24 hour default of
				// 86,400,000 ms, a file 25 hours old (age 90,000,000) is STALE.
				if ((maximumAge > 0) && (age < 0 || age > maximumAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Set the 'current' playlist for the app
	 * 
	 * @param newCurrentPlaylist - the new playlist to deem current
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * Saves a playlist under the given filename
	 * 
	 * @param playlist to save
	 * @param filename for saving
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			//do nothing
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVE_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// This is the only path that skips the ERROR_SAVING step below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Save the status to preferences, so it can be read even after this service
	 * is stopped, or even garbage collected.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds onDestroy and broadcastError. The preference copy is what readStatus
		// sees. commit() writes synchronously, so a reader sees the new value as soon as this
		// returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_PREF, newStatus.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, because its name is what receivers get.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);	
	}
	
	/**
	 * Interrogate the status of the last action taken by the manager
	 * 
	 * @param cw - a context with a reference to the same preferences as the manager
	 * @return true if the manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Interrogate the status of the last action taken by the manager
	 * 
	 * @param cw - a context with a reference to the same preferences as the manager
	 * @return true if the manager is expanding or loading playlists
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Interrogate the status of the last action taken by the manager
	 * 
	 * @param cw - a context with a reference to the same preferences as the manager
	 * @return true if the manager is writing or expanding playlists
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//a save in progress is not cancelled
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Marking the loader cancelled makes loadPlaylist return null after open, and makes
			// onHandleIntent report CANCELLED_LOADING.
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Action Intent is one of:
	 * 	*LOAD - extras are FILENAME, [MAX_AGE_MILLISECS]
	 *  *EXPAND - extras are FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME, SAVE_AFTER_EXPANDING
	 *  *SAVE - extras are FILENAME
	 *  *CANCEL - handled in onStartCommand()
	 *    
	 * Broadcasts:
	 * 	* NOT_LOADED - extras are STATUS, FILENAME
	 *  * LOADED - extras are FILENAME
	 *  * EXPANDED - extras are PLAYLIST_ID
	 *  * SAVED - extras are FILENAME
	 *  * ERROR - extras are STATUS, [FILENAME], [PLAYLIST_ID]
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent the default is 24*60*60*1000 = 86,400,000 ms.
			long maximumAge = intent.getLongExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maximumAge);
			// Cancellation is checked after the load. A playlist read while a CANCEL arrived is
			// dropped, and currentPlaylist stays unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOAD_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a load that succeeded and was
						// not cancelled. The status stays FRESH.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
		} else if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the current playlist as a shell, so a LOAD or setCurrentPlaylist
			// must come first.
			Playlist shell = currentPlaylist;
			Playlist playlist = null;
			if (shell == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept before building so the error broadcasts below can still name the
			// playlist.
			final String playlistId = shell.id;
			// All four ids must name string-array resources. 0, the default for a missing extra,
			// is not a valid resource id.
			int pathResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null or empty filename disables saving.
			boolean shouldSave = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, shell.id);
				return;
			} else if (shell != null) {
				Resources r = getResources();
				if (r != null) {
					builder = new Playlist.Builder(shell.id, shell.title);
					if (builder != null) {
						String[] files = r.getStringArray(pathResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] types = r.getStringArray(typesResId);
						Playlist.Builder current = builder;
						// The shell's metadata is copied so the expanded playlist keeps its
						// author, image URL, description and link.
						current.author = shell.author;
						current.imageUrl = shell.imageUrl;
						current.description = shell.description;
						current.link = shell.link;
						playlist = current
						  .addTracks(files, titles, descriptions, types)
						  .build();
					}
				}
			}
			
			// The cancel check comes first, so a cancelled build reports CANCELLED_EXPANDING even
			// if it returned a playlist.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPAND_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast and overwrites the status with SAVED
				// or ERROR_SAVING.
				if (shouldSave) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.action.CANCEL".equals(action)) {
			//do nothing
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
		// at a time and would only see it after the current work ends.
		if (intent != null && "com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// CANCEL is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Playlist Preferences
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev640283.app695426.Audio217303.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Playlist Broadcasts/Intents
	 */
	public static final String ACTION_PLAYLIST_LOAD_BROADCAST = 
			"com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPAND_BROADCAST =
			"com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVE_BROADCAST =
			"com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
			"com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_ERROR_BROADCAST =
			"com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Playlist Broadcasts/Intent Extras
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS";
}
