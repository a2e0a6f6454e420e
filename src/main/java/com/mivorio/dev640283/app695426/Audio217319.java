/*
 * Runs a playlist screen for a fixed set of audio tracks and drives playback through a bound
 * AudioService. In onCreate the playlist is either built straight from the track resource arrays
 * or requested from the Audio217319_PlaylistManager service. That service answers with broadcasts,
 * which PlaylistManagerReceiver applies to the list adapter and to the audio service. While the
 * activity is started, AudioServiceReceiver turns service state and position broadcasts into seek
 * bar, time label, title and play/pause updates, and serviceConnection reconciles the playlist
 * with the service when the bind completes. The list context menu and the options menu lead to
 * ringtone setting (gated by write-settings and storage permissions), sharing, track-info dialogs
 * fed by background fetch tasks, cache downloads, and shuffle and repeat modes that are kept in
 * shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Playlist activity that implements the button click handler and the adapter's row click and
 * context menu callbacks, so one instance handles every control on the screen; its state lives in
 * fields shared by the lifecycle methods, the receivers and the dialog callbacks.
 */
public class Audio217319 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * -1 means no theme color has been resolved yet; onCreate then replaces it with
     * ColorResolver.resolve. The share text later uses it to pick a fallback label.
     */
    int themeColor = -1;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog
     * or the write-settings screen is open; -1 means nothing is pending, and each grant, refusal
     * or cancel path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending ringtone action applies to, paired with
     * pendingRequestCode and reset to -1 along with it.
     */
    private int pendingActionType = -1;

    /**
     * Read again from PodcastPreferences in every onStart, so a change made elsewhere while this
     * screen was hidden is picked up.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message, so a new message replaces
     * the text of the current toast.
     */
    private Toast toast = null;

    /**
     * Color for the play, pause, prev and next buttons, the time labels and active mode
     * indicators; applyToolbarColors replaces this starting value.
     */
    private int accentColor = -536870913;
    /**
     * Color for inactive shuffle and repeat indicators, derived from accentColor by
     * applyToolbarColors.
     */
    private int toolbarTint = -536870913;
    /**
     * Last toolbar color other than -1 from onToolbarSwatchReady, applied as the music controls
     * background.
     */
    private int toolbarColor;
    
    /**
     * Set when the bind completes and cleared in onDestroy; onServiceDisconnected and onStop leave
     * the reference in place, so null checks alone do not prove the service is bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds, so onStart does not bind a second time
     * while the first connection is still pending.
     */
    private boolean serviceStartRequested = false;

    /**
     * When null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Actions available in the context menu item
    private boolean ringtoneEnabled = false;
    /**
     * Like ringtoneEnabled, each flag decides whether its entry is added in
     * onCreateItemContextMenu and is checked again in onContextItemSelected before the action
     * runs.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true the options menu shows the share item as a toolbar action; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareOnToolbar = false;

    /**
     * Each of the receivers is registered in onStart only when its field is null and unregistered
     * and nulled in onStop, so the field doubles as the registered flag.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so a cleanup pass does not outlive the visible screen.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents; all of these are written to the saved-state bundle and restored
     * in onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; saved as a parcelable so
     * that a recreated activity restarts the fetch in onPrepareDialog.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch, cancelled in onDestroy and when the progress dialog is cancelled;
     * showTrackInfo and the info callbacks clear it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed, written from the fetch task's error
     * callback and saved as LastBad7Html; onPrepareDialog skips a new query for that uri.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the track resources need expanding by the playlist manager; it makes onStop save
     * the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch; the first of onServiceConnected or setupRecyclerAdapter that
     * has both a playlist and the service consumes it, possibly starting track 0, and clears it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu acts on it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has not been built or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Current phase of the paused-time blinker, flipped on every tick.
     */
    private boolean blinkOn = false;

    private int displayRotation = -1;

    /**
     * True while the track-info dialog is on screen; cleared by its OK button and its cancel
     * listener, saved across recreation.
     */
    boolean showingTrackInfo;
    
    /**
     * The activity's own playlist; after onServiceConnected or a manager broadcast it may be the
     * very object the service holds.
     */
    private Playlist playlist;
    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private CacheRequest trackLoader;

    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;

    /**
     * Bound in onStart and playTrackAt; once connected it refreshes the seek bar, hands the
     * playlist to the service or adopts the service's matching one, applies the fresh-launch
     * auto-start and repaints the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // Assumes the bound service returns a ServiceBinder; the service object is read
            // through its serviceRef.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar reflects whatever the
            // service was already doing.
            updateSeekBar();

            // If we are paused, start the blinker
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // If we refreshed the playlist then we have to give it to the service and start playing
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no tracks receives ours without starting playback: startIndex
                    // 0 and autoplay off, the same pair set wherever the activity hands over a
                    // playlist.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service's playlist if it has the same tracks
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's object so the rows reflect the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Fresh launch: start from the first track once if the service is stopped or
                    // paused on other tracks, then clear the flag so a later rebind doesn't
                    // restart playback.
                    if (refreshPending)
                    {
                        // For example, a fresh launch finding the service stopped, or paused on a
                        // different set of tracks, plays track 0; a service paused on these same
                        // tracks is left paused.
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)))
                        {
                            playTrackAt(0);
                        }
                        refreshPending = false;
                    }
                }
            }

            // Preferences win over the modes stored in the playlist or service, so the indicators
            // show the saved choice.
            updateShuffleIndicator(getShufflePreference());
            updateRepeatIndicator(getRepeatModePreference());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file name.
            audioCacheService.selectCacheFile("Audio217319_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            trackLoader = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; every caller that
     * stops the timer sets the label visible again so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is null until one of the time setters has looked it up.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }       
    });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Repeats itself every 1000 ms through the seek bar's message queue while the service reports
     * playing; the chain ends once playback stops and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops the chain once onDestroy has cleared the service.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                // Get the current playback time
                int millisecondsPlayed = audioService.getPosition();
                // -1 from getPosition means there is no valid position yet.
                if (millisecondsPlayed != -1)
                {
                    seekBar.setProgress(millisecondsPlayed);
                    setCurrentTimeText(TimeFormatter.format(millisecondsPlayed));
                }
                else
                {
                    // No valid position. Clear the number
                    seekBar.setProgress(millisecondsPlayed);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Lower-cases the activity type and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null uri that differs from the last failed one; while lastBadHtml is
     * null, every non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String newHtml)
    {
        return ((newHtml != null) && !newHtml.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path the service derives from that uri.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio217319_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Names of the classes this activity may treat as parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The static helper decides using this instance and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if no
     * older than maxAgeMillisecs; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.action.LOAD",
                null, Audio217319.this, Audio217319_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217319_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata and opens dialog 2.
     * The task fields are cleared at once, while the dialog work is posted so it runs on the UI
     * thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Closes the "getting track info" progress dialog before the result dialog
                    // opens.
                    removeDialog(3);

                    // Without metadata only the name from the list is shown
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // The platform line separator joins the lines shown in the dialog.
                        String eol = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            // For example, item title "Radio" and song title "Tune" give "Radio",
                            // a blank line, then "Tune".
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();

                        // Any non-zero online value is shown as online.
                        builder.append((metadata.online != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        builder.append(eol);

                        // The listeners resource string takes two arguments, current and unique
                        // listeners, in that order.
                        builder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(eol);

                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(eol);

                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(eol);

                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }

                    // Clear out these strings
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Use the item's own description
                    trackInfoDescription = item.description;

                    // Reset so the new dialog opens at the top instead of at the previous dialog's
                    // scroll offset.
                    trackInfoScrollY = 0;

                    // Set the flag and show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The time and title setters look their view up lazily and do nothing when the layout lacks
     * it, so they can be called before the controls exist.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText changes before the lookup, so the text is remembered even when no title view is
     * present.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Builds the share text: title, then any of artist, album and genre in parentheses, then the
     * uri for streams, all wrapped in the listening_to string. For example, title "Song", artist
     * "A", no album, genre "G" gives "Song (A, G)". An untitled item falls back to its uri with no
     * extras, and a null item gives an empty name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Get the name of the item
        String nowPlayingText;
        if (item != null)
        {
            nowPlayingText = item.title;
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
            {
                // Use the uri instead
                nowPlayingText = (item.uri != null) && (item.uri.length() > 0) ? item.uri : "";
            }
            else
            {
                // A field counts only when it is non-null and non-empty.
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasGenre = (item.genre != null) && (item.genre.length() > 0);
                if (hasArtist || hasAlbum || hasGenre)
                {
                    // We have one or more additional items we could display
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        nowPlayingText += item.artist;

                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + item.album;
                        }
                        if (hasGenre)
                        {
                            nowPlayingText += ", " + item.genre;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlayingText += item.album;

                            if (hasGenre)
                            {
                                nowPlayingText += ", " + item.genre;
                            }
                        }
                        else if (hasGenre)
                        {
                            nowPlayingText += item.genre;
                        }
                    }

                    nowPlayingText += ")";
                }

                // Append the url if the item allows sharing it
                if (item.isStream())
                {
                    // The space is added only when text already precedes the uri.
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        else
        {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Starts a fresh expansion of the track resources. The manager receives a template playlist
     * holding this activity's name, class and saved modes through the static setCurrentPlaylist
     * before the service starts, and answers with PLAYLIST_EXPANDED or ERROR, both of which hide
     * the progress shown here.
     */
    private void refreshPlaylistFromManager()
    {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio217319_PlaylistManager.class);

        // Give the manager the options setup in the current playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio217319/playlist_695426_640283_217319";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShufflePreference();
        builder.repeatMode = getRepeatModePreference();
        builder.className = getClass().getName();
        Audio217319_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids are passed rather than the arrays, so the service reads the resources
        // itself.
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217319_track_files);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217319_track_titles);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217319_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217319_track_types);

        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217319_playlist.json");
        // Makes the manager save the expanded playlist itself, which is why the EXPANDED handler
        // does not save again.
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Expands the refresh action view as a busy indicator; before the menu exists the request is
     * kept in startProgressWhenReady, which onCreateOptionsMenu honours.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, so it must be set
     * before the SAVE intent starts the service.
     */
    private void savePlaylistToManager()
    {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.action.SAVE",
                null, this, Audio217319_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217319_playlist.json");
        Audio217319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writes the first fully visible row, the player state and the current track index to this
     * activity's private preferences; with no fully visible row, index 0 is stored. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Remember where we are in the list
            int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savePosition == RecyclerView.NO_POSITION)
            {
                savePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", savePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist matches ours according to
     * Playlist.isSameAs; service broadcasts and seek bar control hinge on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Creates the list adapter the first time and afterwards only swaps its playlist, then scrolls
     * to the saved list position. The fresh-launch auto-start is also checked here, since the
     * playlist may arrive after the service connection.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217319);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Position saved by savePlaylistState; 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If the refresh flag was on then we either
            // a) had a playlist and need to start playing it
            // or
            // b) didn't have one and shouldn't start playing it yet - just display the default
            if (refreshPending && (playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Play from the beginning if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from a preferences file with a fixed name, defaulting to OFF. valueOf
     * throws IllegalArgumentException for a stored name that is not a constant, so only valid
     * names may be written; setRepeatMode stores mode.name(). The playlist, service and OFF
     * fallbacks run only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePreference()
    {
        Playlist.RepeatMode result = null;

        // Get the mode stored in the settings or the playlist or the service. Don't want to return null.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as the repeat mode, for PLAYLIST_MODE with SEQUENTIAL as the default;
     * setPlaylistMode writes the value.
     */
    private Playlist.ShuffleMode getShufflePreference()
    {
        Playlist.ShuffleMode result = null;

        // Get the mode stored in the settings or the playlist or the service. Don't want to return null.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Cancels any track-info fetch so its callbacks do not open dialogs on a dead activity;
     * unbinding from the service happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
    }

    /**
     * Binds to the audio service once per start cycle and registers the three receivers. They stay
     * registered until onStop, so broadcasts sent while the activity is stopped are not received
     * here.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reflect the player style, in case it changed in our absence
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            // Also skips the bind while an earlier bind from onStart or playTrackAt is still
            // waiting for its connection.
            if (!serviceStartRequested)
            {
                serviceStartRequested = true;
                Intent intent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null)
        {
            // The service-state receiver listens for state, now-playing text, position, track
            // change and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Every playlist manager result is routed to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs with whatever service reference is already set; a later connection calls it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cleanup, unbinds, unregisters every receiver and drops cached views that will be looked up
     * again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // If the activity is going away and we need to save the current playlist then start the service to do that
        if (playlistExpandable)
        {
            if (!Audio217319_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistToManager();
            }
        }

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbinding without a requested binding throws, hence the flag check.
        if (serviceBound || serviceStartRequested)
        {
            // Both flags are cleared so the next onStart binds afresh.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Avoid leaking the now not connected views
        titleView = null;
        seekBar = null;

        // Collapses the busy indicator and clears any deferred request so it does not reappear on
        // return.
        hideRefreshAction();
    }

    /**
     * Looks the seek bar up again on each call and enables it only when the service plays our
     * playlist. It sets range, position, time labels and, when the title view is unset, the title;
     * it restarts the progress updater while playing and syncs the play/pause buttons. The change
     * listener is replaced on every call.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Position and duration are only read once the service has a prepared track
                if (audioService.hasTrack())
                {
                    // The bar's maximum equals the track duration, so positions map straight onto
                    // progress values.
                    seekBar.setMax(audioService.getDuration());

                    // The title view is null after onStop and after playTrackAt nulls it, so the
                    // title is refreshed only then.
                    if (titleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (!fromUser)
                        {
                            // Only interested in user-controlled seeks
                        }
                        else if (audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar arg0)
                    {
                        // Don't need this
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar arg0)
                    {
                        // Not much to do here
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm; pendingActionType carries
     * the list index. Any other code goes to the base class, and the pending pair is always reset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
            	// If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
            	// If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
            	// If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingActionType = -1;
    }

    /**
     * Code 50 marks the return from the write-settings screen, started by
     * requestWriteSettingsPermission. If the setting is now allowed, the saved action continues
     * with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Do what was originally requested
                if ((pendingRequestCode != -1) && (pendingActionType != -1))
                {
                    requestStoragePermission(pendingRequestCode, pendingActionType);
                }
            }
            else
            {
                // Can't do what was wanted because we can't write settings
                pendingRequestCode = -1;
                pendingActionType = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        // Don't show if we don't have something to show
        if ((text != null) && (text.length() > 0))
        {
            if ((toast == null))
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode on our playlist and on the service's, shuffling as needed, repaints
     * the indicator, saves PLAYLIST_MODE and toasts the message when one is given. The menu passes
     * no message, so only the indicator button toasts.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist may be the same object as ours or a separate copy.
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the playlists are different then we have to shuffle each one. Otherwise skip that
                // so we don't pick random songs twice.
                boolean shouldShuffle = (playlist != null) ? !servicePlaylist.isSameAs(playlist) : true;
                if (shouldShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Update the saved preference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS are accent-colored,
     * while OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, then our playlist, repaints the indicator and saves
     * REPEAT_MODE so getRepeatModePreference returns it from then on.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Update the saved preference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button argument; dismissing
     * with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Selects the track, gives our playlist to the service and sends its play action with the
     * index, binding first if needed. The item is read from the adapter, so nothing plays when the
     * adapter lacks the index. recyclerView must already be set, which onCreate does.
     */
    private void playTrackAt(int index)
    {
        // Set their playlist index to the item the user has clicked on
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null)
        {
            // Build an intent and play
            if (audioService != null)
            {
                // Update the service with our playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio217319.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the view makes updateSeekBar refresh the title from the service.
                titleView = null;
                
                // Not bound so bind to it
                if (!serviceBound)
                {
                    serviceStartRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    // It was already bound so let's update the seekbar.
                    // After a bind this is done in serviceConnection.onServiceConnected.
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Shows pause and hides play only when the service is playing our playlist; in every other
     * case play is visible, so exactly one of the pair shows when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android M the system setting needs no grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending action, explains, and on OK opens the system write-settings screen for
     * this package with request code 50; any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int actionType)
    {
        pendingRequestCode = requestCode;
        pendingActionType = actionType;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingActionType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                // Can't change system settings without permission
                pendingRequestCode = -1;
                pendingActionType = -1;
            }
        });
    }

    /**
     * Runs the action at once when storage access is already granted. Otherwise it requests the
     * permission, first through an explanation dialog when the platform asks for one, and
     * onRequestPermissionsResult finishes the action. Both request paths use the same code, since
     * pendingRequestCode equals requestCode here.
     */
    private void requestStoragePermission(int requestCode, int actionType)
    {
        pendingRequestCode = requestCode;
        pendingActionType = actionType;
        if (ContextCompat.checkSelfPermission(
        		this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission if the user agrees
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                            	ActivityCompat.requestPermissions(Audio217319.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingActionType = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingActionType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
            	ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

                // The callback method gets the result of the request.
            }
        }
        else
        {
            // We already have the permission so just go ahead and do what
            // the user wants. In that case the onRequestPermissionsResult callback isn't called.
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtoneOrSound(actionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtoneOrSound(actionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtoneOrSound(actionType, RingtoneManager.TYPE_ALARM);
                    break;
                }
				default:
					break;
            }
            pendingRequestCode = -1;
            pendingActionType = -1;
        }
    }

    /**
     * Defaults to true when no telephony manager is available; a phone type of none means a device
     * without calls, so it has no ringtone to set.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null)
        {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                // Wifi only so there is no ringtone
                result = false;
            }
        }
        return result;
    }

    /**
     * actionType is the playlist index chosen in the context menu. Requires mounted external
     * storage, a playlist, a valid index, a track that is not a live stream and, for ringtones
     * only, telephony; then it starts SetRingtoneService with the item, playlist folder and sound
     * type. Each failure shows a long toast.
     */
    private void setAsRingtoneOrSound(int actionType, int soundType)
    {
        // Write on external storage required
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(actionType) ? playlist.getItem(actionType) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Can't set stream as a ringtone
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Can't set ringtone on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No write on external storage
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager sound type to its label string and throws for anything else; callers
     * in this class pass only the ringtone, notification and alarm types.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeLabel;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track and state. A service holding different tracks keeps its playlist and returns early.
     * Otherwise the current track is found by the service index, then item match, then uri. For
     * example, a service on index 3 whose item matches its current item makes 3 the new current
     * index.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // The receivers assign newPlaylist to the playlist field before calling, so this
                // compares the service's playlist with the new one.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // Different tracks, so the service keeps its own playlist
                        return;
                    }

                    // Keep the service's current track if it can be found in the new playlist
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // -1, or a playlist entry that is not the item actually playing, means the
                    // index cannot be trusted and a search follows.
                    if ((serviceIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(curItem);
                            if (serviceIndex == -1)
                            {
                                // Still no - just use the uri
                                serviceIndex = newPlaylist.indexOfUrl(curItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // A failed search leaves -1, which is not valid, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Keep the player state of the service
                newPlaylist.playerState = audioService.getState();
            }

            // Also runs when the service had no playlist, giving it the new one outright.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays our playlist.
     * Stopped, Preparing and Playing stop the blinker and keep the time visible; Paused starts it;
     * every state change repaints the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // We want to ignore service status events that don't apply to the current queue
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlayerState name, so
                    // the service must always send one.
                    AudioService.PlayerState stateToSet = AudioService.PlayerState.valueOf(stateName);
                    switch (stateToSet)
                    {
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Don't show 'No track' after playback ends
                            String headerText = statusText;
                            // Without a remembered status there is nothing to clear.
                            if ((headerText != null))
                            {
                                if (!headerText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitleText("");
                                }
                            }

                            break;
                        }
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Update the time
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing:
                        {
                            // updateSeekBar also restarts the progress updater, which stops by
                            // itself whenever playback is not running.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            // Start the blinker
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Without a seek bar the time label is also left unchanged.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows the no_track string.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Clear the text after playback ends
                        nowPlayingText = "";
                    }

                    setTrackTitleText(nowPlayingText);
                }
                else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do for a track change
                }
                else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action))
                {
                    // Show the error string to the user.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title in place.
                    if (errorMsg != null)
                    {
                        setTrackTitleText(errorMsg);
                    }
                }
            }

    	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Acknowledges the ringtone service's success and error broadcasts without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // There is nothing to do here for this one
            }
            else if ("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here either
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new playlist with the
     * saved modes, reconcile it with the service and rebuild the list; NOT_LOADED triggers an
     * expansion from resources; ERROR with ERROR_EXPANDING hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service gets the new playlist when it has none or the same tracks
                boolean sameAsService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

                // The saved preferences override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                Playlist.ShuffleMode playlistMode = getShufflePreference();

                // The manager has given us the playlist
                Playlist newPlaylist = Audio217319_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylistToService(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShufflePreference());
                    updateRepeatIndicator(getRepeatModePreference());

                    // Saves the loaded playlist back through the manager with the modes just
                    // applied.
                    savePlaylistToManager();

                    // sameAsService can be true only with a non-null service, so audioService is
                    // safe to use here.
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If we are paused, start the blinker
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so the track resources are expanded from scratch.
                refreshPlaylistFromManager();
            }
            else if ("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for a loaded playlist, taken before the field changes.
                boolean sameAsService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                Playlist.ShuffleMode playlistMode = getShufflePreference();

                // The manager has given us the playlist
                Playlist newPlaylist = Audio217319_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylistToService(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShufflePreference());
                    updateRepeatIndicator(getRepeatModePreference());

                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hide the progress indicator
                hideRefreshAction();
            }
            else if ("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // There is nothing to do here for this one
            }
            else if ("com.mivorio.dev640283.app695426.Audio217319.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                // ERROR_EXPANDING changes anything.
                String errorStatusString = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
                if (errorStatusString != null)
                {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            // Hide the progress indicator
                            hideRefreshAction();
                            break;
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the row's menu entries, using the list index as each item id and the group id as the
     * action, which onContextItemSelected decodes. An index the playlist does not hold adds
     * nothing; the track-info entry needs an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int contextID)
    {
        if ((playlist == null) || !playlist.isValidIndex(contextID))
        {
            return;
        }
        AudioItem item = playlist.getItem(contextID);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, contextID, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled)
        {
            if (hasTelephony())
            {
                menu.add(1, contextID, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled)
        {
            menu.add(2, contextID, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled)
        {
            menu.add(3, contextID, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, contextID, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the list index from the item id and the action from the group id; an item id of -1
     * or an unknown group goes to the base class. Handled groups return true even when their
     * action does nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int listPosition = item.getItemId();
        if (listPosition != -1)
        {
            // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info,
            // 11-13 cache add/download/cancel, 14-15 play, 16 pause, 17 stop, 18 seek to start, 19 delete from cache
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // The order is write-settings grant, then storage permission, then the
                        // ringtone service; each step continues in its callback.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, listPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, listPosition);
                        }
                    }
                    return true;
                }
                case 2:
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, listPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, listPosition);
                        }
                    }
                    return true;
                }
                case 3:
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, listPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, listPosition);
                        }
                    }
                    return true;
                }
                case 6:
                {
                    // Get the details if we can find them
                    if (playlist != null)
                    {
                        final AudioItem thisTrackItem = playlist.getItem(listPosition);
                        if (thisTrackItem != null)
                        {
                            thisTrackItem.type.isLiveStream();

                        	// The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        	// this field every time the dialog is shown.
                        	gettingTrackItem = thisTrackItem;
                            showDialog(3);
                        }
                    }

                    return true;
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem nowPlayingItem = playlist.getItem(listPosition);
                            if (nowPlayingItem != null)
                            {
                                // The share text comes from the chosen row's item, not from what
                                // the service is playing.
                                String nowPlayingText = buildNowPlayingText(nowPlayingItem);

                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 14:
                case 15:
                {
                    // Play and play-from-list entries both start the chosen row through
                    // playTrackAt.
                    playTrackAt(listPosition);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }
                case 16:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause is sent only when the chosen row is the service's current track in
                        // our playlist.
                        boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
                        if (isPlayingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, Audio217319.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 17:
                {
                    // Only the current track can be stopped
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
                        if (isPlayingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, Audio217319.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 18:
                {
                    // The current track is sought to the start; for other tracks only the stored position is reset
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
                        if (isPlayingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                // The stored cache position for this track is reset to zero as
                                // well, so a later start does not resume mid-track.
                                audioCacheService.setProgress(playlist.getUrl(listPosition), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(listPosition), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }
                case 11:
                {
                    // Cases 11 and 12 differ only in the last startDownload argument and the
                    // AUTOPLAY extra: true here, false in case 12; the intent fallback is used
                    // when the cache service is not bound.
                    AudioItem thisTrackItem = (playlist != null) ? playlist.getItem(listPosition) : null;
                    if (thisTrackItem != null)
                    {
                        // Only downloadable items that are not live streams are queued.
                        if (thisTrackItem.isDownloadable() && !thisTrackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(thisTrackItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", thisTrackItem.uri);
                                intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    return true;
                }
                case 12:
                {
                    AudioItem thisTrackItem = (playlist != null) ? playlist.getItem(listPosition) : null;
                    if (thisTrackItem != null)
                    {
                        if (thisTrackItem.isDownloadable() && !thisTrackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(thisTrackItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", thisTrackItem.uri);
                                intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }
                case 13:
                {
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (audioCacheService != null)
                    {
                        AudioItem thisTrackItem = (playlist != null) ? playlist.getItem(listPosition) : null;
                        if (thisTrackItem != null)
                        {
                            audioCacheService.cancelDownload(thisTrackItem.uri);
                        }
                    }

                    return true;
                }
                case 19:
                {
                    AudioItem thisTrackItem = (playlist != null) ? playlist.getItem(listPosition) : null;
                    if (thisTrackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Without a bound cache service the delete is sent to
                            // AudioCacheService as an intent instead.
                            audioCacheService.deleteCachedFile(thisTrackItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", thisTrackItem.uri);
                            startService(intent);
                        }
                    }

                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onTrackClick(final int i)
    {
        // Negative positions from the adapter are ignored.
        if (i >= 0)
        {
            playTrackAt(i);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Inflates the controls, wires clicks, sets up the list, restores saved state and then obtains
     * the playlist either from the manager or straight from the resources; the service bind itself
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217319_activity_title);
        // Setup click listeners
        {
            ViewStub defaultMusicControls = (ViewStub)findViewById(R.id.music_controls);
            if (defaultMusicControls != null)
            {
                // With NO_ID the inflated controls keep their own ids, so the lookups below find
                // them.
                defaultMusicControls.setLayoutResource(R.layout.music_controls);
                defaultMusicControls.setInflatedId(View.NO_ID);
                if (defaultMusicControls.inflate() == null)
                {
                    defaultMusicControls.setVisibility(View.GONE);
                }
            }

            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setOnClickListener(this);
            }

            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            if (prevButton != null)
            {
                prevButton.setOnClickListener(this);
            }

            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            if (nextButton != null)
            {
                nextButton.setOnClickListener(this);
            }

            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null)
            {
                shuffleButton.setOnClickListener(this);
            }

            ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if (repeatButton != null)
            {
                repeatButton.setOnClickListener(this);
            }
        }

        // Used without a null check, so the layout must contain the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = ColorResolver.resolve(this);
        }

        boolean needsListUpdate = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info shown or still being fetched
            needsListUpdate = (gettingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A saved bundle means recreation, so only a fresh launch may auto-start playback.
        refreshPending = savedInstanceState == null;

        // A manager already loading or expanding will broadcast its result, so no second request
        // is started.
        if (!Audio217319_PlaylistManager.isLoadingOrExpanding(Audio217319.this))
        {
            playlistExpandable = Playlist.isExpandable(Audio217319.this,
                    R.array.Audio217319_track_types, R.array.Audio217319_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist; it may be up to a day old unless track info is being shown
                startPlaylistLoad(showingTrackInfo || needsListUpdate ? 0L : 86400000L);
                needRefreshAction = true;
            }
            else
            {
                // Create the playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio217319/playlist_695426_640283_217319";
                builder = builder.addTracks(Audio217319.this, R.array.Audio217319_track_files, R.array.Audio217319_track_titles,
                        R.array.Audio217319_track_descriptions, R.array.Audio217319_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShufflePreference();
                builder.repeatMode = getRepeatModePreference();
                builder.className = getClass().getName();
                playlist = builder.build();

                setupRecyclerAdapter();
            }
        }
        else
        {
            // It was loading or expanding when the activity was recreated. Only
            // decide whether the playlist is expandable for a fresh activity.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(Audio217319.this,
                        R.array.Audio217319_track_types, R.array.Audio217319_track_files);
                // The refresh menu item exists only for an expandable playlist.
                needRefreshAction = playlistExpandable;
            }

            // Show the progress if it's expanding
            if (Audio217319_PlaylistManager.isExpanding(Audio217319.this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdManager.attach(this, layout);
        }

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Saves the track-info state, fetch target, failed uri, status text and menu flags read back
     * in onCreate. The scroll offset is saved only while the info dialog is showing, so otherwise
     * the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (gettingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollable = trackInfoView.findViewById(R.id.scrollview);
            if (scrollable != null)
            {
                trackInfoScrollY = scrollable.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * For an expandable playlist, re-expands if the manager last finished an expansion and reloads
     * if it last saved; any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio217319_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylistFromManager();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Accepts a saved playlist up to the same age limit onCreate uses for a fresh
                // launch.
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Remember where we are in the list
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // We're retaining this object instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while
     * fetching; other ids go to the base class. Managed dialogs are created once and reused, so
     * their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Create the track info dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        // Clearing the flag stops a recreated activity from reopening the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);

                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // When cancelled we cancel the loading and
                        // make sure the dialog isn't displayed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, shows each optional section only when its text is non-empty. For dialog 3,
     * starts the fetch matching the track type: live streams use RemoteTrackInfoTask, assets read
     * a file descriptor through AssetInfoTask, and anything else uses RemoteMetadataTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // After recreation the dialog may be re-shown while the flag is false; the views
                // are then left untouched.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            {
                                titleText.setText(trackInfoTitle);
                            }
                            else
                            {
                                // An empty title shows the placeholder string instead.
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View headingView;
                        View lineView;
                        TextView valueTextView;

                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setText(trackInfoArtist);
                                valueTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setText(trackInfoAlbum);
                                valueTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setText(trackInfoYear);
                                valueTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setText(trackInfoShoutcast);
                                valueTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setText(trackInfoDescription);
                                valueTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll is applied after layout; the offset is
                                    // restored only when a description is shown.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            // Restore the scroll position once the view is laid out
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueTextView != null)
                            {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3:
            {
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        // If we have already tried this url without success then don't retry
                        if (isDifferentFromLastHtml(trackItem.uri))
                        {
                            gettingTrackItem = trackItem;

                            // A failed fetch marks the uri as failed before the dialog is shown, so
                            // reopening track info for it doesn't query again.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ExpandListener()
                            {
                                @Override
                                public void onError(final String url, final int code)
                                {
                                    // Remember the failed url so it isn't queried again
                                    lastBadHtml = trackItem.uri;
                                }

                                @Override
                                public void onResult(final TrackMetadata info)
                                {
                                    showTrackInfo(trackItem, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                        else
                        {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = trackItem;

                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // Clears the fetch state before handing the tags to
                                // Audio217319_TrackTagsListener.
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                trackInfoScrollY = 0;
                                new Audio217319_TrackTagsListener(Audio217319.this, trackItem).onTrackInfo(info);
                            }
                        };
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String inAssetURL = trackItem.uri;
                                // For example, folder "music" and uri "a.mp3" give "music/a.mp3";
                                // a null or empty folder uses "a.mp3" as is.
                                String assetPlaylistPath = playlist != null ? playlist.folder : null;
                                String assetPath = (assetPlaylistPath != null) && !"".equals(assetPlaylistPath)
                                        ? assetPlaylistPath + "/" + inAssetURL : inAssetURL;
                                task.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException ioex)
                            {
                                // A missing asset still yields a dialog with the list title and
                                // description.
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                // Show a TrackInfo dialog without any real information
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);

                                            trackInfoTitle = trackItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";

                                            trackInfoDescription = trackItem.description;

                                            trackInfoScrollY = 0;

                                            // Set the flag and show the dialog
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                }
                else
                {
                    // No fetch target, as after a recreation where the fetch had finished, so the
                    // progress dialog is removed instead.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                // Remove the GetTrackInfo dialog
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * A toolbar color of -1 keeps the current controls background while still re-deriving the
     * tints.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    /**
     * Takes the accent from the argument, or from the toolbar theme's foreground when it is -1,
     * keeping the previous accent if the theme attribute resolves to 0. The inactive tint is the
     * theme's secondary color for that accent; both are then applied to the controls, time labels
     * and indicators.
     */
    private void applyToolbarColors(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int themeCode = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeCode != 0)
            {
            	accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeCode));
            }
        }
        else
        {
        	accentColor = toolbarTextColor;
        }
        toolbarTint = accentColor;

        int themeCode = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeCode != 0)
        {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeCode), accentColor);
        }

        {
            ImageView imageButton = (ImageView)findViewById(R.id.play);
            if (imageButton != null)
            {
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            imageButton = (ImageView)findViewById(R.id.pause);
            if (imageButton != null)
            {
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView = (TextView)findViewById(R.id.track_title);
            if (textView != null)
            {
                textView.setTextColor(accentColor);
            }

            textView = (TextView)findViewById(R.id.time_current);
            if (textView != null)
            {
                textView.setTextColor(accentColor);
            }
        }

        {
            ImageView imageView = (ImageView)findViewById(R.id.prev);
            if (imageView != null)
            {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView)findViewById(R.id.next);
            if (imageView != null)
            {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView)findViewById(R.id.indicator_shuffle);
            if (imageView != null)
            {
                imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView)findViewById(R.id.indicator_repeat);
            if (imageView != null)
            {
                imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView = (TextView)findViewById(R.id.time_total);
            if (textView != null)
            {
                textView.setTextColor(accentColor);
            }
        }
    }

    /**
     * Keeps the share item as a toolbar action only when shareOnToolbar is set and keeps the
     * refresh item only when needRefreshAction is set, starting any deferred busy indicator now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnToolbar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload receives the inflater and menu to finish the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (modeMenuItem != null)
        {
            subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int modeItemId;
                switch (getShufflePreference())
                {
                    case SEQUENTIAL:
                    {
                        modeItemId = R.id.shuffle_mode_off;
                        break;
                    }
                    default:
                    {
                        modeItemId = R.id.shuffle_mode_on;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(modeItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null)
        {
            subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                int modeItemId;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(modeItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu commands. The shuffle items report unhandled, so the base class also sees
     * them after the mode changes. Repeat items need a playlist, and share and refresh build their
     * text or start an expansion here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry shows only a toast.
                Toast.makeText(Audio217319.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio217319.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.share:
            {
                String shareString = "";
                // Share text priority: the service's now-playing text plus the stream uri, then
                // the playlist's current item, then the fallback label from themeColor.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null)
                    {
                        // The no_track placeholder is not shared as a title.
                        if ((trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        {
                            shareString = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isStream())
                        {
                            if (shareString.length() > 0)
                            {
                                shareString += " ";
                            }
                            shareString += currentItem.uri;
                        }
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem curItem = playlist.getCurrentItem();

                        shareString = buildNowPlayingText(curItem);
                    }
                }

                if (shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(intent);

                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first so the rebuilt list can scroll back to it.
                savePlaylistState();

                refreshPlaylistFromManager();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
            {
                handled = false;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Gives the base activity the layout this screen uses.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control buttons. Play sends the playlist's current index, or 0 with no playlist.
     * Prev and next command the service only while it plays our playlist; otherwise they move our
     * playlist's index and repaint the rows without playing. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(final View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                // Start playing the current playlist
                if (audioService != null)
                {
                    // Our playlist replaces the service's before the play action, so the index
                    // refers to our list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            Audio217319.this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio217319.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio217319.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            Audio217319.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Only the highlighted row moves; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio217319.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                if (getShufflePreference() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
            		default:
            			break;
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread: clears the complete flag
     * on missing files, retries queued downloads, marks stale playing entries stopped and records
     * the current track's state. The Boolean result says whether rows changed, and onPostExecute
     * repaints the list unless cancelled.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        Audio217319 activity;

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            boolean needsUpdate;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Completed entries are only kept when caching is on and the file still exists
                boolean cacheEnabled = CacheSettings.isDeleteUnusedEnabled();

                // Queued items are downloaded again when this is on
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Use the best match for the current item
                    boolean serviceIsCurrent = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // Every use of thisIsCurrent is paired with serviceIsCurrent, so the
                    // placeholder from AudioItem.empty() never marks a row as current.
                    AudioItem curItem = serviceIsCurrent ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    needsUpdate = false;
                    // The loop checks for cancellation before each item, so cancelling in onStop
                    // ends the pass early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // isSameAs is used instead of identity because the service may hold its
                            // own item objects.
                            boolean thisIsCurrent = item.isSameAs(curItem);

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem download = activity.audioCacheService.getItem(uri);
                                // For example, with the delete-unused setting off, a completed
                                // entry is marked incomplete even if its file exists.
                                if (download.complete && !(cacheEnabled && activity.isCachedFilePresent(uri)))
                                {
                                    activity.audioCacheService.setComplete(uri, false);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheItemState cacheState = download.state;
                                if (downloadQueued && (cacheState == CacheItem.CacheItemState.QUEUED))
                                {
                                    // Try queued downloads again
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheItemState.PLAYING) ||
                                        (cacheState == CacheItem.CacheItemState.STREAMING))
                                {
                                    // Set an item as stopped, unless it is the current one
                                    if (!serviceIsCurrent || !thisIsCurrent)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // Update the status of the current item
                            if (serviceIsCurrent && thisIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        needsUpdate = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        needsUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Only make sure no missing files are marked as complete
                    int itemCount = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(cacheEnabled && activity.isCachedFilePresent(uri)))
                            {
                                activity.audioCacheService.setComplete(uri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            else
            {
                needsUpdate = false;
            }
            // Boxed because the task is untyped; onPostExecute casts it back.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled()
        {
            // Don't need to do anything here
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsUpdate = (Boolean)result;
            // A cancelled task does not touch the list, even if it finished its pass.
            if (!isCancelled())
            {
                if (needsUpdate)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
