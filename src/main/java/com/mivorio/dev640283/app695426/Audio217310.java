/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, and binds to AudioService so playback and the on-screen progress stay in
 * step. The playlist is either built at once from resource arrays or, when it can be expanded,
 * loaded or expanded by Audio217310_PlaylistManager; the result arrives through
 * PlaylistManagerReceiver, which installs it and passes it to the player with syncWithService.
 * onStart binds the player and registers the three broadcast receivers, and onStop undoes each of
 * these steps. Long-pressing a row builds a context menu whose actions include a track-info dialog
 * loaded by background tasks, a ringtone chain that first asks for the needed permissions,
 * sharing, and cache download or delete. Shuffle and repeat modes are kept in shared preferences
 * and read back whenever a playlist is built or a menu is prepared.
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
import android.support.annotation.NonNull;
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
 * Implements View.OnClickListener for the music-control buttons and the two PlaylistAdapter
 * callbacks for row taps and row context menus; refreshPlaylistView passes this activity to the
 * adapter for all three roles.
 */
public class Audio217310 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217310_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Builds the share text for one item as "title (artist, album, year)", leaving out empty
     * parts, and appends the URI for streams; then wraps it in the listening_to format string.
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". A null item
     * is formatted with an empty title.
     */
    private String buildNowPlayingText(AudioItem playItem) {
        String title = "";
        if (playItem != null) {
            title = playItem.title;
            if (title != null && title.length() > 0) {
                String artist = playItem.artist;
                String album = playItem.album;
                String year = playItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; the three branches put commas only between the parts that are
                // present, so album and year alone give "(B, Y)" and year alone gives "(Y)".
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
                if (playItem.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += playItem.uri;
                }

            } else {
                // With no title the item's URI is used as the whole text; if that is empty too,
                // the text stays empty before formatting.
                String url = playItem.uri;
                if (url != null && url.length() > 0) {
                    title = playItem.uri;
                } else {
                    title = "";
                }
            }
        }

        // The listening_to resource supplies the surrounding sentence; the composed text is its
        // single argument.
        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Holds request code 1, 2 or 3 (ringtone, notification, alarm) across the permission dialog
     * and the write-settings screen, so the action can be replayed when the answer comes back; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;    // >= 1 ==> pending sound request
    /**
     * Playlist position paired with pendingRequestCode; -1 means none. Both fields are always set
     * and cleared together.
     */
    private int pendingTrackIndex = -1;    // >= 0 ==> pending track index

    /**
     * Records the pending pair, then asks for WRITE_EXTERNAL_STORAGE if it is not yet held. If the
     * system wants a rationale, a confirm dialog comes first; otherwise the request goes out at
     * once. The answer arrives in onRequestPermissionsResult. If the permission is already held,
     * the sound is set right away and the pending pair is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                // The positive button forwards the stored pendingRequestCode, not the parameter,
                // so onRequestPermissionsResult receives the same 1/2/3 code. Negative and cancel
                // clear the pending pair so a later onActivityResult cannot replay the action.
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions
                                        (Audio217310.this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          pendingRequestCode
                                        );
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system permission prompt is shown directly with
                // the caller's code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: request codes map straight to RingtoneManager types, 1
            // to ringtone, 2 to notification and 3 to alarm.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Clearing here ends the pending request, since no permission callback will follow on
            // this path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles the answer to requestStoragePermission. For codes 1 to 3 a grant sets the sound for
     * the track saved in pendingTrackIndex, and a denial does nothing. Other codes go to the
     * superclass. The pending pair is reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Received permission result for save file permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save file permission was granted.  Request set ringtone.
                    final int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Received permission result for save file permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save file permission was granted.  Request set notification sound.
                    final int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Received permission result for save file permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save file permission was granted.  Request set alarm sound.
                    final int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset even when the code was passed to the superclass, so a stale request can never be
        // replayed.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Filled in by onToolbarSwatchReady and applied as the background of the music-controls
     * layout.
     */
    private int toolbarColor;       // The background color of the music controls

    /**
     * Last text put in the track-title view by setTrackTitleText; saved in instance state, and
     * compared with the no_track string by AudioServiceReceiver to decide whether to blank the
     * title.
     */
    private String statusText;

    private SetRingtoneReceiver setRingtoneReceiver; // We are listening
    // for status broadcasts from the SetRingToneService.
    // This will be non-null if we are listening.

    private AudioService playerService; // The service that plays the music

    private AudioCacheService cacheService; // The cacheing service
    private boolean cacheBound; // True if we are bound to an AudioCacheService

    private PlaylistManagerReceiver playlistReceiver; // We are listening
    // for status broadcasts from the playlist manager service.
    // This will be non-null if we are listening.

    private CacheSyncTask cacheSyncTask;    // Task for synchronizing with AudioCacheService.


    View trackInfoView;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being loaded for the track-info dialog. It is saved in instance state, so
     * a recreated activity restarts the load. showTrackInfo, cancelling the progress dialog, a
     * failed asset open and onDestroy all clear it.
     */
    AudioItem trackInfoItem; // Setting this non-null triggers a background load of
    // track metadata.
    TrackInfoTask loadTask;  // Object used to load metadata in the background.
    /**
     * URL compared by isNewTrackInfoHtml; when a live stream's URI equals it, the remote fetch is
     * skipped and empty metadata is shown. It is kept in instance state, and volatile makes its
     * latest value visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Chooses the playlist source: true means the playlist manager loads or expands it and
     * onStop/onRestart save and reload it; false means onCreate builds it from resource arrays.
     */
    private boolean playlistExpandable; // True if the playlist can be expanded
    /**
     * True only when created without saved state. The first refreshPlaylistView or player
     * connection that finds both a playlist and the service may start track 0, then clears it.
     */
    private boolean initialLoad; // True if started the first time

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set true when the system asks to retain state across a configuration change, and reset in
     * onPause.
     */
    private boolean retainingConfig; // Set to true if we are retaining configuration on rotation


    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action-bar item, or null before the menu is built or when the item was removed;
     * startRefreshAnimation and stopRefreshAnimation act on its action view.
     */
    private MenuItem refreshMenuItem; // The "refresh" menu item as shown in the action bar

    /**
     * Remembers a refresh-animation request made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it. Saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and restored from instance state.
     */
    private boolean needsRefreshAction; // True if we should show the Refresh action bar item
    /**
     * True while the track-info dialog (id 2) is meant to be visible; OK and cancel clear it.
     * While true, onCreate loads the playlist with max age 0 and onSaveInstanceState saves the
     * dialog's scroll position.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheRequest pendingCacheRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver. The share actions use its
     * label as fallback text.
     */
    int defaultColor = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When false, onCreateOptionsMenu removes the share item from the action bar.
     */
    private boolean hasShareMenuItem = false;

    /**
     * Toggled by the blinker on each tick; its value picks the visibility set on that tick, so the
     * current-time text alternates between visible and invisible while playback is paused.
     */
    private boolean blinkShown = false; // Whether the blinking time view is shown next

    /**
     * Inflates the menu, then keeps or removes the share and refresh items. It captures
     * refreshMenuItem so the refresh animation can expand its action view, and starts an animation
     * that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (hasShareMenuItem) {
            MenuItem mnuShare = menu.findItem(R.id.share);
            if (mnuShare != null) {
                mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mnuShare != null) {
                    mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mnuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stores the pending pair and asks the user to allow system-settings writes. The positive
     * button opens the system write-settings screen with request code 50; onActivityResult
     * continues the chain from there. Negative and cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this application's
                        // own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request code 50 marks the return from the write-settings screen. The result code is not
     * used; canWriteSettings is checked again. If writing is now allowed and a request is pending,
     * the storage-permission step runs with the saved pair; otherwise the pending pair is dropped.
     * The superclass always sees the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int majorityColor) {
        // -1 means no toolbar color was found, so the controls keep their current background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Passes the majority color through; applyThemeColors treats -1 as "use the theme's
        // toolbar foreground color".
        applyThemeColors(majorityColor);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the allowed age in
     * milliseconds. The outcome comes back to PlaylistManagerReceiver: PLAYLIST_LOADED installs
     * the playlist and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.action.LOAD", null,
                this, Audio217310_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217310_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * True only when the service is bound, a local playlist exists and the service holds the same
     * playlist. Controls and progress updates go to the service only in that case; otherwise they
     * act on the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the animation once the item is
     * created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, which cancels a deferred start that has not
     * yet run.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Persists the first fully visible row (0 if none is fully visible), plus the player state and
     * current track when a playlist exists, into activity-private preferences. refreshPlaylistView
     * reads listIndex back to restore the scroll position. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static setter before the service starts; the order matters.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.action.SAVE",
                null, this, Audio217310_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217310_playlist.json");
        Audio217310_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
     * This hides the ringtone menu item and blocks setting a ringtone on devices without
     * telephony.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Capability flags, all starting false. Each one gates both adding its context-menu item and
     * acting on it in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;

    /**
     * Builds the row menu only for a valid position. Every added item uses the playlist position
     * as its item id and one of the group constants as its group, which onContextItemSelected
     * decodes. The header shows the item's title, or a generic title when the item is missing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(SET_RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(SET_ALARM_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids that tell the context actions apart; they are decoded in onContextItemSelected.
     */
    private static final int SET_RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
    private static final int SET_ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int CACHE_LOAD_AUTOPLAY_MENU_GROUP = 11;
    private static final int CACHE_LOAD_MENU_GROUP = 12;
    private static final int CACHE_STOP_LOADING_MENU_GROUP = 13;
    private static final int PLAY_TRACK_MENU_GROUP = 14;
    private static final int PLAY_TRACK_WITHOUT_CACHE_MENU_GROUP = 15;
    private static final int RESUME_TRACK_MENU_GROUP = 16;
    private static final int RESUME_TRACK_WITHOUT_CACHE_MENU_GROUP = 17;
    private static final int RESTART_TRACK_MENU_GROUP = 18;
    private static final int CACHE_DELETE_MENU_GROUP = 19;

    /**
     * The item id carries the playlist position and the group id selects the action;
     * onCreateItemContextMenu builds items that way. An id of -1 means the item was not built
     * by this activity, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // When system settings can already be written, the chain starts at the storage
                // permission; otherwise it first visits the write-settings screen. Code 1 later
                // maps to TYPE_RINGTONE, code 2 to notifications and code 3 to alarms.
                case SET_RINGTONE_CONTEXT_MENU_GROUP: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP: {
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case SET_ALARM_SOUND_CONTEXT_MENU_GROUP: {
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Builds a plain-text share from the item with buildNowPlayingText, falling back
                // to the label for defaultColor when the text is empty. A missing playlist or item
                // shows a toast and sends nothing.
                case SHARE_CONTEXT_MENU_GROUP: {
                    if (canShare) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null) {
                                String title = buildNowPlayingText(playItem);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ColorResolver.getLabel(this, defaultColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 reads
                // trackInfoItem and starts the background load, and showTrackInfo later replaces
                // the progress dialog with dialog 2.
                case TRACK_INFO_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem loadItem = playlist.getItem(position);
                        if (loadItem != null) {
                            boolean isRemote = loadItem.type.isLiveStream();
                            trackInfoItem = loadItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items are cached. A bound cache service is called
                // directly; otherwise AudioCacheService is started with a DOWNLOAD intent. The
                // autoplay flag is true in both paths, and that flag is the only difference from
                // CACHE_LOAD_MENU_GROUP.
                case CACHE_LOAD_AUTOPLAY_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem loadItem = playlist.getItem(position);
                        if (loadItem != null) {
                            if (loadItem.isDownloadable() && !loadItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            loadItem.uri, false, true);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class
                                    );

                                    intent.putExtra(
                                            "com.mivorio.dev640283.app695426.extra.FROM_URI",
                                            loadItem.uri
                                    );
                                    intent.putExtra(
                                            "com.mivorio.dev640283.app695426.extra.AUTOPLAY", true
                                    );
                                    startService(intent);
                                }

                                String category = getEventName();
                                String label = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case CACHE_LOAD_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem loadItem = playlist.getItem(position);
                        if (loadItem != null) {
                            if (loadItem.isDownloadable() && !loadItem.type.isLiveStream()) {
                                // Same two paths as the autoplay case, with the autoplay flag
                                // false in both.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            loadItem.uri, false, false);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class
                                    );

                                    intent.putExtra(
                                            "com.mivorio.dev640283.app695426.extra.FROM_URI",
                                            loadItem.uri
                                    );
                                    intent.putExtra(
                                            "com.mivorio.dev640283.app695426.extra.AUTOPLAY", false
                                    );
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case CACHE_STOP_LOADING_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem loadItem = playlist.getItem(position);
                        // Cancelling needs a bound cache service; there is no intent path here.
                        if (loadItem != null && cacheService != null) {
                            cacheService.cancelDownload(loadItem.uri);
                        }
                    }
                    break;
                }
                case PLAY_TRACK_MENU_GROUP: {
                    playTrackAt(position);

                    String category = getEventName();
                    String action = getActivityTitleForAnalytics();
                    break;
                }
                case PLAY_TRACK_WITHOUT_CACHE_MENU_GROUP: {
                    playTrackAt(position);

                    String category = getEventName();
                    String action = getActivityTitleForAnalytics();
                    break;
                }
                // Acts only when the service is playing this playlist and the row is its current
                // track. It turns off autoplay and sends the service's pause action.
                case RESUME_TRACK_MENU_GROUP: {
                    if (playerService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(playerService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            intent = new Intent(playerService.getPauseAction(),
                                    null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Same conditions as the resume case, but sends the service's stop action.
                case RESUME_TRACK_WITHOUT_CACHE_MENU_GROUP: {
                    if (playerService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(playerService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            intent = new Intent(playerService.getStopAction(),
                                    null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // If the row is the service's current track of this playlist, playback seeks to 0
                // and the cached progress for that URL is reset. Otherwise only the cached
                // progress is reset, which needs a bound cache service. Either change redraws the
                // list so progress shown in rows updates.
                case RESTART_TRACK_MENU_GROUP: {
                    if (playerService != null && playlist != null) {
                        boolean playingPlaylist = false;
                        boolean changed = false;

                        playingPlaylist = playlist.isSameAs(playerService.getPlaylist());

                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);     // Seek to start of track
                            changed = true;

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUrl(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service when available, otherwise by starting
                // AudioCacheService with a DELETE intent.
                case CACHE_DELETE_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(
                                        deleteItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev640283.app695426.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra(
                                        "com.mivorio.dev640283.app695426.extra.FROM_URI",
                                        deleteItem.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass's answer directly, skipping the "return
                // true" below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every recognised group reports the item as consumed, even when its conditions
            // stopped it from doing anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 (M) there is no runtime settings check, so writing is treated as allowed; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index is valid.
     * It refuses live streams, and refuses ringtones on devices without a phone radio, each with a
     * toast. Otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; that service reports back through the broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException. Callers only pass the three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            }
        }
        return result;
    }


    /**
     * Builds the UI first (controls stub, button listeners, recycler), restores saved dialog and
     * menu state, then picks the playlist source. Last come the volume stream, ads, the recorded
     * rotation and the default theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217310_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID keeps the ids declared inside
        // that layout, so later lookups such as R.id.music_controls and R.id.play find the
        // inflated views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later; the other buttons only need a listener.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so fixed size is declared.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (defaultColor == -1) {
            defaultColor = ColorResolver.resolve(this);
        }

        boolean restoreTrackInfo = false;

        // restoreTrackInfo marks a track-info load cut off by recreation; onPrepareDialog for id 3
        // restarts it from the restored trackInfoItem. The saved status text is written straight
        // back to the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            restoreTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start can trigger auto-play of track 0.
        initialLoad = savedInstanceState == null;

        if (!Audio217310_PlaylistManager.isLoading(this)) {
            // Only load if a playlist is not already loaded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217310_track_types, R.array.Audio217310_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;

                // Passes max age 0 while track info is shown or being restored, otherwise 86400000
                // ms, which is 24 hours.
                loadPlaylist(showingTrackInfo || restoreTrackInfo ? 0 : 86400000L);
            } else {
                // Non-expandable playlist: built synchronously from the four resource arrays, with
                // the persisted shuffle and repeat modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio217310/playlist_695426_640283_217310";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio217310_track_files,
                        R.array.Audio217310_track_titles, R.array.Audio217310_track_descriptions,
                        R.array.Audio217310_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, for example after recreation during a load, so no
            // new load is started; the result arrives through the receiver registered in onStart.
            // Expandability is recomputed only on a fresh start, because otherwise it was restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217310_track_types, R.array.Audio217310_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // Restarts the refresh animation when an expansion is still running.
            if (Audio217310_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar foreground color as the accent until onToolbarSwatchReady
        // supplies a majority color.
        applyThemeColors(-1);
    }


    /**
     * With -1, the accent becomes the toolbar theme's foreground color when the theme attribute
     * resolves; otherwise the given color is used. The inactive color is a secondary shade of the
     * accent when the theme resolves, or the accent itself. Transport buttons and time and title
     * text get the accent; shuffle and repeat start inactive, and their update methods recolor
     * them when active.
     */
    private void applyThemeColors(int majorityColor) {
        if (majorityColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = majorityColor;
        }

        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView colorItem;

        colorItem = (ImageView) findViewById(R.id.play);
        if (colorItem != null) {
            colorItem.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN
            );
        }

        colorItem = (ImageView) findViewById(R.id.pause);
        if (colorItem != null) {
            colorItem.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN
            );
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        colorItem = (ImageView) findViewById(R.id.prev);
        if (colorItem != null) {
            colorItem.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN
            );
        }

        colorItem = (ImageView) findViewById(R.id.next);
        if (colorItem != null) {
            colorItem.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN
            );
        }

        colorItem = (ImageView) findViewById(R.id.indicator_shuffle);
        if (colorItem != null) {
            colorItem.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN
            );
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN
            );
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Id 2 is the track-info alert built around trackInfoView, which onPrepareDialog fills; OK or
     * cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog shown while info
     * loads. Cancelling it stops loadTask, clears the item and removes the dialog so the next
     * showDialog(3) builds a fresh one. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancel does nothing extra.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields and starts the load for dialog 3. Because this
     * runs on every showDialog, each display of dialog 3 starts a new load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Only filled while showingTrackInfo is set; otherwise the view keeps its previous
                // contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title row is always shown, with a placeholder when there is no
                        // title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View layoutRow;

                    layoutRow = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, shoutcast, description) shows
                    // its heading, divider and text together when non-empty, and hides all three
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layoutRow = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layoutRow = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layoutRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layoutRow = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout, when the text has a
                            // height; trackInfoScrollY holds the value saved in
                            // onSaveInstanceState, or 0 for a new dialog.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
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
                        if (layoutRow != null) {
                            layoutRow.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams fetch remote track info unless their URL equals lastBadHtml, in which
            // case empty metadata is shown at once. Other items read metadata from an asset file
            // descriptor or a remote URL. A null item posts TrackInfoErrorRunnable.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackResultListener listener =
                                    new TrackResultListener(this, item);
                            loadTask = new RemoteTrackInfoTask(listener);
                            ((RemoteTrackInfoTask) loadTask).execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        ShowTrackInfoListener listener =
                                new ShowTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            loadTask = new AssetInfoTask(listener);
                            try {
                                String path = item.uri;

                                // Asset paths are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                                // leaves the uri unchanged.
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }

                                ((AssetInfoTask)loadTask).execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the load state is cleared and
                                // ShowTrackInfoRunnable is posted for the item in place of the
                                // task's result.
                                e.printStackTrace();
                                loadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            loadTask = new RemoteMetadataTask(listener);
                            ((RemoteMetadataTask) loadTask).execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Looks up the view lazily and caches it, so calls made before the controls exist are ignored.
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

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling for SHUFFLE.
     * It then updates the icon, stores the mode under PLAYLIST_MODE (the value getShuffleMode
     * reads first) and shows the optional toast. The icon and preference update even with no
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = null;
        if (playerService != null) {
            playingPlaylist = playerService.getPlaylist();
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is not shuffled when isSameAs reports it matches this
                // activity's playlist, which was shuffled just above; with no local playlist it is
                // always shuffled.
                if (playlist != null ? !playingPlaylist.isSameAs(playlist) : true) {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, stores
     * REPEAT_MODE for getRepeatMode, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ALL_TRACKS the plain icon in the
     * accent color, ONE_TRACK the repeat-one icon in the accent color; any other value looks like
     * OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
                case ALL_TRACKS: {
                        indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                        indicatorRepeat.setColorFilter(
                                accentColor, PorterDuff.Mode.SRC_IN
                        );
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE only changes the tint to the
     * accent color and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
                case SHUFFLE: {
                    indicatorShuffle.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
                }
            }
        }
    }

    /**
     * Checks the submenu radio items that match the persisted modes before the menu opens. Any
     * repeat mode other than ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mnuItem = menu.findItem(R.id.shuffle_mode);
        if (mnuItem != null) {
            SubMenu subMenu = mnuItem.getSubMenu();
            if (subMenu != null) {
                mnuItem = subMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mnuItem != null) {
                    mnuItem.setChecked(true);
                }
            }
        }

        mnuItem = menu.findItem(R.id.repeat_mode);
        if (mnuItem != null) {
            SubMenu subMenu = mnuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int mnuId;
                switch (mode) {
                    case ALL_TRACKS: {
                        mnuId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        mnuId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        mnuId = R.id.repeat_mode_off;
                        break;
                    }
                    default: {
                        mnuId = R.id.repeat_mode_off;
                        break;
                    }
                }

                mnuItem = subMenu.findItem(mnuId);
                if (mnuItem != null) {
                    mnuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that set handled return true. The shuffle cases, and the repeat cases when there is no
     * playlist, leave handled false, so the superclass method still runs and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text comes from the service when it holds a track: its now-playing text
                // unless that is empty or the no_track string, plus the stream URI. Otherwise it
                // comes from the local playlist's current item. If both give nothing, the label
                // for defaultColor is used.
                String nowPlayingText = "";
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = playerService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item1);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ColorResolver.getLabel(this, defaultColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before expansion replaces the playlist, so
                // refreshPlaylistView can restore it afterwards.
                savePlaylistState();
                expandPlaylist();

                String category = getEventName();
                String action = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        boolean result;

        if (handled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Play hands the local playlist to the service and starts at its current index (0 without a
     * playlist). Pause and stop pass through to the service. Previous and next use the service
     * only while it plays this playlist; otherwise they move the local cursor and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;

        switch (view.getId()) {
            case R.id.play: {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    // TRACK_INDEX tells the service which track of the handed playlist to start.
                    Intent intent2 = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent2.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent2.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                    startService(intent2);

                    String category = getEventName();
                    String action = getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (playerService != null) {
                    intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles from the persisted mode rather than the playlist's, so the button works
                // before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate restores. The track-info item is stored only while a load is
     * pending, and the scroll position is read from the dialog's ScrollView only while the dialog
     * is shown; otherwise the last saved value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Keeps the list position and player state so a later refreshPlaylistView scrolls back to
        // the same row.
        savePlaylistState();

        retainingConfig = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService unless it is already bound or a bind is in flight; serviceStartRequested
     * prevents a second bind before onServiceConnected. Each receiver is registered only if its
     * field is null, so a repeated onStart does not register twice. onStop reverses every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateProgressBar();
    }

    /**
     * Hands the manager a playlist with no tracks that carries the name, source, persisted modes
     * and class name, then sends EXPAND with the four resource-array ids and the file name, asking
     * it to save afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio217310_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio217310/playlist_695426_640283_217310";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio217310_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217310_track_files);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217310_track_titles);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217310_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217310_track_types);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217310_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Clears the load state at once, then does the dialog work through the activity's handler:
     * removes progress dialog 3, fills the trackInfo* fields and shows dialog 2, whose
     * onPrepareDialog copies the fields into the view.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by identity; any other instance is
                    // formatted as stream statistics.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the shoutcast section as five lines: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate.
                        StringBuilder sb = new StringBuilder();
                        if (metadata.online != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }

                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));

                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));

                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));

                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons; callers tell them apart by the whichButton value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds the player, unregisters the three receivers, drops cached
     * views and stops the animation, reversing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save changes to playlist unless it is being saved or expanded
        if (playlistExpandable) {
            if (!Audio217310_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but not yet connected is unbound as well, so every bindService
        // from onStart or playTrackAt is matched.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes the next updateProgressBar look the views up again and rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // For expandable playlists the manager's saved status decides what happens on return:
        // EXPANDED runs the expansion again, SAVED reloads with a 24-hour max age, and other
        // states do nothing.
        super.onRestart();

        // Start the playlist expansion process if needed
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio217310_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any background track-info load so its result is not delivered after the activity
        // is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        playerService = null;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);

            String category = getEventName();
            String action = getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local playlist cursor, then reads the row's item from the adapter. Only when both
     * the item and the service exist does it hand over the playlist and send play with
     * TRACK_INDEX. If the service is not bound yet, it binds with the same intent; otherwise it
     * refreshes the progress bar.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter)adapter).getItem(position);
        }

        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateProgressBar rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressBar();
            }
        }
    }


    /**
     * Enables seeking only while the service plays this playlist. With a track loaded it sets the
     * bar's max to the duration and shows position and duration, using 0 and "0:00" when either
     * reports -1. While playing, it schedules progressUpdater one second later. A new seek
     * listener replaces the old one on each call.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    int max = playerService.getDuration();
                    if (trackTitleView == null) {
                        setTrackTitleText(playerService.getNowPlayingText());
                    }
                    seekBar.setMax(max);
                    int pos = playerService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = playerService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; otherwise
                        // the time label follows the thumb but playback does not move.
                        if (fromUser && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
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

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners; later
     * calls swap in the new playlist. It then scrolls to the saved row. On initial load it starts
     * track 0 when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(
                        new PlaylistAdapter(
                                this, this, this, playlist,
                                R.layout.audio_list_row_audio217310
                        )
                );
            } else {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (initialLoad && playlist != null && playerService != null) {
                boolean playlistMatch = playlist.isSameAs(playerService.getPlaylist());

                if (playerService.isStopped()
                        || (playerService.isPaused() && !playlistMatch)) {
                    playTrackAt(0);
                }
                // initialLoad is cleared only when both playlist and service were present, so
                // whichever of this method and onServiceConnected runs second gets the chance to
                // auto-play.
                initialLoad = false;
            }
        }
    }

    private void setTrackTitleText(String title) {
        // Stored even when the view is missing, so onSaveInstanceState keeps the text and onCreate
        // restores it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, so the loop ends once
     * playback pauses or stops. It also skips its work when seekBar is null, as onStop leaves it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int pos = playerService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for a stored
     * name that matches no constant. The playlist, service and OFF fallbacks are reached only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }


    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queueing separate
     * toasts; empty or null text shows nothing.
     */
    private void showToast(CharSequence text) {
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

    // Passes the service's current track position on to the new playlist.
    private void syncWithService(Playlist newPlaylist) {
        // Without a service playlist, the new playlist is handed over directly. When the service's
        // playlist differs from the old local one but isSameAs the new one, the current track
        // position moves across: the service's index if its item matches the playing item,
        // otherwise the playing item's index in the new list, found by item and then by URL. If
        // the new playlist is not the same list, nothing is handed over.
        if (playerService != null && newPlaylist != null) {
            Playlist serviceCurrentPlaylist = playerService.getPlaylist();
            if (serviceCurrentPlaylist != null) {
                Playlist.checkState();
                if (!serviceCurrentPlaylist.isEqualTo((Object) playlist)) {
                    if (!serviceCurrentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentPos = serviceCurrentPlaylist.getCurrentIndex();
                    if (currentPos == -1 || !AudioItem.areSame(
                            serviceCurrentPlaylist.getItem(currentPos), playerService.getCurrentItem())) {
                        AudioItem curItem = playerService.getCurrentItem();
                        if (curItem != null) {
                            currentPos = newPlaylist.indexOf(curItem);
                            if (currentPos == -1) {
                                currentPos = newPlaylist.indexOfUrl(curItem.uri);
                            }
                        } else {
                            currentPos = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentPos)) {
                        newPlaylist.setCurrentIndex(currentPos);
                    }
                }
                // Copies the service's player state so savePlaylistState records what the service
                // is doing.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private Toast toast = null;

    /**
     * Placeholders used until applyThemeColors sets the accent and inactive colors in onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private boolean serviceBound = false;   // True if we are bound to the player service
    /**
     * Set before bindService and cleared in onStop, so onStart and playTrackAt do not bind twice
     * before the connection arrives.
     */
    private boolean serviceStartRequested = false; // True if we initiated a start the player service

    /**
     * Created with the activity, so posted work such as showTrackInfo's dialog code runs on the
     * thread the activity was constructed on.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver playerReceiver; // We are listening
    // for status broadcasts from the player.
    // This will be non-null if we are listening.

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, then refreshes progress and starts the blinker if
        // playback is paused. It reconciles playlists: an empty service receives ours without
        // autoplay, and a matching service playlist replaces ours and is given to the adapter.
        // Then it may auto-play on initial load and refreshes both mode icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            playerService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateProgressBar();
            if (playerService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && playerService != null) {
                Playlist serviceCurrentPlaylist = playerService.getPlaylist();
                if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
                    // Service needs to know the current playlist
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                } else {
                    // See if we need to update our playlist from the service.

                    if (playlist.isSameAs(serviceCurrentPlaylist)) {
                        // Use the new playlist from the service
                        playlist = serviceCurrentPlaylist;

                        // Tell the service not to play
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                }

                if (initialLoad) {
                    // Start to play the first track
                    if (playerService.isStopped()
                            || (playerService.isPaused() && !playlist.isSameAs(serviceCurrentPlaylist))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; playerService keeps the old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at this activity's own cache file, so the cache
     * actions above work on this playlist's entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            String cacheFilename = "Audio217310_cache.dat";
            cacheService.selectCacheFile(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A disconnect drops any queued cache request along with the bound flag.
            pendingCacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. It is started when
     * playback pauses, and stopped with the text forced visible on Playing, Stopped and Preparing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkShown) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShown = !blinkShown;
            }
        }
    });


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
     * buttons, blinker, progress and title for each state, then redraws the rows. POSITION_CHANGED
     * moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the error text as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingPlaylist = isPlayingThisPlaylist();

            if (playingPlaylist) {
                if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name one of the PlayerState constants.
                    switch (AudioService.PlayerState.valueOf(s)) {
                        case Playing: {
                            updateProgressBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // When stopped, the title is blanked unless it is unset or already
                            // shows no_track.
                            if (statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {
                                // Do nothing
                            } else {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        case Preparing: {
                            if (playerService != null) {
                                setTrackTitleText(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying =
                            intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the player is stopped and the
                    // title shows something other than no_track, the new text is replaced by an
                    // empty title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (playerService != null
                            && playerService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    setTrackTitleText(nowPlaying);
                } else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
                    // This local shadows the statusText field; setTrackTitleText still writes the
                    // field.
                    String statusText = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitleText(statusText);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player. Complete flags are checked against files, queued items are started when
     * auto-download is on, and stale PLAYING or STREAMING states become STOPPED. The player's
     * state is then written onto its current item. Returns whether anything changed, and
     * onPostExecute redraws the rows in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio217310 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Object resultObj = null;

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean autoDelete = CacheSettings.isDeleteUnusedEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    Playlist currentList = activity.playerService.getPlaylist();
                    boolean playingPlaylist = activity.playlist.isSameAs(currentList);
                    // When another playlist is playing, AudioItem.empty() stands in, so
                    // itemPlaying is false for every row.
                    AudioItem curItem = playingPlaylist ? activity.playerService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemPlaying = item.isSameAs(curItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                boolean hasComplete = cacheItem.complete;
                                if (hasComplete) {
                                    // A complete entry stays complete only when auto-delete is on
                                    // and a file exists at the service's path for the URI;
                                    // otherwise it is marked incomplete.
                                    boolean file1Exists = autoDelete
                                            && activity.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!file1Exists) {
                                        // This item doesn't really have a complete file so set complete false.
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState status = cacheItem.state;

                                // Start downloading items that are queued for download
                                if (autoDownload && status == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(
                                                item.uri, false, false
                                        );
                                    }
                                } else if (status == CacheItem.CacheItemState.PLAYING
                                        || status == CacheItem.CacheItemState.STREAMING) {

                                    // A row left PLAYING or STREAMING is reset to STOPPED unless
                                    // it is the service's current item in this playlist.
                                    if (!playingPlaylist || !itemPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Overlay audio player state on cache data.
                            if (playingPlaylist && itemPlaying) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service, so only check for complete files.

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                boolean hasComplete = cacheItem.complete;
                                if (hasComplete) {
                                    boolean file1Exists = autoDelete
                                            && activity.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!file1Exists) {
                                        // This item doesn't really have a complete file so set complete false.
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // changed tells onPostExecute whether the rows need redrawing.
            resultObj = new Boolean(changed);

            return resultObj;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task never triggers a redraw, even if it changed records before
            // stopping.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with the persisted
     * modes, sync it with the service, refresh the view and icons, and re-hand it to the service
     * when resume is set. Only LOADED saves and refreshes progress; EXPANDED stops the animation.
     * NOT_LOADED starts an expansion, and ERROR stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resume = false;

            if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service's playlist is absent or
                // matches the previous local playlist.
                resume = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio217310_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Make sure the loaded playlist content is saved.
                    savePlaylist();

                    // Hands the new playlist to the service only when it had none, or had the list
                    // this screen just replaced.
                    if (resume) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    updateProgressBar();

                    // A paused player restarts the blinker after the list is reloaded.
                    if (playerService != null && isPlayingThisPlaylist()) {
                        if (playerService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                resume = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio217310_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resume) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640283.app695426.Audio217310.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");

                if (s != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant; statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }
}
