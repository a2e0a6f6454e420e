/*
 * Runs a screen that lists an audio playlist and drives a bound player service from it: onStart
 * binds the player and registers three broadcast receivers, and onStop may save the playlist, then
 * unbinds and unregisters them. The playlist is either built straight from resource arrays or,
 * when it needs expansion, loaded or expanded by a separate manager service that hands the result
 * back through a static slot and a broadcast. Player broadcasts update the seek bar, the play and
 * pause buttons, the title and a blinking time label, but only while the player holds this
 * screen's playlist. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local list and the player's copy. Context menu actions show track info in managed dialogs,
 * manage cached downloads, and set a track as ringtone, notification or alarm sound through a
 * write-settings and storage permission flow.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so every user action on the list arrives in a method of this class.
 */
public class Audio217308 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean sFirstRun = true;
	/**
	 * Static, so one helper instance is shared by every instance of this screen; isParentReachable
	 * asks it whether a parent screen can be reached.
	 */
	private static ActivityHelper navigationHelper = new ActivityHelper();

	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; refreshSeekBar is called
	 * directly in playTrackAt only while this is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued in onStart or playTrackAt and cleared only in onStop, so
	 * together with serviceBound it stops onStart from binding twice and tells onStop there is a
	 * connection to release.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and reset to false on every onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True only when onCreate ran without saved state; the first of onServiceConnected or
	 * refreshPlaylistView that sees both a playlist and a service decides whether to auto-play
	 * track 0, then clears it.
	 */
	private boolean refreshOnResume;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager service; it
     * gates saving in onStop, the status check in onRestart and is kept in instance state.
     */
    private boolean playlistExpandable;

	/**
	 * The working playlist shown in the list; onServiceConnected may replace it with the player's
	 * own instance when isSameAs matches, so both then share one object and one shuffled order.
	 */
	private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingLoadTask;
	/**
	 * Set only by cacheConnection; cache actions in the context menu fall back to sending intents
	 * to the cache service while this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * Holds the URL whose remote status read last reported an error; hasNewHtml returns false for
	 * it, so a second track-info request for the same live stream skips the remote read. It is
	 * written from the task's error callback, saved in instance state and restored in onCreate.
	 */
	volatile String lastBadHtml;

	/**
	 * The item whose info dialog is pending; it is parcelled into the saved state so a recreated
	 * screen restores it, and it is cleared when the lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup, if any; it is cancelled when dialog 3 is cancelled or the screen is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Flips on every blink tick; the next tick shows the time label when it is true and hides it
	 * when false.
	 */
	private boolean showingTrackInfoBlink = false;
	/**
	 * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True while the track info dialog should be visible; the OK button and cancel clear it, and
	 * it is saved so a recreated screen knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view; saved only while the dialog is showing,
	 * restored after the description is laid out, and reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * These track info strings are filled by a lookup, saved and restored across recreation, and
	 * rendered by onPrepareDialog for dialog 2, where a null or empty value hides its heading,
	 * divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Mirror of the last text passed to setTitleText; the Stopped and now-playing handlers compare
	 * it with the no_track string before blanking the title.
	 */
	private String statusText;

	/**
	 * Created once by showToast and reused, so a new message replaces the text of the same toast
	 * instead of queuing another one.
	 */
	private Toast toast = null;

	/**
	 * -1 marks the color as not resolved yet; onCreate resolves it once, and the share actions use
	 * its label as fallback text.
	 */
	int themeColor = -1;
	/**
	 * Both colors are overwritten by applyThemeColors, which runs at the end of onCreate and again
	 * when the toolbar swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * These flags start false; while one is false, onCreateItemContextMenu leaves out its entry
	 * and onContextItemSelected ignores that group, and shareInActionBar decides whether the share
	 * item stays in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInActionBar = false;

	/**
	 * Toolbar color from the swatch callback, used as the background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * View references are looked up lazily and cached; onStop clears titleText and seekBar so they
	 * are found again, and titleText is also cleared by playTrackAt so refreshSeekBar re-reads the
	 * now-playing text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each tick toggles the current-time label between visible and invisible, making it blink
	 * while playback is paused; the Paused state starts the timer and the Preparing, Playing and
	 * Stopped handlers stop it and set the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (showingTrackInfoBlink)  {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				showingTrackInfoBlink = !showingTrackInfoBlink;
			}
		}
	});

	/**
	 * Created while the screen's fields are initialised, so it posts to that thread's looper;
	 * lookup callbacks use it to remove the progress dialog and show the info dialog there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Receives the player service once bindService succeeds, then reconciles this screen's
	 * playlist with the one the player holds and refreshes the controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared here; serviceBinding stays set until onStop, which
			// stops onStart from issuing a second bind.
			serviceBound = false;
		}
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// Remember the service
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// The binder's serviceRef is dereferenced to reach the service instance; the fields of
			// this screen then call it directly.
			serviceBound = true;

			refreshSeekBar();
			// A paused player makes the time label blink as soon as the connection is back.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

            // If our playlist doesn't match what's in the player, update the player
			if (playlist != null && audioService != null) {
				// The player's playlist may be null or empty after a fresh start, or it may hold
				// another screen's list.
				Playlist currentPlayerPlaylist = audioService.getPlaylist();
				if (currentPlayerPlaylist != null && currentPlayerPlaylist.size() != 0) {
					// When isSameAs reports the same tracks, the screen adopts the player's
					// instance; when the player holds another non-empty list, nothing is handed
					// over, so a different playlist keeps playing.
					if (playlist.isSameAs(currentPlayerPlaylist)) {
						// Same tracks, use the shuffled list from the audio service
						playlist = currentPlayerPlaylist;

						// Each hand-over resets the start position and turns autoplay off. Playback
						// is only started by playTrackAt below.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
                        // The adapter gets the player's instance too, so the rows follow the
                        // player's shuffled order and current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlayerPlaylist);
                        }
					}
				} else {
					// An empty or absent player playlist is replaced by this screen's list, with
					// autoplay off, so nothing starts until a track is chosen.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play on a fresh start: track 0 plays when the player is stopped, or paused
				// on a list that is not this one. With the player already playing, or paused on
				// this same list, nothing is started.
				if (refreshOnResume) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(currentPlayerPlaylist))) {
						playTrackAt(0);
					}
					refreshOnResume = false;
				}
			}

            // Indicators are drawn from the stored preferences, not from the player, so they match
            // what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}
	};

    /**
     * Stores the cache service and selects this screen's own cache file on connect; the disconnect
     * path clears the bound flag and any pending load request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file name is fixed per screen, so cache entries of this list are kept apart from
            // those of other lists.
            cacheService.selectCacheFile("Audio217308_cache.dat");
        }
    };

	/**
	 * Runs once a second while the player is playing: it copies the player's position into the
	 * seek bar and time label, then reposts itself; once isPlaying is false it stops rescheduling.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has no position yet, so the label shows
					// 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The repost is tied to the seek bar, so after onStop clears seekBar the next
					// run does nothing and the loop ends.
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217308_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared helper whether one of the parent screens listed for the "material" key can
	 * be reached from here.
	 */
	@Override
	protected boolean isParentReachable() {
		// Check our parent activity list
		return navigationHelper.isReachable(this, "material");
	}
/**
* Override the super class to return our list of parent activities
*/
	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a string array resource, so the navigation list is
		// kept in resources rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is re-read on every start so a changed preference takes effect after
		// returning to the screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind issued earlier, still pending or already connected, is
		// not issued again.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;

			// BIND_AUTO_CREATE creates the player service if it is not running; PLAYER_TYPE 0 is
			// passed as is to the service.
			Intent intent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// onStop cleared seekBar, so this re-finds it and redraws the position for a player that
		// kept running while the screen was hidden.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is written back on each stop, unless the manager is already saving or
		// expanding, so two writes of the same file do not overlap.
		if (playlistExpandable && ! Audio217308_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        // cancel(true) lets the background pass stop early at its next isCancelled check;
        // onPostExecute is skipped for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// unbindService is issued for a bind that is still pending as well as for a connected one;
		// both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Receivers are removed while the screen is hidden, so player, ringtone and playlist
		// broadcasts sent meanwhile are not handled; onStart and the service connection redraw the
		// state on return.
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

		// Cached view references are dropped here and looked up again on the next start.
		titleText = null;
		seekBar = null;

		// The spinner is collapsed and any deferred start request is forgotten.
		stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int colorOnPrimary, int outColorOnTextSecondary) {
        // -1 means no toolbar color was supplied, so the controls bar keeps its current
        // background; the text color is still applied, and -1 there makes applyThemeColors derive
        // it from the theme.
        if (colorOnPrimary != -1) {
            toolbarColor = colorOnPrimary;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(outColorOnTextSecondary);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are written on every pause, so a later onCreate can
		// restore the list position even after the process is gone.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops a lookup from calling back into a destroyed screen; the service
		// reference is dropped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists depend on the manager's state, so non-expandable lists skip this
		// block.
		if (playlistExpandable) {
			AdManager.resume();

			// See if the Playlist Manager still has our playlist
			PlaylistStatus playlistStatus = Audio217308_PlaylistManager.getStatus(this);
			// EXPANDED makes the screen expand again, SAVED reloads the saved file with a 24-hour
			// age limit, and any other status leaves the list as it is.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private void savePlaylistPosition() {
		// Save the first visible item
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible, for example mid-scroll on a very
            // tall row, and is stored as 0.
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == -1) {
                itemPosition = 0;
            }
            // getPreferences is private to this screen class, so these keys do not clash with the
            // shared AudioActivity preferences used for shuffle and repeat.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);
                    if (playlist != null) {
                        // The player state is stored by enum name and the current track by index;
                        // commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

    void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this screen as row-click and context-menu
            // listener; later calls only swap the playlist into it.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217308));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Scrolls back to the first fully visible row saved by savePlaylistPosition,
                // defaulting to 0.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On a fresh start, play the first track if the player is idle or holds another playlist
            if (refreshOnResume && playlist != null && audioService != null) {
                // Same auto-play rule as in onServiceConnected; whichever of the two runs first
                // with both a playlist and a service applies it and clears refreshOnResume.
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is parcelled so onCreate can show the progress dialog's lookup again
		// after recreation.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// These keys must match the ones read back in onCreate, including "LastBad7Html" as
		// written.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the last stored offset is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio217308_activity_title);

        // The controls bar is inflated from a ViewStub; setInflatedId(-1) leaves the inflated
        // layout with its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = null;
            inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
        // often; the other buttons are only given this screen as click listener.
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

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list is assumed to exist in the layout: recyclerView is used without a null check
        // here, in playTrackAt and in several click handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 stays the marker for an unresolved color.
        if (themeColor == -1) {
			themeColor = ColorResolver.resolve(this);
		}

        boolean getTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; a restored pendingTrackItem means a
        // lookup was in progress and changes how old a loaded playlist may be.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				getTrackInfo = true;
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
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh launch with no saved state may trigger auto-play of track 0.
		refreshOnResume = savedInstanceState == null;

        // Load the playlist unless the manager is already loading or expanding it
        if (! Audio217308_PlaylistManager.isLoadingOrExpanding(Audio217308.this)) {
            // See if the playlist has to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217308_track_types, R.array.Audio217308_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // How old can the save time be?
                long expiresInMilliseconds = 86400000L;
                // When restoring track info, accept a saved playlist of any age
                if (showingTrackInfo || getTrackInfo) {
                    expiresInMilliseconds = 0;
                }
                // loadPlaylist forwards this limit as MAX_AGE_MILLISECS; the default of 86400000
                // ms is 24 hours, and the result arrives later as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(expiresInMilliseconds);
            } else {
                // Lists that need no expansion are built directly from the resource arrays. The
                // name must stay equal to the one in expandPlaylist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio217308/playlist_695426_640283_217308";
                // addTracks reads parallel resource arrays of files, titles, descriptions and
                // types, so the arrays must list tracks in the same order.
                builder = builder.addTracks(this, R.array.Audio217308_track_files, R.array.Audio217308_track_titles, R.array.Audio217308_track_descriptions, R.array.Audio217308_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217308_track_types, R.array.Audio217308_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The running expansion will finish with a PLAYLIST_EXPANDED or ERROR broadcast, which
            // stops this spinner again.
            if (Audio217308_PlaylistManager.isExpanding(Audio217308.this)) {
                startRefreshAnimation();
            }
        }

		// Hardware volume keys on this screen change the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The current display rotation is stored in lastRotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to derive the colors from the toolbar theme, since the swatch
		// callback may not have run yet.
		applyThemeColors(-1);
	}

    /**
     * Starts the manager's expand action and shows the refresh spinner. The manager receives a
     * playlist with only name, source, modes and class name, plus the resource ids of the track
     * arrays. SAVE_AFTER_EXPANDING is true and the file name matches the one used by load and
     * save. The outcome comes back through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Get the expanded playlist
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217308_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio217308/playlist_695426_640283_217308";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The skeleton playlist is passed through the manager's static slot, not the intent, so it
        // must be set before startService runs.
        Audio217308_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217308_track_files);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217308_track_titles);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217308_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217308_track_types);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217308_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Writes the current playlist to the JSON file through the manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.action.SAVE", null, this, Audio217308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217308_playlist.json");
        // The playlist travels through the manager's static slot, so it is set before
        // startService; the intent itself carries only the file name.
        Audio217308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON file if it is no older than the given age in
     * milliseconds; PLAYLIST_LOADED delivers it and PLAYLIST_NOT_LOADED makes the screen expand
     * instead.
     */
    private void loadPlaylist(long expiresInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.action.LOAD", null, this, Audio217308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217308_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresInMilliseconds);
        startService(intent);
    }

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Redraws the seek bar from the player: disabled unless the player holds this list, otherwise
	 * max and progress come from the player's duration and position, the labels are set, and the
	 * once-a-second updater is started while playing.
	 */
	void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// A player holding another list leaves the bar disabled, so dragging cannot seek
			// someone else's track.
			if (audioService == null || isPlayingCurrentPlaylist() == false) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is only read from the player when the cached view was cleared, as
					// after onStop or playTrackAt, so a title set by a broadcast is not
					// overwritten.
					if (titleText == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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
					// Starts the progress loop; progressUpdater keeps reposting itself only while
					// the player reports isPlaying.
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh; only user drags seek, and only while
				// this list is current, but the label follows the drag either way.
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
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Button state follows the player, gated again by isPlayingCurrentPlaylist inside
				// updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Shows pause and hides play only when the player is playing and holds this list; in every
	 * other case play is visible and pause is gone.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Play hands the whole playlist to the player and starts it at the list's current index, or 0
	 * without a list. Previous and next go to the player while it holds this list and otherwise
	 * only move the local cursor. Shuffle toggles and repeat cycles its three modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Start the player service
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index comes from the local list, so a row picked earlier with
					// previous or next while another list was playing starts here.
					intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAudioEventName();
					getActivityTitleForAnalytics();
                }

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Only the player moves when it holds this list; otherwise the local cursor moves
				// and the rows are redrawn to show the new current row.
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle always goes
                // back to SEQUENTIAL from it.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Null or empty text shows nothing; a non-empty text reuses the single toast so messages
     * replace each other.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created with empty text and filled by setText, so one instance serves
            // every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * A negative position, such as the adapter's -1 for no position, is ignored; any other
     * position plays that row.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu with the group id naming the action and the item id carrying the row
     * position; onContextItemSelected reads both back. Nothing is added when the position is not
     * valid for the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry; it is offered only when the row has an item to
                // look up.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the ringtoneAllowed flag and a device with telephony;
            // notification, alarm and share depend only on their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the player.
     * It resets records whose cached file is gone, starts queued downloads and sets playing,
     * streaming, paused or stopped states. It returns whether any record changed. Its activity
     * field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist, player and cache service the pass reads.
         */
        Audio217308 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            boolean currentPlaylist;
            AudioItem currentItem;

            // With no playlist or no cache service, the pass changes nothing and reports false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isDeleteUnusedEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Player states are only applied when the player holds this list; otherwise
                    // every row is treated as not current.
                    currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // An empty item serves as a value that matches no row, so no row is marked
                        // current.
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // If we're playing this track, update its state
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // The comparison is done once per row and reused for both the stop
                            // check and the play-state update below.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                // If the item isn't a cached file, remove its local field
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked complete is reset when cacheEnabled is false (it
                                // comes from isDeleteUnusedEnabled) or when no file exists at the
                                // cache path.
                                if (cacheItem.complete) {
                                    if (! cacheEnabled || ! activity.isCachedFile(uri)) {
                                        activity.cacheService.setComplete(uri, false);
                                        needsRefresh = true;
                                    }
                                }

                                // If the item has a state but shouldn't, clear the state
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto download on, queued downloadable tracks start
                                // downloading here; live streams are never downloaded.
                                if (autoDownloadEnabled && (state == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // player's current track is set to STOPPED.
                                    if (! currentPlaylist || ! isCurrentItem) {
                                        // The item is now stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The current row is set to STREAMING or PLAYING while the player
                            // plays and to PAUSED while it is paused; each of these writes marks
                            // the list for redraw.
                            if (currentPlaylist && isCurrentItem) {
                                // This item should be playing or paused
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the completion check runs, since there is no
                    // play state to copy.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (!cacheEnabled || !activity.isCachedFile(uri)) {
                                        activity.cacheService.setComplete(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed for onPostExecute, which decides from it whether the list needs a
            // redraw.
            return new Boolean(needsRefresh);
        }

        /**
         * Nothing to undo on cancel; onPostExecute does not run for a cancelled task.
         */
        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread after the pass; the rows are redrawn only when the pass was not
         * cancelled and changed at least one record.
         */
        @Override
        protected void onPostExecute(Object o) {
            boolean needsRefresh = (Boolean)o;
            if (! isCancelled()) {
                if (needsRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

	/**
	 * Creates managed dialog 2, the track info alert, and dialog 3, the indeterminate progress
	 * shown during a lookup; onPrepareDialog fills them on each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// Track Info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Closing the dialog clears the flag, so a recreated screen does
								// not show it again.
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}}).create();
				break;
			// Progress dialog for a running lookup; the lookup itself is started in
			// onPrepareDialog, not here.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and forgets the item; removeDialog(3) discards the
				// dialog so the next lookup builds a new one. Without a running task the dialog is
				// simply dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
            }
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Called before each showing of a managed dialog. For dialog 2 it copies the stored track info
	 * into the view. For dialog 3 it starts the lookup that will later replace the progress dialog
	 * with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Fills the view only while showingTrackInfo is set; a missing title shows the
				// track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					/*
					* Artist
					*/
					View headingTv = (View)trackInfoView.findViewById(R.id.artist_heading);
					View lineTv = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section shows heading, divider and text together or hides all three;
					// the same pattern repeats for album, year, status and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingTv != null) {
							headingTv.setVisibility(View.VISIBLE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTv != null) {
							headingTv.setVisibility(View.GONE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					/*
					* Album
					*/
					headingTv = trackInfoView.findViewById(R.id.album_heading);
					lineTv = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingTv != null) {
							headingTv.setVisibility(View.VISIBLE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTv != null) {
							headingTv.setVisibility(View.GONE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					/*
					* Year
					*/
					headingTv = trackInfoView.findViewById(R.id.year_heading);
					lineTv = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingTv != null) {
							headingTv.setVisibility(View.VISIBLE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTv != null) {
							headingTv.setVisibility(View.GONE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					/*
					* Shoutcast
					*/
					headingTv = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineTv = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingTv != null) {
							headingTv.setVisibility(View.VISIBLE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTv != null) {
							headingTv.setVisibility(View.GONE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					/*
					* Description
					*/
					headingTv = trackInfoView.findViewById(R.id.description_heading);
					lineTv = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingTv != null) {
							headingTv.setVisibility(View.VISIBLE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Only the description section restores the saved scroll offset, as it
							// is the section that usually makes the dialog scroll.
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted so the scroll runs after the new text is laid out;
								// scrolling before layout would be limited to the old content
								// height.
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingTv != null) {
							headingTv.setVisibility(View.GONE);
						}
						if (lineTv != null) {
							lineTv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
                break;
			// Picks the lookup for the pending item: live streams use a remote status read, asset
			// files are read through a file descriptor, and other tracks use a remote metadata
			// read. Without a pending item the progress dialog is removed.
			case 3:
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					// A live stream whose URL matches lastBadHtml skips the remote read and shows
					// the dialog without status lines.
					if (item.type.isLiveStream()) {
						// If we've got a live stream, look for Shoutcast
						if (hasNewHtml(item.uri)) {
                            // The item stays pending until showTrackInfo clears it, so a
                            // recreation during the read restarts it.
                            this.pendingTrackItem = item;

                            // Handles the Shoutcast status once it has been read
                            RemoteTrackInfoTask.ExpandListener completion =
                                    new RemoteTrackInfoTask.ExpandListener() {
                                        @Override
                                        public void onResult(TrackMetadata result) {
                                            // A failed read ends in TrackMetadata.empty(), which shows the dialog without Shoutcast status.
                                            showTrackInfo(item, result);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            lastBadHtml = url;
                                        }
                                    };

                            // The task is stored so cancelling dialog 3 or destroying the screen
                            // can stop it.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(completion);
                            trackInfoTask = task;
                            task.execute(item.uri);
						} else {
							// Shows the info dialog at once with an empty result, which leaves the
							// status section blank.
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						// Read the track info in the background
						this.pendingTrackItem = item;

						// Shared completion for asset and remote metadata reads; a non-null result
						// is handed to TrackInfoLoadListener with the scroll reset, and a null
						// result only removes the progress dialog.
						TrackInfoListener completion = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A null info object marks a read that failed, so no info dialog
								// follows.
								if (info != null) {
									trackInfoTask = null;
									pendingTrackItem = null;
									trackInfoScrollY = 0;
									new TrackInfoLoadListener(Audio217308.this, item).onTrackInfo(info);
								} else {
									// Couldn't load the file
									trackInfoTask = null;
									pendingTrackItem = null;
									// Removal is posted so it runs on the handler's thread after
									// the current prepare call has finished.
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
											}
										});
									}
								}
							}
						};

						// Asset tracks are opened from the app's assets; a non-empty playlist
						// folder is joined in front, so folder "tracks" and uri "a.mp3" open
						// "tracks/a.mp3".
						if (item.isAsset()) {
							// Read the file from assets
							AssetInfoTask task = new AssetInfoTask(completion);
							trackInfoTask = task;
							try {
								String fileName = item.uri;
								String directory = playlist != null ? playlist.folder : null;
								if (directory != null && ! "".equals(directory)) {
									fileName = directory + "/" + fileName;
								}
								AssetFileDescriptor afd = Audio217308.this.getAssets().openFd(fileName);
								task.execute(afd);
							} catch (IOException e) {
								// A missing asset clears the lookup state and removes the progress
								// dialog, so the user sees no info dialog.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Non-asset, non-stream tracks are read by URI in the background.
							RemoteMetadataTask task = new RemoteMetadataTask(completion);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Nothing to look up, for example after a cancel cleared the item, so the
					// progress dialog is removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Ends a live-stream lookup: it clears the task state at once, then on the handler's thread
	 * removes the progress dialog. It builds the title and status text from the result, blanks
	 * artist, album and year, takes the description from the item and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		// Work touching dialogs and fields is posted, since this may be called from a task
		// callback.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String newline = System.getProperty("line.separator");

					// The result is compared by reference with TrackMetadata.empty(); that value,
					// or null, selects the branch with no status lines.
					if (result != null && result != TrackMetadata.empty()) {
						if (result.getSongTitle().length() > 0) {
							// The song title follows the track title after a blank line: item
							// "Radio" with song "Tune" gives "Radio", newline, newline, "Tune".
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// An online value of 0 reads as offline. Any other value reads as online.
						sb.append((result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)));
						// Each statistic goes on its own line, formatted by its string resource
						// with the values from the result.
						sb.append(newline).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						sb.append(newline).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						sb.append(newline).append(getString(R.string.metadata_max_listeners, result.maxListeners));
						sb.append(newline).append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream lookups have no artist, album or year, so these are emptied and their
					// rows hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set just before, so onPrepareDialog fills the view on
					// this showing.
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the controls from player broadcasts. Every action is ignored unless the player holds
	 * this screen's list, so another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The gate is checked first, so state, position, text and error broadcasts are all
			// dropped while another list is playing.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					// The state travels as an enum name and is turned back with valueOf.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
					switch (playerState) {
						// Preparing shows the pause button at once, stops blinking and resets the
						// position to 0:00 before the track starts.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeText != null) {
									blinkTimer.stop();
									currentTimeText.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Playing redraws the seek bar, which also restarts the once-a-second
						// position loop.
						case Playing:
							refreshSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeText != null) {
									blinkTimer.stop();
									currentTimeText.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Paused shows the play button and starts the blinking time label.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						// Stopped resets the position, shows play and stops blinking; the title is
						// blanked unless it already shows the no_track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								if (currentTimeText != null) {
									blinkTimer.stop();
									currentTimeText.setVisibility(View.VISIBLE);
								}
							}
							// statusText holds the last title set, so an error or the no_track
							// text shown before the stop is not overwritten.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						default:
							break;
					}
					// Every state change redraws the rows, which can mark the current track's
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action)) {
					// A position broadcast moves the bar and label without starting the progress
					// loop.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; non-empty text is blanked while the
					// player is stopped and the title is not no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
								&& statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTitleText(nowPlayingText);
				} else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
					// Error messages replace the title; an error without a message changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
	/**
	 * Receives the ringtone service's success and error broadcasts; neither action changes
	 * anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * stored shuffle and repeat modes and redraw the screen. NOT_LOADED starts an expansion, and
	 * an ERROR status of ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            boolean needSetPlaylist = true;
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so handing over is skipped when there is no player, or
                // when the player holds a non-null list that is not this one; a player with no
                // list or this same list gets the new one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needSetPlaylist = false;
                }
                // The modes come from preferences, not from the loaded file, so the user's latest
                // choice wins over what was saved.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio217308_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // setPlaylistFromManager keeps the player's current track selected in the new
                    // list before it is handed over.
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save it
                    savePlaylist();

                    // Update the player service
                    if (needSetPlaylist) {
                        // needSetPlaylist can only be true when audioService is non-null, so this
                        // call does not run without a player.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // If the player is active, update the seekbar
                    refreshSeekBar();

                    // A paused player of this list gets the blinking label again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for PLAYLIST_LOADED; here no save is requested and the
                // seek bar is not refreshed.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needSetPlaylist = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio217308_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();

                    // Update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the player service
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when the manager's slot held no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640283.app695426.Audio217308.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING ends the spinner, other
                // error statuses change nothing.
                String statusString = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
		}
	}
	/**
	 * Receives cache service broadcasts; its onReceive does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The share item stays only when shareInActionBar is set, and the refresh item only when
	 * needRefreshAction is set; a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon; setting the show mode twice
		// gives the same result as once.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so start and stop of the spinner can reach it; without the
		// refresh action it is null and spinner requests are only recorded.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Before each display, checks the submenu entries that match the shuffle and repeat modes
	 * stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
				MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The off entry is the default, so a repeat mode outside the three cases checks
				// it.
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: repeatModeId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatModeId = R.id.repeat_mode_all; break;
					case OFF: repeatModeId = R.id.repeat_mode_off; break;
				}
				MenuItem checkedItem = subMenu.findItem(repeatModeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	* Callback for the selected options menu item
	* @param item
	* @return true if handled the selection
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that set handledItem to false are passed on to the base class at the end, even
		// after this method acted on them.
		boolean handledItem = true;
		switch(item.getItemId()) {
			// The shuffle entries change the mode without a toast and are then also given to the
			// base class.
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledItem = false;
				break;
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledItem = false;
				break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                handledItem = true;
            break;
			// Repeat entries apply only with a playlist; without one they fall through to the base
			// class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					handledItem = true;
				} else {
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                } else {
                    handledItem = false;
                }
				break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                } else {
                    handledItem = false;
                }
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledItem = true;
				break;
			// The list position is saved before expanding, so the reloaded list can scroll back to
			// where the user was.
			case R.id.refresh: {
                savePlaylistPosition();

                // Get the expanded playlist
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();

				break;
            }
			// Shares a plain-text "listening to" line: from the player's now-playing text plus a
			// stream's URI when a track is loaded, otherwise from the list's current item, and
			// with the theme label as last fallback.
			case R.id.share: {
				String albumTitle = "";
				// hasTrack gates the player branch, so a player without a track falls back to the
				// local list.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						albumTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// Streams add their URI after a space, so the receiver gets a link to the
						// stream.
						if (currentItem.isStream()) {
							if (albumTitle.length() > 0) {
								albumTitle += " ";
							}
							albumTitle += currentItem.uri;
						}
					}
				} else {
                    // An index of -1 means no current row, which leaves the text empty for the
                    // fallback below.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        albumTitle = buildNowPlayingText(currentItem);
                    }
				}

				// Empty text falls back to "listening to" with the label of the resolved theme
				// color.
				if (albumTitle.length() == 0) {
					String themeName = ColorResolver.getLabel(this, themeColor);
					albumTitle = getString(R.string.listening_to, themeName);
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, albumTitle);
				this.startActivity(sendIntent);
				handledItem = true;
				break;
			}
			default:
				handledItem = false;
				break;
		}
		// Unhandled items and the shuffle items go to the base class, whose answer becomes the
		// result.
		if (!handledItem) {
			handledItem = super.onOptionsItemSelected(item);
		}
		return handledItem;
	}

	/**
	 * Callback for the selected context menu item
	 * @param item the item to handle
	 * @return true if the context menu item was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu and the group id selects
		// the action; an id of -1, or an unknown group, goes to the base class.
		boolean handledItem = true;

		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
                // Marks the row as pending and opens the progress dialog; onPrepareDialog for
                // dialog 3 then starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            pendingTrackItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
				// Group 11 downloads and asks for autoplay, group 12 downloads without it; both
				// skip live streams and items that are not downloadable.
				case 11:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(playlistItem.uri, false, true);
								} else {
									// Without a bound cache service the request goes as an intent
									// to the cache service instead, using the application context.
									Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAudioEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				// Same as group 11 but with autoplay off in both the direct call and the intent.
				case 12:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
								if (cacheService != null) {
                                    cacheService.startDownload(playlistItem.uri, false, false);
                                } else {
									Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							cacheService.cancelDownload(playlistItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the selected row.
				case 14:
					playTrackAt(position);

					getAudioEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);

					getAudioEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause only acts when the player holds this list and the row is its current
				// track; autoplay is switched off before the pause is sent.
				case 16:
					if (audioService != null && playlist != null) {
						boolean loadedPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (loadedPlaylistPlaying && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

							// Pause the player service
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Stop follows the same rule as pause: only the current track of this list can be
				// stopped from its row.
				case 17:
					if (audioService != null && playlist != null) {
                        boolean loadedPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (loadedPlaylistPlaying && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Stop the player service
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Restart: the current track of this list is sought to 0 and its stored progress
				// reset; any other row only has its stored progress reset, which needs the cache
				// service.
				case 18:
					if (audioService != null && playlist != null) {
                        boolean loadedPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean refreshList = false;
                        if (loadedPlaylistPlaying && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
					break;
				// Deletes the row's cached file, either directly or through a DELETE intent when
				// the cache service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(playlistItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", playlistItem.uri);
								startService(intent);
							}
						}
					}
					break;
                // Groups 1 to 3 equal the request codes for ringtone, notification and alarm, so
                // the same number carries the choice through the permission flow; without
                // write-settings access the settings screen is requested first.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionForSetting(REQUEST_WRITE_SETTINGS_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionForSetting(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionForSetting(REQUEST_WRITE_SETTINGS_ALARM, position);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, position);
                        }
                    }
                    break;
                // Shares the row's formatted text; a missing item or playlist shows an error toast
                // instead and nothing is sent.
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String albumTitle = buildNowPlayingText(playlistItem);

                                // buildNowPlayingText wraps its result in the listening_to string,
                                // so this fallback only applies when that formatted result is
                                // empty.
                                if (albumTitle.length() == 0) {
                                    String themeName = ColorResolver.getLabel(this, themeColor);
                                    albumTitle = getString(R.string.listening_to, themeName);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, albumTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
				default:
					handledItem = super.onContextItemSelected(item);
			}
		} else {
			// Position -1 means no row, so the item is left to the base class.
			handledItem = super.onContextItemSelected(item);
		}
		return handledItem;
	}

    /**
     * Formats an item as "listening to" text: title with artist, album and year in brackets, plus
     * the URI for streams; an item without a title uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String albumTitle = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                albumTitle = track;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present parts are joined with ", " in the order artist, album, year: title
                // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    albumTitle += " (";
                    if (hasArtist) {
                        albumTitle += artist;
                        if (hasAlbum) {
                            albumTitle += ", " + album;
                        }
                        if (hasYear) {
                            albumTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        albumTitle += album;
                        if (hasYear) {
                            albumTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        albumTitle += year;
                    }
                    albumTitle += ")";
                }

                if (item.isStream()) {
                    if (albumTitle.length() > 0) {
                        albumTitle += " ";
                    }
                    albumTitle += item.uri;
                }
            } else {
                // With no title the URI alone is used; with neither, the text inside the format
                // string stays empty.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    albumTitle = item.uri;
                }
            }
        }
        // A null item still returns the listening_to string formatted with an empty part.
        String nowPlaying = getString(R.string.listening_to, albumTitle);
        return nowPlaying;
    }

	/**
	 * Expands the refresh item's action view to show progress; if the menu item does not exist
	 * yet, the request is recorded and onCreateOptionsMenu starts it later.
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
	 * Collapses the progress view and drops any deferred start, so a later menu creation does not
	 * restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sets primary and secondary tints for the controls bar. -1 derives the primary color from the
	 * toolbar theme's foreground; any other value is used as the primary color. Secondary is
	 * derived from the primary through the same theme.
	 */
	private void applyThemeColors(int outColorOnTextSecondary) {
		// With no toolbar theme attribute (0), primaryColor keeps its previous value.
		if (outColorOnTextSecondary == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = outColorOnTextSecondary;
		}

		// Secondary starts equal to primary and is only changed when a toolbar theme is found.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		btn = (ImageView) findViewById(R.id.prev);
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.next);
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat buttons get the secondary tint here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to primary when their mode is active.
		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so state checks and saved state
	 * still see the latest text.
	 */
	void setTitleText(String text) {
		statusText = text;
		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Finds the time label on first use; a missing view makes the call do nothing.
	 */
	void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * SHUFFLE tints the button with the primary color to show it active; SEQUENTIAL and any other
	 * mode reset the icon and use the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// Only the tint changes for SHUFFLE; the icon set by the other cases stays.
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode on the local list and the player's list, reshuffles them when SHUFFLE
	 * is chosen, redraws the indicator, stores the mode under PLAYLIST_MODE and shows the message
	 * if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerPlaylist;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		} else {
			playerPlaylist = null;
		}
		// When the player's list isSameAs the local one, the shuffle above is not repeated on it;
		// a different list, or no local list, gets its own shuffle.
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			// Only shuffle the player's copy when it isn't the list shuffled above
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playerPlaylist.isSameAs(playlist) : true)) {
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored in the shared AudioActivity preferences, where getShuffleMode and the menus read
		// it back.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// The button path passes a message for a toast; the menu path passes null and shows none.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain icon with the secondary tint, ONE_TRACK the single-track icon with the
	 * primary tint, and ALL_TRACKS the plain icon with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter replaces the filter set just before, so ALL_TRACKS
					// ends with the primary tint.
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the player and the local list, redraws the indicator, stores the
	 * mode under REPEAT_MODE and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the repeat mode from the shared preferences, defaulting to OFF; the playlist, player
	 * and OFF fallbacks below apply only when no preferences object is returned.
	 */
	Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// valueOf needs a stored name that matches a RepeatMode constant; an unknown name
			// throws IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Reads the shuffle mode from PLAYLIST_MODE, defaulting to SEQUENTIAL; as with repeat, the
	 * fallback chain only runs without a preferences object.
	 */
	Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Hands a playlist from the manager to the player, keeping the player's current track selected.
	 */
	void setPlaylistFromManager(Playlist newPlaylist) {
		// Both a player and a new list are needed; otherwise nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.checkState();
				// When the player's list isEqualTo the local one, the new list is handed over
				// without moving its current index.
				if (!playerPlaylist.isEqualTo(playlist)) {
					// A player holding a list that is not the same as the new one keeps it, and
					// the method returns without handing over.
					if (!playerPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = playerPlaylist.getCurrentIndex();
					// The player's index is kept only when its row is the track actually playing;
					// otherwise the playing item is found in the new list by item, then by URL.
					if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the player's state, so savePlaylistPosition stores what
				// the player was doing.
				newPlaylist.playerState = audioService.getState();
			}
			// Hand-over resets the start position to 0; autoplay is left as it was.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A track counts as cached only when the cache service is bound, the location is non-empty and
	 * a file exists at the path the service gives for it.
	 */
	boolean isCachedFile(String location) {
		return cacheService != null && location != null && location.length() > 0 && new File(cacheService.getPath(location)).exists();
	}

	/**
	 * False for null and for the URL whose last remote read reported an error.
	 */
	private boolean hasNewHtml(String location) {
		return location != null && !location.equals(lastBadHtml);
	}

    /**
     * Below Android 6.0 (API 23) write-settings access is granted at install, so the method
     * returns true there; newer versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * A device without a telephony service object counts as having telephony; otherwise a phone
     * type other than PHONE_TYPE_NONE is required.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pending request type and row position carried across the permission dialogs and the settings
     * screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Codes 1 to 3 serve both as context menu group ids and as permission request codes, and pick
     * the RingtoneManager type in the handlers below.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
    /**
     * Request code for returning from the system write-settings screen, kept apart from codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_APP_INFO = 50;

    /**
     * Both buttons share one click listener, which tells OK from Cancel by the which argument; the
     * cancel listener covers closing the dialog by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound: checks storage write permission, asks for it with an
     * optional explanation, or, when it is granted, sets the sound at once and clears the pending
     * request.
     */
    private void handlePermissionForSetting(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        // The pending type and row are stored first, so the permission result handlers know what
        // to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request runs only after the user
            // taps OK; Cancel clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio217308.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request type to the RingtoneManager type; an unknown type sets nothing but
            // still clears the pending values.
            switch (type) {
                case REQUEST_WRITE_SETTINGS_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_SETTINGS_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when write-settings access is missing: explains why, then opens the system screen
     * for this package; onActivityResult continues from there.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the settings page for this package where write-settings access is
                        // switched on.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_APP_INFO);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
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
     * Coming back from the write-settings screen, access is checked directly instead of reading
     * resultCode, and the stored request resumes with the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_APP_INFO) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Both pending values must be set; a missing row or type ends the flow without
                // action.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handlePermissionForSetting(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Sets the pending sound when storage permission was granted; an empty result array means the
	 * request was cancelled. Pending values are cleared after any result, including codes handled
	 * by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_SETTINGS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_SETTINGS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
        // Clearing here ends the flow whether the request was granted, denied or cancelled.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

    /**
     * Last step of setting a sound: needs mounted external storage, a playlist and a valid row. It
     * rejects live streams and rejects ringtones on devices without telephony, then starts the
     * ringtone service with the item, folder and type; its broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        // MEDIA_MOUNTED is the only external storage state taken as writable; any other state
        // shows a toast naming the sound type.
        boolean isWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isWritable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it is refused with a toast naming the
                    // sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						// Notification and alarm sounds work without telephony; only the ringtone
						// needs it.
						if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, com.mivorio.dev640283.app695426.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
					}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; only ringtone, notification and
     * alarm are accepted.
     */
    private String getSoundTypeName(int type) {
        String rType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                rType = getString(R.string.alarm_sound);
                break;
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return rType;
    }

	/**
	 * Makes the given row current and starts it in the player, handing over the whole list first;
	 * nothing plays without an item from the adapter or without a player.
	 */
	void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index is set before the hand-over, so the player receives the list with the
            // chosen row already current.
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter decides whether the index maps to a row; recyclerView must be set, which
        // onCreate does.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        // Each explicit play resets the start position to 0 and turns autoplay off, then starts
        // playback with the track index in the intent.
        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the player service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", trackIndex);
            startService(intent);
			// Clearing the cached title view lets refreshSeekBar read the new now-playing text.
			titleText = null;
			// A bound player is redrawn at once; otherwise the play intent is also used to bind,
			// and onServiceConnected redraws when the connection arrives.
			if (serviceBound) {
				refreshSeekBar();
			} else {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
        }
    }

	/**
	 * Central gate for the controls: true only when a player is bound, a local list exists and the
	 * player's list isSameAs it.
	 */
	boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

}
