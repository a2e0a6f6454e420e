/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService that shares the same Playlist object with it. The
 * list is either built at once from the track resource arrays or, when those hold entries that
 * must be expanded, loaded, expanded and saved by the Audio217311_PlaylistManager service, which
 * answers through broadcasts handled by PlaylistManagerReceiver. onStart binds the player service
 * and registers the three receivers, and onStop undoes both and may save the list, so every player
 * callback runs between those two calls. Player broadcasts are acted on only while
 * isPlayingCurrentPlaylist holds, which keeps another list's playback from changing this screen.
 * Row context menus lead to sharing, a track info dialog filled by background metadata tasks,
 * cache downloads, and setting a track as ringtone, notification or alarm sound behind storage and
 * write-settings permission steps.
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
import com.mivorio.dev640283.app695426.CacheItem.CacheItemState;
import com.mivorio.dev640283.app695426.Playlist.AdvanceReason;
import com.mivorio.dev640283.app695426.Playlist.PlaylistSource;
import com.mivorio.dev640283.app695426.Playlist.RepeatMode;
import com.mivorio.dev640283.app695426.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the music control buttons and as the row click and row
 * context menu listener of the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio217311 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // Instance variables

    private static boolean enabled = true;
    /**
     * Last toolbar swatch color received in onToolbarSwatchReady and painted as the background of
     * the music controls; it stays at its default until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when no title view exists; it is saved across
     * recreation and compared with the "no track" string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    /**
     * Each receiver field is null outside onStart..onStop; onStart creates and registers one only
     * when its field is null, and onStop unregisters it and clears the field, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it set, so callers test it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in cacheConnection.onServiceConnected; while it is null, download and delete requests
     * are sent to AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background cache reconciliation task; onStop cancels and clears it, and its loops test
     * isCancelled on every item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved only while the dialog shows and
     * reapplied after layout in onPrepareDialog; a freshly shown dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog, written by applyTrackInfo or the tag
     * listener and saved in the instance state so the dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending or about to start; it is saved as a parcelable,
     * and its presence in the saved state makes onCreate load the saved list with a zero age
     * limit.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose remote metadata request reported an error; isNotLastBad
     * compares against it so the same stream is not queried again. Being volatile, a write made on
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays hold entries the playlist manager must expand; it picks
     * between building the list in place and loading it through the manager, and gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state; the first of onServiceConnected or
     * refreshPlaylistView that sees both a list and a service may start track 0, then clears it so
     * this happens once.
     */
    private boolean initialSync;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not resolved yet; onCreate fills it from ColorResolver, and the share fallback
     * passes it to ColorResolver.getLabel.
     */
    int themeColor = -1;

    /**
     * The refresh action of the options menu; null until onCreateOptionsMenu runs or when the menu
     * has no refresh action, in which case animation requests only set startProgressPending.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to start the refresh animation made before refreshItem existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the list is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel listener
     * clear it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter; it is also handed to the service with setPlaylist, and
     * onServiceConnected may replace it with the service's own instance when both name the same
     * list.
     */
    private Playlist playlist;

    // Context menu group ids
    private static final int SET_RINGTONE = 1;
    /**
     * The group ids double as action selectors in onContextItemSelected, while the item id carries
     * the row position; SET_RINGTONE, SET_NOTIFICATION and SET_ALARM are also used as permission
     * request codes, so onRequestPermissionsResult maps the grant back to the sound type.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_CACHED = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESTART_TRACK = 18;
    private static final int DELETE_CACHE_ITEM = 19;

    private CacheRequest cacheRequest;

    /**
     * Looked up again on every updateProgressUi and cleared in onStop, so position broadcasts and
     * the seekBarUpdater chain stop touching it until the next lookup.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A sound request waiting for a permission dialog or the write-settings screen; -1 in either
     * field means nothing is pending, and every opt-out path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new status message replaces the text of one already
     * showing instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyColors in onCreate when a toolbar theme resolves, and
     * again whenever a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested covers the time between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both adding its context menu entry and acting on it, so a selection arrives
     * with no effect while the flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareOption = false;



    // Life cycle methods

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the music_controls stub, the recycler view, the ad container and
        // the control views looked up by id in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio217311_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Order matters here: the controls and recycler view must exist before any list is shown,
     * saved fields are restored before the list logic reads trackInfoUpdated and showingTrackInfo,
     * and binding to the player is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio217311_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub; if inflation gives no view, the stub is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // A new instance starts with null button fields; once found they are cached for
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the recycler's size, so adapter updates skip a full relayout of its
        // parent.
        recyclerView.setHasFixedSize(true);

        // LayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, since -1 is the initial marker.
        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        boolean trackInfoUpdated = false;
        // Restores the track info state, the title and the refresh flags so the dialog, title bar
        // and refresh action look as before recreation.
        if (savedInstanceState != null) {

            // Restore the track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoUpdated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } // savedInstanceState != null

        // Sync with the service only on the first creation
        initialSync = savedInstanceState == null;

        // Is a list loading or expanding task already running?
        if (!Audio217311_PlaylistManager.isLoadingOrExpanding(this)) {

            // No
            // Does the list have tracks that must be expanded?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217311_track_types, R.array.Audio217311_track_files);
            // For an expandable list the saved JSON file is loaded by the manager with an age
            // limit of 86400000 ms, that is 24 × 60 × 60 × 1000, one day; when track info was
            // being fetched or shown before recreation the limit passed is 0 ms.
            if (playlistExpandable) {

                // Yes, show the refresh action
                needRefreshAction = true;

                // Load the saved list in the background, refreshing it when older than a day
                loadPlaylist(trackInfoUpdated || showingTrackInfo ? 0L : 86400000L);

            } else {

                // No, build the final list from the resources
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                // Uses the same list name that expandPlaylist gives its list; shuffle and repeat
                // modes come from the stored preferences.
                playlistBuilder.name = "Audio217311/playlist_695426_640283_217311";
                Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio217311_track_files, R.array.Audio217311_track_titles, R.array.Audio217311_track_descriptions, R.array.Audio217311_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                // audioService is still null here, since binding only starts in onStart, so the
                // start of track 0 on first creation is left to onServiceConnected.
                refreshPlaylistView();
            }

        } else {

            // A task is loading or expanding
            // Does it concern the first load?
            if (savedInstanceState == null) {

                // Yes
                // Determine if the list contain tracks that must be expanded
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217311_track_types, R.array.Audio217311_track_files);
                // A load or expansion is already running, so no new request is sent; its result
                // arrives later through PlaylistManagerReceiver, and on recreation the restored
                // flags are kept.
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh animation while the list is expanding
            if (Audio217311_PlaylistManager.isExpanding(this)) {
                // refreshItem does not exist yet during onCreate, so this only sets
                // startProgressPending and the animation starts once the options menu is built.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        View rootView = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, (LinearLayout)rootView);

        // Get the display rotation
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may give null, in which case displayRotation keeps -1.
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Colors the controls from the toolbar theme now; onToolbarSwatchReady recolors them when
        // a swatch arrives.
        applyColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Change player type according to user preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds rather than starts the service; BIND_AUTO_CREATE creates it if needed, and the
        // intent carries the START action with player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver acts on a broadcast only while the service plays this activity's list.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }

        } // audioServiceReceiver == null

        // Listens for the results of SetRingtoneService requests made by setTrackAsSound.
        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }

        } // ringtoneReceiver == null

        // Listens for load, save, expand and error results of the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }

        } // playlistManagerReceiver == null

        // On a first start audioService is null and the seek bar is disabled; onServiceConnected
        // runs this again once the binding completes.
        updateProgressUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list is refreshed after a restart: an EXPANDED status expands again,
        // SAVED reloads the file with the one-day age limit, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio217311_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {

                // Expand the list again
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {

                // Load the saved list, refreshing it when older than a day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending, so its presence after restore means
        // the fetch was cut short.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise the restore falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the first fully visible row, the player state and the current track before the
        // activity may be killed.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it is expandable and the playlist manager is not busy with it
        if (playlistExpandable && !Audio217311_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current list to the manager for writing to the JSON file, unless the
            // manager is already saving or expanding, so the two writes do not overlap.
            savePlaylistToFile();
        }

        // Cancelled here because its loop reads playlist and cacheService fields that may change
        // once the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregistering each receiver and clearing its field lets the next onStart register a
        // fresh one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next setTrackTitle or updateProgressUi looks both views up again; a null titleView
        // also makes updateProgressUi reload the title from the service.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and drops any pending start, so a restarted activity
        // animates only for a new expansion.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running metadata task so its callback does not reach a destroyed activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the controls background alone; the text color goes to applyColors,
        // where -1 falls back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    // Start playing the clicked track
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            // Analytics event
            String event = getEventName();
            String description = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry is added with the action as group id and the row position as item id, so
        // onContextItemSelected can recover both; positions outside the list add nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report phone hardware.
            if (ringtoneAllowed && hasPhoneHardware()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        } // playlist != null
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set in onCreateItemContextMenu.
        int menuItemNo = item.getItemId();
        if (menuItemNo != RecyclerView.NO_POSITION) {

            // Every handled group returns true even when its flag or preconditions fail, so the
            // selection is consumed either way.
            switch (item.getGroupId()) {
                case SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // On API 23 and later the app must hold the write-settings permission
                        // first; without it the settings screen is opened, and onActivityResult
                        // resumes with setSoundForTrack, which then checks storage permission.
                        if (canWriteSettings()) {
                            setSoundForTrack(SET_RINGTONE, menuItemNo);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, menuItemNo);
                        }
                    } // ringtoneAllowed
                    return true;

                case SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundForTrack(SET_NOTIFICATION, menuItemNo);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, menuItemNo);
                        }
                    } // notificationAllowed
                    return true;

                case SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundForTrack(SET_ALARM, menuItemNo);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, menuItemNo);
                        }
                    } // alarmAllowed
                    return true;

                case SHARE:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemNo);
                            if (audioItem != null) {
                                String listeningToMessage = getListeningToText(audioItem);
                                if (listeningToMessage.length() == 0) {
                                    listeningToMessage = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
                                }
                                // Plain text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    } // shareAllowed
                    return true;

                case TRACK_INFO:
                    // Only stores the item and shows the progress dialog; the fetch itself starts
                    // in onPrepareDialog, which reads trackInfoItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemNo);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            } else {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    } // playlist != null
                    return true;

                case DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemNo);
                        // Live streams and items that are not downloadable are skipped; a bound
                        // cache service gets a direct call, otherwise the service is started with
                        // the URI and an autoplay flag in the intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Is the cache service bound?
                            if (cacheService != null) {

                                // Yes, download and autoplay
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {

                                // No, start it with a download request
                                Intent startIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }

                            // Analytics event
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    } // playlist != null
                    return true;

                case DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemNo);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Is the cache service bound?
                            if (cacheService != null) {

                                // Yes, download, do not autoplay
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {

                                // No, start it with a download request
                                Intent startIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    } // playlist != null
                    return true;

                case CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemNo);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both play entries go through playTrack, which hands the list to the service
                // before sending the play action.
                case PLAY: {
                    playTrack(menuItemNo);

                    // Analytics event
                    String event = getEventName();
                    String description = getActivityTitleForAnalytics();
                    return true;
                }

                case PLAY_CACHED: {
                    playTrack(menuItemNo);

                    // Analytics event
                    String event = getEventName();
                    String description = getActivityTitleForAnalytics();
                    return true;
                }

                case PAUSE_TRACK:
                    // Pause and stop act only on the track this list is playing. startIndex is
                    // reset and play-all turned off first.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemNo)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The service handles the pause action itself; the STATE_CHANGED broadcast
                        // it sends then updates the buttons and rows.
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;

                case STOP_TRACK:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemNo)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;

                // For the track the service is playing from this list, playback seeks to 0 and the
                // cache progress is reset; for any other track only the cache progress is reset,
                // which needs a bound cache service; rows redraw only when something changed.
                case RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemNo)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(menuItemNo), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(menuItemNo), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case DELETE_CACHE_ITEM:
                    // Deletes the cached file of the item, through the bound cache service or a
                    // DELETE start intent.
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(menuItemNo);
                        if (audioItem != null) {
                            // Is the cache service bound?
                            if (cacheService != null) {

                                // Yes, just use it
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {

                                // No, start it with a delete request
                                Intent startIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }

                    } // playlist != null
                    return true;

            } // switch (item.getGroupId())

        } // menuItemNo != RecyclerView.NO_POSITION

        // Reached for NO_POSITION and for group ids not handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept, pinned to the toolbar with its icon, only when shareOption is
        // set; otherwise it is removed.
        if (shareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Do we have a refresh action?
        if (needRefreshAction) {

            // Yes, store the options menu item
            refreshItem = menu.findItem(R.id.refresh);

            // Should we start progress animation?
            if (startProgressPending) {

                // Yes, do it now
                startRefreshAnimation();
            }
        } else {

            // No, remove it from the menu
            refreshItem = null;
            // Without a refresh action, refreshItem stays null, so later start and stop requests
            // only update startProgressPending.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Dialogs are managed: each id is created once and reused until removeDialog, while
     * onPrepareDialog runs on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {

            case 2:
                // Inflated without a parent because the dialog hosts it; the reference is kept for
                // onPrepareDialog and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both the OK button and cancel clear the flag, so a dismissed dialog is
                        // not saved and shown again after recreation.
                        showingTrackInfo = false;
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertDialogBuilder.create();
                break;

            case 3:

                // Indeterminate progress shown while metadata loads.
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes the dialog so
                        // the next showDialog(3) builds a new one and starts a new fetch; with no
                        // task running, cancel does nothing extra.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is true, since the fields may
                // be stale otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title shows the "track has no title" string.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each section shows its heading, rule and text together when its string
                        // is non-empty, and hides all three otherwise; for example an empty
                        // trackInfoYear hides the whole year section.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Posted so the scroll runs after the dialog has laid out the new
                                // text; the offset is 0 for a freshly shown dialog and the saved
                                // value after recreation.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }

                    } // trackInfoView != null
                } // showingTrackInfo
                break;

            case 3:
                // Kept in a final local so the callbacks below refer to this item even if
                // trackInfoItem changes meanwhile.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams get remote stream metadata; other items get tag data from the
                    // asset or the remote file.
                    if (audioItem.type.isLiveStream()) {

                        AudioItem trackInfoAudioItem = null;
                        // A stream whose last request failed is not queried again; it falls
                        // through to the empty-metadata display below.
                        if (isNotLastBad(audioItem.uri)) {
                            trackInfoAudioItem = audioItem;

                            // Set it for saving
                            trackInfoItem = audioItem;

                            RemoteTrackInfoTask.ExpandListener callback = new RemoteTrackInfoTask.ExpandListener()
                            {
                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only the URI is recorded, so the next info request for the
                                    // same stream skips the network.
                                    lastBadHtml = audioItem.uri;
                                }

                                @Override
                                public void onResult(TrackMetadata trackMetadata)
                                {
                                    // showTrackInfo clears the pending task and item, then
                                    // replaces the progress dialog with the info dialog.
                                    showTrackInfo(audioItem, trackMetadata);
                                    trackInfoTask = null;
                                }
                            };

                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTrackInfoTask;
                            // The task takes the stream URI as its single parameter.
                            remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                        }
                        // Without a fetch, the info dialog shows right away with
                        // TrackMetadata.empty(), which applyTrackInfo treats as no metadata.
                        if (trackInfoAudioItem == null) {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {

                        // Set it for saving
                        trackInfoItem = audioItem;
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // Clears the pending item and scroll offset before
                                // Audio217311_TrackTagsListener fills and shows the dialog.
                                trackInfoItem = null;
                                trackInfoScrollY = 0;
                                new Audio217311_TrackTagsListener(Audio217311.this, audioItem).onTrackInfo(trackInfo);
                                trackInfoTask = null;
                            }
                        };
                        // Assets are read through a file descriptor, since they have no URL to
                        // fetch.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFileName = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A non-empty list folder prefixes the asset name, so folder
                                // "music" with URI "a.mp3" opens "music/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFileName = assetFolder + "/" + assetFileName;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is stored compressed.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {

                                // The asset could not be opened
                                trackInfoTask = null;
                                // Both fields are cleared so the failed fetch is not saved as
                                // pending.
                                trackInfoItem = null;
                                e.printStackTrace();
                                // Posted so the progress dialog is removed after the current
                                // showDialog call finishes.
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                } // handler != null
                            }

                        } else {
                            // Any other item is fetched from its URI.
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }

                } else {
                    // With no item to look up, the progress dialog is removed after showDialog
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    } // handler != null
                }
                break;
        }
    }

    /**
     * Checks the radio item of each submenu that matches the stored shuffle and repeat modes each
     * time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                // Unknown repeat modes check the "off" item.
                switch (repeatMode) {

                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningToMessage = "";
                // While the service has a track, its now-playing text is used unless empty or the
                // "no track" string, and a stream's URI is appended; for a title "Song" on a
                // stream the text becomes the listening_to string for "Song", a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningToMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isStream()) {
                            if (listeningToMessage.length() > 0) {
                                listeningToMessage += " ";
                            }
                            listeningToMessage += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a playing service, the local list's selected item is shared when
                    // there is one; -1 means no selection.
                    listeningToMessage = getListeningToText(playlist.getCurrentItem());
                }

                // Falls back to the app label from the theme color when nothing else gave text.
                if (listeningToMessage.length() == 0) {
                    listeningToMessage = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
                startActivity(shareIntent);

                handled = true;
                break;

            // The stop action goes to the service as a start intent; with no service it does
            // nothing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saving preferences first stores the list position and current track before the
            // expanded list replaces the current one.
            case R.id.refresh:

                // Save list view position, current track and player state
                savePreferences();

                // Expand the list again
                expandPlaylist();

                // Analytics event
                String event = getEventName();
                String description = getActivityTitleForAnalytics();
                handled = true;
                break;

            // Menu changes pass no status text, so no toast is shown.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat mode changes from the menu need a list and are otherwise left unhandled.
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

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Items not handled here, or whose preconditions failed, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();

            // Hands this list to the service and starts playback at the list's current index, or 0
            // without a list, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // playlist.getCurrentIndex() may be -1 when nothing is selected; the service
                    // receives that value as is.
                    startIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    // Analytics event
                    String event = getEventName();
                    String description = getActivityTitleForAnalytics();
                }


            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local selection moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Moves the local selection as a manual advance, which follows the list's
                        // own shuffle and repeat rules.
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or playTrack completes, so this is the first point where
        // the service and the list can be joined.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is the app's ServiceBinder, whose reference yields the service instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateProgressUi();
            // A paused player starts the blinking of the current time.
            if (audioService.getState() == PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Assign the local playlist to the service
            if (playlist != null && audioService != null) {
                // An empty service gets this list; a service already on the same list keeps its
                // instance, which this activity and the adapter adopt so track index and state
                // come from the service; a service on another list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(getIsPlayAll());
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(getIsPlayAll());

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Did we just start the activity?
                if (initialSync) {

                    // Yes, start the first track when the service is stopped, or paused on another list
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so track 0 starts when the player is stopped, or
                    // paused on another list; paused on this list leaves it paused.
                    if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                        playTrack(0);
                    }
                    initialSync = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Tells the cache service which data file holds this list's cache entries.
            cacheService.selectCacheFile("Audio217311_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The pending cache request is dropped together with the binding.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Everything is ignored unless the service plays this list, so broadcasts about another
         * list's playback do not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (action.equals("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED")) {
                        String playerStateStr = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
                        intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                        PlayerState playerState;
                        // valueOf accepts only the exact name of a PlayerState constant; any other
                        // string throws.
                        playerState = PlayerState.valueOf(playerStateStr);
                        switch (playerState) {
                            // A new track is loading: show its title and the pause button, stop
                            // blinking, and reset the seek bar and time to 0:00.
                            case Preparing:
                                if (audioService != null) {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }
                                updatePlayPauseButtons(true);
                                if (blinkTimer != null && currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                break;
                            // updateProgressUi reloads duration and position and restarts the
                            // seekBarUpdater chain while playing.
                            case Playing:

                                // Update the progress and the play and pause buttons
                                updateProgressUi();
                                updatePlayPauseButtons(true);
                                if (blinkTimer != null && currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                break;
                            // Paused shows the play button and starts blinking the current time.
                            case Paused:
                                updatePlayPauseButtons(false);

                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                                break;
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again before being reset.
                            case Stopped:
                                if (seekBar == null) {
                                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                updatePlayPauseButtons(false);

                                if (blinkTimer != null && currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }

                                // Clear the title unless it shows "no track"
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                                break;
                            default:
                                break;
                        }
                        // Rows are redrawn for every state so each row's play state matches the
                        // service.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else if (action.equals("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED")) {
                        // Position updates are applied only while a seek bar is held; after onStop
                        // it stays null until updateProgressUi runs.
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }

                    } else if (action.equals("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED")) {
                        String displayName = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
                        // An empty text shows "no track"; a non-empty text arriving while the
                        // player is stopped blanks the title, unless the title already reads "no
                        // track".
                        if (displayName != null && displayName.length() != 0) {
                            if (audioService != null && audioService.getState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                displayName = "";
                            }
                        } else {
                            displayName = getString(R.string.no_track);
                        }
                        setTrackTitle(displayName);

                    } else if (action.equals("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED")) {

                    } else if (action.equals("com.mivorio.dev640283.app695426.broadcast.ERROR")) {
                        // Player errors replace the title text.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }

                } // isPlayingCurrentPlaylist()

            } // action != null
        }
    }

    // Broadcast receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Broadcast receivers
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Load and expand results arrive here; the manager keeps the new list in a static slot
         * read with getCurrentPlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_LOADED")) {

                    // Should the service get the new list?
                    boolean mustSyncServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                    // The sync decision above and these modes are read before playlist is
                    // replaced, so they describe the old list; the loaded list's own modes are
                    // then overwritten with the stored preferences.
                    RepeatMode repeatMode = getRepeatMode();
                    ShuffleMode shuffleMode = getShuffleMode();

                    // Get the loaded list from the playlist manager
                    Playlist loadedPlaylist = Audio217311_PlaylistManager.getCurrentPlaylist();
                    // A missing list leaves the screen unchanged.
                    if (loadedPlaylist != null) {

                        // Make it the ui list
                        playlist = loadedPlaylist;

                        // Restore repeat and shuffle states
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // Sync the service with the new list
                        syncServicePlaylist(Audio217311.this, playlist);

                        // Make the ui adapter show the list
                        refreshPlaylistView();

                        // Update the indicators
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        // Write the loaded list to the json file
                        savePlaylistToFile();

                        // When the service had no list or held the old version of this one, it now
                        // gets the new instance.
                        if (mustSyncServicePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }

                        updateProgressUi();

                        // A paused player on this list resumes the time blinking.
                        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }

                    }
                } else if (action.equals("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")) {

                    // Build the list by expanding it
                    expandPlaylist();

                } else if (action.equals("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_EXPANDED")) {

                    // Should the service get the new list?
                    boolean mustSyncServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                    RepeatMode repeatMode = getRepeatMode();
                    ShuffleMode shuffleMode = getShuffleMode();

                    // Get the expanded list from the playlist manager
                    Playlist loadedPlaylist = Audio217311_PlaylistManager.getCurrentPlaylist();
                    // Same steps as for a loaded list, without the save, since expandPlaylist asks
                    // the manager to save after expanding.
                    if (loadedPlaylist != null) {

                        // Make it the ui list
                        playlist = loadedPlaylist;

                        // Restore repeat and shuffle states
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // Sync the service with the new list
                        syncServicePlaylist(Audio217311.this, playlist);

                        // Make the ui adapter show the list
                        refreshPlaylistView();

                        // Update the indicators
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (mustSyncServicePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // The animation stops even when no list came back.
                    stopRefreshAnimation();

                } else if (action.equals("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.PLAYLIST_SAVED")) {

                } else if (action.equals("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.broadcast.ERROR")) {
                    // Only an ERROR_EXPANDING status stops the animation; other statuses are
                    // ignored.
                    String extraStatus = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
                    if (extraStatus != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;

                            default:
                                break;
                        } // switch (status)
                    } // extraStatus != null
                }
            } // action != null
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET")) {

                } else if (action.equals("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR")) {

                }
            } // action != null
        }
    }



    // Private helper methods

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        switch (type) {

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Gives the manager an empty list carrying name, source, modes and class name before the start
     * request, then sends resource ids and the file name so the service fills and saves it.
     */
    private void expandPlaylist()
    {
        Intent startIntent = new Intent("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217311_PlaylistManager.class);

        // Prepare an empty list with the initialization information
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio217311/playlist_695426_640283_217311";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();

        // Hand the list to the playlist manager
        Audio217311_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The four resource arrays are passed by id, and SAVE_AFTER_EXPANDING makes the manager
        // write the result to the same JSON file that loadPlaylist reads.
        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217311_track_files);
        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217311_track_titles);
        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217311_track_descriptions);
        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217311_track_types);
        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217311_playlist.json");
        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


        startService(startIntent);

        // Start refresh progress animation
        startRefreshAnimation();
    }

    /**
     * Whether the bound service holds this activity's list according to Playlist.isSameAs; false
     * while either the service or the list is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Result is true, when
        boolean result =
            // The audio service is ready AND
            audioService != null &&

            // This class has a playlist AND
            playlist != null &&

            // Its playlist has been assigned to the audio service
            playlist.isSameAs(audioService.getPlaylist());

        return result;
    }

    /**
     * Looks up the cache path of the file name through the cache service; false without the
     * service or with a null or empty name.
     */
    boolean isCachedFileOnDisk(Audio217311 activity, String audioFileName)
    {
        boolean cachedFileExists = false;
        if (activity.cacheService != null && audioFileName != null && audioFileName.length() > 0) {
            String path = activity.cacheService.getPath(audioFileName);
            File file = new File(path);
            cachedFileExists = file.exists();
        }
        return cachedFileExists;
    }

    /**
     * Builds the share text from the item: the title with album, artist and year in parentheses
     * when present, plus the URI for streams.
     */
    private String getListeningToText(AudioItem item)
    {
        String trackInfo;
        if (item != null) {
            trackInfo = item.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For title "Song", album "A", no artist and year "1999" the text is "Song (A,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // A stream appends its URI after a space.
                if (item.isStream()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // Without a title only the URI is used, or an empty string when there is none.
                trackInfo = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        } else {
            trackInfo = "";
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Fills the dialog fields for a live stream; empty metadata is recognized by reference against
     * TrackMetadata.empty().
     */
    private static void applyTrackInfo(Audio217311 activity, AudioItem audioItem, TrackMetadata trackMetadata)
    {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            if (trackMetadata.getSongTitle().length() > 0) {
                // A non-empty song title goes under the item title after a blank line, as
                // "Station", two line separators and the song title.
                activity.trackInfoTitle = audioItem.title + separator + separator + trackMetadata.getSongTitle();
            } else {
                activity.trackInfoTitle = audioItem.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            activity.trackInfoShoutcast =
                 (trackMetadata.online != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + separator +
                 activity.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + separator +
                 activity.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator +
                 activity.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator +
                 activity.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        }
        // Streams carry no artist, album or year, so those sections are hidden.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch right away, then does the dialog work on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        // The handler is created with the activity on the main thread, so the posted work runs
        // there.
        if (handler != null) {
            handler.post(new Runnable ()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog, fills the fields, resets the scroll and sets
                    // showingTrackInfo before showDialog(2), because onPrepareDialog fills only
                    // while that flag is true.
                    removeDialog(3);
                    applyTrackInfo(Audio217311.this, audioItem, trackMetadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URI of the last failed stream.
     */
    private boolean isNotLastBad(String value)
    {
        return value != null && !value.equals(lastBadHtml);
    }

    /**
     * Carries the service's current track and player state over into a new version of the same
     * list, then installs that list in the service.
     */
    private static void syncServicePlaylist(Audio217311 activity, Playlist uiPlaylist)
    {
        if (activity.audioService != null && uiPlaylist != null) {

            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkState();

                // When the service list differs from the ui list but names the same list, the
                // current track is looked up again; a service on another list returns early and
                // keeps its list.
                if (!servicePlaylist.isEqualTo((Object) activity.playlist)) {

                    // Leave the service alone when it plays another list
                    if (!servicePlaylist.isSameAs(uiPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item is still the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item, then by URL.
                    int updateTrackIndex = servicePlaylist.getCurrentIndex();

                    // Find the service's current track in the ui list unless the index still matches it
                    if (updateTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(updateTrackIndex), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            updateTrackIndex = uiPlaylist.indexOf(currentItem);
                            if (updateTrackIndex == -1) {
                                updateTrackIndex = uiPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            updateTrackIndex = -1;
                        }
                    }

                    // If we got a track, then update the list index
                    if (uiPlaylist.isValidIndex(updateTrackIndex)) {
                        // -1 or an index beyond the new list leaves the selection unchanged.
                        uiPlaylist.setCurrentIndex(updateTrackIndex);
                    }
                }

                // Copy the player state of the service
                uiPlaylist.playerState = activity.audioService.getState();
            }

            // Set the new playlist in the service
            activity.audioService.setPlaylist(uiPlaylist);
            // Reached when the service had no list, or after the index and state were carried
            // over.
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view, which the menu uses as the progress display.
     */
    private void startRefreshAnimation()
    {
        // If the menu item is ready, then start progress animation
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {

            // Do this later when the menu item is ready
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view when it exists and drops any pending start.
     */
    private void stopRefreshAnimation()
    {
        // If the menu item is ready, then stop progress animation
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * The manager loads the JSON file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
     * maxAge is in milliseconds.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent startIntent = new Intent("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.action.LOAD", null, this, Audio217311_PlaylistManager.class);

        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217311_playlist.json");
        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(startIntent);
    }

    /**
     * Hands the current list over through the manager's static slot before the save request.
     */
    private void savePlaylistToFile()
    {
        Intent startIntent = new Intent("com.mivorio.dev640283.app695426.Audio217311.PlaylistManager.action.SAVE", null, this, Audio217311_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217311_playlist.json");

        // Hand the list to the playlist manager
        Audio217311_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startIntent);
    }

    /**
     * Attaches the list to the recycler, scrolls to the stored row and may start the first track.
     */
    private void refreshPlaylistView()
    {
        // Assign the new dataset to the existing adapter
        if (recyclerView != null) {
            // The adapter is created once; later lists are swapped into it.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217311));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the first fully visible row stored by savePreferences, 0 when none was
                // stored.
                int savedPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedPosition);
                }
            }

            // Should we start playing with the new list right away?
            if (initialSync && playlist != null && audioService != null) {

                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the player is stopped, or
                // paused on another list; initialSync is cleared either way so this runs once.
                boolean mustSyncServicePlaylist = audioService.isStopped() || audioService.isPaused() && !isSameList;
                if (mustSyncServicePlaylist) {
                    playTrack(0);
                }
                initialSync = false;
            }
        }
    }

    /**
     * Stores list position, player state and current track in the activity's private preferences.
     */
    private void savePreferences()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    // Update the service and the audio view
    private void playTrack(int index)
    {
        // Selects the row, then sends the play action for that index to the service together with
        // this list.
        if (playlist != null) {

            // Update the selection
            playlist.setCurrentIndex(index);

        } // playlist != null

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing plays when no adapter exists yet or the
        // index has no item.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The index goes into the intent; the service starts playing it with play-all turned
            // off.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Without a binding, the same play intent is used to bind, and onServiceConnected
            // later refreshes the progress; otherwise the progress is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Needs storage permission before the sound can be set; the request is remembered in the
     * pending fields so it can resume after the permission answer.
     */
    private void setSoundForTrack(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // The request code is the sound type, SET_RINGTONE, SET_NOTIFICATION or SET_ALARM,
        // matching the cases in onRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // After an earlier refusal a rationale dialog shows first; OK requests again, Cancel
            // or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission again.
                                ActivityCompat.requestPermissions(Audio217311.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Opt out of request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                // Opt out of request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Opt out of request.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held: the type maps to its RingtoneManager type and the
            // pending request is cleared.
            switch (type) {
                case SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks before sending the user to the system screen where the app can be allowed to change
     * settings.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Launch the settings screen, the result arrives in onActivityResult
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the screen for this app; result code 50 brings the
                        // answer to onActivityResult.
                        intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Opt out of request.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        // Opt out of request.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Opt out of request.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Empty result arrays mean the request was cancelled; the pending request is cleared after
     * every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {

            case SET_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // requestCode

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            // The settings screen gives no grant result, so the permission is checked again; a
            // pending request then continues with its storage check.
            if (canWriteSettings()) {

                // Continue with the pending action
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundForTrack(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 no write-settings grant is needed, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        // From Android Marshmallow, request write settings permission
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager or an unlisted phone
     * type counts as a phone.
     */
    private boolean hasPhoneHardware()
    {
        boolean hasPhone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasPhone = false;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    hasPhone = true;
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    hasPhone = true;
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    hasPhone = true;
                    break;
            }
        }

        return hasPhone;
    }

    /**
     * Checks in order external storage, the list, the index, live streams and phone hardware for
     * ringtones, and shows a toast at the first failure.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();

                    } else {

                        // A device without phone hardware cannot use a ringtone
                        if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            // Start a background service to set the sound
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the list folder for asset paths and the
                            // sound type, and reports back through SetRingtoneReceiver.
                            startIntent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", audioItem);
                            startIntent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(startIntent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the mode shared by the audio screens from the named preferences file, OFF when unset;
     * valueOf throws on a stored name that is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Updates the service, the list, the indicator and the stored preference, then shows the
     * status text when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage)
    {
        // Tell the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save in the preferences
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the mode on the local list and shuffles it; the service list gets the mode too, but
     * is shuffled on its own only when isSameAs says it is another list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String statusMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // With no local list, samePlaylists is true and the service list is not shuffled.
                boolean samePlaylists = playlist != null ? servicePlaylist.isSameAs(playlist) : true;
                if (!samePlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save in the preferences
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service; the seek bar is enabled
     * only while the service plays this list.
     */
    private void updateProgressUi()
    {
        // Update the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // A missing seek bar skips the whole update.
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    // Initialize seek position and track
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only after titleView was cleared, as
                    // onStop and playTrack do.
                    if (titleView == null) {
                        String nowPlayingDisplayName = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingDisplayName);
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Set up the current seek position in the UI
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Keep the seek bar updated while playing
                    if (audioService.isPlaying()) {
                        // seekBarUpdater reschedules itself every 1000 ms for as long as the
                        // service keeps playing.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar){ }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar){ }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag either way.
                        if (fromTouch) {
                            if (audioService != null) {

                                // Only seek the player when it plays this list
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The pause button shows while the service is playing.
                boolean audioActive = audioService.isPlaying();
                updatePlayPauseButtons(audioActive);

            } else {
                seekBar.setEnabled(false);
            }
        } // seekBar != null
    }

    /**
     * The pause button shows only when active and the service plays this list; any other case
     * shows the play button.
     */
    private void updatePlayPauseButtons(boolean active)
    {
        if (active && isPlayingCurrentPlaylist()) {

            // Show the pause button
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }

        } else {

            // Show the play button
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored before the view is touched, so it is saved even when no title view
     * exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Colors the music controls; -1 takes the color from the toolbar theme
    private void applyColors(int color)
    {
        // Without a toolbar theme and with -1, activeColor keeps its previous value; inactiveColor
        // is derived from activeColor through the theme's secondary color, or equals it without a
        // theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // Play, pause, previous, next and the time texts use the active color; shuffle and repeat
        // indicators start in the inactive one.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon dimmed; SHUFFLE keeps the current icon in
     * the active color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        } // indicator != null
    }

    /**
     * OFF and unknown modes show the repeat icon dimmed, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        } // indicator != null
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so setText replaces the shown
            // message.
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
     * Always false, so every setAutoPlay(getIsPlayAll()) call turns play-all off.
     */
    private boolean getIsPlayAll()
    {
        return false;
    }

    // Brings the cache states of the list items up to date
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio217311 activity;

        /**
         * Runs on a background thread and returns a Boolean that tells onPostExecute whether any
         * cache entry was changed.
         */
        @Override
        protected Object doInBackground(Object... none)
        {
            boolean result;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean currentTrackReferenceCached = false;
                // Both settings are read once per run, so changes during the run take effect on
                // the next one.
                boolean deleteUnusedCacheItems = CacheSettings.isDeleteUnusedEnabled();
                boolean downloadQueuedCacheItems = CacheSettings.isAutoDownloadEnabled();

                // Are we bound to the audio service?
                if (activity.audioService != null) {

                    // Yes
                    // Is it playing the current playlist?
                    boolean isPlayingThisAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isPlayingThisAudioPlaylist) {

                        // Yes
                        currentTrack = activity.audioService.getCurrentItem();

                    } else {

                        // No
                        // Never match
                        currentTrack = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    int itemIndex = 0;
                    // isCancelled is tested on each item, so the cancel from onStop ends the loop
                    // early.
                    while (itemIndex < itemCount && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String cacheFileName = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.contains(cacheFileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheFileName);
                                if (cacheItem.complete) {
                                    // A complete entry stays complete only when deleting unused
                                    // items is enabled and its file is on disk; otherwise its
                                    // complete flag is cleared.
                                    if (!deleteUnusedCacheItems || !isCachedFileOnDisk(activity, cacheFileName)) {
                                        activity.cacheService.setComplete(cacheFileName, false);
                                        currentTrackReferenceCached = true;
                                    }
                                }
                                CacheItemState downloadState = cacheItem.state;
                                // Queued entries start downloading when auto download is on,
                                // skipping live streams and items that are not downloadable.
                                if (downloadQueuedCacheItems && downloadState == CacheItemState.QUEUED) {

                                    // Start the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((downloadState == CacheItemState.PLAYING || downloadState == CacheItemState.STREAMING) && (!isPlayingThisAudioPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(cacheFileName, CacheItemState.STOPPED);
                                    currentTrackReferenceCached = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isPlayingThisAudioPlaylist && isCurrentTrack) {

                                // Is the service playing?
                                if (activity.audioService.isPlaying()) {

                                    // Yes
                                    // In which mode?
                                    if (activity.audioService.isStreaming()) {

                                        // Streaming
                                        activity.cacheService.setStatus(cacheFileName, CacheItemState.STREAMING);
                                        currentTrackReferenceCached = true;

                                    } else {

                                        // Playing
                                        activity.cacheService.setStatus(cacheFileName, CacheItemState.PLAYING);
                                        currentTrackReferenceCached = true;
                                    }

                                } else if (activity.audioService.isPaused()) {

                                    // Paused
                                    activity.cacheService.setStatus(cacheFileName, CacheItemState.PAUSED);
                                    currentTrackReferenceCached = true;

                                }
                            }
                        } // item != null
                        itemIndex++;
                    }

                } else {


                    // No
                    int itemCount = activity.playlist.size();
                    int itemIndex = 0;
                    // Without the player service only the complete flags are reconciled.
                    while (itemIndex < itemCount && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String cacheFileName = item.uri;
                            if (activity.cacheService.contains(cacheFileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheFileName);
                                if (cacheItem.complete) {

                                    if (!deleteUnusedCacheItems || !isCachedFileOnDisk(activity, cacheFileName)) {
                                        activity.cacheService.setComplete(cacheFileName, false);
                                        currentTrackReferenceCached = true;
                                    }
                                }

                            }
                        } // item != null
                        itemIndex++;
                    }

                } // activity.audioService != null

                result = currentTrackReferenceCached;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object argument)
        {
            // Runs on the main thread and redraws the rows only when an entry changed and the task
            // was not cancelled.
            Boolean currentTrackReferenceCached = (Boolean)argument;
            if (!isCancelled()) {
                if (currentTrackReferenceCached) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } // currentTrackReferenceCached
            } // !isCancelled()
        }
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();

    private boolean blinkOn = false;
    /**
     * Each tick flips the current time between visible and invisible; it starts when playback
     * pauses, and the other player states stop it and force the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reloads the position about every 1000 ms and reposts itself only while the service plays, so
     * pausing or stopping ends the chain.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A -1 position is passed to the seek bar, which clamps it to its minimum
                        // of 0.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }

                } // seekBar != null
            } // audioService != null
        }
    };
}
