/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeping the
 * working playlist in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers. Each
 * step also announces its result with a broadcast intent. Expanding builds on whatever playlist is
 * current and can go straight on to a save. A CANCEL intent takes effect as soon as it arrives: it
 * flags the in-progress file or builder, and the worker checks those flags after its step.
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

public class Audio217322_PlaylistManager extends IntentService {

    /**
     * Static, so a playlist loaded or expanded here outlives this service instance and is visible
     * to any class that calls getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError copies it into its error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand when CANCEL arrives, and read by the worker after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel the work the worker thread is doing.
     */
    private volatile Playlist.Builder playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio217322_PlaylistManager() {
        super("Audio217322_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; otherwise it returns null and
     * leaves the reason in the status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled load
     * returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancel from onStartCommand flips the file's state mid-load, so it is checked
                // before the data is used.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: maxAge 86400000 ms (one day) and a timestamp 90000000 ms old gives an
                // age above the limit, so the result is STALE and null. A timestamp in the future
                // gives a negative age and is also STALE. A maxAge of zero or less turns the check
                // off.
                long playlistAge = now - playlistFile.timestamp;
                if (maxAgeMillisecs > 0L
                    && (playlistAge < 0L
                        || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnfe) {
                // This must stay ahead of the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static, so any context can poll the worker's progress. A stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.mivorio.dev640283.app695426.Audio217322.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(
                            prefs.getString(
                                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets other classes seed the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
            filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // The success broadcast carries the filename so receivers can tell which save
                // finished; the return that follows skips the error path below.
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the shared preferences together, so that in-process checks and
     * readStatus agree. commit writes synchronously, so a reader polling right after sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev640283.app695426.Audio217322.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The intent carries the current status, so callers must call setStatus first for the error
     * reason to be right. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, the same form readStatus parses.
        errorIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, as in isLoading.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file is marked cancelled only when the status is not SAVING, so a save still under way
        // is left alone as the service stops.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistExpander != null
            && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, handling one queued intent at a time. CANCEL
     * reaches here too, but only after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");

            // With no MAX_AGE extra, a saved playlist older than one day (86400000 ms) is treated
            // as stale.
            long maxAge = intent.getLongExtra(
                              "com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS",
                              86400000L);

            // Fails early without touching the file, and still broadcasts an error so the
            // requester gets a reply.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Any of the three cancel markers wins over a result, so a playlist loaded just before
            // cancellation is thrown away rather than published.
            if (cancelled
                || playlistFile != null && playlistFile.isCancelled()
                || playlistExpander != null && playlistExpander.isCancelled()) {
                // Load was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Published before the broadcast, so receivers calling getCurrentPlaylist
                    // already see the new playlist.
                    currentPlaylist = playlist;

                    loadedIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                }
            } else {
                // Nothing was loaded; the status tells why
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Receivers read the reason from the STATUS extra, set inside loadPlaylist to
                // STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notLoadedIntent);
            }
        } else if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion reads the static playlist, so a LOAD or setCurrentPlaylist must have come
            // first; a null value leads to ERROR_EXPANDING below.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;

            String playlistId = null;

            if (playlist != null) {
                playlistId = playlist.id;

                // Extract track definition parameters

                int filesResId = intent.getIntExtra(
                                     "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                                      "com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                                            "com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                                          "com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // Check if the playlist needs to be saved immediately
                // afterwards.
                String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME");
                // A null or empty filename disables saving.
                boolean saveAfterExpanding =
                    filename != null && !"".equals(filename)
                    && intent.getBooleanExtra(
                        "com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked before any resources are read, so a cancel that arrived before this
                // intent skips the expansion.
                if (cancelled) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Combine the playlist metadata with the track definitions
                    // to expand and build the full playlist.

                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            // The four ids default to 0 when missing; each must name a
                            // string-array resource, or getStringArray throws
                            // Resources.NotFoundException, which nothing here catches.
                            String[] trackDefaultFiles =
                                resources.getStringArray(filesResId);
                            String[] trackDefaultTitles =
                                resources.getStringArray(titlesResId);
                            String[] trackDefaultDescriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackDefaultTypes =
                                resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the loaded playlist, so the expanded one
                            // keeps its image, author, link and description.
                            Playlist.Builder builder = playlistExpander;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            builder.description = playlist.description;

                            // The four arrays go to addTracks in a fixed order: files, titles,
                            // descriptions, types.
                            expandedPlaylist =
                                builder
                                    .addTracks(
                                        trackDefaultFiles,
                                        trackDefaultTitles,
                                        trackDefaultDescriptions,
                                        trackDefaultTypes)
                                    .build();
                        }
                    }
                }

                // Expansion can be cancelled from the main thread while it runs, so the builder's
                // flag is checked before its result is used.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the current playlist before the broadcast, so receivers and
                            // any following SAVE see the expanded version.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(
                                "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // The playlist failed to be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // Reached when no current playlist exists; the error intent then carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.action.SAVE".equals(action)) {
            // With no current playlist, savePlaylist falls through to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                currentPlaylist, intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the queue, which is why
     * cancellation happens here rather than in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.action.CANCEL".equals(action)) {
                // Set the appropriate flag or indicator as soon as we receive
                // the cancellation intent
                cancelled = true;

                // Both objects are flagged so whichever one the worker is using sees the cancel.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop, which in turn reaches onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }
        // The super call still queues the intent; a CANCEL then reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
