/*
 * Runs one playlist screen: it shows tracks built from array resources, drives a bound
 * AudioService, and keeps the transport buttons, seek bar, times and title line in step with the
 * service's broadcasts. In onCreate the playlist is either built from the arrays and shown at
 * once, or, when it is expandable, requested from the Audio217298_PlaylistManager service. The
 * manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts then replace the
 * shown playlist, hand it to the audio service and refresh the list. onStart binds the service and
 * registers three receivers, and onStop undoes both and saves the playlist. Row context menus lead
 * to a track info dialog filled by background tasks, or through WRITE_SETTINGS and storage
 * permission steps to SetRingtoneService.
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
import android.content.res.Resources;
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

public class Audio217298 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * These three request codes also act as selectors. setSoundWithPermission and
	 * onRequestPermissionsResult map them to the ringtone, notification and alarm sound types.
	 * While a request is outstanding the code is held in pendingPermissionRequest.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_RINGTONE = 0x01;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_NOTIFICATION = 0x02;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_ALARM = 0x03;
	/**
	 * Passed to startActivityForResult when the system write-settings screen is opened;
	 * onActivityResult matches on it to continue the ringtone flow.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The progress dialog's
	 * prepare step is what starts a track info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	/**
	 * The cache file name goes to the cache service through selectCacheFile, and the playlist file
	 * name goes to the playlist manager in every LOAD, SAVE and EXPAND intent.
	 */
	private static final String AUDIO_CACHE_FILENAME = "Audio217298_cache.dat";
	private static final String AUDIO_PLAYLIST_FILENAME = "Audio217298_playlist.json";
	/**
	 * Set as the builder's name both for the playlist built directly from resources and for the
	 * placeholder handed to the manager before expanding.
	 */
	private static final String PLAYLIST_KEY = "Audio217298/playlist_695426_640283_217298";

	private static boolean sFirstRun = true;

	/**
	 * -1 in both fields means no sound request is pending. Both are set together before any
	 * permission prompt and reset to -1 on every outcome, so a later grant cannot act on a stale
	 * row.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Static and shared by all instances of this activity; only isParentReachable consults it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private int controlColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	private int controlsBackgroundColor;
	int themeColor = -1;

	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested stops
	 * onStart from calling bindService again before the connection arrives, and onStop unbinds
	 * when either flag is set.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheRequest cacheStatusListener;
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private String statusText;
	/**
	 * True only on a fresh start with no saved state. Whichever of refreshList and
	 * onServiceConnected first finds both a playlist and a service may start track 0, and then
	 * clears the flag.
	 */
	private boolean pendingRefresh;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is set when the
	 * playlist is expandable and is restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up. It is saved with the instance so that, after
	 * recreation, onPrepareDialog refills the dialog from the saved trackInfo fields; the dialog's
	 * OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showContextShare = false;
	private boolean showOptionsShare = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * fetchInfoTask is the running metadata task; it can be cancelled from the progress dialog or
	 * in onDestroy. gettingTrackInfoItem is the row being queried and is saved as a Parcelable so
	 * a recreated progress dialog restarts the fetch.
	 */
	TrackInfoTask fetchInfoTask;
	AudioItem gettingTrackInfoItem;
	/**
	 * Holds the last live-stream URL whose info fetch reported an error. shouldFetchInfo compares
	 * against it, so a repeated request for that stream skips the network.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo fields hold the dialog's content between showTrackInfo and onPrepareDialog and
	 * are saved across recreation. trackInfoScrollY restores the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Comes from Playlist.isExpandable over the track types and files arrays. When it is true, the
	 * list arrives through the playlist manager, is reloaded in onRestart and is saved in onStop.
	 */
	private boolean playlistIsExpandable;
	private boolean retainingInstance;
	private boolean blinkVisible = false;
	/**
	 * Created during activity construction, so it posts to the main thread's looper. Task
	 * callbacks and prepare-time dialog removals go through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private CacheSyncTask cacheSyncTask;

	/**
	 * When the service connects, its playlist is reconciled with the one shown here. If the
	 * service already holds a non-empty playlist that isSameAs ours, the service's instance
	 * replaces ours, keeping its current index and state. Otherwise ours is handed to the service.
	 * Autoplay is switched off on both paths.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's serviceRef; the cast requires the
			// binder to be a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation so the seek bar, title and times show the
			// service's state as soon as it is reachable.
			updateSeekBar();
			// A service that is already paused when this activity binds resumes the blinking of
			// the current time.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// After the swap, index changes made here act on the same object the service
					// plays, and the adapter is pointed at it too.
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
					// The service has no playlist or an empty one, so this activity's playlist
					// becomes the service's playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// On a fresh start (no saved state) the first track starts once the service is
				// connected, under the same conditions as refreshList. The flag is cleared so
				// this happens once.
				if (pendingRefresh) {
					// For example, a Stopped service starts track 0, and a Paused service on a
					// different playlist also starts track 0. A Paused service on the same
					// playlist, or one that is playing, is left as it is.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist))) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
			// Both indicators are redrawn from the stored modes, because the service's playlist
			// may have replaced ours above.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at this screen's cache file. On disconnect, both
	 * the bound flag and the status listener are dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCacheFile(AUDIO_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStatusListener = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view's visibility, so consecutive ticks alternate. The
			// timer is started on Paused and stopped on Preparing, Playing and Stopped, where the
			// view is forced visible again.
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
	 * Polls the service position once a second while the service reports playing, reposting itself
	 * on the seek bar. It stops rescheduling when playback stops, and updateSeekBar posts it again
	 * on the next Playing state.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the time text then shows 0:00.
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217298_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = this.getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen's result is handled. resultCode is not consulted; the
		// grant is checked again with canWriteSettings. If it was granted and a row is pending,
		// the flow continues to the storage permission step; otherwise the pending request is
		// dropped.
		switch (requestCode) {
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}

				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Check to see if the user has granted WRITE_SETTINGS permission.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23. On earlier releases this method reports
		// true, so the flow goes straight to the storage permission step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Second step of setting a sound: it checks WRITE_EXTERNAL_STORAGE. When that permission is
	 * missing it asks for it, after a rationale dialog when the system says one is due, and the
	 * answer returns through onRequestPermissionsResult under the same code. When it is already
	 * granted, the sound is set immediately.
	 */
	private void setSoundWithPermission(final int requestCode, final int index) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code passed to the system is
								// pendingPermissionRequest, which the start of this method set to
								// requestCode.
								ActivityCompat.requestPermissions(Audio217298.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Mapping: RINGTONE to TYPE_RINGTONE, NOTIFICATION to TYPE_NOTIFICATION, ALARM to
			// TYPE_ALARM. Any other code sets nothing but still clears the pending fields below.
			switch (requestCode) {
				case WRITE_EXTERNAL_STORAGE_PERMISSIONS_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_EXTERNAL_STORAGE_PERMISSIONS_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_EXTERNAL_STORAGE_PERMISSIONS_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission callback carries only the request code, so the row comes from
		// pendingItemIndex. An empty grantResults, as happens when the prompt is interrupted, sets
		// nothing.
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSIONS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case WRITE_EXTERNAL_STORAGE_PERMISSIONS_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case WRITE_EXTERNAL_STORAGE_PERMISSIONS_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, including codes that were passed to the base class.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play hands the current playlist to the service and sends the service's play action
			// with the playlist's current index, or 0 when there is no playlist. Nothing happens
			// until the service is bound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent;
					playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index and player type travel as intent extras rather than as
					// direct calls, so the service handles play in its start command.
					playIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventKey();
					getActivityTitleForAnalytics();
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
				// When the service is playing this playlist, previous and next go through service
				// intents. Otherwise only the playlist's current index moves and the rows are
				// redrawn; nothing starts playing.
				if (isPlayingThisPlaylist()) {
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so one press switches it to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press moves to the next repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, showing a matching toast.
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
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio217298_activity_title);

		// The music controls are inflated into the stub. setInflatedId with -1, which is
		// View.NO_ID, leaves the inflated root with the id from its own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View inflatedStub = viewStub.inflate();
			if (inflatedStub == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up and null-checked on its own, so a layout without one of them
		// still works; play and pause stay cached for updateControls.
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

		{
			// The list view and its layout manager are created here. saveListPosition and
			// refreshList use the manager to store and restore the scroll position.
			recyclerView = (RecyclerView) findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);

			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}

		// -1 marks the theme color as not yet resolved. The resolved value is used for the share
		// fallback text.
		if (themeColor == -1) {
			themeColor = ColorResolver.resolve(this);
		}

		boolean gettingInfo = false;
		// Restores the dialog content, pending fetch, title and refresh flags. The key names must
		// match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = gettingTrackInfoItem != null;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// pendingRefresh is true only when there is no saved state, so a recreation never restarts
		// playback.
		pendingRefresh = savedInstanceState == null;
		// There are three paths. If the manager is idle and the list is expandable, the saved
		// playlist is loaded. If it is idle and the list is not expandable, the playlist is built
		// from resources now. If the manager is busy, this screen waits for its broadcast,
		// restores the flags on a fresh start, and resumes the spinner while it is expanding.
		if (!Audio217298_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio217298_track_types,
					R.array.Audio217298_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is 0 when
				// the info dialog is being restored or a fetch is pending, and the value goes to
				// the manager as MAX_AGE_MILLISECS.
				long time = showingTrackInfo || gettingInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(time);
			} else {
				// The four arrays are read position by position as file, title, description and
				// type. The modes come from preferences, and className records this activity's
				// class.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = PLAYLIST_KEY;
				builder = builder.addTracks(this,
						R.array.Audio217298_track_files,
						R.array.Audio217298_track_titles,
						R.array.Audio217298_track_descriptions,
						R.array.Audio217298_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				// Installs the adapter. If the service is not bound yet, pendingRefresh stays set
				// and onServiceConnected completes the first play.
				refreshList();
			}
		} else {
			// While the manager is busy, the saved expandable flags are kept on recreation; on a
			// fresh start they are recomputed from the arrays.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio217298_track_types,
						R.array.Audio217298_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio217298_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar text color is known yet, so applyColors takes the control color from
		// the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset. Both OK and cancel clear
				// showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Cancelling the progress dialog cancels the fetch, forgets the row, and removes the
			// dialog so the next showDialog creates and prepares a fresh one.
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (fetchInfoTask != null) {
							fetchInfoTask.cancel(true);
							fetchInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Runs each time the dialog is shown. It fills the title, falling back to
			// track_has_no_title, and five sections: artist, album, year, stream metadata and
			// description. A section whose string is null or empty has its heading, line and text
			// set to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text just set has been laid out.
							// trackInfoScrollY is 0 for newly fetched info and the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
			}
		} else if (id == DIALOG_GETTING_INFO) {
			final AudioItem item = this.gettingTrackInfoItem;
			if (item != null) {
				// There are three fetch paths. A live stream goes through RemoteTrackInfoTask
				// unless its URL matches lastBadHtml, in which case empty metadata is shown at
				// once. A bundled asset goes through AssetInfoTask. Any other item goes through
				// RemoteMetadataTask. When no item is set, the progress dialog is removed instead.
				if (item.type.isLiveStream()) {
					if (shouldFetchInfo(item.uri)) {
						this.gettingTrackInfoItem = item;
						RemoteTrackInfoTask.ExpandListener listener = new RemoteTrackInfoTask.ExpandListener() {
							@Override
							public void onResult(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// The failing URL is remembered, so the next info request for the
								// same stream goes straight to empty metadata. No dialog update
								// happens here.
								lastBadHtml = url;
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						fetchInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.gettingTrackInfoItem = item;
					// Tag results clear the task state, reset the scroll offset, and are handed to
					// Audio217298_TrackTagsListener for display.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							fetchInfoTask = null;
							gettingTrackInfoItem = null;
							trackInfoScrollY = 0;
							new Audio217298_TrackTagsListener(Audio217298.this, item).onTrackInfo(info);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						fetchInfoTask = task;
						try {
							String url = item.uri;
							String folder = playlist.folder;
							// When the playlist has a folder, the asset path is the folder, a
							// slash and the item URI; for example, folder "audio" and uri "a.mp3"
							// give "audio/a.mp3". A null or empty folder uses the URI alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							fetchInfoTask = null;
							this.gettingTrackInfoItem = null;
							// If the asset cannot be opened, the fetch is dropped and the info
							// dialog is shown from the item alone. It is posted so the progress
							// dialog is removed after this prepare call returns.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						fetchInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// The progress dialog is removed through a post, not during its own prepare call.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_INFO);
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the first fully visible row and the player state each time the screen leaves the
		// foreground; refreshList scrolls back to that row.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only when the framework retains a non-configuration instance, that is, during a
		// configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description's scroll offset is read live from the dialog, so it is saved only while
		// the dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When share is enabled, the share item is forced into the toolbar with its icon;
		// otherwise it is removed.
		boolean showShare = showOptionsShare;
		if (showShare) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh item is kept only when needRefreshAction is set. Its reference lets start
		// and stop of the spinner expand or collapse its action view, and a spinner requested
		// earlier starts now.
		if (needRefreshAction) {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
		// repeat mode checks "off".
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						shuffleModeMenu.findItem(R.id.shuffle_mode_off) :
						shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				MenuItem item = repeatModeMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an in-flight info fetch and drops the service reference. Unbinding is done in
		// onStop.
		if (fetchInfoTask != null) {
			fetchInfoTask.cancel(true);
			fetchInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				// The share text is built in this order. With a service track, it is listening_to
				// around the now-playing text, skipped when that text is empty or no_track, and
				// stream items add a space and the URI. Without one, it comes from the playlist's
				// current item. The final fallback names the theme color's label.
				String audioText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						audioText = getString(R.string.listening_to, title);
					}

					AudioItem currentAudioItem = audioService.getCurrentItem();
					// Only streams add their URI, so a listener who receives the text can open the
					// same stream.
					if (currentAudioItem != null && currentAudioItem.isStream()) {
						if (audioText.length() > 0) {
							audioText = audioText + " ";
						}

						audioText = audioText + currentAudioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioText = getListeningText(playlist.getCurrentItem());
				}

				if (audioText.length() == 0) {
					audioText = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
				startActivity(sendIntent);

				handled = true;

				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position before asking the manager to rebuild the list from
				// resources; refreshList restores it when PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Shuffle choices from the menu show no toast and leave handled false, so the base
			// class also receives the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are applied only when a playlist exists; without one, the item
				// falls through to the base class.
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
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. For an EXPANDED status the list is
		// expanded again. For a SAVED status it is reloaded with a one-day limit of 86,400,000 ms.
		// Other statuses leave the current list.
		if (playlistIsExpandable) {
			AdManager.resume();

			// The manager's status is read on each restart; the two statuses below pick the
			// refresh path.
			PlaylistStatus playlistStatus = Audio217298_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start and stop cycle; bindRequested stays true until onStop, even
		// before the connection callback arrives.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent startIntent = new Intent("com.mivorio.dev640283.app695426.audio.action.START",
						null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field back to null, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// onStop cleared the cached seek bar, so it is found again here and synced with the
		// service.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable playlist to its file, except while the manager is already saving or
		// expanding.
		if (playlistIsExpandable) {
			if (!(Audio217298_PlaylistManager.isSavingOrExpanding(this))) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding here pairs with the bind in onStart. Both flags are reset so the next onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart; updateSeekBar
		// refills the title only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means no swatch, and the controls keep their background. The controls are
		// recolored with the toolbar text color either way.
		if (swatchColor != -1) {
			controlsBackgroundColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static String getEventKey() {
		// ACTIVITY_TYPE "Audio" plus "_event", lower-cased, gives "audio_event".
		String type = ACTIVITY_TYPE + "_event";
		return type.toLowerCase();
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The row index travels as the menu item id, and the group id picks the action;
		// onContextItemSelected decodes both. Group 6 opens track info, 1 to 3 set a ringtone,
		// notification or alarm sound, and 4 shares the row.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a telephony radio; see hasCellular.
			if (showRingtoneOption && hasCellular()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showContextShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id is the row index set in onCreateItemContextMenu; -1 is skipped.
		final int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 check write-settings access first. With it, the flow goes to the
				// storage permission step; without it, the user is sent to the system settings
				// screen and onActivityResult resumes the flow.
				case 1:
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_RINGTONE, index);
						}
					}
					handled = true;
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_NOTIFICATION, index);
						}
					}
					handled = true;
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_ALARM, index);
						} else {
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_ALARM, index);
						}
					}
					handled = true;
					break;
				case 4:
					if (showContextShare) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String audioText = getListeningText(audioItem);
								if (audioText.length() == 0) {
									audioText = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, audioText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				// Only the row is recorded here; showDialog reaches onPrepareDialog, which starts
				// the fetch for gettingTrackInfoItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					handled = true;
					break;
				// Groups 11 and 12 download a row and differ only in the autoplay flag: true for
				// 11, false for 12. The bound cache service is called directly; when it is not
				// bound, a DOWNLOAD intent goes to AudioCacheService. Live streams and
				// non-downloadable items are skipped.
				case 11:
					if (playlist != null) {
						AudioItem audioItem;
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true);
							} else {
								Intent cacheIntent;
								cacheIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem;
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, false);
							} else {
								Intent cacheIntent;
								cacheIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				// Cancelling a download works only through a bound cache service.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem;
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the row through playTrack.
				case 14:
					playTrack(index);
					getEventKey();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(index);
					getEventKey();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Groups 16 and 17 pause or stop only when the row is the current track of the
				// playlist the service is playing; for any other row nothing is sent.
				case 16:
					if (audioService != null && playlist != null) {
						boolean adjust = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (adjust) {
							audioService.startIndex = 0;

							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean adjust = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (adjust) {
							audioService.startIndex = 0;

							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				// Group 18 rewinds a row. For the playing row it seeks the service to 0 and zeroes
				// the cached progress. For another row it zeroes only the cached progress, which
				// needs a bound cache service. Rows are redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(index), 0);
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
					handled = true;
					break;
				// Group 19 deletes the row's cached file through the bound service, or sends a
				// DELETE intent when the service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem;
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent;
								cacheIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
			}
		}

		return handled || super.onContextItemSelected(item);
	}

	private void expandPlaylist() {
		// The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
		// PlaylistManagerReceiver.
		Intent expandIntent = new Intent("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio217298_PlaylistManager.class);
		// A playlist holding only name, source, modes and class name is placed in the manager's
		// static slot; the tracks come from the array resource ids sent in the intent.
		Playlist.Builder builder = new Playlist.Builder(this);
		{
			builder.name = PLAYLIST_KEY;
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.className = getClass().getName();
			Audio217298_PlaylistManager.setCurrentPlaylist(builder.build());
		}

		expandIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217298_track_files);
		expandIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217298_track_titles);
		expandIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217298_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217298_track_types);
		expandIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		// Asks the manager to write the expanded list to AUDIO_PLAYLIST_FILENAME, so the EXPANDED
		// handler does not save it again.
		expandIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The manager reports PLAYLIST_SAVED, which the receiver accepts without action.
		Intent saveIntent = new Intent("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.action.SAVE",
				null, this, Audio217298_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		// The playlist travels through the manager's static setCurrentPlaylist slot, not the
		// intent; only the file name is an extra.
		Audio217298_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list instead.
		Intent loadIntent = new Intent("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.action.LOAD",
				null, this, Audio217298_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		// The maximum age in milliseconds goes to the manager unchanged.
		loadIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as context, click listener and
			// context menu listener; later calls only swap in the current playlist.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio217298);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Scrolls to the row stored by saveListPosition, or 0 when none was stored.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Completes the fresh-start play when the service is already bound. It plays track 0
			// when the service is stopped, or paused on a different playlist.
			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the currently playing track
	 * when the service is already playing the same playlist.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.checkState();
				// If the service's playlist isEqualTo ours, nothing needs carrying over. If it is
				// not even isSameAs the new one, this method returns without handing over, and the
				// service keeps its playlist.
				if (!playingPlaylist.isEqualTo(playlist)) {
					if (!playingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Finds the service's track in the new list. The service playlist's index is
					// used when it points at the service's current item; otherwise the item is
					// looked up by identity, then by URL. For example, if reloading moved that
					// track to row 5, indexOf returns 5. If it is not found, the new list keeps
					// its own index.
					int index = playingPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the new list shows the right play or
				// pause state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Repeat and shuffle share this preferences file. REPEAT_MODE defaults to OFF, and valueOf
		// throws IllegalArgumentException on a stored name that is not a RepeatMode.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
		}
		// valueOf never returns null, so this fallback to the playlist, then the service, then OFF
		// runs only when no preferences object was obtained.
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

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The mode is applied to the service, the shown playlist, the indicator and the stored
		// preference, so every later getRepeatMode call agrees.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a read right after, such as in
				// onPrepareOptionsMenu, sees the new mode.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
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

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Turning shuffle on reshuffles the shown playlist. The service's playlist is reshuffled
		// too, unless it isSameAs the shown one, or it is reshuffled alone when there is no shown
		// playlist. Turning shuffle off only sets the mode.
		Playlist savedPlaylist = playlist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		// A service with no playlist, or one not yet bound, gets nothing; only this screen and the
		// preference change.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (savedPlaylist != null) {
					if (!audioServicePlaylist.isSameAs(savedPlaylist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// The OFF state uses the dimmer indicatorColor; ONE_TRACK and ALL_TRACKS use controlColor.
		// ONE_TRACK also switches to the repeat-one icon.
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This second setColorFilter replaces the one set just above, so ALL_TRACKS
					// ends up tinted with controlColor.
					repeatIndicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps whatever drawable is shown and only switches the tint to
				// controlColor.
				case SHUFFLE:
					shuffleIndicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is created and reused, so rapid mode changes replace its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void playTrack(int index) {
		// The index is set on the playlist first, so the service receives the playlist already
		// pointing at that track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is looked up through the adapter; with no adapter or no item at that index,
		// nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				audioService.setAutoPlay(false);

				Intent startIntent;
				startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", (int) index);
				startService(startIntent);

				// Clearing the cached title view makes the next updateSeekBar take the title from
				// the service.
				trackTitleView = null;

				// If the service is not bound yet, it is bound with the same play intent, and
				// onServiceConnected later syncs the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist isSameAs the shown one; the seek bar, controls and
		// broadcast handling depend on this check.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void applyColors(int toolbarColor) {
		// A toolbarColor of -1 takes the control color from the toolbar theme's foreground. The
		// indicator color is then derived from the control color through the theme's secondary
		// color, or equals it when the theme attribute is missing.
		if (toolbarColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context context = ThemeUtils.getThemedContext(this, themeResId);
				controlColor = ThemeUtils.getForegroundColor(context);
			}
		} else {
			controlColor = toolbarColor;
		}
		indicatorColor = controlColor;

		// The toolbar theme is resolved again for the indicator color, so this applies after
		// either branch above.
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context context = ThemeUtils.getThemedContext(this, themeResId);
			indicatorColor = ThemeUtils.getSecondaryColor(context, controlColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(controlColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(controlColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(controlColor);
		}
	}

	private void setCurrentTime(String time) {
		// The view is looked up on first use and cached; onStop does not clear it, unlike the
		// title view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void updateControls(boolean isPlaying) {
		// Pause is shown only while the service is playing this playlist; when both buttons exist,
		// exactly one of play and pause is visible.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText so it can be saved with the instance and compared against
		// no_track in the Stopped handlers.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item the request is remembered in startProgressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also cancels a spinner that was requested but never shown.
		startProgressWhenReady = false;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row; NO_POSITION, for example with an empty list, is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The player state name and current track index are stored alongside the
						// row in this activity's own preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean hasCellular() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Devices whose phone type is NONE have no telephony; if no TelephonyManager is
			// returned, the method still reports true.
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		// The pending fields are set before the dialog, so onActivityResult knows which sound to
		// set after the settings screen returns.
		pendingPermissionRequest = requestCode;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this app's package; the outcome
						// arrives in onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by whichButton; cancelling
		// by back or an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void setAsSound(int index, int type) {
		// The order of checks is: external storage must be mounted, the row must exist, it must
		// not be a live stream, and a ringtone also needs telephony. Each failure shows a long
		// toast, and only a fully checked item reaches SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final Playlist playlist = this.playlist;
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(index) ?
						playlist.getItem(index) : null;
				if (audioItem != null) {
					// Live streams cannot be set as a sound; the toast names the sound type
					// through getTypeName.
					final boolean isLive = audioItem.type.isLiveStream();
					if (isLive) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if ((!hasCellular() && type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int type) {
		String name;

		// Only the three RingtoneManager types used in setAsSound are named; any other value
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private String getListeningText(AudioItem currentItem) {
		// Builds "title (artist, album, year)", skipping missing parts and the parentheses when
		// all three are missing. For example, artist A with year Y and no album gives "T (A, Y)".
		String trackInfo = "";

		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Missing pieces are skipped together with their comma; for example, album B with
				// year Y and no artist gives "T (B, Y)".
				if (haveArtist || haveAlbum || haveYear) {
					trackInfo = title + " (";
					if (haveArtist) {
						trackInfo = trackInfo + artist;
						if (haveAlbum) {
							trackInfo = trackInfo + ", " + album;
						}
						if (haveYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else if (haveAlbum) {
						trackInfo = trackInfo + album;
						if (haveYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else if (haveYear) {
						trackInfo = trackInfo + year;
					}
					trackInfo += ")";
				} else {
					trackInfo = title;
				}

				// Streams add a space and their URI after the title part.
				if (currentItem.isStream()) {
					if (trackInfo.length() > 0) {
						trackInfo = trackInfo + " ";
					}
					trackInfo = trackInfo + currentItem.uri;
				}
			} else {
				// An item without a title is described by its URI alone; with neither,
				// listening_to is filled with an empty string.
				String url = currentItem.uri;
				if (url != null && url.length() > 0) {
					trackInfo = currentItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist, with its maximum set
			// to the track duration.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set from the service only when the title view cache is empty,
					// as it is after onStop or playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A -1 position or duration shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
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

					// Starts the once-a-second progress updater while playing; progressUpdater
					// reposts itself until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the service, and only when it plays this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean shouldFetchInfo(String url) {
		// A null URL is never fetched, and the URL that last failed is skipped.
		return url != null && !url.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the task state at once; the dialog work is posted so it runs on the main thread,
		// whichever thread called this method.
		fetchInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					// An identity check against TrackMetadata.empty() picks the plain layout: the
					// title alone and no metadata block.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + (lineSeparator + lineSeparator) +
									metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines, joined by the system line separator: online or offline,
						// current and unique listeners, peak listeners, maximum listeners,
						// bitrate.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners,
										metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					shouldFetchInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces the shown one and is
	 * handed to the service, and the list and indicators are redrawn. A not-loaded answer starts
	 * an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or plays one that isSameAs the old shown playlist.
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio217298_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back to its file, with the stored modes applied
					// above.
					savePlaylist();

					// If the service was on this list before the reload, it is moved to the new
					// instance with the start index reset.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources; its result comes
				// back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except the manager saves after expanding and the
				// spinner is stopped at the end.
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio217298_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager's playlist slot was empty.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// saved successfully
			} else if ("com.mivorio.dev640283.app695426.Audio217298.PlaylistManager.broadcast.ERROR".equals(action)) {
				String textStatus = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
				if (textStatus != null) {
					// The status string must be a PlaylistStatus name, since valueOf throws
					// otherwise. Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(textStatus);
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
	 * Updates the controls from the audio service's broadcasts. Every broadcast is ignored unless
	 * the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist leave this screen untouched.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);

					// The STATE extra must be a PlayerState name; valueOf throws on null or an
					// unknown name.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// Preparing shows pause, stops blinking and resets the position, so a
							// new track starts at 0:00.
							updateControls(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// updateSeekBar restarts the once-a-second progress updater.
						case Playing:
							updateSeekBar();
							updateControls(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						// Paused shows play and starts the blinking current time.
						case Paused:
							updateControls(false);

							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						// Stopped resets the position to 0:00 and shows play.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updateControls(false);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title line is cleared only when it holds a real title; null or
							// no_track is left as it is.
							if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
					}

					// Every state change redraws the rows, so the current track's marker follows
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra reads as 0.
						int position = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped and a real
					// title is shown, the text is blanked, matching the Stopped branch.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
					// Playback errors are shown in the title line when a message is present.
					String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the player state, row by row, and
	 * returns Boolean true when any entry changed so onPostExecute redraws the list. The owner
	 * field must point at this activity before the task runs. A cancel stops the loops between
	 * rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio217298 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean result = false;

			// Needs both a playlist and a bound cache service; otherwise it reports false.
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean isDeleteOnExpire = CacheSettings.isDeleteUnusedEnabled();
				boolean isEnqueue = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// against each row instead of the service's current item.
					AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int c = owner.playlist.size();
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem audioItem = (AudioItem) owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							CacheItem cacheItem;
							if (owner.audioCacheService.contains(url)) {
								cacheItem = owner.audioCacheService.getItem(url);
								// A complete cache entry stays complete only when
								// CacheSettings.isDeleteUnusedEnabled() is true and the file at
								// getPath(url) exists. In every other case its complete flag is
								// cleared and the list is marked for redraw.
								if (cacheItem.complete) {
									if (!(isDeleteOnExpire && owner.audioCacheService != null &&
											url != null && url.length() > 0 && (new File(owner.audioCacheService.getPath(url))).exists())) {
										owner.audioCacheService.setComplete(url, false);
										result = true;
									}
								}

								CacheItem.CacheItemState itemState;
								itemState = cacheItem.state;
								// When CacheSettings.isAutoDownloadEnabled() is true, entries left QUEUED
								// are restarted, but only for downloadable items that are not live
								// streams.
								if (isEnqueue && itemState == CacheItem.CacheItemState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.startDownload(audioItem.uri, false, false);
									}
								} else if (itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
										result = true;
									}
								}
							}

							// The current row takes the service's state: STREAMING or PLAYING
							// while it plays, PAUSED when paused, and unchanged otherwise.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
										result = true;
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
										result = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the completeness check runs, because no
					// current track is known.
					int c = owner.playlist.size();
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem audioItem = (AudioItem) owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (owner.audioCacheService.contains(url)) {
								CacheItem cacheItem;
								cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.complete) {
									if (!(isDeleteOnExpire && owner.audioCacheService != null &&
											url != null && url.length() > 0 && (new File(owner.audioCacheService.getPath(url))).exists())) {
										owner.audioCacheService.setComplete(url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
			}
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean resultValue = (Boolean) result;
			// Redraws only when the task finished uncancelled and reported a change.
			if (!isCancelled() && resultValue && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
}
