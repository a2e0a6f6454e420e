/*
 * Drives a music screen that shows a track list, plays it through a bound AudioService, and offers
 * per-track actions: setting a ringtone, notification or alarm sound, sharing, cache downloads and
 * a track info dialog. The playlist is either built in place from resource arrays or loaded and
 * expanded by the Audio217321_PlaylistManager service, whose results arrive as broadcasts in
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Playback state flows back through
 * AudioServiceReceiver broadcasts and a once-a-second progress loop, which update the seek bar,
 * time labels, title and play/pause buttons. Shuffle and repeat modes persist in the PREFS_ID
 * preferences and are reapplied whenever a playlist is bound.
 */
package com.mivorio.dev640283.app695426;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev640283.app695426.AudioService.PlayerState;
import com.mivorio.dev640283.app695426.Playlist.AdvanceReason;
import com.mivorio.dev640283.app695426.Playlist.PlaylistSource;
import com.mivorio.dev640283.app695426.Playlist.RepeatMode;
import com.mivorio.dev640283.app695426.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the music control buttons, and as the row-click and row
 * context-menu listener that PlaylistAdapter calls back into; all three callbacks lead into the
 * per-track actions of this class.
 */
public class Audio217321
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ItemContextMenuListener
{

  /**
   * Analytics category: getActivityTypeForAnalytics returns it unchanged, and getEventName
   * lowercases it, so "Audio" becomes "audio_event".
   */
  private final static String eventCategory = "Audio";

  /**
   * Ids for the managed showDialog/removeDialog calls; onCreateDialog builds and onPrepareDialog
   * fills the dialog for each. The progress dialog (3) is shown first and is removed in favour of
   * the info dialog (2) once metadata arrives or fetching fails.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Text and scroll offset shown by the track info dialog. They are filled before
   * showDialog(DIALOG_TRACK_INFO) and kept in the saved-state bundle; a null or empty value hides
   * that section of the dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from the moment the info dialog is requested until OK or cancel; onPrepareDialog fills
   * the view only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched. It is set before the progress dialog opens and cleared when
   * a result, an error or a cancel arrives. It is saved as a parcelable, so a recreated activity
   * runs the fetch again when the restored progress dialog is prepared.
   */
  AudioItem pendingTrackItem;
  /**
   * Fetch task in flight, if any; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Last source reported by a failing stream metadata fetch. isNewHtml compares against it: a live
   * stream whose uri equals it is not fetched again and instead opens the info dialog with empty
   * metadata. It is volatile so that a write made on another thread is seen here.
   */
  volatile String lastBadHtml;

  /**
   * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE as enum names. It is separate from
   * the activity's own getPreferences file, which stores the list position.
   */
  private static final String PREFS_ID = "com.mivorio.dev640283.app695426.AudioActivity";

  /**
   * Context-menu actions that onContextItemSelected dispatches on the item's group id. They share
   * one value space with the CONTEXT_MENU_* ids below, so each value must stay distinct: 14 and 16
   * to 19 here; 1 to 4, 6, 11 to 13 and 15 below.
   */
  private static final int MENU_PLAY = 14;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESTART = 18;
  private static final int MENU_DELETE_CACHED_FILE = 19;

  /**
   * Group ids for track context-menu entries. onCreateItemContextMenu adds only the track info,
   * ringtone, notification, alarm and share entries; the download and cached-file ids appear only
   * in onContextItemSelected.
   */
  private static final int CONTEXT_MENU_TRACK = 6;
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY_CACHED_FILE = 15;

  /**
   * File the playlist manager is told to load the playlist from and save it to.
   */
  private static final String PLAYLIST_FILENAME = "Audio217321_playlist.json";
  /**
   * Prefix for the intent actions sent to Audio217321_PlaylistManager and for the broadcast
   * actions PlaylistManagerReceiver filters on, for example this prefix plus ".action.LOAD" or
   * ".broadcast.PLAYLIST_LOADED".
   */
  private static final String PLAYLIST_MANAGER_CLASS = "com.mivorio.dev640283.app695426.Audio217321.PlaylistManager";
  /**
   * Name given to each playlist this activity builds, in both onCreate and expandPlaylist.
   */
  private static final String PLAYLIST_KEY = "Audio217321/playlist_695426_640283_217321";

  /**
   * Cache file that the cache service is told to use once cacheConnection connects.
   */
  private static final String CACHE_FILENAME = "Audio217321_cache.dat";

  /**
   * Saved-state bundle keys, written in onSaveInstanceState and read back in onCreate.
   */
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String STATUS_TITLE_KEY = "StatusText";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String START_PROGRESS_WHEN_ACTION_READY_KEY =
      "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

  /**
   * Stays -1 until onCreate resolves it. The share actions turn it into a label when no track text
   * is available.
   */
  int defaultAccentColor = -1;

  private static boolean firstRun = true;

  /**
   * Static, so one helper serves every instance for the isParentReachable check.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * Request code waiting on the write-settings screen or the storage permission prompt (1
   * ringtone, 2 notification, 3 alarm); -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;

  /**
   * Playlist position of the track to set, stored next to pendingRequestCode and handed to
   * setAsSound once permission is granted; -1 when nothing is pending.
   */
  private int pendingRingtoneType = -1;

  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Background of the music control bar, taken from the toolbar swatch.
   */
  private int toolbarColor;

  /**
   * Single Toast reused by showToast.
   */
  private Toast toast = null;

  /**
   * Tint for play/pause, prev/next, the title and time labels, and for the shuffle and repeat
   * icons in their on states. applyColors overwrites this starting value.
   */
  private int tintColor = -536870913;

  /**
   * Tint for the shuffle and repeat icons in their off states; applyColors derives it from
   * tintColor.
   */
  private int activeTintColor = -536870913;

  /**
   * Null until serviceConnection connects, and set to null again in onDestroy.
   */
  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * serviceBinding is set before bindService, so onStart does not bind a second time while the
   * connection is still pending; serviceBound follows the connection callbacks. onStop unbinds
   * when either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Each flag gates one context-menu entry and its action in onContextItemSelected; shareAvailable
   * decides whether the toolbar share item stays in the options menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareAvailable = false;

  /**
   * Set when cacheConnection connects. The download, delete and restart actions call it directly
   * when it is present and otherwise send intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * Null means not registered: onStart registers each receiver and onStop unregisters and clears
   * it.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Cache reconciliation task; onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Each tick toggles the current-time label, so the label blinks while playback is paused. The
   * state handlers stop the timer and then force the label VISIBLE, because stopping mid-blink
   * could otherwise leave it hidden.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }

  });

  /**
   * Playlist shown in the list. onServiceConnected can swap it for the service's own instance, and
   * PlaylistManagerReceiver for a loaded one.
   */
  private Playlist playlist;

  /**
   * Refreshes the seek bar and the current time, then reposts itself every 1000 ms while the
   * service is playing. The loop ends once playback stops or onStop clears seekBar. A position of
   * -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int pos = audioService.getPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }

  };

  /**
   * Dropped when the cache service disconnects.
   */
  private CacheRequest cacheRequest;

  /**
   * Views looked up lazily and cached. onStop clears trackTitleView and seekBar so they are
   * fetched again; playTrack clears trackTitleView so that updateSeekBar rewrites the title.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  protected RecyclerView recyclerView;

  /**
   * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no-track
   * text when playback stops.
   */
  private String statusText;

  protected LinearLayoutManager layoutManager;

  /**
   * True when the playlist comes from the playlist manager (load or expand) rather than being
   * built directly from resource arrays. It gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Toolbar refresh item; null while the menu is not built or when the refresh action has been
   * removed.
   */
  private MenuItem refreshItem;

  /**
   * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * progressPending records a spinner request made before the menu existed, so that
   * onCreateOptionsMenu can show it. freshLaunch is true only for a start without saved state.
   * Whichever of bindTrackList and onServiceConnected first sees both a playlist and the service
   * consumes it, auto-playing track 0 under its rule.
   */
  private boolean progressPending;
  private boolean freshLaunch;

  private int lastRotation = -1;

  private boolean retainingInstance;

  private static String getEventName() {
    return eventCategory.toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return eventCategory;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio217321_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * primary is -1 when there is no swatch color, which leaves the control bar background
   * unchanged. secondary goes to applyColors, where -1 selects the theme-derived tint.
   */
  @Override
  protected void onToolbarSwatchReady(int primary, int secondary) {
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout musicControlLayout =
          (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlLayout != null) {
        musicControlLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(secondary);
  }

  /**
   * Builds the "listening to" text for a track. The track part has the form
   * "Title (Artist, Album, Year)", leaving out missing metadata; streams get
   * their URL appended. Without a title the URL is used instead.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String trackTitle = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        trackTitle = title;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Example: title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)".
        // With only a year it is "Song (1999)". With none of the three, no parentheses are added.
        if (hasArtist || hasAlbum || hasYear) {
          trackTitle += " (";
          if (hasArtist) {
            trackTitle += artist;
            if (hasAlbum) {
              trackTitle += ", " + album;
            }
            if (hasYear) {
              trackTitle += ", " + year;
            }
          } else if (hasAlbum) {
            trackTitle += album;
            if (hasYear) {
              trackTitle += ", " + year;
            }
          } else if (hasYear) {
            trackTitle += year;
          }
          trackTitle += ")";
        }

        // Streams get a space and their uri after the title part.
        if (audioItem.isStream()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += audioItem.uri;
        }
      } else {
        // Without a title only the uri is used. When both are empty, trackTitle stays empty but is
        // still passed through the format string.
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          trackTitle = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackTitle);
  }

  /**
   * Calls setAsSound directly when storage writing is already granted. Otherwise it asks the
   * system, explaining first through showChoiceDialog when the platform says a rationale is due,
   * and the request finishes in onRequestPermissionsResult. The pending fields carry the request
   * across these steps and are reset on each branch that ends the request here.
   */
  private void requestStoragePermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showChoiceDialog(getString(R.string.file_save_permission_request),
              new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode equals requestCode here, so onRequestPermissionsResult
                // receives the same 1, 2 or 3.
                ActivityCompat.requestPermissions(Audio217321.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode);
                break;

              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
          }

        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }

        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // Maps the request code to the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
      // ringtoneType holds the playlist position.
      switch (requestCode) {
        case 1:
          setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager to load PLAYLIST_FILENAME, with maxAge in milliseconds. The outcome
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter
   * leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent svc =
        new Intent(PLAYLIST_MANAGER_CLASS + ".action.LOAD", null,
            this, Audio217321_PlaylistManager.class);
    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(svc);
  }

  /**
   * Fills the info-dialog fields from an item and its stream metadata, then opens the dialog. The
   * work is posted to the handler created with the activity, so it runs on that thread even when a
   * fetch task calls this from its callback.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String crlf = System.getProperty("line.separator");

          // The comparison is by reference, so only the instance returned by TrackMetadata.empty()
          // counts as no data. With data, the stream's song title goes two lines below the item
          // title: "Radio" and "Tune" give "Radio", a blank line, then "Tune".
          if (metadata != null && metadata != TrackMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            String statusString =
                metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);

            // Five lines: online status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each built from its own format string.
            trackInfoShoutcast =
                statusString
                    + crlf
                    + getString(R.string.metadata_current_listeners,
                        new Object[] { metadata.currentListeners, metadata.uniqueListeners })
                    + crlf
                    + getString(R.string.metadata_peak_listeners,
                        new Object[] { metadata.peakListeners })
                    + crlf
                    + getString(R.string.metadata_max_listeners,
                        new Object[] { metadata.maxListeners })
                    + crlf
                    + getString(R.string.metadata_bitrate,
                        new Object[] { metadata.bitrate });
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are set empty, so those sections stay hidden for streams.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A newly opened dialog starts at the top; only a restored dialog keeps a saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }

      });
    }
  }

  /**
   * Sets the mode on the activity's playlist and on the service's playlist, persists it, updates
   * the icon and shows a toast when a message is given. The service's list is shuffled only when
   * there is no local playlist or the service's list is not isSameAs the local one.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    if (audioService != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        svcPlaylist.shuffleMode = shuffleMode;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
          if (playlist == null || !svcPlaylist.isSameAs(playlist)) {
            svcPlaylist.shuffle();
          }
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs =
        this.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // Stored by enum name and read back through valueOf. Renaming a ShuffleMode constant would
        // make valueOf throw on values stored earlier.
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF and any other mode use the plain repeat drawable in the off tint. ONE_TRACK switches to
   * the repeat-one drawable and ALL_TRACKS keeps the plain one, both in tintColor.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      // These are defined in music_controls.xml.
      switch (repeatMode) {
        case OFF:
          repeatIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Pushes the mode to the service and to the local playlist, persists it under REPEAT_MODE by
   * enum name, refreshes the icon, and shows a toast for a non-empty message.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs =
        this.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE; back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showChoiceDialog(String message,
                                DialogInterface.OnClickListener onClickListener,
                                DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Pause shows only while the service is playing this activity's list; in every other case the
   * play button shows, so playback of another list looks stopped here.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean isPlayingThisList = isPlaying && isPlayingThisList();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingThisList) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingThisList) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the url is non-empty, and a file exists at the
   * cache path for that url.
   */
  private boolean fileExists(String url) {
    return cacheService != null && url != null && url.length() > 0
        && new File(cacheService.getPath(url)).exists();
  }

  /**
   * False for null and for the last failing source; see lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * After confirmation, opens the system write-settings screen for this package with request code
   * 50. onActivityResult continues with requestStoragePermission if access was granted. Declining
   * or cancelling drops the pending request.
   */
  private void requestWriteSettings(final int requestCode,
                                    final int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    showChoiceDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent;

        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
            startActivityForResult(intent, 50);
            break;

          default:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
      }

    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }

    });
  }

  /**
   * Hands a freshly loaded playlist to the audio service. When the service is
   * playing the same list, the current track position is carried over.
   */
  private void syncPlaylistWithService(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // If the service already holds the activity's current playlist, nothing is recomputed.
        // Otherwise, a service list that is not the loaded list means the service is playing
        // something else, and the service is left alone.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          // The service's index is kept when it points at its current item. Otherwise that item is
          // looked up in the loaded list, first as the same item and then by uri. Example: the
          // service's index says 2 but it is playing the item now at 5 in the loaded list, so 5
          // becomes current.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(index),
                  audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = loadedPlaylist.indexOf(audioItem);
              if (index == -1) {
                index = loadedPlaylist.indexOfUrl(audioItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the loaded list's own index in place.
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's player state into the loaded list before the service takes the list
        // over.
        loadedPlaylist.playerState = audioService.getState();
      }
      // Reached when the service had no list or the lists matched. startIndex is reset to 0, as
      // after each playlist handover in this class.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reuses one Toast, so a new message replaces the text on screen instead of queuing another
   * toast.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Tints the music controls. A color of -1 takes the tint from the toolbar
   * theme.
   */
  private void applyColors(int backgroundColor) {
    // With -1 and no resolvable toolbar theme, tintColor keeps its earlier value.
    if (backgroundColor == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      tintColor = backgroundColor;
    }

    // activeTintColor starts equal to tintColor and is replaced by the theme's secondary color for
    // it whenever resolveThemeAttr gives a nonzero theme.
    activeTintColor = tintColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      activeTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
    }

    // SRC_IN replaces the icon's own color with the tint while keeping the icon's alpha.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
  }

  /**
   * position is a playlist index and type a RingtoneManager type. The track and the playlist
   * folder are handed to SetRingtoneService, whose outcome is broadcast as RINGTONE_SET or ERROR
   * to SetRingtoneReceiver. Each refusal ends in a long toast instead.
   */
  private void setAsSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem localTrack = null;
        if (playlist.isValidIndex(position)) {
          localTrack = playlist.getItem(position);
        }
        if (localTrack != null) {
          if (localTrack.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    new Object[] { getSoundTypeLabel(type) }), Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtones are refused on devices without a phone radio; notification and alarm sounds
          // still go through.
          if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent =
              new Intent(this, SetRingtoneService.class);
          intent.putExtra(
              "com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM",
              localTrack);
          intent.putExtra(
              "com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra(
              "com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE",
              type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              new Object[] { getSoundTypeLabel(type) }),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Selects the position in the local playlist, hands the whole list to the service, and starts
   * its play action with the index. Nothing is sent when the adapter has no item at that position
   * or the service is not connected, although the local index has already moved.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem localTrack = null;
    if (adapter != null) {
      localTrack = adapter.getItem(position);
    }

    if (localTrack != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playTrackIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      playTrackIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", position);
      startService(playTrackIntent);

      trackTitleView = null; // Make sure it is reinitialized.

      // When not bound, binding again lets onServiceConnected refresh the controls; when bound,
      // the seek bar is refreshed right away.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Label for the toast texts. Only the three RingtoneManager types used in this class are
   * accepted; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    String soundLabel;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        soundLabel = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        soundLabel = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        soundLabel = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return soundLabel;
  }

  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays. The target
   * playlist, with its name and the saved shuffle and repeat modes, is handed over through
   * setCurrentPlaylist before the intent goes out. SAVE_AFTER_EXPANDING asks for a save to
   * PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and the
   * refresh spinner shows until then.
   */
  private void expandPlaylist() {
    Intent svc =
        new Intent(PLAYLIST_MANAGER_CLASS + ".action.EXPAND", null,
            getApplicationContext(), Audio217321_PlaylistManager.class);

    Playlist.Builder builder = new Playlist.Builder(this);
    builder.name = PLAYLIST_KEY;
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.className = getClass().getName();

    Audio217321_PlaylistManager.setCurrentPlaylist(builder.build());

    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217321_track_files);
    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217321_track_titles);
    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217321_track_descriptions);
    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217321_track_types);
    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(svc);
    showRefreshAction();
  }

  /**
   * Attaches the current playlist to the list, creating the adapter on first use, and scrolls to
   * the row that savePosition stored. On a fresh launch it auto-plays track 0 when the service is
   * stopped, or paused on another list. freshLaunch is cleared here only when both the playlist
   * and the service exist; otherwise onServiceConnected applies the same rule.
   */
  private void bindTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217321));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences savedPos = getPreferences(Context.MODE_PRIVATE);
      if (savedPos != null) {
        int position = savedPos.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(position);
        }
      }

      if (freshLaunch && playlist != null && audioService != null) {
        boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playingSameList)) {
          playTrack(0);
        }
        freshLaunch = false;
      }
    }
  }

  /**
   * SHUFFLE only retints and keeps whatever drawable is set; the other modes reset the shuffle
   * drawable in the off tint.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton shuffleIcon =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      // These are defined in music_controls.xml.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Reads the persisted mode, and a missing key yields OFF. valueOf throws
   * IllegalArgumentException for a stored name that matches no constant. The playlist, service and
   * OFF fallbacks apply only when the preferences object is null.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;

    SharedPreferences prefs =
        this.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
    if (prefs != null) {
      repeatMode =
          RepeatMode.valueOf(
              prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      // Fall back to the playlist.
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        // Fall back to the audio service.
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = RepeatMode.OFF;
        }
      }
    }

    return repeatMode;
  }

  /**
   * Same scheme as loadRepeatMode, but under PLAYLIST_MODE and defaulting to SEQUENTIAL.
   */
  private ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;

    SharedPreferences prefs =
        this.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode =
          ShuffleMode.valueOf(
              prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      // Fall back to the playlist.
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        // Fall back to the audio service.
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return shuffleMode;
  }

  /**
   * Stores the first fully visible row for bindTrackList, saving -1 (no row fully visible, as in
   * an empty list) as 0. It also stores the playlist's player state and current index, all in the
   * activity's own preferences.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int positionIndex =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (positionIndex == -1) {
        positionIndex = 0;
      }

      SharedPreferences positions = getPreferences(Context.MODE_PRIVATE);
      if (positions != null) {
        SharedPreferences.Editor editor = positions.edit();
        if (editor != null) {
          editor.putInt("listIndex", positionIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both exist and the service's playlist isSameAs this one. Prev/next, seeking,
   * the play buttons and AudioServiceReceiver all depend on it.
   */
  private boolean isPlayingThisList() {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSameAs(servicePlaylist)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The write-settings grant applies only from Android 6.0 (API 23); on earlier versions it counts
   * as granted.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Without a TelephonyManager the device is treated as having a phone; PHONE_TYPE_NONE means no
   * phone radio.
   */
  private boolean hasPhone() {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  /**
   * Expands the refresh item's action view as the busy indicator. When the menu is not built yet,
   * progressPending makes onCreateOptionsMenu do it later.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * Rebuilds the seek bar state from the service. The bar is enabled only while the service plays
   * this list, with its max set to the duration, position and total time shown (-1 reads as 0:00),
   * the progress loop started if playing, and user drags forwarded as seeks. When the service has
   * no track, the bar is reset to 0.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisList()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            // The title is filled here only when trackTitleView has been cleared, as playTrack and
            // onStop do.
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          pos = audioService.getDuration();
          if (pos != -1) {
            setTotalTime(TimeFormatter.format(pos));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; setProgress calls from the progress loop also arrive here and
            // are ignored.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisList()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

        });

        updatePlayButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Hands the playlist to the manager through its static setter and asks it to save to
   * PLAYLIST_FILENAME. PlaylistManagerReceiver filters for the PLAYLIST_SAVED broadcast but does
   * not act on it.
   */
  private void savePlaylist() {
    Intent svc =
        new Intent(PLAYLIST_MANAGER_CLASS + ".action.SAVE", null,
            this, Audio217321_PlaylistManager.class);
    svc.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio217321_PlaylistManager.setCurrentPlaylist(playlist);
    startService(svc);
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrack(position);
      Audio217321.getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry carries its action as the group id and the row position as the item id, which
   * onContextItemSelected reads back. The ringtone entry also requires a phone, matching the check
   * in setAsSound.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(CONTEXT_MENU_TRACK, position, Menu.NONE,
              R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
          if (hasPhone()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE,
                R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationAllowed) {
          menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE,
              R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE,
              R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
              R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Request 50 returns from the write-settings screen. If the grant now holds, the pending
      // ringtone request moves on to the storage permission step; otherwise it is dropped.
      case 50: // Permission for system settings.
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
            requestStoragePermission(pendingRequestCode, pendingRingtoneType);
          }
        } else {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      switch (id) {
        // Play hands the list to the service and starts at the current index, or at 0 without a
        // playlist.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            Audio217321.getEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        // isPlayingThisList returning true also guarantees that audioService is non-null. When
        // another list plays, prev and next only move the local current row and redraw.
        case R.id.prev:
          if (isPlayingThisList()) {
            Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                this, audioService.getClass());
            startService(prevIntent);
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
          }
          break;

        case R.id.next:
          if (isPlayingThisList()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null,
                this, audioService.getClass());
            startService(nextIntent);
          } else {
            if (playlist != null) {
              playlist.advance(AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
          }
          break;

        case R.id.indicator_shuffle:
          // The toggle starts from the persisted mode and flips between SEQUENTIAL and SHUFFLE,
          // each with a toast.
          ShuffleMode shuffleMode = loadShuffleMode();
          if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            setShuffleMode(ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a toast.
          RepeatMode repeatMode = loadRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              setRepeatMode(RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
          break;

      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    // Track menu entries carry the playlist position as their item id and the action as their
    // group id; see onCreateItemContextMenu. -1 means no position.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        // Ringtone, notification and alarm entries first go through the write-settings grant when
        // it is missing, and then through the storage permission. Request codes 1, 2 and 3 are
        // what requestStoragePermission and onRequestPermissionsResult map back to a
        // RingtoneManager type.
        case CONTEXT_MENU_RINGTONE:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(1, position);
            } else {
              requestWriteSettings(1, position);
            }
          }
          handled = true;
          break;

        case CONTEXT_MENU_NOTIFICATION_SOUND:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, position);
            } else {
              requestWriteSettings(2, position);
            }
          }
          handled = true;
          break;

        case CONTEXT_MENU_ALARM_SOUND:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, position);
            } else {
              requestWriteSettings(3, position);
            }
          }
          handled = true;
          break;

        // Only records the item and opens the progress dialog; onPrepareDialog starts the actual
        // fetch for pendingTrackItem.
        case CONTEXT_MENU_TRACK:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              selectedItem.type.isLiveStream();
              pendingTrackItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          handled = true;
          break;

        case CONTEXT_MENU_SHARE:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                // Uses the same listening-to text as the toolbar share; an empty text falls back
                // to the accent color label.
                String trackTitle = buildNowPlayingText(selectedItem);
                if (trackTitle.length() == 0) {
                  trackTitle = getString(R.string.listening_to, new Object[]
                      { ColorResolver.getLabel(this, defaultAccentColor) });
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
              } else {
                Toast
                    .makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          handled = true;
          break;

        // Downloads go through the bound cache service when it is connected, and otherwise through
        // an AudioCacheService intent. The third argument and the AUTOPLAY extra are true only for
        // download-and-play. Live streams and items that are not downloadable are skipped.
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true);
              } else {
                Intent dlIntent = new Intent(
                    "com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                dlIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
                dlIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
                startService(dlIntent);
              }
              Audio217321.getEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;

        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, false);
              } else {
                Intent dlIntent = new Intent(
                    "com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                dlIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
                dlIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
                startService(dlIntent);
              }
            }
          }
          handled = true;
          break;

        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          handled = true;
          break;

        case CONTEXT_MENU_PLAY_CACHED_FILE:
          playTrack(position);
          Audio217321.getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case MENU_PLAY:
          playTrack(position);
          Audio217321.getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case MENU_PAUSE:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          handled = true;
          break;

        case MENU_STOP:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
              startService(stopIntent);
            }
          }
          handled = true;
          break;

        // Restart rewinds the service only when this list is playing and the position is its
        // current track. Whenever a cache service is bound, the stored progress for that url is
        // reset to 0, and the rows are redrawn when anything changed.
        case MENU_RESTART:
          boolean dirty = false;
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUrl(position), 0);
              }
              dirty = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(position), 0);
              dirty = true;
            }
            if (dirty) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;

        case MENU_DELETE_CACHED_FILE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent delIntent = new Intent(
                    "com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                delIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
                startService(delIntent);
              }
            }
          }
          handled = true;
          break;
      }
    }

    // Groups this switch does not handle, and a position of -1, fall through to the superclass.
    if (!handled) {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio217321_activity_title);

    // The music controls are inflated from a stub; setInflatedId(NO_ID) lets the inflated layout
    // keep its own id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // These lookups need the controls to be inflated first; otherwise the buttons would be null
    // and would get no listener.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // recyclerView is used without null checks elsewhere, so the layout must contain
    // R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultAccentColor == -1) {
      defaultAccentColor = ColorResolver.resolve(this);
    }

    boolean restoreProgress = false;

    // Restoring state: a pending fetch or an open info dialog sets restoreProgress, which changes
    // the max age passed to loadPlaylist below.
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastBadHtml =
          savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

      pendingTrackItem =
          savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      restoreProgress = pendingTrackItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY =
          savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

      statusText =
          savedInstanceState.getString(STATUS_TITLE_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending =
          savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
      needRefreshAction =
          savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable =
          savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }

    // True only on first creation and not after a configuration change, so the auto-play in
    // bindTrackList or onServiceConnected happens once.
    freshLaunch = savedInstanceState == null;

    // When the manager is idle, an expandable playlist is loaded with a one-day max age
    // (86,400,000 ms), or with 0 while track info state is being restored. A list that is not
    // expandable is built directly from the four resource arrays and bound at once. When the
    // manager is busy, its result will arrive by broadcast, so only the flags and the spinner are
    // restored here.
    if (!Audio217321_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio217321_track_types,
              R.array.Audio217321_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoreProgress
            ? 86400000L : 0L);
      } else {
        Playlist.Builder builder =
            new Playlist.Builder(this);
        builder.name = PLAYLIST_KEY;
        Playlist.Builder trackBuilder =
            builder.addTracks(this, R.array.Audio217321_track_files, R.array.Audio217321_track_titles, R.array.Audio217321_track_descriptions, R.array.Audio217321_track_types);
        trackBuilder.source = PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = loadShuffleMode();
        trackBuilder.repeatMode = loadRepeatMode();
        trackBuilder.className = getClass().getName();

        playlist = trackBuilder.build();
        bindTrackList();
      }
    } else {
      // If the playlist is being loaded or expanded on first run, restore the
      // playlistExpandable status. Otherwise it's already restored.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio217321_track_types,
                R.array.Audio217321_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio217321_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Uses the theme-based tint until onToolbarSwatchReady supplies a color.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
      // dialog.
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }

            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }

            })
            .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling while a task runs stops it, drops the pending item, and removes the managed
        // dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

        });

        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is pinned to the toolbar when available and removed otherwise.
    if (shareAvailable) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(
              MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Refresh stays only when needRefreshAction is set. A spinner request made earlier through
    // showRefreshAction is replayed now that refreshItem exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // Cancels any info fetch and drops the item and service references once the activity is gone.
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    int id = item.getItemId();
    switch (id) {
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      // The shuffle items leave handled false, so the superclass also sees them; the repeat items
      // are handled only when a playlist exists.
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;

      case R.id.share:
        // Share text is the service's now-playing text when it has a track and the text is not the
        // no-track placeholder, followed by the uri for streams. Otherwise it is the local current
        // item's text. An empty result falls back to the accent color label.
        String shareText = "";

        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isStream()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, new Object[]
              { ColorResolver.getLabel(this, defaultAccentColor) });
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved first, so bindTrackList can restore it when the expanded
        // list arrives.
        savePosition();
        expandPlaylist();
        Audio217321.getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position on every pause so bindTrackList can restore it.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Info dialog: each section's heading, divider line and text show only when its value is
    // non-empty.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so that the scroll runs after the new text has been laid out.
              scrollView.post(new Runnable() {

                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }

              });
            }
          }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Progress dialog: starts the fetch for pendingTrackItem, choosing the path by item kind.
      // Live streams use RemoteTrackInfoTask unless the uri matches lastBadHtml, assets are read
      // through an AssetFileDescriptor, and other items use RemoteMetadataTask. Each failure path
      // ends by opening the info dialog or by removing this one.
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        boolean isAsx = audioItem.type.isLiveStream();
        if (isAsx) {
          if (isNewHtml(audioItem.uri)) {
            pendingTrackItem = audioItem; // Allow user to cancel.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ExpandListener() {

              @Override
              public void onResult(final TrackMetadata metadata) {
                // After onError the task hands over TrackMetadata.empty(); the failure is already
                // handled there, so no info dialog opens.
                if (metadata != TrackMetadata.empty()) {
                  showTrackInfo(audioItem, metadata);
                }
              }

              @Override
              public void onError(final String htmlSource, int code) {
                pendingTrackItem = null;

                // ok is true for a source not seen before: it is recorded as lastBadHtml and gets
                // an error toast, while a repeat of the last failure only closes the dialog.
                // Example: two failures in a row with the same source show the toast once.
                final boolean ok = isNewHtml(htmlSource);
                lastBadHtml = ok ? htmlSource : lastBadHtml;

                if (handler != null) {
                  handler.post(new Runnable() {

                    @Override
                    public void run() {
                      if (ok) {
                        Toast.makeText(Audio217321.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                      }
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                  });
                }
              }

            });
            trackInfoTask = task;
            task.execute(new String[] { audioItem.uri });
          } else {
            // For a stream already known to fail, skip fetching and show the item's own title and
            // description with empty metadata.
            showTrackInfo(audioItem, TrackMetadata.empty());
          }
        } else {
          pendingTrackItem = audioItem; // Allow user to cancel.
          TrackInfoListener listener = new TrackInfoListener() {

            @Override
            public void onTrackInfo(TrackInfo info) {
              // Read tags show with the item's title and description. Unreadable tags (null) show
              // the error as the description.
              if (info != null) {
                trackInfoTask = null;
                pendingTrackItem = null;
                trackInfoScrollY = 0;
                new Audio217321_TrackTagsListener(Audio217321.this, audioItem).onTrackInfo(info);
                return;
              }
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {

                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoTitle = audioItem.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = getString(R.string.error_getting_track_info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }

                });
              }
            }

          };

          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
                String assetPath = audioItem.uri;
                // Assets live under the playlist's folder when it has one: folder "tracks" and uri
                // "a.mp3" open "tracks/a.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  assetPath = playlist.folder + "/" + assetPath;
                }
                AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                task.execute(new AssetFileDescriptor[] { assetFD });
            } catch (IOException ex) {
              // A missing asset opens the info dialog with the error text as its description
              // instead of leaving the progress dialog up.
              ex.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {

                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoTitle = audioItem.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = getString(R.string.error_getting_track_info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }

                });
              }
            }
          } else {
            RemoteMetadataTask task = new RemoteMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { audioItem.uri });
          }
        }
      } else {
        // With no item to fetch, the progress dialog is removed through a post, so the removal
        // runs after this prepare call returns.
        if (handler != null) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }

          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the persisted shuffle and repeat modes each time the
    // menu opens.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subItem = item.getSubMenu();
      if (subItem != null) {
        int index =
            loadShuffleMode() == ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
        MenuItem subMenuItem = subItem.findItem(index);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subItem = item.getSubMenu();
      if (subItem != null) {
        int id = R.id.repeat_mode_off;
        RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          default:
            id = R.id.repeat_mode_off;
        }
        MenuItem subMenuItem = subItem.findItem(id);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Finishes the storage request begun in requestStoragePermission: on grant, the stored
    // playlist position is set as the sound type that matches the code. grantResults may be empty,
    // hence the length check. The pending fields are cleared on every outcome.
    switch (requestCode) {
      case 1:
        // WRITE_EXTERNAL_STORAGE for setting ringtone.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        // WRITE_EXTERNAL_STORAGE for setting notification sound.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // WRITE_EXTERNAL_STORAGE for setting alarm sound.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On returning to a stopped activity with an expandable list, an EXPANDED status starts a new
    // expansion and SAVED starts a reload with a one-day max age; other statuses leave the list as
    // it is.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio217321_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
    }
    outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog shows; otherwise no
    // offset is written, and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

    outState.putString(STATUS_TITLE_KEY, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binds the audio service through its START action. Each receiver field below doubles as a
    // registered flag, so a second onStart does not register the same receiver twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent audioIntent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this,
          AudioService.class);
      audioIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter ifilt = new IntentFilter(
          "com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
      ifilt
          .addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
      ifilt.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
      ifilt.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
      ifilt.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
      ifilt.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, ifilt);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ifilt =
          new IntentFilter(
              "com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
      ifilt
          .addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
      ifilt.addCategory("android.intent.category.DEFAULT");

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ifilt);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter ifilt =
          new IntentFilter(PLAYLIST_MANAGER_CLASS
              + ".broadcast.PLAYLIST_LOADED");
      ifilt.addAction(PLAYLIST_MANAGER_CLASS
          + ".broadcast.PLAYLIST_NOT_LOADED");
      ifilt.addAction(PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_SAVED");
      ifilt
          .addAction(PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_EXPANDED");
      ifilt.addAction(PLAYLIST_MANAGER_CLASS + ".broadcast.ERROR");
      ifilt.addCategory("android.intent.category.DEFAULT");

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, ifilt);
      }
    }

    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Releases what onStart acquired. An expandable playlist is saved unless the manager is
    // already saving or expanding.
    if (playlistExpandable && !Audio217321_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clearing seekBar ends the progress loop at its next run, and clearing trackTitleView makes
    // the next updateSeekBar fill the title again.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private ServiceConnection serviceConnection =
      new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
          // Takes the service from the binder's reference, then refreshes the controls and starts
          // the blink when playback is paused.
          audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
          serviceBound = true;

          updateSeekBar();

          if (audioService.getState() == PlayerState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }

          // An empty service list receives this playlist. A service list that isSameAs this one is
          // adopted as the shared instance, and the adapter switches to it.
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }

            // The first connection after a fresh launch starts track 0 under the same rule as
            // bindTrackList.
            if (freshLaunch) {
              boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
              if (audioService.isStopped() ||
                  (audioService.isPaused() && !playingSameList)) {
                playTrack(0);
              }
              freshLaunch = false;
            }
          }

          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          // Only the flag is cleared; audioService keeps its last reference.
          serviceBound = false;
        }
      };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // CACHE_FILENAME is selected as soon as the cache service connects; a disconnect drops the
      // pending cache request.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      cacheService.selectCacheFile(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheRequest = null;
    }

  };

  /**
   * Background pass that reconciles each playlist item's cache entry with playback. A complete
   * entry is marked incomplete unless auto purge is on and its file exists. Queued entries start
   * downloading when auto download is on. PLAYING or STREAMING entries for other tracks become
   * STOPPED. The current track of this list becomes STREAMING, PLAYING or PAUSED. Without a
   * service only the completeness check runs. isCancelled is checked per item, so onStop's cancel
   * ends the pass early.
   */
  final class CacheSyncTask extends AsyncTask<AudioCacheService, Void, Boolean> {

    Audio217321 activity;

    @Override
    protected Boolean doInBackground(AudioCacheService... params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoPurge = CacheSettings.isDeleteUnusedEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // currentItem is AudioItem.empty() when another list plays; the status updates below
          // also test playingThisList.
          AudioItem currentItem =
              playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              boolean inSameTrack = audioItem.isSameAs(currentItem);

              // Check whether the item is in the cache.
              if (activity.cacheService.contains(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);

                // Check whether the cached file is still there, and update
                // the status accordingly.
                if (cacheItem.complete && !(autoPurge && activity.fileExists(key))) {
                  activity.cacheService.setComplete(key, false);
                  changed = true;
                }

                CacheItem.CacheItemState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.startDownload(audioItem.uri, false, false);
                  }
                } else if (state == CacheItem.CacheItemState.PLAYING
                    || state == CacheItem.CacheItemState.STREAMING) {
                  if (!playingThisList || !inSameTrack) {
                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.STOPPED);
                    changed = true;
                  }
                }
              }

              if (playingThisList && inSameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(key, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              // Check whether the cached file is still there, and update the
              // status accordingly.
              if (activity.cacheService.contains(key)
                  && activity.cacheService.getItem(key).complete
                  && !(autoPurge && activity.fileExists(key))) {
                activity.cacheService.setComplete(key, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      if (!isCancelled()) {
        // Rows are redrawn only when the pass changed some entry and it was not cancelled.
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are acted on only while the service plays this list; all others are ignored.
      if (isPlayingThisList()) {
        if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {
          String stateString =
              intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
          intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
          // valueOf throws for a missing or unknown state string.
          PlayerState state =
              PlayerState.valueOf(stateString);
          switch (state) {
            case Playing:
              updateSeekBar();
              updatePlayButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            case Paused:
              updatePlayButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;

            // Preparing shows the new title, the pause button and 0:00 before playback starts.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;

            case Stopped:
              // Stopped resets the bar, which may not have been looked up yet, and clears the
              // title unless it already shows the no-track text.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");

              updatePlayButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
          }

          // Rows are redrawn after each state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED"
            .equals(action)) {
          if (seekBar != null) {
            int seekPos =
                intent.getIntExtra(
                    "com.mivorio.dev640283.app695426.extra.SEEK_POSITION",
                    0);
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          }
        } else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
          String nowPlayingText =
              intent.getStringExtra(
                  "com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track text. While stopped with a title other than that text,
          // incoming text is replaced by empty, so the title stays cleared after a stop.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getState() == PlayerState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);

        } else if (!"com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
          // TRACK_CHANGED is filtered for but matches no branch; ERROR shows its message as the
          // title when one is given.
          String errorMessage =
              intent
                  .getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
   * playlist, reapply the persisted modes, sync it with the service and rebind the list. LOADED
   * also saves it and refreshes the seek bar and blink, while EXPANDED hides the spinner.
   * NOT_LOADED falls back to expanding, and an ERROR whose status is ERROR_EXPANDING hides the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ((PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_LOADED")
          .equals(action)) {
        // Playlist has been loaded.
        boolean playingSameList =
            audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));
        // playingSameList was computed above, before playlist is replaced, so it compares the
        // service's list with the previous one; a service without a list counts as the same.
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio217321_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          bindTrackList();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          // Saved back through the manager, now carrying the modes just applied.
          savePlaylist();
          if (playingSameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();

          if (audioService != null && isPlayingThisList() &&
              audioService.getState() == PlayerState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ((PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_NOT_LOADED")
          .equals(action)) {
        // If the playlist could not be loaded then we ought to expand it.
        expandPlaylist();
      } else if ((PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_EXPANDED")
          .equals(action)) {
        // Playlist has been expanded.
        boolean playingSameList =
            audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));
        // As in the LOADED branch, playingSameList was taken against the previous playlist; no
        // save follows here.
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio217321_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          bindTrackList();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          if (playingSameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      } else if ((PLAYLIST_MANAGER_CLASS + ".broadcast.ERROR")
          .equals(action)) {
        String status =
            intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name with no PlaylistStatus constant; statuses other than
          // ERROR_EXPANDING are ignored.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }

  }

}
