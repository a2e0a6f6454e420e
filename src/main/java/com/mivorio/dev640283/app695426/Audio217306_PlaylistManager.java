/*
 * An IntentService that loads a saved playlist from a file, expands the current in-memory playlist
 * with tracks from string-array resources, and saves it. It reports each outcome by broadcast.
 * Requests arrive as intents and are handled one at a time on the worker thread in onHandleIntent.
 * The loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Every status change goes through setStatus, which also writes the status
 * name to private SharedPreferences, so the static isLoading, isExpanding and isSaving queries
 * work without a service instance. A cancel intent is caught in onStartCommand on the main thread,
 * which marks the flag and the in-flight file or builder as cancelled; onDestroy does the same for
 * unfinished work.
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

public class Audio217306_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file that holds the last status, shared by the running
     * service and the static query methods.
     */
    private static final String PLAYLIST_STATUS_PREFS_NAME = "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Outgoing broadcasts, all sent with CATEGORY_DEFAULT: LOADED and SAVED carry the filename,
     * EXPANDED carries the playlist id, and NOT_LOADED and ERROR also carry STATUS_EXTRA, a
     * PlaylistStatus name.
     */
    static final String PLAYLIST_LOADED_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.ERROR";
    static final String STATUS_EXTRA = "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILENAME_EXTRA = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME";
    /**
     * MAX_AGE is read as a long in milliseconds; the four resource-id extras name string-array
     * resources read by the EXPAND request.
     */
    static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String FILES_RES_ID_EXTRA = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA =
        "com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA =
        "com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING =
        "com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Request actions matched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String LOAD_PLAYLIST_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION =
        "com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.action.CANCEL";

    /**
     * Static, so the playlist outlives each service instance (an IntentService stops itself once
     * its queue drains) and is readable through getCurrentPlaylist; it is replaced by a successful
     * load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set on this instance; onDestroy and the broadcasts read
     * it, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status;

    /**
     * The file operation and builder in progress, volatile because onStartCommand and onDestroy on
     * the main thread mark them cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Builder playlistBuilder;
    /**
     * Set only by a CANCEL intent and never reset, so later LOAD and EXPAND requests handled by
     * this instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio217306_PlaylistManager() {
        super("Audio217306_PlaylistManager");

        // Only the field starts as UNKNOWN; the persisted status keeps what the previous instance
        // stored until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not an instance field, and returns UNKNOWN when the key was
     * never written; a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS_KEY))
          status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as both loading and saving: a status of EXPANDING makes isLoading and
     * isSaving both return true, while SAVING makes only isSaving true.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null on a cancelled or failed read, a stale file, a missing file or an IO error. A
     * failed read sets ERROR_LOADING; a cancelled one leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null)
            return playlist;

        try {
            // Taken in milliseconds before the read, so the age computed below excludes the time
            // spent loading.
            long currentSecs = System.currentTimeMillis();

            playlistFile.load(this, filename);
            if (playlistFile.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() || playlistFile.isFailed())
                return playlist;

            // With the default max age of 86,400,000 ms, a file stamped 90,000,000 ms ago is
            // STALE. A timestamp in the future gives a negative age and is also STALE. A max age
            // of zero or less turns the check off.
            long fileAge = (currentSecs - playlistFile.timestamp);
            if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Only a fresh file that was read in full is converted and marked FRESH; the caller
            // still needs this non-null result before it broadcasts PLAYLIST_LOADED.
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

        } catch (FileNotFoundException fileEx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename, or it goes straight to ERROR_SAVING. On
     * success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. An IOException falls
     * through to the same error path, which broadcasts ERROR_ACTION with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together; commit writes synchronously, so the
     * stored status is already updated when any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, which tells receivers which operation failed or was
     * cancelled; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistID != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unless the status is SAVING, a pending or running file operation is marked CANCELLED; a
     * pending or running builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD needs a non-empty filename; the max age defaults to 24*60*60*1000 = 86,400,000
            // ms.
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        24 * 60 * 60 * 1000);

                Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillSecs);
                    // Cancellation is checked before the result, so a load cancelled after it
                    // produced a playlist is still reported as CANCELLED_LOADING through
                    // ERROR_ACTION.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this extra.
                        playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                // EXPAND works on the static current playlist, so a LOAD must have succeeded or
                // setCurrentPlaylist must have been called first; with none it ends in
                // ERROR_EXPANDING, broadcast without an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                Playlist expandedPlaylist = null;
                String playlistID = null;
                int filesResID, titlesResID, descriptionsResID, trackTypesResID;
                boolean saveAfterExpanding;
                String filename;

                if (playlist != null) {
                    playlistID = playlist.id;
                    // All four resource extras must be supplied: the default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA,
                            0);
                    titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA,
                            0);
                    descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,
                            0);
                    trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,
                            0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null or empty filename disables saving.
                    saveAfterExpanding = filename != null && !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Cancelled before Playlist processing started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before use so that onStartCommand or
                                // onDestroy can cancel it while addTracks and build are running.
                                playlistBuilder =
                                        new Playlist.Builder(playlistID, playlist.title);
                                if (playlistBuilder != null) {
                                    String[] playlistTracks = resources.getStringArray(filesResID);
                                    String[]
                                            titles = resources.getStringArray(titlesResID),
                                            descriptions = resources.getStringArray(descriptionsResID),
                                            trackTypes = resources.getStringArray(trackTypesResID);
                                    // Only the tracks come from resources. Id, title, author, image,
                                    // description and link carry over from the current playlist.
                                    playlistBuilder.author = playlist.author;

                                    // Inherit attributes from the current Playlist
                                    playlistBuilder.imageUrl = playlist.imageUrl;
                                    playlistBuilder.description = playlist.description;
                                    playlistBuilder.link = playlist.link;

                                    expandedPlaylist = playlistBuilder.addTracks
                                            (playlistTracks, titles, descriptions,
                                                    trackTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during the build takes precedence over any result and is
                    // reported as CANCELLED_EXPANDING with the playlist id.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // On success the status becomes EXPANDED and the expanded playlist
                        // replaces the static one before PLAYLIST_EXPANDED is sent; the optional
                        // save then moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = expandedPlaylist;
                            playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            sendBroadcast(playlistLoadedIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saving the current Playlist
                setStatus(PlaylistStatus.SAVING);

                // Writes whatever the static field holds; a null playlist or an empty filename
                // ends in ERROR_SAVING.
                final String filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives, so cancellation takes effect while the
        // worker thread is still busy with an earlier request; the cancel intent is still queued
        // by super, and onHandleIntent ignores it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // Cancel all activity
            cancelled = true;

            // Cancel Playlist file operation
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            // Cancel Playlist expansion
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
