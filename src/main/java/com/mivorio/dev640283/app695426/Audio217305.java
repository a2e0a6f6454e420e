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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

public class Audio217305 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Name of the preferences file that holds the shuffle and repeat modes under KEY_SHUFFLE_MODE
     * and KEY_REPEAT_MODE. It is opened with getSharedPreferences, so unlike the list index below
     * it is not tied to this activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev640283.app695426.AudioActivity";
    /**
     * Keys in the activity's getPreferences file, written by savePlaylistState on every pause and
     * on refresh. KEY_LIST_INDEX is read back by setupAdapter to restore the scroll position;
     * KEY_CURRENT_TRACK is written alongside it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. The progress
     * dialog is shown first and its onPrepareDialog starts the info fetch; the info dialog is
     * shown from showTrackInfo once data is ready.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu passes one as the group id and the track
     * position as the item id, and onContextItemSelected switches on the group. They share values
     * with the permission request codes below, but the two sets are never compared with each
     * other.
     */
    private static final int CONTEXT_MENU_TYPE_PLAY = 14;
    private static final int CONTEXT_MENU_TYPE_PAUSE = 16;
    private static final int CONTEXT_MENU_TYPE_RESUME = 15;
    private static final int CONTEXT_MENU_TYPE_STOP = 17;
    private static final int CONTEXT_MENU_TYPE_START_FROM_BEGINNING = 18;
    private static final int CONTEXT_MENU_TYPE_SHOW_INFO = 6;
    private static final int CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_TYPE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_TYPE_DELETE_DOWNLOAD = 19;
    private static final int CONTEXT_MENU_TYPE_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_TYPE_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_TYPE_SET_ALARM = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE = 4;

    /**
     * Request codes for the storage permission request, also kept in pendingPermissionRequest to
     * remember which sound type the user chose. REQUEST_WRITE_SETTINGS is the
     * startActivityForResult code for the system write settings screen, checked in
     * onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, status title, refresh spinner and expandable flag survive recreation.
     */
    private static final String BUNDLE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * ONE_HOUR is 3,600,000 ms and ONE_DAY 86,400,000 ms, which still fits in an int; ONE_DAY is
     * widened to long when passed as the playlist max age.
     */
    private static final int ONE_HOUR = 60 * 60 * 1000;
    private static final int ONE_DAY = 24 * ONE_HOUR;

    /**
     * Set from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether a stop or a new title
     * should blank the title.
     */
    private String statusText;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. onStart binds only when both are false, so a start that comes before
     * the connection arrives does not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    /**
     * Null until audioConnection connects and again after onDestroy, which is why nearly every use
     * is null checked.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Download, delete and progress actions call it directly
     * when present and otherwise fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager. Then playlist stays null until a LOADED or EXPANDED broadcast arrives, and
     * the refresh menu item is offered.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancel, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * True only when onCreate had no saved state. Whichever of onServiceConnected and setupAdapter
     * first sees both a playlist and the service consumes it, possibly starting track 0.
     */
    private boolean needsInitialLoad;
    /**
     * Track whose info is being fetched. SHOW_INFO sets it before showing the progress dialog;
     * results, failures, cancel and onDestroy clear it. When the progress dialog is prepared with
     * it null, the dialog removes itself.
     */
    AudioItem pendingTrackItem;
    private Playlist playlist;

    /**
     * Remembers a request to show the refresh spinner made while refreshMenuItem did not exist
     * yet; onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Background task fetching track info, cancelled by onDestroy and by cancelling the progress
     * dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose remote info fetch reported an error. isNewHtml compares
     * against it so that stream is not fetched again and empty metadata is shown instead. Being
     * volatile, a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    private CacheRequest cacheLoader;

    /**
     * Views are looked up lazily and cached; onStop drops seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so quick repeated shuffle or repeat toggles replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Feature switches, all false at start. Each gates its context menu entry in
     * onCreateItemContextMenu and is checked again in onContextItemSelected; shareMenuEnabled
     * decides whether the share options item stays in the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Content of the track info dialog; showTrackInfo fills them for live streams. They are saved
     * in the bundle so the dialog can be rebuilt after rotation with the same text and scroll
     * position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Starts as white and is replaced in onCreate by ColorResolver.resolve while still white. It
     * is passed to ColorResolver.getLabel to build the fallback share text.
     */
    int defaultColor = Color.WHITE;
    /**
     * Tints for the control bar, mostly opaque white until applyToolbarColors sets them.
     * primaryColor marks active controls and secondaryColor marks inactive shuffle and repeat
     * indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Last non-white accent from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;

    /**
     * cacheBound mirrors the cache connection state. retainingInstance is true from
     * onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean cacheBound;
    private boolean serviceBinding = false;
    private boolean retainingInstance;

    /**
     * Created with the activity, so it posts to the main thread; dialog changes from task
     * callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Carry the chosen request code and the selected track position across the permission dialog,
     * the system settings screen and onRequestPermissionsResult. -1 in either means nothing is
     * pending, and every end path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Derives the control colors and tints the music controls. A white accentColor means no
     * accent: primaryColor then comes from the toolbar theme's foreground color, or keeps its old
     * value if the theme attribute does not resolve. Buttons, title and time labels get
     * primaryColor; shuffle and repeat indicators get secondaryColor here, though the per-mode
     * indicator updates may change that later.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == Color.WHITE) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = accentColor;
        }
        // Falls back to primaryColor so the indicators still get a tint when no toolbar theme is
        // set; with a theme it is derived from primaryColor through that theme.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        // Each view is null checked because the music_controls stub may not have inflated into
        // this layout.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED starts an expansion, ERROR with status ERROR_EXPANDING stops the
     * refresh spinner, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced below: the service counts as on
                // this list when it has none yet or its list isSameAs the old one. Only then is
                // the new list pushed to it again and its start index reset.
                boolean playingCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read first and stamped onto the loaded list, so the user's
                // saved shuffle and repeat choice wins over whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result through this static slot, not through intent
                // extras; null leaves the screen as it was.
                Playlist loaded = Audio217305_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track and state over to
                    // the new list before the adapter is built on it, so the rows show the right
                    // playing item.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the LOADED path saves here; expansions are saved by the manager itself,
                    // since expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // If the service is paused on this list, the time label resumes blinking as it
                    // would after a pause broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // On NOT_LOADED the arrays are expanded instead; expandPlaylist also shows the
                // refresh spinner.
                expandPlaylist();

            } else if ("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio217305_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list arrived, so the spinner stops once the expansion
                // broadcast comes.
                hideRefreshAction();
            } else if (!"com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text. A missing extra is skipped by the
                // null check.
                String status = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Everything is ignored unless the service
     * plays this screen's list, so playback started elsewhere does not move this seek bar or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean currentList = isPlayingCurrentPlaylist();

            if (currentList) {
                if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {

                    // The STATE extra must hold a PlayerState name: valueOf throws
                    // IllegalArgumentException for an unknown one and NullPointerException when it
                    // is missing.
                    String state = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                    // Preparing a new track: the title comes from the service, the pause button
                    // shows, blinking stops and the position resets to 0:00.
                    if (playerState == AudioService.PlayerState.Preparing) {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);

                        // Blinking may have left the time label invisible, so after stopping the
                        // timer the label is forced visible.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                    } else if (playerState == AudioService.PlayerState.Playing) {
                        // Playing: updateSeekBar sets the max and position and starts the one
                        // second progress loop.
                        updateSeekBar();
                        updateControlVisibility(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                    } else if (playerState == AudioService.PlayerState.Paused) {
                        // Paused: the play button comes back and the time label starts blinking.
                        updateControlVisibility(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        // onStop drops seekBar, so it is looked up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track text.
                        // Example: a title "Song A" becomes ""; a title equal to no_track stays.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                           ) {
                            setTrackTitle("");
                        }

                    }
                    // The rows are redrawn after every state change so each row's playing or
                    // paused marking follows the service. recyclerView is set in onCreate before
                    // any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same unit as the duration given to setMax in
                        // updateSeekBar, so it maps straight onto the bar.
                        int pos = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }

                } else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text shows no_track. Non-empty text is blanked when the
                    // service is stopped and the title is not already no_track, matching the
                    // Stopped rule above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))
                               ) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one leaves the
                    // title unchanged.
                    String text = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * On connect, the service reference is taken from the binder, the controls are refreshed, and
     * the service's list and this screen's list are reconciled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the bar reflects whatever the service is
            // already doing.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs ours, its instance is
                // adopted so both sides share one current index and the adapter shows it;
                // otherwise ours is handed to the service. In both cases autoplay is turned off so
                // the handover itself does not start playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // needsInitialLoad is true only on a fresh create. For a fixed list, playlist
                // exists by now and the first track starts here under the same rule as in
                // setupAdapter. For an expandable list, playlist is still null at connection
                // time, so the flag survives until setupAdapter runs after the load broadcast.
                if (needsInitialLoad) {
                    // Track 0 starts only when the service is stopped, or paused on some other
                    // list. Example: a pause on this same list is left as is, while a pause on
                    // another screen's list switches to this one's first track.
                    if (audioService.isStopped() ||
                       (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
            // Indicators are refreshed even when no playlist exists yet, from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at this screen's own cache file name before anything
     * else uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("Audio217305_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the cache loader together with the connection.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The runnable flips the time label's visibility and then blinkVisible, so successive ticks
     * alternate between visible and invisible. Pause broadcasts start the timer; Preparing,
     * Playing and Stopped stop it and force the label visible.
     */
    private boolean blinkVisible = false;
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
     * Inflates the control bar, wires its buttons to onClick, prepares the list, restores saved
     * state, then decides how the playlist is obtained. Saved state must be restored before that
     * decision because the track info flags choose the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean alreadyHaveTrackInfo = false;

        setToolbarTitle(R.string.Audio217305_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // a new one.
            musicControls.setInflatedId(View.NO_ID);
            View mc = musicControls.inflate();
            if (mc == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updateControlVisibility toggles them often;
        // the other buttons only need their click listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
        // item updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio217305.this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == Color.WHITE) {
            defaultColor = ColorResolver.resolve(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_TRACK_ITEM);
            // A pending track item means an info fetch was under way before recreation, which also
            // changes the max age below.
            alreadyHaveTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        // Marks a fresh start; recreation after rotation must not restart playback.
        needsInitialLoad = savedInstanceState == null;

        // If the manager is already loading or expanding, for instance for a previous instance, no
        // second job is started; its broadcasts will deliver the list.
        if (!Audio217305_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio217305_track_types,
                R.array.Audio217305_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is ONE_DAY normally and 0 while the track info dialog is shown or an
                // info fetch is pending.
                loadPlaylistWithMaxAge((!showingTrackInfo && !alreadyHaveTrackInfo) ? ONE_DAY : 0L);
            } else {
                // A fixed list is built right here from the four track arrays with the stored
                // modes, and setupAdapter runs at once instead of waiting for a broadcast.
                Playlist.Builder playlistBuilder = new Playlist.Builder(Audio217305.this);
                playlistBuilder.name = "Audio217305/playlist_695426_640283_217305";
                Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this,
                    R.array.Audio217305_track_files,
                    R.array.Audio217305_track_titles,
                    R.array.Audio217305_track_descriptions,
                    R.array.Audio217305_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed so the refresh item appears; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217305_track_types,
                    R.array.Audio217305_track_files);

                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion, not for a plain load.
            if (Audio217305_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(Audio217305.this, container);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme based colors are applied now; onToolbarSwatchReady recolors once the toolbar
        // accent is known.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
     * plays this list. Example: if the service plays another screen's list with isPlaying true,
     * play stays visible here.
     */
    private void updateControlVisibility(boolean isPlaying) {
        boolean listIsPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (listIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (listIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper for the "material" style.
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

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217305_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service with a START intent and registers the service, ringtone and playlist
     * receivers. Each step is guarded so a second onStart without an onStop in between adds
     * nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start so a change in preferences applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may already be connected from before, so the bar is refreshed right away.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop, except while the manager is saving or expanding; an
        // expansion saves its own result.
        if (playlistExpandable && !Audio217305_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync is cancelled; its loop checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind is in flight, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        // Dropping these makes the next start look them up again; updateSeekBar also reloads the
        // title from the service when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are saved on every pause, not only when leaving for
        // good.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * On return from the stopped state, an expandable list is refreshed from the manager's last
     * status: after an expansion it expands again, and after a save it reloads with ONE_DAY as max
     * age. Any other status leaves the screen as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio217305_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so its listener does not act on a destroyed activity,
        // and the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * A white accentColor is treated as no accent and leaves the control bar background alone; the
     * control colors are always recomputed from themeAccent.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int themeAccent) {
        if (accentColor != Color.WHITE) {
            toolbarColor = accentColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeAccent);
    }

    /**
     * Rebinds the seek bar to the service and enables it only while the service plays this list.
     * The max is the duration, and a position or duration of -1 shows as 0:00. Example: a duration
     * of 180000 and a position of 45000 put the bar at a quarter, with both labels formatted by
     * TimeFormatter. While playing, the one second progress loop is started.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // After onStop or playTrack drops the title view, the title is reloaded from
                    // the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first progress tick follows one second later; progressUpdater then
                        // reschedules itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call. Only user drags seek, and only while
                // the service plays this list, though the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility follows the service, even when it has no track.
                updateControlVisibility(audioService.isPlaying());
            } else {
                // Disabled when the service is not bound or plays another list, so the thumb
                // cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes the bar and current time once a second and stops rescheduling itself when the
     * service no longer plays. A position of -1 is passed to the bar, which clamps it to its
     * minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Time and title setters look their view up on first use and silently skip when the layout has
     * none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view check so the bundle and the stop rules see it
        // even without a title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes the given position current and asks the service to play it. The item is taken from the
     * adapter to confirm the position exists; without an item or a service reference nothing is
     * sent. The list is handed over with autoplay off, then a play intent carrying TRACK_INDEX
     * starts the service.
     */
    private void playTrack(int selectedTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedTrack);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(selectedTrack);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", selectedTrack);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar reload the title from the
            // service.
            trackTitleView = null;

            // When the connection flag is down, the same intent is used to bind and
            // onServiceConnected refreshes the bar; otherwise the bar is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the list's player state and
     * current index. commit writes synchronously, so the values are on disk before the method
     * returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; a click plays the track at once.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu for one row. Each entry gets its action type as group id and the row
     * position as item id, which onContextItemSelected reads back. Nothing is added for an invalid
     * position; the info entry needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(CONTEXT_MENU_TYPE_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_TYPE_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_TYPE_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_TYPE_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The list is published through the manager's static slot first, so it is in place when the
     * SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.action.SAVE", null,
            this, Audio217305_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217305_playlist.json");
        Audio217305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the track arrays. An empty list carrying the name,
     * source, modes and class name is published as the template, and the intent gives the array
     * resource ids, the file to save to and SAVE_AFTER_EXPANDING. The result comes back as an
     * EXPANDED or ERROR broadcast, and the refresh spinner is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio217305_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio217305/playlist_695426_640283_217305";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio217305_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio217305_track_files);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio217305_track_titles);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio217305_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio217305_track_types);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217305_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved list file, passing maxAge in milliseconds as
     * MAX_AGE_MILLISECS; the answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217305.PlaylistManager.action.LOAD", null,
            this, Audio217305_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217305_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. With a service but no service list, the
        // new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compared against the playlist field, which both callers have already set to the
                // new list; when equal, index carrying is skipped and only the state is copied.
                // Otherwise the service must hold the same named list, or nothing is handed over
                // at all.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if that slot holds the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first by identity and then by uri. Example: if the service plays the item at
                    // index 3 and the new list has two tracks inserted before it, indexOf returns
                    // 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceAudio = audioService.getCurrentItem();
                        if (serviceAudio != null) {
                            currentTrack = newPlaylist.indexOf(serviceAudio);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(serviceAudio.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // A position of -1 or one out of range leaves the new list's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copying the player state lets the adapter mark the current row as playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 after each handover, as at every other setPlaylist call
            // here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Attaches the list to the RecyclerView, creating the adapter on first use and swapping the
     * list in later. It then restores the saved scroll position and, on a fresh start with the
     * service bound, applies the same track 0 autoplay rule as onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed as both the track click listener and the context menu
                // listener, along with the row layout.
                recyclerView.setAdapter(new PlaylistAdapter(this, Audio217305.this,
                    this, playlist, R.layout.audio_list_row_audio217305));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first visible row saved by savePlaylistState, or 0 when nothing was
                // saved.
                int index = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If the service is not yet bound, needsInitialLoad survives and onServiceConnected
            // applies the rule instead.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * True only with a service, a playlist, and a service list that isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty url, then checks the disk for the file at the
     * cache path. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0
            && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Dispatches a row context menu choice on its group id. Most actions act on the chosen row's
     * item; pause, stop and seeking only act when the service plays this list and the row is its
     * current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the track position set in onCreateItemContextMenu. NO_POSITION (-1) marks an
        // item that is not tied to a track.
        int selectedTrack = item.getItemId();
        if (selectedTrack == RecyclerView.NO_POSITION) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
            // Play and resume both go through playTrack, which sends the service's play action for
            // that index.
            case CONTEXT_MENU_TYPE_PLAY:
                playTrack(selectedTrack);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_TYPE_RESUME:
                playTrack(selectedTrack);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_TYPE_PAUSE:
                // Ignored unless the service plays this list and the chosen row is its current
                // track; autoplay is turned off before the pause intent.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_TYPE_STOP:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track the player seeks to 0 and the stored progress is reset. For
            // another track only the cache service's stored progress is reset. With no cache
            // service and a track that is not current, nothing changes and the rows are not
            // redrawn.
            case CONTEXT_MENU_TYPE_START_FROM_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean updateList;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(selectedTrack), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(selectedTrack), 0);
                        updateList = true;
                    } else {
                        updateList = false;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Each sound type first needs the system write settings permission; if it is missing,
            // the user is sent to its screen and the chain continues in onActivityResult. With it,
            // storage permission is checked next.
            case CONTEXT_MENU_TYPE_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_RINGTONE_PERMISSION, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, selectedTrack);
                    }
                }
                break;

            case CONTEXT_MENU_TYPE_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_PERMISSION, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, selectedTrack);
                    }
                }
                break;

            case CONTEXT_MENU_TYPE_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_ALARM_PERMISSION, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, selectedTrack);
                    }
                }
                break;

            // Shares a text line for the chosen row through ACTION_SEND; a missing item or
            // playlist gives a toast instead.
            case CONTEXT_MENU_TYPE_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(selectedTrack);
                        if (audio != null) {
                            String shareText = formatNowPlaying(audio);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    ColorResolver.getLabel(this, defaultColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                shareText);
                        } else {
                            Toast.makeText(Audio217305.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio217305.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_TYPE_SHOW_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingTrackItem and the progress dialog is shown;
                        // onPrepareDialog starts the fetch for it.
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // Only downloadable items that are not live streams are fetched. A bound cache service
            // starts the download directly; otherwise a DOWNLOAD intent with AUTOPLAY false is
            // sent, matching the direct call's last argument.
            case CONTEXT_MENU_TYPE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(selectedTrack);
                    if (itemToDownload != null &&
                        itemToDownload.isDownloadable() &&
                        !itemToDownload.type.isLiveStream()
                       ) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(itemToDownload.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", itemToDownload.uri);
                            intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // As DOWNLOAD, but with autoplay true in both the direct call and the intent.
            case CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(selectedTrack);
                    if (itemToDownload != null &&
                        itemToDownload.isDownloadable() &&
                        !itemToDownload.type.isLiveStream()
                       ) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(itemToDownload.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", itemToDownload.uri);
                            intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Deletes the cached file directly or through a DELETE intent.
            case CONTEXT_MENU_TYPE_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(selectedTrack);
                    if (itemToDelete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemToDelete.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(selectedTrack);
                    if (itemToCancel != null) {
                        audioCacheService.cancelDownload(itemToCancel.uri);
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Saves the track info state, the status title and the refresh flags. The dialog scroll
     * position is read from the live view only while the dialog is shown; otherwise no scroll key
     * is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(BUNDLE_TRACK_ITEM, pendingTrackItem);
        }
        // Stored even when null, so a recreated instance keeps skipping a stream known to fail.
        savedInstanceState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(BUNDLE_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(BUNDLE_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control bar buttons. Play hands this list to the service and plays its current
     * index, or 0 with no list. Previous and next go to the service only when it plays this list;
     * otherwise they only move this list's cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio217305.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio217305.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode goes to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeping share only when shareMenuEnabled and refresh only when
     * needRefreshAction. The refresh item is cached for the spinner, and a spinner request made
     * before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    /**
     * Handles options items; handled stays false where the base class must see the item too, and
     * then super.onOptionsItemSelected is called.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int viewId = item.getItemId();
        String shareString = "";

        if (viewId == R.id.share) {
            // Share text prefers the service's now playing text, skipping the no_track text, plus
            // the uri for streams; next the list's current item; last a generic label. Example:
            // "Song A" playing from a stream gives the listening_to text with "Song A", a space
            // and the stream uri.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null &&
                    trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))
                   ) {
                    shareString = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += currentItem.uri;
                }
            } else if (playlist != null &&
                playlist.getCurrentIndex() != -1
                ) {
                shareString = formatNowPlaying(playlist.getCurrentItem());
            }
            if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to,
                    ColorResolver.getLabel(this, defaultColor));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                shareString);
            startActivity(intent);
        }
        else if (viewId == R.id.shuffle_mode_on) {
            // Shuffle and repeat menu choices apply the mode without a toast and leave handled
            // false so the base class also handles them; repeat choices do nothing without a
            // playlist.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (viewId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (viewId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (viewId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (viewId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (viewId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.refresh) {
            // Refresh saves the scroll state, then starts an expansion, which shows the spinner.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();

        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the two managed dialogs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case TRACK_INFO_PROGRESS_DIALOG: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds and prepares it again, which starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG: {
                // Inflated once per dialog creation; onPrepareDialog fills it on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch when the progress
     * dialog is shown. Each info section, with its heading, divider and text, is shown only for a
     * non-empty value and hidden otherwise; the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitleTextView.setText(trackInfoTitle);
                    } else {
                        trackTitleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it happens after the text is laid out;
                        // trackInfoScrollY is 0 for a new dialog and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Picks the fetch by track kind. Live streams use RemoteTrackInfoTask unless their uri
            // is the last one that failed, in which case empty metadata is shown at once. Other
            // tracks read tags with AssetInfoTask for assets or RemoteMetadataTask otherwise, and
            // hand the result to Audio217305_TrackTagsListener.
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                boolean isLiveStream = audioItem.type.isLiveStream();
                if (isLiveStream) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        RemoteTrackInfoTask.ExpandListener listener = new RemoteTrackInfoTask.ExpandListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failed uri is remembered so isNewHtml skips it next time.
                                lastBadHtml = audioItem.uri;
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackInfoScrollY = 0;
                            new Audio217305_TrackTagsListener(Audio217305.this, audioItem).onTrackInfo(info);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: a folder "audio" and a uri "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Shown without a pending item, the progress dialog removes itself through the
                // handler rather than inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds share text for an item. With a title it gives the title, then album, artist and year
     * in parentheses, comma separated and skipping empty parts, then the uri for streams; without
     * a title it gives the uri alone. Example: title "Song", album "A", no artist and year "1999"
     * give "Song (A, 1999)". The result is always wrapped in the listening_to text, also for a
     * null item.
     */
    private String formatNowPlaying(AudioItem audio) {
        String shareString = "";
        if (audio != null) {
            if (audio.title != null &&
                audio.title.length() > 0
               ) {
                shareString = audio.title;

                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    shareString += " (";
                    if (hasAlbum) {
                        shareString += album;
                        if (hasArtist) {
                            shareString += ", " + artist;
                        }
                        if (hasYear) {
                            shareString += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareString += artist;
                        if (hasYear) {
                            shareString += ", " + year;
                        }
                    } else if (hasYear) {
                        shareString += year;
                    }
                    shareString += ")";
                }

                if (audio.isStream()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += audio.uri;
                }
            } else if (audio.uri != null && audio.uri.length() > 0) {
                shareString = audio.uri;
            }
        }
        return getString(R.string.listening_to, shareString);
    }

    /**
     * False for a null uri or for the uri that last failed.
     */
    private boolean isNewHtml(String url) {
        return url != null &&
            !url.equals(lastBadHtml);
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu does not exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Turns fetched stream metadata into the info dialog. The task and pending item are cleared at
     * once, and the dialog work is posted to the main thread handler. The title gets the stream's
     * current song after a blank line when one is given, and the stream block lists online status,
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are cleared, so
     * those sections are hidden.
     */
    void showTrackInfo(final AudioItem audioItem, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final TrackMetadata finalMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // empty() is compared by identity as the "no metadata" marker.
                    if (finalMetadata != null && finalMetadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (finalMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + finalMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                            ((finalMetadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button code; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request code and track position first, since the answer may arrive later in
     * onRequestPermissionsResult. If granted, the sound is set now and the pending values are
     * cleared. If not granted, a rationale dialog comes first when the system asks for one;
     * otherwise the permission is requested at once.
     */
    private void checkStoragePermissionAndSet(int permissionRequestCode, int selectedTrack) {
        pendingPermissionRequest = permissionRequestCode;
        pendingRingtoneType = selectedTrack;
        if (ContextCompat.checkSelfPermission(Audio217305.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio217305.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio217305.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {

                ActivityCompat.requestPermissions(
                    Audio217305.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case REQUEST_SET_RINGTONE_PERMISSION:
                    setAsSound(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_PERMISSION:
                    setAsSound(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_PERMISSION:
                    setAsSound(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * An empty grantResults, as when the request is interrupted, counts as denied. The track
     * position comes from pendingRingtoneType, and both pending values are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and telephony exists when setting a ringtone; each failure
     * gives a toast. On success SetRingtoneService gets the item, the playlist folder and the
     * type, and reports back by broadcast.
     */
    private void setAsSound(int selectedTrack, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audio = null;
                if (playlist.isValidIndex(selectedTrack)) {
                    audio = playlist.getItem(selectedTrack);
                }
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(Audio217305.this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (
                        !hasTelephony() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE
                       ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio217305.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio217305.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio217305.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio217305.this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Shuffle mode is stored under "PLAYLIST_MODE".
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Reads the stored mode with OFF as default; valueOf throws for an unknown stored name. Since
     * valueOf never returns null, the later fallback to playlist, service or OFF applies only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor. In the ALL_TRACKS case the
     * second setColorFilter replaces the first, so primaryColor is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in secondaryColor; SHUFFLE keeps the current drawable and
     * only tints it primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the screen's list, the indicator and the preferences
     * file; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode menuSelection, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(menuSelection);
        }
        if (playlist != null) {
            playlist.repeatMode = menuSelection;
        }
        updateRepeatIndicator(menuSelection);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, menuSelection.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to this list and the service's list, reshuffling when switching to
     * SHUFFLE, then updates the indicator, stores the mode and toasts a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode menuSelection, String message) {
        if (playlist != null) {
            playlist.shuffleMode = menuSelection;
            if (menuSelection == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = menuSelection;
            if (menuSelection == Playlist.ShuffleMode.SHUFFLE) {
                // The second shuffle is skipped when the service list isSameAs ours, so a
                // shared list is not shuffled twice.
                if ((playlist != null) ? !servicePlaylist.isSameAs(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(menuSelection);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, menuSelection.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created once with empty text and reused; an empty message shows nothing.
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
     * Checks the submenu entries that match the stored modes each time the menu opens; an unknown
     * repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem mode = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuResId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(menuResId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Below Build.VERSION_CODES.M the write settings permission is granted at install, so only
     * newer systems ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        } else {
            writeSettings = true;
        }
        return writeSettings;
    }

    /**
     * Saves the pending values, then asks whether to open the system screen that manages write
     * settings for this package; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedTrack) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = selectedTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Reports no telephony only when the TelephonyManager says PHONE_TYPE_NONE; without a manager,
     * telephony is assumed.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * On return from the write settings screen the permission is checked directly instead of
     * trusting resultCode. If it is granted and a request is pending, the chain moves on to the
     * storage permission; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Brings the cache service's item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list and services are read from the background thread.
         */
        Audio217305 activity;

        /**
         * With the player bound, each list item is checked. A complete cache entry whose file is
         * gone, or whose storage is unavailable, is marked incomplete, and queued items start
         * downloading when auto download is on. Items marked playing or streaming that are not the
         * player's current item on this list are set STOPPED, and the current item then gets
         * PLAYING, STREAMING or PAUSED from the player. Without the player only the completeness
         * check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list AudioItem.empty() serves as the comparison item, and the
                    // current item block below is skipped because sameList is false.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            boolean isCurrent = audio.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Example: an entry marked complete whose file was deleted is set
                                // incomplete and changed becomes true.
                                if (cacheItem.complete && !(storageAvailable && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState status = cacheItem.state;
                                // A queued item starts only when auto download is on; the else
                                // branch is reached for any other state, or when downloads are
                                // off.
                                if (downloadAllowed && status == CacheItem.CacheItemState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audio.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING)
                                    && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).complete
                                && !(storageAvailable && activity.isCachedFilePresent(url))) {
                                activity.audioCacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when some state changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
