/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. A finished load or expansion is stored in the static current playlist, which a later
 * expand or save then reads. Every step writes a PlaylistStatus to SharedPreferences, so other
 * components can poll progress through getStatus and the is* helpers, and each outcome is also
 * broadcast. Cancel requests skip the queue: onStartCommand flags the running loader or expander
 * and stops the service.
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

public class Audio217302_PlaylistManager extends IntentService {
    private static final String EXTRA = "com.mivorio.dev640283.app695426.PlaylistManager.extra.";
    private static final String PREFS_NS = "com.mivorio.dev640283.app695426.Audio217302.PlaylistManager";

    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = EXTRA + "MAX_AGE_MILLISECS";

    private static final String STATUS_KEY = "STATUS";
    
    private static final String EXTRA_STATUS = EXTRA + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

    private static final String ACTION = "com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.action.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION + "LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION + "SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION + "EXPAND";
    public static final String ACTION_CANCEL = ACTION + "CANCEL";

    private static final String BROADCAST = "com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    /**
     * Static, so it outlives each service instance; it is set only after a successful load or
     * expansion, and a save request reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand and never reset here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Reused by both load and save, so cancelling or destroying the service acts on whichever file
     * job ran last.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio217302_PlaylistManager() {
        super("Audio217302_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance;
     * valueOf round-trips the name written by setStatus and yields UNKNOWN when nothing is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NS, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion builds a
     * new playlist and may save it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failed open
     * sets ERROR_LOADING; for a cancelled one the status is left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // Taken before the load, so the time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off, and a future timestamp
                    // (negative age) counts as stale; e.g. now 10,000, timestamp 4,000, maxAge
                    // 5,000 gives age 6,000 > 5,000, so STALE and null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Any failure, whether a null playlist, a null or empty filename, or an IOException, falls
     * through to ERROR_SAVING and an error broadcast; success sends the SAVED broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(messageIntent);
                    
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the stored status is already in place when the broadcast
     * that usually follows goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NS, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status name, which tells receivers which failure happened; a
     * null filename or id is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(messageIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If we're interrupting a save, let it finish, otherwise cancel
        if (PlaylistStatus.SAVING != status) {
            // Setting state directly marks the load cancelled so loadPlaylist returns null and the
            // load is reported as cancelled.
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before the filename is checked, so a missing filename moves the status from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME); 
                // The default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a caller
                // can pass zero or less to accept a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Don't broadcast completed load if cancelled
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(messageIntent);
                    } else {
                        if (null != playlist) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            Audio217302_PlaylistManager.setCurrentPlaylist(playlist);
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(messageIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already in memory, normally from an earlier load;
                // without one the request ends in ERROR_EXPANDING with neither filename nor id.
                Playlist originalPlaylist = Audio217302_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String originalPlaylistId = null;
                int files, titles, descriptions, trackTypes;
                String expandedPlaylistFilename;

                boolean save = false;

                if (null != originalPlaylist) {
                    originalPlaylistId = originalPlaylist.id;
                    // Each of these four extras must name a string-array resource, as
                    // getStringArray is called on them below.
                    files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both a non-empty filename and the boolean extra
                    // set to true.
                    save = null != expandedPlaylistFilename && !"".equals(expandedPlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel already flagged before the build starts is reported here, and the
                    // later CANCELLED_EXPANDING check stops a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (null != originalPlaylist) {
                        Resources r = getResources();
                        if (null != r) {
                            // The builder keeps the original id and title, so the expanded
                            // playlist is broadcast under the same id.
                            expander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.title);
                            if (null != expander) {
                                final String[] locations = r.getStringArray(files);
                                final String[] titleList = r.getStringArray(titles);
                                final String[] descriptionList = r.getStringArray(descriptions);
                                final String[] types = r.getStringArray(trackTypes);
    
                                // Carry values over from the current playlist
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.description = originalPlaylist.description;
                                expander.link = originalPlaylist.link;
                                
                                // The four arrays go to addTracks in locations, titles,
                                // descriptions, types order.
                                expandedPlaylist = expander.addTracks(locations, titleList, descriptionList, types).build();
                            }
                        }
                    }
                    
                    // If we've cancelled expansion
                    if (PlaylistStatus.CANCELLED_EXPANDING == status) {
                        // Already reported before building
                    } else if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (null == expandedPlaylist) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (null != expandedPlaylist) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                                // Replaces the current playlist before the broadcast, so receivers
                                // and a later save see the expanded version.
                                Audio217302_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(messageIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status goes on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME); 
                // Saves whatever is current; if nothing has been loaded or expanded yet, the null
                // playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread when each start request arrives, before the intent is
     * queued, so it can reach a job that onHandleIntent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                // The cancel intent still goes to super below and is queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
