/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying the filename or playlist id. A load reads a
 * PlaylistFile, rejects it when it is older than the allowed age, and caches the result in the
 * static loadedPlaylist. An expand rebuilds that cached playlist with tracks from string-array
 * resources and may then save it, while a save writes the cached playlist. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through readStatus. Cancel requests are caught in onStartCommand on the main thread,
 * where they flag the running tasks before the queue reaches them.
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
public class Audio217314_PlaylistManager extends IntentService {
    // Actions sent to manager via startService()
    public static final String ACTION_EXPAND = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.action.CANCEL";

    // Broadcasts sent from manager
    public static final String BROADCAST_ERROR = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras common to multiple actions
    public static final String EXTRA_FILENAME = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME";
    /**
     * Read by load requests; when absent the age limit defaults to 86400000 ms, one day, and a
     * value of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only takes effect on expand when EXTRA_FILENAME is also a non-empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name(), the PlaylistStatus current when an error or not-loaded broadcast is
     * sent.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS";

    // Intent Extra parameters supplied to ACTION_EXPAND
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Not read from requests; expand and error broadcasts fill it with the id of the playlist
     * being expanded.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static so the cached playlist outlives each service instance, which IntentService stops once
     * its queue is empty; load and expand replace it, and save reads it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Holds the current file task for both loading and saving; volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker thread runs it.
     */
    private volatile Playlist.PlaylistFile loadTask;
    /**
     * Kept in a field so that a cancel from the main thread can reach the builder while addTracks
     * runs.
     */
    private volatile Playlist.Builder expandTask;
    /**
     * Mirrors the last status written to SharedPreferences; onDestroy reads it to leave a running
     * save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request and never cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio217314_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    public Audio217314_PlaylistManager() {
        super("Audio217314_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status rather than the field, so a caller needs only a context, not the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status is stored yet; the stored string must name a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException on any other name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and STATUS key that setStatus writes.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
	public void onDestroy() {
		// A pending or running load is flagged cancelled when the service dies, but not while
		// saving, since loadTask then holds the save task.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
	
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// Handled here rather than in onHandleIntent because the worker thread takes intents one
		// at a time and would reach the cancel only after the task it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
            if (loadTask != null)
                loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;

            if (expandTask != null)
                expandTask.cancel();
			stopSelf();
		}
        // The cancel intent is still queued by this call, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status name so receivers can tell which stage failed; a null filename or
     * id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcast);
    }

    /**
     * Handle start request in a background thread.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (!(filename == null || "".equals(filename))) {
                    // Try loading the playlist file
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from any source during the load turns the outcome into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled
							&& (loadTask == null || !loadTask.isCancelled())
                            && (expandTask == null || !expandTask.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Cache the new playlist
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                // Notify the requesting activity that the playlist
                                // has been loaded
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // NOT_LOADED carries the status loadPlaylist set, so a receiver can
                            // tell a stale file from a missing or broken one.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
					} else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the playlist to expand
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids must be supplied; an absent one defaults to 0, which names no
                    // resource, so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(
                            EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean saveFile = (saveFilename != null) && (!"".equals(saveFilename))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the expand without building
					// anything.
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder goes into the field before building so a cancel can stop
                            // addTracks partway.
                            expandTask = new Playlist.Builder(playlist.id,
                                                              playlist.title);
                            if (expandTask != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy the details of the current playlist
                                expandTask.author = playlist.author;
                                expandTask.imageUrl = playlist.imageUrl;
                                expandTask.description = playlist.description;
                                expandTask.link = playlist.link;

                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during addTracks reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
					
                        if (expandedPlaylist != null) {
                            // Notify the requesting activity that the playlist
                            // has been expanded
                            final Intent broadcast = new Intent();
                            broadcast
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Cache the expanded playlist
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // If saveFile is true then save the expanded playlist to the requested file
						if (saveFile)
							savePlaylist(expandedPlaylist, saveFilename);
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the same status again; a null or empty filename or no cached
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
				// NOTE: onStartCommand() handles Cancel actions
            }
        }
    }

    /**
     * Reads the file with a new PlaylistFile kept in loadTask so it can be cancelled, and returns
     * a Playlist only when the file loaded and is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                // Taken before load runs, so time spent reading does not add to the measured age.
                long currentTime = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled load sets no status here; the caller detects the cancel itself.
                if (loadTask.isCancelled() || loadTask.isFailed()) {
                    // Nothing to return
                    if (loadTask.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long lastModified = loadTask.timestamp;
                    final long ageInMs = currentTime - lastModified;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before
                    // currentTime, ageInMs exceeds the limit and the file is STALE; a timestamp
                    // after currentTime gives a negative age, also STALE.
                    if (maxAge > 0 && (ageInMs < 0 || ageInMs > maxAge)) {
                        // Too old (or dated in the future)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // All good so report success
                        playlist = loadTask.toPlaylist(this);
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

    /**
     * Writes the playlist through a PlaylistFile and broadcasts PLAYLIST_SAVED; a null or empty
     * filename, a null playlist or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (filename != null && !"".equals(filename) && playlist != null) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses loadTask, which is why onDestroy skips cancelling it while status is SAVING.
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
					
                    setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					// Notify the requesting activity that the playlist has been saved
					sendBroadcast(broadcast);
					// Returning here keeps the error status and broadcast below for failures only.
					return;
				} catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640283.app695426.Audio217314.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                editor.putString("STATUS", status.name()).commit();
        }
    }
}
