/*
 * Runs one audio playlist screen: a list of tracks with play, pause, previous, next, shuffle,
 * repeat and a seek bar, all driven through a bound AudioService and an optional bound
 * AudioCacheService. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded or expanded by the Audio217303_PlaylistManager service, which reports back by
 * broadcast to PlaylistManagerReceiver; the result is handed to the player through
 * updateServicePlaylist and shown through refreshList. Player broadcasts reach
 * AudioServiceReceiver, and progressUpdater polls the position once a second while playing.
 * onStart binds the player and registers the receivers, and onStop undoes both and saves the
 * playlist. Shuffle and repeat modes live in SharedPreferences, and the context menu reaches track
 * info dialogs, cache actions and a permission-gated ringtone flow.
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

public class Audio217303 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Static, so one helper is shared by every instance of this activity; here it is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Dialog ids for the managed dialog API: showDialog creates a dialog through onCreateDialog,
	 * fills it through onPrepareDialog each time it is shown, and removeDialog discards it so the
	 * next show builds a fresh one.
	 */
	private static final int DIALOG_TRACK_INFORMATION = 2;
	private static final int DIALOG_GETTING_TRACK_INFORMATION = 3;

	/**
	 * Context-menu action ids, stored as the group id of each menu item while the track position
	 * is the item id. The first three values are also passed as permission request codes, so
	 * onRequestPermissionsResult switches on the same constants.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE_TRACK = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_MAKE_AVAILABLE_OFFLINE = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_STOP_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_PAUSED = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_MARK_NOT_PLAYED = 18;
	private static final int MENU_DELETE_OFFLINE_FILE = 19;

	/**
	 * Request code for the system write-settings screen, handled in onActivityResult; it must not
	 * collide with the 1 to 3 permission request codes above.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private int toolbarColor;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * The ringtone action and track position waiting on a permission or settings round trip, each
	 * -1 when nothing is pending. They are set before any prompt and reset after every result,
	 * cancel or completed action.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	int themeColor = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * The player service instance taken from the binder in playerConnection; it is kept after
	 * disconnect and dropped in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is true from the bindService call until onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set when cacheConnection connects; the cache menu actions call it directly when present and
	 * fall back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheRequest cacheRequest;
	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The list this screen shows. When the service already holds an equal list, the service's
	 * instance replaces this one so both sides share the current index and player state.
	 */
	private Playlist playlist;

	/**
	 * Whether the track list comes from the playlist manager rather than directly from resources;
	 * it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private int rotationValue = -1;

    /**
     * Track info dialog state. These fields are written to the saved state bundle and read back in
     * onCreate, so the dialog and its scroll position survive recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog is up or about to
     * start a task.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Uri of the last live stream whose metadata request failed, so hasNewHtml can skip asking it
     * again. Volatile makes a write from a task callback visible to other threads.
     */
    volatile String lastBadHtml;

	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it once the menu item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Gates for the ringtone, notification, alarm and share context-menu entries and their
	 * handlers; all start false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareOnActionBar = false;

	/**
	 * True only after a fresh creation. Whichever of refreshList or the player connection first
	 * sees both a playlist and a service starts playback at track 0 under the rules there, then
	 * clears it, so this happens at most once.
	 */
	private boolean pendingListRefresh;

	/**
	 * Toggled by blinkTimer to flash the current time while paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during construction, so it posts to the looper of the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Initial control colors, replaced by applyThemeColors before the first indicator update.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Refreshes the seek bar and time text from the service position, then reposts itself after
	 * 1000 ms only while the service reports playing. Once playback stops the chain ends until
	 * updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Connects the activity to the player: takes the service from the binder, refreshes the seek
	 * bar and, once a local playlist exists, reconciles it with the service's list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A paused player at bind time starts the time display blinking, matching what the
			// Paused broadcast would do.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list receives this screen's list without autoplay, so binding
				// alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Example: fresh start, service stopped, so playTrackAt(0) runs. Service paused on
				// another list also restarts at 0, while paused on this list it stays paused.
				if (pendingListRefresh) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
						playTrackAt(0);
					}
					pendingListRefresh = false;
				}
			}

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the player connection.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Each screen selects its own cache data file on the shared cache service.
			audioCacheService.selectCacheFile("Audio217303_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

    /**
     * Each tick flips the current-time view between visible and invisible. Every state that stops
     * it also sets the view visible again, so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

	/**
	 * Mirrors player broadcasts into the controls. Everything is dropped unless the service is
	 * playing this screen's own list, so a different list in the service never alters this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
                intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a missing or unknown state name, so the service must
				// send an exact PlayerState name.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateExtra);
				switch (newState) {
					case Stopped:
						// The seek bar is looked up again here because onStop sets the field to
						// null.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updateControlsVisibility(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop except when it already shows the no_track
						// message, which stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
					// Preparing shows the now-playing text and the pause button, stops any
					// blinking and resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updateControlsVisibility(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updateControlsVisibility(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					case Playing:
						// updateSeekBar reads the new duration and restarts progressUpdater, which
						// had stopped when playback paused or stopped.
						updateSeekBar();
						updateControlsVisibility(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
				}
                // All rows are rebound so the list reflects the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service sends the position directly, so the seek bar follows even
                    // without the one-second poll.
                    int newPosition = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text on a stopped player is blanked
                // unless the title already shows no_track, in line with the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
                // Errors replace the title text and stay there until the next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
                    setTitleText(errorMessage);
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
     * Colors the music controls. With -1 the primary color is the foreground of the toolbar theme;
     * otherwise the given color is used. The secondary color starts equal to primary and is
     * derived from it when the toolbar theme resolves. Playback buttons, title and times get
     * primary; shuffle and repeat get secondary, which marks their off state until the indicator
     * updates recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else primaryColor = color;
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

	/**
	 * Yields "audio_event" by lower-casing the prefix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int imageColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(imageColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
	}
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * False while the service is unbound or no playlist is loaded yet; every control that acts on
	 * the service's current track checks this first.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217303_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id from its own root instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

		// Every control button uses this activity as its listener, and onClick tells them apart by
		// view id.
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

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the RecyclerView itself when only adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

		// use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the share fallback later turns it into a label.
		if (themeColor == -1) {
			themeColor = ColorResolver.resolve(this);
		}

		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing track info, so the playlist load below uses a max
            // age of 0 in either case.
            wasShowingTrackInfo = (pendingTrackInfoItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may auto-play track 0; a recreation after rotation must not restart
		// playback.
		pendingListRefresh = (savedInstanceState == null);

		// If the manager is not loading or expanding a playlist, an expandable one is loaded from
		// the stored file asynchronously and arrives through PlaylistManagerReceiver. A fixed one
		// is built here from the resource arrays.
		if (!Audio217303_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217303_track_types, R.array.Audio217303_track_files);
            if (playlistExpandable) {
				needRefreshAction = true;
				// Example: normal start passes 86400000 ms (24 hours) as the max age; restoring
				// with the info dialog open or loading passes 0. The list arrives later through
				// PlaylistManagerReceiver.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
			else {
                // Fixed lists are built from four parallel resource arrays and take their shuffle
                // and repeat modes from the stored preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio217303/playlist_695426_640283_217303";
				Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio217303_track_files,
					R.array.Audio217303_track_titles, R.array.Audio217303_track_descriptions, R.array.Audio217303_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
            }
		}
		else {
			// If the manager is already busy, a fresh start recomputes whether it expands,
			// while a recreation keeps the saved flags.
			if (savedInstanceState == null) {
				// Assigns both flags the same result, so the refresh item is kept exactly when the
				// list expands.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217303_track_types, R.array.Audio217303_track_files);
			}
			// Restarts the refresh spinner for an expansion still running from before.
			if (Audio217303_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is stored when the display is available; it stays -1 otherwise.
            rotationValue = display.getRotation();
        }

		// Colors from the theme until onToolbarSwatchReady supplies an image color.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running info fetch so its callback cannot show a dialog on a destroyed
		// activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
            // The info view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFORMATION: {

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or cancel clears showingTrackInfo so the dialog is not
                            // shown again after recreation.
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
			}
			// Indeterminate progress dialog shown while track info loads; the fetch itself starts
			// in onPrepareDialog.
			case DIALOG_GETTING_TRACK_INFORMATION: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancelling stops the fetch, forgets the item and removes the dialog so a
						// later request builds it fresh.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

        return dialog;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFORMATION: {
				// Nothing is filled once the dialog has been closed or the view was never created.
				if (!showingTrackInfo || trackInfoView == null) break;
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or null title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else titleView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descView != null) {
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the new text has height
							// and the saved offset can apply.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Preparing the progress dialog is what starts the fetch, so each showDialog of it
			// with a pending item launches exactly one task.
			case DIALOG_GETTING_TRACK_INFORMATION: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams ask for remote stream metadata unless this uri failed last
                    // time, in which case empty metadata goes straight to showTrackInfo.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            RemoteTrackInfoTask.ExpandListener listener = new RemoteTrackInfoTask.ExpandListener() {
                                @Override
                                public void onResult(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failed uri is remembered, so the next request for it
                                    // skips the network call.
                                    lastBadHtml = item.uri;
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        // Files and remote tracks report through TrackInfoListener, which clears
                        // the fetch state and resets the scroll before TrackInfoReceiver takes
                        // over.
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                trackInfoScrollY = 0;
                                new TrackInfoReceiver(Audio217303.this, item).onTrackInfo(info);
                            }
                        };
                        // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null
                        // or empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch, so the dialog removes itself on
                    // the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
                            }
                        });
                    }
                }
				break;
			}
		}
	}

    /**
     * True for a non-null uri unless it equals the last failed one; with no recorded failure every
     * non-null uri passes.
     */
    private boolean hasNewHtml(String title) {
        return (title != null && (lastBadHtml == null || !title.equals(lastBadHtml)));
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and player state each time the screen leaves the foreground.
		savePreferences();

		retainingInstance = false;
	}

	/**
	 * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. The playlist, then
	 * service, then OFF fallback runs only when the preferences object is null; an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies a repeat mode everywhere it is held: service, local playlist, indicator and
	 * preferences, then shows the optional message. commit writes the preference synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in primary,
     * ALL_TRACKS the plain icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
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
	 * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Sets the shuffle mode on the local and the service lists and reshuffles when switching on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

        Playlist servicePlaylist;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        else servicePlaylist = null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when it is not the same as the local one, so a
                // shared list just shuffled above is not shuffled a second time.
                boolean canShuffle = (playlist == null || !servicePlaylist.isSameAs(playlist));
                if (canShuffle) {
                    servicePlaylist.shuffle();
                }
			}
		}

        updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current icon and colors it primary; SEQUENTIAL and any other value
            // reset to the shuffle icon in secondary.
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio. Each failure shows a toast naming the sound type; success hands
	 * item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int trackPosition, int ringtoneType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
		else {
            if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Puts the playlist in the manager's static slot before starting the save, so the service
	 * reads it when the intent is handled.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.action.SAVE", null,
			this, Audio217303_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217303_playlist.json");
		Audio217303_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays. An empty builder list with
	 * this screen's name, source, modes and class goes into the static slot first, the array ids
	 * travel as extras, the manager is told to save afterwards, and the refresh spinner starts.
	 * The result returns as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio217303_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio217303/playlist_695426_640283_217303";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
		Audio217303_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217303_track_files);
		playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217303_track_titles);
		playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217303_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217303_track_types);
		playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217303_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		showRefreshAction();
	}

	private void savePreferences() {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;

		if (layoutManager != null) {
			// With no fully visible row the saved index becomes 0; refreshList scrolls back to
			// this index.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) firstVisibleIndex = 0;
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						// Player state and current index are stored only when a playlist exists.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isVoiceCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as voice capable; only PHONE_TYPE_NONE excludes
		// ringtone setting.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
        return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists reload on restart: an EXPANDED status expands again, a SAVED
		// status loads the file with a 24-hour max age, other statuses do nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio217303_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// The connection is made asynchronously; playerConnection finishes the setup when the
		// service is ready.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerIntent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this,
				AudioService.class);
			playerIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls from whatever service is already bound; before the first
		// connection this only disables the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio217303_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds while binding too, since bindService was already called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		// Cleared views are looked up again on next use; a null titleView also lets updateSeekBar
		// refill the title.
		titleView = null;
		seekBar = null;

		// Collapses the refresh spinner, which onCreate or onStart shows again if the manager is
		// still expanding.
		hideRefreshAction();
    }

	@Override
	protected void onResume() {
		super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change; onPause resets it.
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // field keeps its last value and is not written.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        {
            MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenu != null) {
                SubMenu submenu = shuffleMenu.getSubMenu();
                if (submenu != null) {
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    MenuItem shuffleOption = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (shuffleOption != null) {
                        shuffleOption.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
            if (repeatMenu != null) {
                SubMenu submenu = repeatMenu.getSubMenu();
                if (submenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int resId;
                    switch (repeatMode) {
                        default:
                        case OFF:
                            resId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            resId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            resId = R.id.repeat_mode_all;
                            break;
                    }
                    MenuItem repeatOption = submenu.findItem(resId);
                    if (repeatOption != null) {
                        repeatOption.setChecked(true);
                    }
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else {
            menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now that the refresh item is
			// known.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a loaded playlist; without one the item passes
				// to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.shuffle_mode_off:
                // Shuffle choices leave consumed false, so the item also reaches super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.refresh: {
				// Saves the list position first, since the expanded list replaces the adapter
				// contents.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;

			case R.id.share: {
				// The share text is the now-playing title with a stream's uri appended, else the
				// playlist's current item through describeItem, else the listening_to string built
				// from the theme color label.
				String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isStream()) {
                        if (message.length() > 0) message += " ";
                        message += track.uri;
                    }
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
				}
				Intent sharedIntent = new Intent(Intent.ACTION_SEND);
                sharedIntent.setType("text/plain");
				sharedIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sharedIntent);
				consumed = true;
				break;
			}
        }
		return (consumed || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu stores the track position as the item id and the action as the group id
		// (see onCreateItemContextMenu), so the position comes from getItemId and the switch below is on
		// getGroupId.
		int position = item.getItemId();
		// An item id of -1 carries no track position, so it goes to super.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case MENU_SET_RINGTONE:
				// Ringtone, notification and alarm run the same chain: the write-settings grant
				// first, then the storage permission, then setAsRingtoneOrSound.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						ensureStorageThenSetRingtone(MENU_SET_RINGTONE, position);
					else requestWriteSettingsPermission(MENU_SET_RINGTONE, position);
				}
				break;

			case MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings())
						ensureStorageThenSetRingtone(MENU_SET_NOTIFICATION, position);
					else requestWriteSettingsPermission(MENU_SET_NOTIFICATION, position);
				}
				break;

			case MENU_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings())
						ensureStorageThenSetRingtone(MENU_SET_ALARM, position);
					else requestWriteSettingsPermission(MENU_SET_ALARM, position);
				}
				break;

			case MENU_SHARE_TRACK:
				if (shareEnabled) {
					Intent sendIntent = null;
                    if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String message = describeItem(item2);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) startActivity(sendIntent);
				}
				break;

			case MENU_TRACK_INFO: {
                if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
                        // Only the playlist row is needed; onPrepareDialog decides between the
                        // stream and file paths.
                        item2.type.isLiveStream();
						pendingTrackInfoItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFORMATION);
					}
				}
				break;
            }

			case MENU_PLAY:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_PLAY_PAUSED:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_PAUSE:
				// Pause and stop act only when the row is the service's current track in this same
				// list; autoplay is turned off first.
				if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_STOP:
				if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// For the playing row the service seeks to 0 and the cached progress is reset; for any
			// other row only the cached progress is reset. The list redraws only when something
			// changed.
			case MENU_MARK_NOT_PLAYED: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case MENU_MAKE_AVAILABLE_OFFLINE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Only downloadable, non-live items. The bound service gets a direct call;
					// otherwise AudioCacheService is started with the uri and AUTOPLAY true,
					// matching the true third argument of the direct call.
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item2.uri, false, true);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case MENU_DELETE_OFFLINE_FILE: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
						// Deletes through the bound cache service, or through a DELETE intent when
						// not bound.
						if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
						}
						else {
                            Intent cacheIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", item2.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
            }

			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Same as making available offline but with autoplay false in both paths.
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item2.uri, false, false);
						}
						else {
                            Intent cacheIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case MENU_STOP_DOWNLOAD:
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;

            default:
                return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its feature flag or a guard stopped it from
		// acting.
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Hands the whole list to the service and plays from the playlist's current index, or 0
		// without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playerIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				playerIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
				startService(playerIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// With the service on this list, previous and next go through the service; otherwise
			// only the local cursor moves and the list redraws, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Flips between SEQUENTIAL and SHUFFLE and confirms with a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
			// step.
			switch (getRepeatMode()) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Re-finds the seek bar each time and enables it only when the service plays this list. With a
	 * track it sets max to the duration, shows position and duration (0:00 when either is -1),
	 * fills the title when titleView is null, and starts progressUpdater while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTimeText(TimeFormatter.format(duration));
				else
					setTotalTimeText("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else seekBar.setProgress(0);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this screen's own list; programmatic
					// updates from the poller do not loop back into seekTo.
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

			updateControlsVisibility(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
		}
	}

	private void updateControlsVisibility(boolean playing) {
		// Pause shows only while playing this screen's list; in every other case the play button
		// shows.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String text) {
		// Looked up lazily, because onCreate may run before the controls stub is inflated and
		// onStop clears some view fields.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void showRefreshAction() {
		// With the menu item present the spinner starts now; otherwise the request is kept in
		// startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void setTitleText(String title) {
		// The text is kept in statusText even when the view is missing, so it is saved and
		// restored with the instance state.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

    /**
     * Asks the manager to load the stored playlist file no older than maxAgeMillis; it answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.action.LOAD", null,
            this, Audio217303_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217303_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

	/**
	 * Creates the adapter on first use and swaps the playlist into it later, then scrolls to the
	 * row index savePreferences stored.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio217303);
            recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}

		if (pendingListRefresh && playlist != null && audioService != null) {
			boolean matches = playlist.isSameAs(audioService.getPlaylist());
			// Playback is only restarted at track 0 when the service is stopped, or when
			// it is paused on a different playlist. Either way the flag is cleared so this happens
			// at most once.
			if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
				playTrackAt(0);
			}
			pendingListRefresh = false;
		}
	}

	// Hands a newly loaded playlist to the service, carrying over the current track and player state.
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			// Index carry-over happens only when the service list differs from the current one but
			// matches the new one; a service list matching neither keeps it and the method returns
			// without handing over.
			if (!servicePlaylist.isEqualTo((Object)playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int currentIndex = servicePlaylist.getCurrentIndex();
				// Example: the service index is -1, or its row no longer matches the playing item,
				// so the item is looked up in the new list, first by identity and then by uri. An
				// index that is still -1 leaves the new list's index alone.
				if (currentIndex == -1
					|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOfUrl(currentItem.uri);
					}
					else {
						currentIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}
			// The new list takes the service's player state so the rows show the right status.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen resumes the pending ringtone action if granted,
		// otherwise drops it.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						ensureStorageThenSetRingtone(pendingRequestType, pendingTrackIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// The pending action and track are stored first, since the settings screen returns through
		// onActivityResult.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Runs the ringtone action once storage write permission is held. Without it, a rationale
	 * dialog or a direct system request follows, using the action id as request code; with it, the
	 * action runs at once and the pending state is cleared.
	 */
	private void ensureStorageThenSetRingtone(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio217303.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
				ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
			switch (requestType) {
                case MENU_SET_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_SET_NOTIFICATION:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_SET_ALARM:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * One click listener serves both buttons and tells them apart by the which argument;
	 * dismissing without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Moves the playlist cursor, then plays only when the adapter has an item at that index and a
	 * service exists. Autoplay is turned off before the explicit play intent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", index);
			startService(playerIntent);
			// Clearing titleView makes updateSeekBar refill the title from the service's
			// now-playing text.
			titleView = null;
			// Binds with the same intent if the connection was lost; otherwise the controls
			// refresh at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so rapid toggles replace its text instead of queueing several.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Example: title "S", artist "A" and year "Y" give "S (A, Y)", and the uri is appended when
	 * isStream is true. Without a title, only the uri is used, or "" if it is empty. The result is
	 * always wrapped in listening_to.
	 */
	private String describeItem(AudioItem item) {
		String description;
		if (item != null)
		{
			description = item.title;
			if (description == null || description.length() <= 0) {
				description = (item.uri != null && item.uri.length() > 0
					? item.uri
					: "");
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "S", no artist, album "B", year "Y" gives "S (B, Y)"; only year
				// "Y" gives "S (Y)".
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasAlbum) {
						description += album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasYear)
						description += year;
					description += ")";
				}

				if (item.isStream()) {
					if (description.length() > 0) description += " ";
					description += item.uri;
				}
			}
		}
		else description = "";
		return getString(R.string.listening_to, description);
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group id carries the action and item id the position, as onContextItemSelected expects.
		// Ringtone is offered only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled) {
				if (isVoiceCapable())
					menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, since callers can
     * be task callbacks. Stream metadata adds the song title and status block; artist, album and
     * year are blanked and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
                    final String newline = System.getProperty("line.separator");

                    // Stream metadata adds its song title under the title, separated by two line
                    // separators, and fills the status block. The status reads online for a
                    // non-zero online flag and offline for 0.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else trackInfoTitle = item.title;
                        trackInfoShoutcast =
                            (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + newline
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217303_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

            // A loaded list replaces the local one but keeps the stored shuffle and repeat modes,
            // passes to the service, refreshes the list and indicators, and is saved back.
            if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service with the
                // old list; an empty service list also counts.
                boolean isPlayingCurrentPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist localPlaylist = Audio217303_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused player on the new list resumes blinking, as on first connection.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
			else if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored file, the list is rebuilt from resources.
                expandPlaylist();
			}
            else if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but not saved here, since expandPlaylist already asked the
                // manager to save after expanding; the spinner is hidden either way.
                boolean isPlayingCurrentPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist localPlaylist = Audio217303_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					updateServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev640283.app695426.Audio217303.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
				if (errorText != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. Complete entries whose file is
	 * not found, or when the delete-unused setting is off, become incomplete; with auto-download
	 * on, queued downloadable non-live entries start; playing or streaming marks on other tracks
	 * become stopped; the current track takes its status from the player. The result says whether
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * All playlist and service access goes through this reference to the owning activity.
		 */
		Audio217303 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean copyFromUnregisteredFiles = CacheSettings.isDeleteUnusedEnabled();
				boolean queueAll = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in as the current
					// track, so no row matches it.
					AudioItem currentItem = (matches ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int size = activity.playlist.size();
					// The loop checks for cancellation on every item, so cancelling in onStop ends
					// it early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A complete entry whose file still exists at its cache path is left
							// as it is when CacheSettings.isDeleteUnusedEnabled() is true.
							// Otherwise it is marked incomplete.
							if (cacheItem.complete) {
								boolean copied = false;
								if (copyFromUnregisteredFiles) {
									if (activity.audioCacheService != null) {
										if (uri != null && uri.length() > 0) {
											File file = new File(activity.audioCacheService.getPath(uri));
											if (file.exists()) {
												copied = true;
											}
										}
									}
								}
								if (!copied) {
									activity.audioCacheService.setComplete(uri, false);
									changed = true;
								}
							}
							CacheItem.CacheItemState cacheState = cacheItem.state;
							if (queueAll && cacheState == CacheItem.CacheItemState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.startDownload(item.uri, false, false);
								}
							}
							else if (cacheState == CacheItem.CacheItemState.PLAYING
								|| cacheState == CacheItem.CacheItemState.STREAMING) {
								if (!matches || !isCurrentTrack) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
						}
						if (matches && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
									changed = true;
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player only the completeness check runs; play status marks are
					// left as they are.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.complete) {
								boolean copied = false;
								if (copyFromUnregisteredFiles) {
									if (activity.audioCacheService != null) {
										if (uri != null && uri.length() > 0) {
											File file = new File(activity.audioCacheService.getPath(uri));
											if (file.exists()) {
												copied = true;
											}
										}
									}
								}
								if (!copied) {
									activity.audioCacheService.setComplete(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			// The list redraws only when the task was not cancelled and reported a change.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
    }
}
