/*
 * Runs playlist jobs one at a time on a background thread: loading a saved playlist file and
 * checking its age, expanding the current playlist with tracks from string-array resources, and
 * saving a playlist to a file. Each job records its progress as a status kept in shared
 * preferences, so the static query methods can read it from any context, and ends with a broadcast
 * of the outcome. The static currentPlaylist passes playlists between the app and the service:
 * successful loads and expansions replace it, and saves write it out.
 */
package com.mivorio.dev640283.app695426;

import android.app.IntentService;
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
public class Audio217308_PlaylistManager extends IntentService {
  /**
   * Shared preferences file that holds the last status under the STATUS key; setStatus writes it
   * and getStatus reads it.
   */
  private static final String PM_PREFS = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager";
  private static final String STATUS = "STATUS";

  /* Broadcast Intent Actions */
  private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.ERROR";

  /* Intent Actions */
  private static final String ACTION_LOAD = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.action.CANCEL";
  /* Intent Extra Names */
  private static final String EXTRA_FILENAME = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /* Playlist state currently used by (calling) application */
  private static Playlist currentPlaylist;

  /**
   * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; it is
   * never cleared, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast read this
   * field, not the stored value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.Builder playlistExpander;
  /**
   * The file object of the latest load or save, kept in a field so onStartCommand and onDestroy
   * can mark it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistFile playlistLoader;


  public Audio217308_PlaylistManager() {
    super("Audio217308_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Falls back to UNKNOWN when nothing is stored; valueOf throws if the stored text is not a
   * PlaylistStatus name, which holds only while setStatus is the sole writer of the key.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(
        PM_PREFS, 0);

    if (prefs != null && prefs.contains(STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  

  
  /**
   * commit writes synchronously, so a getStatus call made right after, even from another
   * component, sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences(PM_PREFS, 0);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel can reach a job already
   * running on the worker thread. The cancel intent still goes to super and gets queued, but
   * onHandleIntent matches no action for it and does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // Set cancelled flag, this should stop the playlist loading and
        // expansion
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent
            .getStringExtra(EXTRA_FILENAME);

        // Without the extra the limit is 24 * 3600 * 1000 = 86,400,000 ms, one day; zero or less
        // turns off the age check in loadPlaylist.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // A cancelled loader makes loadPlaylist return null with the status still LOADING; this
          // branch turns that into CANCELLED_LOADING instead of a not-loaded result.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              Intent bIntent;
              bIntent = new Intent();
              bIntent.setAction(ACTION_PLAYLIST_LOADED);
              bIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              bIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(bIntent);
            } else {
              // Reaching here means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING in status,
              // which is sent along so receivers can tell why.
              Intent bIntent = new Intent();
              bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              bIntent.addCategory(Intent.CATEGORY_DEFAULT);
              bIntent.putExtra(EXTRA_STATUS,
                  status.name());
              bIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(bIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the playlist set by an earlier load or by setCurrentPlaylist;
        // without one it fails with ERROR_EXPANDING and no id or filename.
        Playlist loadedPlaylist = currentPlaylist;

        if (loadedPlaylist != null) {
          String ldPlaylistName = loadedPlaylist.id;
          String ldPlaylistFilename = intent
              .getStringExtra(EXTRA_FILENAME);

          // Each id must name a string array resource; the default 0 names none, and
          // getStringArray then throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent
              .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          // Saving only follows expansion when the flag is set and the filename is neither null
          // nor empty.
          boolean saveAfterExpanding = (ldPlaylistFilename != null && !"".equals( ldPlaylistFilename ) && intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, ldPlaylistName);
            return;
          } else if (loadedPlaylist != null) {
            Resources res = getResources();

            if (res != null) {
              playlistExpander = new Playlist.Builder(loadedPlaylist.id, loadedPlaylist.title);

              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                playlistExpander.author = loadedPlaylist.author; 
                playlistExpander.link = loadedPlaylist.link; 
                playlistExpander.description = loadedPlaylist.description; 
                playlistExpander.imageUrl = loadedPlaylist.imageUrl; 
                
                expandedPlaylist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
              }
            }
          }
          
          // Cancellation is checked before the result, so an expansion cancelled during addTracks
          // or build reports CANCELLED_EXPANDING even if build returned a playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, ldPlaylistName);
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, ldPlaylistName);
          } else {
            // The expanded broadcast goes out before any save, after which the status moves on to
            // SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              Intent bIntent = new Intent();
              bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              bIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
              sendBroadcast(bIntent);
            }
            
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, ldPlaylistFilename );
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent
            .getStringExtra(EXTRA_FILENAME);

        // Saves whatever currentPlaylist holds now; a null playlist or filename ends up as
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  /**
   * Returns the playlist only when it loaded and is fresh. Otherwise it returns null with status
   * STALE, NOT_FOUND or ERROR_LOADING (also when the loader failed), or with the status unchanged
   * when the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // Stored in the field before loading so a cancel on the main thread can mark this loader while
    // load runs.
    playlistLoader = new Playlist.PlaylistFile();    
    
    if (playlistLoader != null) {
      try {
        // Taken before the load, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          return null; // nothing loaded
        }

        long age = now - playlistLoader.timestamp;

        // Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms before now, the age
        // exceeds the limit, so the status is STALE and null is returned; a stamp in the future
        // gives a negative age, which also counts as stale.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught ahead of its superclass IOException, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;

    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // The saving object replaces playlistLoader, so onDestroy checks this one, and it is not
      // marked cancelled while the status is SAVING.
      playlistLoader = new Playlist.PlaylistFile( playlist );

      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          saved = true;
      } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (saved) {
      setStatus(PlaylistStatus.SAVED);

      Intent bIntent = new Intent();
      bIntent.setAction(ACTION_PLAYLIST_SAVED);
      bIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bIntent.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(bIntent);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sends the status field as it is now, so callers set the failure status first; filename and id
   * extras are added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent bIntent = new Intent();
    bIntent.setAction(ACTION_PLAYLIST_ERROR);
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      bIntent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    sendBroadcast(bIntent);
  }

  @Override
  public void onDestroy() {
    // The loader is marked cancelled only when the status is not SAVING and the loader is still
    // pending or running.
    if ( status != PlaylistStatus.SAVING ) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }

    if (playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }
}
