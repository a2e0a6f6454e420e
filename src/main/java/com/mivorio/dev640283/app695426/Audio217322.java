/*
 * An audio player screen that lists a playlist's tracks, offers play, pause, previous, next,
 * shuffle and repeat controls, and leaves the actual playback to AudioService through a bound
 * connection. A playlist that is not expandable is built at once from resource arrays. An
 * expandable one is loaded, expanded and saved by the Audio217322_PlaylistManager service, which
 * answers with broadcasts that PlaylistManagerReceiver handles. onStart binds the service and
 * registers three receivers, and onStop undoes each of them. AudioServiceConnection and
 * syncWithServicePlaylist keep the local playlist and the service's playlist aligned. A per-track
 * context menu leads to track-info dialogs filled by background tasks, a write-settings then
 * storage-permission chain for setting a track as a sound, sharing, and cache actions; shuffle and
 * repeat choices persist in the PREF_NAME preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the music control buttons and as both the row-click and
 * row-context-menu listener for PlaylistAdapter, which refreshPlaylistView constructs with this
 * activity passed in for each role.
 */
public class Audio217322 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * The adapter is attached lazily by refreshPlaylistView, so every other reader of getAdapter
     * must be ready to get null until a playlist has been shown.
     */
    protected RecyclerView playlistView;
    /**
     * Besides laying out rows, it supplies the first fully visible row that savePlaybackState
     * stores as "listIndex", and it scrolls back to that row in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Preferences file that holds the shuffle and repeat choices. The list position lives in a
     * different file, the one returned by getPreferences(MODE_PRIVATE).
     */
    private static final String PREF_NAME = "com.mivorio.dev640283.app695426.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the playlist file that the playlist manager is given for load, save and expand
     * requests.
     */
    private static final String TRACK_FILENAME = "Audio217322_playlist.json";
    /**
     * Cache data file chosen on the cache service as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio217322_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so that the status
     * line, the deferred refresh spin and the menu flags survive a configuration change.
     */
    private static final String PARAM_STATUS_TEXT = "StatusText";
    private static final String PARAM_START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
    private static final String PARAM_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PARAM_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Its value,
     * 50, cannot collide with the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;

    // Private
    private AudioService audioService;
    /**
     * Set by cacheConnection. Whenever it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent, except cancel, which needs the bound
     * instance.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache states with the player; onStop cancels it and drops
     * the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_DESCRIPTION. onPrepareDialog fills it on each
     * showing, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Track info shown in the track info dialog
    int trackInfoScrollY;
    /**
     * These strings are what the description dialog shows. showTrackInfo writes them, and they are
     * stored in the instance state so that a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending. It is saved as "GettingTrackInfo" so that
     * onCreate can tell a fetch was running and load the playlist with a zero age limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by showTrackInfo when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is not queried again, as hasNewHtml checks. Being
     * volatile, a write made on any thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that must go through the playlist
     * manager. In that case onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start. It is consumed by whichever of refreshPlaylistView or
     * onServiceConnected first sees both a playlist and the service.
     */
    private boolean resumeRefresh;
    private boolean retainingInstance;
    /**
     * The refresh action from the options menu, or null before the menu exists or when the action
     * was removed. While it is null, startRefreshSpin only records the request.
     */
    private MenuItem refreshItem;
    /**
     * A refresh spin was asked for before the menu item existed. onCreateOptionsMenu starts it
     * once the item is there.
     */
    private boolean startProgressOnReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and preserved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the description dialog is on screen. Both of its dismiss paths clear it, and
     * onCreate uses it to reopen the dialog's data after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown here. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's instance when PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * arrives.
     */
    private Playlist playlist;
    private CacheRequest cacheLoader;
    /**
     * These view references are looked up lazily on first use. onStop nulls titleView and seekBar
     * so that later calls look them up again.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Defines
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;
    /**
     * Group ids of the track context menu items, which onContextItemSelected switches on. The
     * ringtone, notification and alarm ids 1 to 3 also serve as runtime permission request codes.
     */
    private static final int TRACK_INFO_REQUEST_CODE = 6;
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int SHARE_REQUEST_CODE = 4;
    private static final int CACHE_AND_PLAY_REQUEST_CODE = 11;
    private static final int CACHE_REQUEST_CODE = 12;
    private static final int CANCEL_REQUEST_CODE = 13;
    private static final int PLAY_TRACK_CODE = 14;
    private static final int PLAYLIST_CONTEXT_CODE = 15;
    private static final int PAUSE_TRACK_CODE = 16;
    private static final int STOP_TRACK_CODE = 17;
    private static final int PLAY_FROM_TOP_CODE = 18;
    private static final int DELETE_FROM_CACHE_CODE = 19;
    /**
     * Ids for the managed-dialog API, used with showDialog and removeDialog. They share no
     * namespace with the menu group ids, even where the numbers coincide.
     */
    private static final int DIALOG_DESCRIPTION = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Shared by all instances. It only answers isParentReachable.
     */
    private static MivorioActivity.ActivityHelper navigationHelper
            = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, so it survives rotation. The receiver
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate resolves it once, and the share fallbacks pass it to
     * ColorResolver.getLabel.
     */
    int accentColor = -1;
    /**
     * The sound request waiting on a permission screen. -1 means none; both fields are set before
     * any prompt and reset once the answer has been handled or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick taps replace its text instead of queueing
     * separate toasts.
     */
    private Toast toast = null;
    /**
     * Both tints start at this fixed default. applyColorScheme replaces them, and the control and
     * indicator icons are tinted with them.
     */
    private int highlightTint = -536870913;
    private int dimTint = -536870913;
    /**
     * serviceBound is true only after onServiceConnected. bindRequested stops a second bindService
     * call while a connection is still pending. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the sound and share entries in the context menu and the matching branches
     * in onContextItemSelected; the flag checked in onCreateOptionsMenu decides whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Toggled on each blinker tick, so the elapsed-time view alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    private BlinkTimer progressBlinker;
    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the track-info error paths rely on it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds the blinker whose tick flips the elapsed-time view. AudioServiceReceiver starts it on
     * Paused and stops it in the other states, resetting the view to visible at the same time.
     */
    public Audio217322() {
        progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // With blinkOn false the first tick hides the time and the next tick shows it
                    // again, so the view blinks at whatever rate BlinkTimer ticks.
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    // Updates the seek bar and the elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so the loop ends on
        // its own after pause or stop. After onStop nulls seekBar, a pending run does nothing and
        // does not repost.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar still receives -1, but the
                    // label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called with the result of a permission request.
     *
     * @param requestCode  The code passed when requesting permission.
     * @param permissions  The permission(s) requested.
     * @param grantResults Results from user.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        // The request code is the one requestStoragePermission passed in, which is the menu group
        // code. It is mapped to a sound type: for example, a grant for code 3 leads to
        // setAsSound(pendingTrackIndex, ALARM_TYPE), which is 4. An empty grantResults array, as
        // for an interrupted request, or a denial does nothing.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, ALARM_TYPE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        // The pending request is cleared whatever the outcome, including the default branch, so a
        // later result cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start, so a change made on another screen
        // takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start cycle. audioService is assigned later and asynchronously
        // in AudioServiceConnection.onServiceConnected, so it is still null at this point on a
        // first start.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent intent = new Intent(
                    "com.mivorio.dev640283.app695426.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // Tells the service which player type to use; 0 is passed here and in the play
            // button's intent.
            intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running. The same intent also
            // carries the START action that the service sees on bind.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field. This pairing matters because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        // Receives the outcome broadcasts of SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's load, not-loaded, save, expand and error broadcasts
        // that answer loadPlaylist, savePlaylist and expandPlaylist.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service is not bound yet, so this usually just disables the bar.
        // onServiceConnected calls it again once the service is available.
        updateSeekBar();
    }

    /**
     * Called when activity stops. Saves the playlist if needed, unbinds the audio service
     * and cleans up other resources.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the state of the playlist
        if (playlistExpandable
                && !Audio217322_PlaylistManager.isSaving(Audio217322.this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind the service
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forcing these lookups again on the next start also makes any pending progressUpdater run
        // a no-op.
        titleView = null;
        seekBar = null;

        // Collapses the action view and drops any deferred spin request, because the menu item may
        // not survive until the next start.
        stopRefreshSpin();
    }

    /**
     * Called when the toolbar colors are known.
     *
     * @param toolbarColor   The color of the toolbar background.
     * @param titleTextColor The color of the toolbar title text.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int titleTextColor) {
        // -1 means no swatch colour was found, so the controls' background is left as it is. The
        // title text colour is still applied; -1 there makes applyColorScheme fall back to the
        // theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout toolbarView
                    = (LinearLayout)findViewById(R.id.music_controls);

             if (toolbarView != null) {
                 toolbarView.setBackgroundColor(this.toolbarColor);
             }
        }

        applyColorScheme(titleTextColor);
    }

    /**
     * Returns true if this activity shows a "detail" pane on widescreen displays.
     * @return true if a detail pane is displayed.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called from the activity class. The overridden method is expected to set
     * the content view for the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the title used when logging analytics events.
     *
     * @return Title for analytics purposes.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217322_activity_title);
    }

    /**
     * Returns the type of activity used when logging analytics events.
     *
     * @return Type for analytics purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the parent class names array
     * @return The parent class names array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Is this activity a child of another activity?
     * @return true if the activity has a parent.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Returns true if this activity handles its own custom window color.
     * @return true if the activity handles its own window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Should this activity use a toolbar?
     * @return true if the activity has a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called first time activity is created.
     * Sets up the UI and restores the saved state.
     *
     * @param savedInstanceState The saved state of this activity (rotation of display, etc).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title for the toolbar
        setToolbarTitle(R.string.Audio217322_activity_title);

        // Add the audio controls to the toolbar and hook clicks
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the layout inflated just above, so they can be found only after the
        // stub is inflated. All six buttons route to onClick.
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

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton
                = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Find views
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when the
        // adapter changes.
        playlistView.setHasFixedSize(true);

        // Set a linear layout manager:
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get accent color
        if (accentColor == -1) {
            accentColor
                    = ColorResolver.resolve(this);
        }

        // Defaults
        boolean gettingTrackInfo = false;

        // Get rotation state
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The fetch counts as pending if the saved item is present or the dialog was showing.
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the status line text immediately, before any broadcast arrives.
            statusText = savedInstanceState.getString(PARAM_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady
                    = savedInstanceState.getBoolean(PARAM_START_PROGRESS_ON_READY);

            needRefreshAction = savedInstanceState.getBoolean(PARAM_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PARAM_PLAYLIST_EXPANDABLE);
        }

        // Only a fresh start picks up the first track automatically
        resumeRefresh = (savedInstanceState == null);

        // While the manager is already loading, a second load is not started. Its result arrives
        // through PlaylistManagerReceiver once onStart registers it.
        if (!Audio217322_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217322_track_types,
                        R.array.Audio217322_track_files);

            // Expandable playlists are requested from the manager. A normal start allows a saved
            // copy up to one day old: 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int
            // and equals the value onRestart passes.
            if (playlistExpandable) {
                needRefreshAction = true;
                final int ONE_DAY = 24 * 60 * 60 * 1000;
                int millisecs = ONE_DAY;

                // When the track-info dialog or its fetch is being restored, 0 is passed as the
                // age limit instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    millisecs = 0;
                }

                loadPlaylist(millisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the persisted shuffle and repeat modes, then shown straight away without a
                // manager round trip.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio217322/playlist_695426_640283_217322";

                final Playlist.Builder resourceBuilder = builder.addTracks(this,
                        R.array.Audio217322_track_files,
                        R.array.Audio217322_track_titles,
                        R.array.Audio217322_track_descriptions,
                        R.array.Audio217322_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = this.getClass().getName();

                // Create the playlist object
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The flags are recomputed only on a fresh start. After a rotation they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217322_track_types,
                        R.array.Audio217322_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Spin the refresh action while the playlist is expanding
            if (Audio217322_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // Save the rotation
        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls from the theme now. onToolbarSwatchReady re-tints them if a swatch
        // text colour arrives later.
        applyColorScheme(-1);
    }

    /**
     * Create a dialog to be shown.
     * @param id A valid dialog ID.
     * @return An inflated and filled in dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // The managed-dialog API caches whatever this method returns, so each dialog is built once
        // and refreshed through onPrepareDialog on every showing.
        Dialog result;

        switch (id) {
            case DIALOG_DESCRIPTION:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder
                        = new AlertDialog.Builder(this);

                result = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a dismissed dialog is
                            // not restored after rotation.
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
                        }).create();

                break;

            case DIALOG_PROGRESS:
                // An indeterminate spinner shown while a track-info task runs. Preparing it, not
                // creating it, is what starts the task.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the task and forgets the item. removeDialog
                        // discards the cached dialog so that the next request builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Prepare the dialog to be shown
     * @param id A valid dialog ID.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five detail rows is shown with its heading and divider only when its text is
        // non-empty, and hidden otherwise. Only the title falls back to a placeholder string.
        if (id == DIALOG_DESCRIPTION) {
            // Set values
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Get the item
            final AudioItem item = trackInfoItem;

            // No item means there is nothing to query, so an error task is posted to the handler
            // instead of starting a fetch.
            if (item == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            } else if (item.type.isLiveStream()) {
                // Only query the stream again if its last result was not bad
                if (hasNewHtml(item.uri)) {
                    trackInfoItem = item;

                    AudioItemCallback callback = new AudioItemCallback(this, item);
                    RemoteTrackInfoTask originalTask = new RemoteTrackInfoTask(callback);
                    trackInfoTask = originalTask;

                    originalTask.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else {
                // For non-stream items, TrackInfoCallback receives the result of either task type.
                trackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask originalTask = new AssetInfoTask(callback);
                    trackInfoTask = originalTask;

                    // Assets are opened through AssetManager.openFd with the playlist folder as
                    // prefix. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                    // null or empty folder leaves the name unchanged. openFd throws for a missing
                    // or compressed asset.
                    try {
                        String filename = item.uri;

                        // Prepend the folder if set
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && (!"".equals(folder))) {
                            filename = folder + "/" + filename;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        originalTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoUpdater(this, item));
                        }
                    }
                } else {
                    // Non-asset, non-stream items are fetched from their uri by a remote metadata
                    // task.
                    RemoteMetadataTask originalTask = new RemoteMetadataTask(callback);
                    trackInfoTask = originalTask;

                    originalTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return Return true for the menu to be displayed; if you return false it will
     * not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the stored preferences, not from the playlist. Any
        // shuffle mode other than SEQUENTIAL counts as on, and an unrecognised repeat mode shows
        // as off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleItemId = R.id.shuffle_mode_off;

                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleItemId = R.id.shuffle_mode_off;
                        break;

                    default:
                        shuffleItemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem checkItem = shuffleMenu.findItem(shuffleItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkItem = repeatMenu.findItem(repeatItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
                // Stop is sent as an intent to the running service rather than as a direct call,
                // so the service handles it through its normal command path.
                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }

                    handled = true;
                    break;

                // Shuffle and repeat selections from the menu pass a null toast, so unlike the
                // indicator buttons they change the mode silently.
                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;

                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;

                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }

                    break;

                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }

                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }

                    break;

                // This action only shows the "no current track" toast.
                case R.id.goto_current_track:
                    Toast.makeText(this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();

                    handled = true;
                    break;

                // The list position is saved before expanding, because refreshPlaylistView scrolls
                // back to it when the expanded list arrives. expandPlaylist itself starts the
                // spinner.
                case R.id.refresh:
                    // Grab some values while we have focus
                    savePlaybackState();

                    // Expand the playlist, write to JSON file
                    expandPlaylist();

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                break;

            case R.id.share:
                String shareSubject = "";

                // Builds the share text from the service when it has a track: the listening_to
                // string formatted with the now-playing text, followed by a space and the stream
                // uri when the current item is a stream. A now-playing text equal to no_track is
                // treated as empty.
                if (audioService != null && audioService.hasTrack()) {
                    // Typical share of "listening to..." "url"
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        shareSubject = getString(R.string.listening_to, title);
                    }

                    // Maybe a URL?
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        // Add a space
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }

                        shareSubject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareSubject = describeTrack(playlist.getCurrentItem());
                }

                // Last fallback: the label that ColorResolver returns for the accent colour,
                // formatted into listening_to.
                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to, ColorResolver.getLabel(this,
                            accentColor));
                }

                // A plain-text ACTION_SEND started directly, without a chooser wrapper.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(sendIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Initialize the options menu.
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not
     * be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action stays in the options menu only when shareInMenu is set, shown as an
        // always-visible icon.
        if (shareInMenu) {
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

        // The refresh item reference is captured here. A spin requested before the menu existed,
        // shown by startProgressOnReady, starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a base-class helper that takes the inflater and menu; its third argument is
        // false here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a pending track info request and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clean-up
        if (trackInfoTask != null) {
            // A running track-info task is cancelled so its callback does not post to a destroyed
            // activity, and the service reference is dropped.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Called when the write settings screen returns; continues the pending sound request
     * if the permission was granted.
     *
     * @param requestCode The request code value passed to startActivityForResult.
     * @param resultCode  The result code returned from the child.
     * @param data        The intent returned by the activity (if any).
     */
    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data)
    {
        // The write-settings screen returns no meaningful result code, so the permission is
        // checked again with canWriteSettings. If it is granted and a request is still pending,
        // the flow continues to the storage permission step.
        if (WRITE_SETTINGS_REQUEST_CODE == requestCode) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen loses focus.
        // refreshPlaylistView reads the position back.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is brought up to date according to the manager's stored status.
        // EXPANDED triggers another expand; SAVED reloads with the 86,400,000 ms (24 hour) age
        // limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Audio217322_PlaylistManager.readStatus(this);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when non-null, so onCreate's getParcelable returns null when no fetch was
        // pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // it is not stored, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean(PARAM_START_PROGRESS_ON_READY, startProgressOnReady);
        outState.putBoolean(PARAM_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PARAM_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(PARAM_STATUS_TEXT, statusText);
    }

    /**
     * Clicking on the music control buttons start the playlist or change tracks.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or at 0 if there is no playlist. It does nothing until the service is
            // connected.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows are redrawn, so no playback
                // starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    // Update the playlist view
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next follows the same rule as previous and advances the local cursor with the
                // MANUAL reason when the service is busy with another list or idle.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the playlist view
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator switches between SEQUENTIAL and SHUFFLE, and a toast
                // announces the new state.
                final Playlist.ShuffleMode oldMode = loadShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                final Playlist.RepeatMode oldMode = loadRepeatMode();
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;
                }
            }
        }
    }

    /**
     * Click handler for the track context menu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;

        // The item id holds the track index set in onCreateItemContextMenu; -1 marks an item that
        // does not belong to a track.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Setting a sound takes up to three steps: the write-settings screen if that
                // permission is missing, then the storage permission, then setAsSound. The request
                // code and track index travel through pendingRequestCode and pendingTrackIndex
                // between the steps.
                case RINGTONE_REQUEST_CODE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(RINGTONE_REQUEST_CODE, trackIndex);
                        }
                    }

                    // The item is reported as handled even when the action is not allowed, so the
                    // superclass never sees these groups.
                    handled = true;
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(NOTIFICATION_REQUEST_CODE, trackIndex);
                        }
                    }

                    handled = true;
                    break;

                case ALARM_REQUEST_CODE:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(ALARM_REQUEST_CODE, trackIndex);
                        }
                    }

                    handled = true;
                    break;

                case SHARE_REQUEST_CODE:
                    if (shareAllowed) {
                        Intent intent = null;

                        // The per-track share uses describeTrack for that row and falls back to
                        // the accent-colour label when the description is empty.
                        if (playlist != null) {
                            // Get the item
                            final AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String shareSubject = describeTrack(item1);
                                if (shareSubject.length() == 0) {
                                    shareSubject = getString(R.string.listening_to,
                                            ColorResolver.getLabel(this, accentColor));
                                }

                                // Post to anyone (that supports sharing)
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                case TRACK_INFO_REQUEST_CODE:
                    // trackInfoItem must be set before showDialog, because onPrepareDialog for
                    // DIALOG_PROGRESS reads it to choose and start the fetch.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    handled = true;
                    break;

                case CACHE_AND_PLAY_REQUEST_CODE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are cached. The direct call's last
                        // argument matches the AUTOPLAY extra used on the intent path: true here,
                        // false for the cache-only action.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                // When the cache service is not bound, the download is requested
                                // by starting AudioCacheService with the item's uri and the
                                // autoplay flag.
                                final Intent intent = new Intent(
                                        "com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                case CACHE_REQUEST_CODE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case CANCEL_REQUEST_CODE:
                    // Cancelling needs the bound cache service. There is no intent fallback, so
                    // nothing happens while it is unbound.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;

                case DELETE_FROM_CACHE_CODE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting uses the bound service if there is one, or otherwise a
                            // DELETE intent carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev640283.app695426.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI",
                                        audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Both group codes simply play the chosen row.
                case PLAY_TRACK_CODE:
                    playTrackAt(trackIndex);
                    handled = true;

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PLAYLIST_CONTEXT_CODE:
                    playTrackAt(trackIndex);
                    handled = true;

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_TRACK_CODE:
                    if (audioService != null && playlist != null) {
                        // isCurrentTrack is true when the service plays this playlist and the
                        // chosen index is this playlist's current index.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        // Pause and stop act only on the row that is the service's current track
                        // in this same playlist. Any other row is accepted and ignored.
                        if (isCurrentTrack) {
                            // Before sending the action, autoplay is switched off and the start
                            // index reset on the service.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                case STOP_TRACK_CODE:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                case PLAY_FROM_TOP_CODE:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        // For the current track, the player seeks to 0 and the cached progress is
                        // reset. For another track only the cached progress is reset, and only if
                        // the cache service is bound. The rows are redrawn when either of these
                        // happened.
                        boolean needRefresh = false;
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }

                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            // Update the view
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    // Unknown groups go straight to the superclass, skipping the handled flag.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds "audio_event" from the fixed word.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a radio. Otherwise any phone type other than
        // PHONE_TYPE_NONE counts. This gates the ringtone menu entry and the ringtone branch of
        // setAsSound.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showChoiceDialog(final String message,
                                  final DialogInterface.OnClickListener clickListener,
                                  final DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener that switches on the button id, while the cancel
        // listener covers back presses and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Requests permission to modify system settings, like changing the system ringtone.
     * @param type    One of {RINGTONE_REQUEST_CODE, NOTIFICATION_REQUEST_CODE,
     *                ALARM_REQUEST_CODE}.
     * @param trackId The index of the playlist track.
     */
    private void requestWriteSettings(final int type, final int trackId) {
        // The pending request is recorded first, because the answer comes back in onActivityResult
        // after the user leaves for the system settings screen.
        pendingRequestCode = type;
        pendingTrackIndex = trackId;

        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the write-settings page for this package, using
                        // WRITE_SETTINGS_REQUEST_CODE so that onActivityResult can pick up the
                        // answer.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse(
                                "package:com.mivorio.dev640283.app695426"));

                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        // Any other button clears the pending request, so a later settings result
                        // does not continue it.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Returns true if the app can modify system settings.
     * @return true if permitted to modify system settings.
     */
    private boolean canWriteSettings() {
        // Below API 23 the setting is granted at install, so the result stays true. From API 23
        // on, Settings.System.canWrite decides.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Handles click of an item in the playlist.
     */
    @Override
    public void onTrackClick(final int index) {
        // Negative positions are ignored; for example, RecyclerView.NO_POSITION is -1.
        if (index >= 0) {
            playTrackAt(index);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates a context menu for track info, setting sounds and sharing.
     */
    @Override
    public void onCreateItemContextMenu(
            final ContextMenu menu,
            final int trackIndex)
    {
        // Each entry encodes the action as its group id and the track index as its item id, which
        // is the scheme onContextItemSelected decodes. The track-info entry needs a real item, and
        // the ringtone entry also needs a cellular radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_REQUEST_CODE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(RINGTONE_REQUEST_CODE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_REQUEST_CODE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_REQUEST_CODE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_REQUEST_CODE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True if the cached file for the given URL exists.
     */
    private boolean isCachedFilePresent(final String url) {
        // False unless the cache service is bound and the url is non-empty. Otherwise it checks
        // the path the service reports for that url on the file system.
        return cacheService != null
                && url != null
                && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Reconciles the cache service's per-track states with the player on a background thread.
     * owner must be assigned before execute, because doInBackground dereferences it straight away.
     * The loops check isCancelled on each track so that onStop's cancel ends them early.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Audio217322 owner;

        @Override
        protected Boolean doInBackground(Void ...params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                final boolean removeFiles = CacheSettings.isDeleteUnusedEnabled();
                final boolean autoStart = CacheSettings.isAutoDownloadEnabled();

                // With a service, each item is compared against the service's current item, but
                // only when the service plays this playlist; otherwise AudioItem.empty() is the
                // comparison target.
                if (owner.audioService != null) {
                    // Playing this one?
                    final boolean updateCurrentItem
                            = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem currentItem = updateCurrentItem
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isSameItem = item.isSameAs(currentItem);

                            if (owner.cacheService.contains(url)) {
                                final CacheItem cachedItem = owner.cacheService.getItem(url);

                                // A complete item whose file is no longer usable is reset
                                if (cachedItem.complete
                                        && !(removeFiles && owner.isCachedFilePresent(url))) {
                                    owner.cacheService.setComplete(url, false);
                                    changed = true;
                                }

                                final CacheItem.CacheItemState cacheState = cachedItem.state;
                                // With auto-download on, queued items start downloading if they
                                // are downloadable and not live. Otherwise an item still marked
                                // playing or streaming that is not the service's current track is
                                // set to STOPPED.
                                if (autoStart && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING
                                        || cacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!updateCurrentItem || !isSameItem))
                                {
                                    owner.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update current track state
                            if (updateCurrentItem && isSameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url,
                                                CacheItem.CacheItemState.STREAMING);

                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(url,
                                                CacheItem.CacheItemState.PLAYING);

                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url,
                                            CacheItem.CacheItemState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs, using the same truth
                    // table as above.
                    final int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            if (owner.cacheService.contains(url)
                                    && owner.cacheService.getItem(url).complete
                                    && !(removeFiles && owner.isCachedFilePresent(url))) {
                                owner.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && owner.playlistView != null) {
                final RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final android.content.Context context,
                final Intent intent)
        {
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A stream
     * item then gets a space and its uri appended. With no title the uri is used alone, and the
     * result is formatted into the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String shareSubject = "";

        String title = "";
        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket holds whichever of artist, album and year are non-empty, in that
                // order and comma-separated; it is left out when all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    // Append the URL
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            } else {
                title = "";
            }
        }

        shareSubject = getString(R.string.listening_to, title);

        return shareSubject;
    }

    /**
     * Requests permission to write to external storage, then sets the sound.
     * @param type    One of {RINGTONE_REQUEST_CODE, NOTIFICATION_REQUEST_CODE,
     *                ALARM_REQUEST_CODE}.
     * @param trackId The index of the playlist track.
     */
    private void requestStoragePermission(final int type, final int trackId) {
        // Stores the pending request before any prompt, because the answer comes back in
        // onRequestPermissionsResult under this same request code.
        pendingRequestCode = type;
        pendingTrackIndex = trackId;

        // See if user gave us permission before
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean alreadyGranted = (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED);

        if (!alreadyGranted) {
            // When the system says a rationale is due, the explanation dialog is shown first and
            // the request is made only after OK. Any other answer clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio217322.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);

                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio217322.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage already granted, the sound is set at once. The request code is mapped
            // to its sound type; for example, the alarm code 3 becomes type 4.
            switch (type) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(trackId, RINGTONE_TYPE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(trackId, NOTIFICATION_TYPE);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(trackId, ALARM_TYPE);
                    break;
            }

            // Proceed immediately
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the service that sets the track as ringtone, notification or alarm sound.
     */
    private void setAsSound(final int trackId, final int type) {
        // Setting a sound needs mounted external storage, a playlist, a valid index and a non-live
        // item, and a ringtone also needs a cellular radio. Each failed check shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackId) ?
                        playlist.getItem(trackId)
                        : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasCellularRadio() && type == RINGTONE_TYPE) {
                            final Toast toast = Toast.makeText(this, R.string
                                    .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);

                            toast.show();
                        } else {
                            // The service gets the item, the playlist folder and the sound type,
                            // and reports back through the broadcasts that SetRingtoneReceiver is
                            // registered for.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(intent);

                        }
                    } else {
                        // Live streams can not be set as a sound
                        final String soundName = soundTypeName(type);
                        final Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundName),
                                Toast.LENGTH_LONG);

                        toast.show();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string
                                    .error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);

                    toast.show();
                }
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);

                toast.show();
            }
        } else {
            // External storage is not mounted
            final String soundName = soundTypeName(type);
            final Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundName),
                    Toast.LENGTH_LONG);

            toast.show();
        }
    }

    /**
     * Returns the name of the sound type.
     * @param type one of RINGTONE_TYPE, NOTIFICATION_TYPE and ALARM_TYPE.
     * @return One of the string resources.
     */
    private String soundTypeName(final int type) {
        // Only 1, 2 and 4 are accepted. Passing a request code such as 3 throws
        // IllegalArgumentException.
        String result;

        switch (type) {
            case RINGTONE_TYPE:
                result = getString(R.string.ringtone);
                break;

            case NOTIFICATION_TYPE:
                result = getString(R.string.notification_sound);
                break;

            case ALARM_TYPE:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Receives state, position, now playing text and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the state and update the UI
                    final String stateName
                            = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");

                    intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws for a state name it does not know and for a null name.
                    final AudioService.PlayerState newState
                            = AudioService.PlayerState.valueOf(stateName);

                    switch (newState) {
                        // Stopped resets the bar and the time to zero, shows Play, stops the
                        // blinker, and blanks any title that is not the no_track text.
                        case Stopped:
                            // Move slider back to beginning
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            // Show Play
                            updatePlayPauseVisibility(false);

                            // Stop blinker
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Remove existing
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        // Preparing shows the service's now-playing text, shows Pause and resets
                        // the position to zero before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Replace Play with Pause
                            updatePlayPauseVisibility(true);

                            // Stop blinker
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Move slider back to beginning
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;

                        // Playing runs updateSeekBar, which restarts the one-second progress loop.
                        case Playing:
                            updateSeekBar();

                            // Replace Play with Pause
                            updatePlayPauseVisibility(true);

                            // Stop blinker
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused shows Play and starts the blinking elapsed time. The blinker
                        // stops on any of the other three states.
                        case Paused:
                            // Replace Pause with Play
                            updatePlayPauseVisibility(false);

                            // Start blinker
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }

                            break;
                    }

                    // Refresh the playlist to show the playing state
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action)) {
                    // Move the thumb of the SeekBar.
                    if (seekBar != null) {
                        // The position extra updates both the thumb and the elapsed-time label,
                        // and defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra(
                                "com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track string. A real text is replaced with ""
                    // when the player is already stopped and a title other than no_track is on
                    // screen.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Clear the text when stopped
                        if (audioService != null
                                && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");

                    // Service errors are shown in the title line, replacing the track name.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Shows the elapsed and total time of the track and hooks up the seek bar.
     */
    private void updateSeekBar() {
        // The bar is looked up again on every call, so it still works after onStop cleared the
        // reference. It is enabled only while the service plays this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The service's duration sets the bar's maximum, so progress values and
                    // getPosition share one unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when no title view is cached yet,
                    // as after onStop or playTrackAt cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Reset to current
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means it is unknown, and the total time shows "0:00".
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Keep updating while playing
                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No track ready
                    seekBar.setProgress(0);
                }

                // Set listener
                final SeekBar.OnSeekBarChangeListener changeListener
                        = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            final SeekBar seekBar,
                            final int progress,
                            boolean fromUser)
                    {
                        // User drags seek only if this playlist is still the one playing at drag
                        // time. The time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            // Seek only if this playlist is playing
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Always update time display
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(changeListener);

                // Show the proper button
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets title of the current track being played.
     */
    private void setTrackTitle(final String currentTitle) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = currentTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(currentTitle);
        }
    }

    /**
     * True if the service is playing this playlist.
     * @return true if this playlist is playing.
     */
    private boolean isPlayingThisPlaylist() {
        // Requires a service, a local playlist, and isSameAs between the local playlist and the
        // service's one.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTotalTime(final String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Tints the music controls to match the toolbar.
     */
    private void applyColorScheme(int swatchTextColor) {
        // -1 takes the foreground colour of the toolbar theme, when that theme attribute resolves
        // to a non-zero id. Otherwise the swatch text colour is used. dimTint starts equal to
        // highlightTint and is replaced by the theme's secondary colour when the theme resolves.
        if (swatchTextColor == -1) {
            int toolbarThemeId
                    = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                highlightTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            highlightTint = swatchTextColor;
        }

        dimTint = highlightTint;

        int toolbarThemeId
                = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            dimTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), highlightTint);
        }

        // Playback buttons, the title and both times take the strong tint. The shuffle and repeat
        // indicators take the dim tint until updateShuffleIcon and updateRepeatIcon set it by
        // mode.
        ImageView controlImageView = (ImageView)findViewById(R.id.play);
        if (controlImageView != null) {
            controlImageView.setColorFilter(highlightTint, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView)findViewById(R.id.pause);
        if (controlImageView != null) {
            controlImageView.setColorFilter(highlightTint, PorterDuff.Mode.SRC_IN);
        }

        TextView controlTextView = (TextView)findViewById(R.id.track_title);
        if (controlTextView != null) {
            controlTextView.setTextColor(highlightTint);
        }

        controlTextView = (TextView)findViewById(R.id.time_current);
        if (controlTextView != null) {
            controlTextView.setTextColor(highlightTint);
        }

        controlImageView = (ImageView)findViewById(R.id.prev);
        if (controlImageView != null) {
            controlImageView.setColorFilter(highlightTint, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView)findViewById(R.id.next);
        if (controlImageView != null) {
            controlImageView.setColorFilter(highlightTint, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlImageView != null) {
            controlImageView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlImageView != null) {
            controlImageView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
        }

        controlTextView = (TextView)findViewById(R.id.time_total);
        if (controlTextView != null) {
            controlTextView.setTextColor(highlightTint);
        }
    }

    /**
     * Shows the amount of song elapsed (String form).
     */
    private void setCurrentTime(final String formattedTime) {
        // The view is looked up lazily and the call is skipped silently while it is absent.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Connection to the audio service.
     */
    class AudioServiceConnection implements ServiceConnection {
        /**
         * Reached asynchronously after bindService. From here on audioService is usable, and the
         * seek bar, blinker, playlist and mode icons are brought in line with the service's
         * current state.
         */
        @Override
        public void onServiceConnected(
                final ComponentName className,
                final IBinder service)
        {
            // The service hands out its instance through the binder's serviceRef holder.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Sync the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no list or an empty one, it gets this playlist with
                // autoplay off, so connecting alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Same list? Use that one instead (to keep its state)
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the view
                    final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // On a fresh start, once both the service and the playlist exist, the first track
                // is played once if the service is idle, or paused on a different list.
                // refreshPlaylistView does the same under the same flag, and whichever runs first
                // clears it.
                if (resumeRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(servicePlaylist))) {
                        playTrackAt(0);
                    }
                    resumeRefresh = false;
                }
            }

            // The mode icons are refreshed from the stored preferences after the connection.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    }

    /**
     * Carries the service's current track and player state over to the given playlist,
     * then hands the playlist to the service.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Both callers assign newPlaylist to playlist before calling, so the isEqualTo check
        // compares the service's list with the new one. A differing list that is not isSameAs the
        // new one causes an early return, and the new list is not handed to the service.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item at that index matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list first by item, then by url, and -1 if neither matches.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied only when the service has a list. The hand-over below
                // runs in both cases, except after the early return.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives playlist load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes,
         * sync it with the service and redraw. LOADED also writes the list back and updates the
         * seek bar. NOT_LOADED falls through to an expand, and ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean playlistChanged = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before playlist is replaced, because it asks whether the
                // service held nothing or the old local list. That decides whether the new list is
                // pushed to the service below.
                playlistChanged = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                // Grab the new playlist
                Playlist servicePlaylist = Audio217322_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Show the view
                    refreshPlaylistView();

                    // Update the repeat/shuffle icons
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Initialize song time and title
                    updateSeekBar();

                    // Start blinking if paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved copy could be loaded, the list is rebuilt from resources, and
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            } else if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same order as LOADED: the change test runs against the old list before the new
                // one replaces it.
                playlistChanged = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                // Grab the new playlist
                Playlist servicePlaylist = Audio217322_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Show the view
                    refreshPlaylistView();

                    // Update the repeat/shuffle icons
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after every EXPANDED broadcast, even if the manager had no
                // playlist to hand over.
                stopRefreshSpin();
            } else if ("com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusText = intent.getStringExtra(
                        "com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define. Only
                    // ERROR_EXPANDING has an effect here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED when a saved file within maxAgeMillis exists, or
     * with PLAYLIST_NOT_LOADED, which then triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Try to load the saved playlist
        final Intent intent = new Intent(
                "com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.action.LOAD",
                null,
                this,
                Audio217322_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME",
                TRACK_FILENAME);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Shows the playlist in the list and restores the scroll position.
     */
    private void refreshPlaylistView() {
        // The adapter is created on the first call and reused afterwards with the new playlist, so
        // that row state is not rebuilt each time.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                // Create adapter and attach to the view
                playlistView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio217322));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)playlistView
                        .getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last position
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // On a fresh start, begin with the first track if the service is idle
            if (resumeRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean resetPlaylist = (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist));

                if (resetPlaylist) {
                    playTrackAt(0);
                }

                resumeRefresh = false;
            }
        }
    }

    /**
     * Start playing the selected track.
     * @param index Index of the track within the playlist.
     */
    private void playTrackAt(final int index) {
        // Sets the cursor, then reads the item through the adapter. Without an adapter or a
        // service nothing is played, although the cursor has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            // The chosen index is sent with the play action, and the service gets the whole
            // playlist first.
            intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updateSeekBar fetch the new track's title.
            titleView = null;

            // Bind to the service
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Save shuffle mode to disk and memory.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        if (playlist != null) {
            // Set in memory
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE also reshuffles the local order. Switching back to SEQUENTIAL
            // only changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist svcPlaylist
                = (audioService != null) ?
                audioService.getPlaylist()
                : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when isSameAs reports that it is not the
            // same list as the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null
                    ? !svcPlaylist.isSameAs(playlist)
                    : true)) {
                svcPlaylist.shuffle();
            }
        }

        // The icon, the stored preference and the optional toast are updated whether or not a
        // playlist exists.
        updateShuffleIcon(shuffleMode);

        // Save to prefs
        final SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context
                .MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode reads the new value straight
                // after.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Save repeat mode to disk and memory.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        // Set in AudioService
        if (audioService != null) {
            // The service is updated first so that the track playing now follows the new repeat
            // rule.
            audioService.setRepeatMode(repeatMode);
        }

        // Set in memory directly
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save to prefs
        final SharedPreferences preferences
                = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the color of the shuffle icon based on current mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            // SHUFFLE keeps the current drawable and only applies the strong tint. Every other
            // mode resets the drawable and applies the dim tint.
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    icon.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(highlightTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    icon.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Displays the current repeat mode in the user interface.
     *
     * @param mode The current repeat mode.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);

        if (icon != null) {
            // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the normal drawable
            // with the strong tint, and OFF uses it with the dim tint.
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    icon.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    icon.setColorFilter(highlightTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(highlightTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    icon.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Returns the repeat mode previously selected by the user. It may not be
     * the current playlist.
     * @return The repeat mode chosen by the user for playlists.
     * @see #loadShuffleMode()
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // A missing value defaults to OFF. Enum.valueOf throws for a stored name it does not
        // recognise. The playlist and service fallbacks apply only if no preferences object was
        // obtained.
        Playlist.RepeatMode result = null;

        final SharedPreferences preferences
                = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences
                    .getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Returns the shuffle mode previously selected by the user. It may not be
     * the current playlist.
     * @return The shuffle mode chosen by the user for playlists.
     * @see #loadRepeatMode()
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Same scheme as loadRepeatMode, with SEQUENTIAL as the default and the final fallback.
        Playlist.ShuffleMode result = null;
        final SharedPreferences preferences
                = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            String defaultStyle = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleStyle = preferences.getString(PREF_PLAYLIST_MODE, defaultStyle);
            result = Playlist.ShuffleMode.valueOf(shuffleStyle);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Save the list index, player state, and current track index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, for example
            // when the list is empty.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Display previous list position next time view is accessed.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The player state name and current index are stored alongside, in the
                    // activity's private preferences, but only when a playlist exists.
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
     * Asks the playlist manager to save the playlist to a file.
     */
    private void savePlaylist() {
        // The playlist is handed to the manager through its static setter before the service
        // starts. The SAVE action carries only the file name, so this order is required.
        final Intent intent = new Intent(
                "com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.action.SAVE",
                null,
                this,
                Audio217322_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME",
                TRACK_FILENAME);
        Audio217322_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist and save it to a JSON file.
     */
    private void expandPlaylist() {
        // Hands the manager a named playlist shell carrying the stored modes. No tracks are added
        // here; the four resource array ids let the manager build the tracks, save them to the
        // file, and broadcast PLAYLIST_EXPANDED.
        final Intent intent = new Intent(
                "com.mivorio.dev640283.app695426.Audio217322.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio217322_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio217322/playlist_695426_640283_217322";

        // Get the selections
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio217322_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217322_track_files);

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217322_track_titles);

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217322_track_descriptions);

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217322_track_types);

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME",
                TRACK_FILENAME);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Show progress on the refresh action
        startRefreshSpin();
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshSpin() {
        // Without the menu item the request is remembered in startProgressOnReady, which is saved
        // across rotation and consumed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when no menu item exists, so a stopped spin does not start
     * later.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressOnReady = false;
    }

    /**
     * False for a null uri or one equal to lastBadHtml. For example, if lastBadHtml holds a
     * stream's uri, that stream shows info without a new query.
     */
    private boolean hasNewHtml(final String lastGoodUrl) {
        return lastGoodUrl != null
                && !lastGoodUrl.equals(lastBadHtml);
    }

    /**
     * Task callbacks may reach this method, so the dialog work is posted to the handler. The
     * pending task and item are cleared first so that the spinner's cancel listener finds nothing
     * to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio217322.DIALOG_PROGRESS);

                    // Save data
                    if (metadata == null || metadata == TrackMetadata.empty() ) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added to the item title after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The listener block has five lines: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        trackInfoShoutcast = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))

                                + newLine

                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)

                                + newLine

                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)

                                + newLine

                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)

                                + newLine

                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    // Metadata does not provide everything...
                    trackInfoArtist = "";
                    // These rows have no source in the metadata, so they are blanked and
                    // onPrepareDialog hides them. The description comes from the item, and the
                    // scroll returns to the top.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_DESCRIPTION);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseVisibility(final boolean isPlaying) {
        // Pause appears only while playing and while the service plays this playlist. Exactly one
        // of the two buttons is visible after each call.
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One shared connection object, because unbindService must receive the same instance that
     * bindService was given.
     */
    private ServiceConnection playbackConnection = new AudioServiceConnection();

    final private ServiceConnection cacheConnection
            = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // On connection, the cache service is fetched from the binder and pointed at this
            // screen's cache file before any cache action uses it.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
}
