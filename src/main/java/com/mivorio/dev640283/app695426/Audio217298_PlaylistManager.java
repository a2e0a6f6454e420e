/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other classes read through
 * getCurrentPlaylist. Each step records its outcome with setStatus, which updates the instance
 * field and also writes the status name to SharedPreferences, so the static checks such as
 * getStatus and isExpanding can read the last status from any context. Results are reported as
 * broadcasts with CATEGORY_DEFAULT that carry the filename, the playlist id or the status name.
 * Expanding starts from currentPlaylist, so a load or setCurrentPlaylist must come first. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the loader or builder
 * that the worker thread is running.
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

public class Audio217298_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead,
     * before the intent reaches the worker queue.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent for each outcome; the failure broadcasts also carry EXTRA_STATUS with
     * the PlaylistStatus name.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.ERROR";

    // Maximum allowed playlist age in ms.  Default is 1 day.
    private static final long DEFAULT_MAX_AGE_MS = 1000 * 60 * 60 * 24;

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, before the broadcast goes out.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before they are sent.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Extra keys; the four *_RES_ID extras name string-array resources that are read when a
     * playlist is expanded.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS";

    /**
     * Preference key under PREFS_NAME that holds PlaylistStatus.name() of the last status.
     */
    private static final String PREF_STATUS =
            "STATUS";

    private static final String PREFS_NAME =
            "com.mivorio.dev640283.app695426.Audio217298.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    volatile private Playlist.PlaylistFile loader;
    volatile private Playlist.Builder expander;

    /**
     * Set only by onStartCommand when it receives ACTION_CANCEL, and read by the load and expand
     * branches.
     */
    private volatile boolean cancelled;

    public Audio217298_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio217298_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or cancelled. If the loader reports
     * a cancel without throwing, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMs) {
        Playlist playlist = null;

        // The loader is stored in the field before load runs, so a cancel arriving on the main
        // thread can mark this same object CANCELLED.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The current time is taken before load, so the time spent reading the file does
                // not count toward the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    // Example: with maxPlaylistAgeMs 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit, so the status becomes STALE and null
                    // is returned; a negative age (timestamp ahead of now) is also stale, and a
                    // max of 0 or less turns the check off.
                    long playlistAge = (now - loader.timestamp);
                    boolean isStale = (maxPlaylistAgeMs > 0)
                            && ((playlistAge < 0) || (playlistAge > maxPlaylistAgeMs));

                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after toPlaylist has run.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException on any other name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = null;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusStr = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; success sets SAVED and broadcasts, while
     * a failed check or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String playlistId = null;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING is set here as well because the expand branch calls this method directly,
            // without going through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for the write; onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);

                    // Returning here skips the error path below, which runs for every other case.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If we didn't finish successfully, notify of the error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // playlistId is still null here, so the error broadcast carries only the filename.
        broadcastError(filename, playlistId);
    }

    // Save the status as the last known status
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts sent next on this thread see the new status.
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after this returns reads
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, plus filename and playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the stored status, not the instance field, so they work from any
        // ContextWrapper without a reference to the service.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so the write can complete; an
        // active builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename goes
                // LOADING, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the one-day default applies; a value of 0 or less turns
                // off the staleness check in loadPlaylist.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Any of the three cancel signals leads to CANCELLED_LOADING, even when
                    // loadPlaylist returned a playlist.
                    if ((cancelled)
                            || (((loader != null) && (loader.isCancelled())))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees it; FRESH was already set in
                            // loadPlaylist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Optionally, save the expanded playlist if the filename is provided
                boolean saveAfterExpanding = false;

                // A local snapshot of the static field, so a setCurrentPlaylist call during the
                // expand does not change what is expanded.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray throws NotFoundException for an id it cannot
                    // resolve, so callers supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null or empty filename disables saving.
                    if ((filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // returns without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder is stored in the field before tracks are added, so
                            // onStartCommand or onDestroy can cancel it partway through.
                            expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;

                                expander.link = oldPlaylist.link;

                                // The new playlist keeps the old id and title and copies author,
                                // image URL, description and link.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder reports CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is stored and broadcast before the optional save, so receivers
                        // get the expanded broadcast first and then SAVED or an error.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when resources or the builder were unavailable, or when build
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a current playlist, so without one there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null current playlist or filename by storing ERROR_SAVING
                // and broadcasting an error.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start request, so a cancel takes effect while an earlier
     * intent is still running on the worker thread; super still queues the cancel intent, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
