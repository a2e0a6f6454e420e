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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
 * Acts as the click listener for the control-pad buttons and as the adapter's track-click and row
 * context-menu listener; refreshPlaylistView passes this instance to PlaylistAdapter in three
 * argument slots, so row events come back to onTrackClick, onCreateItemContextMenu and
 * onContextItemSelected here.
 */
public class Audio217313 extends MivorioActivity implements
			View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
			PlaylistAdapter.ItemContextMenuListener
	{
	//**************************************************************************************************
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Prefix for analytics keys: getActivityTypeForAnalytics returns it unchanged, and getEventKey
	 * lower-cases it and appends "_event", giving "audio_event".
	 */
	private static final String eventKeyType = "Audio";

	/**
	 * -1 marks the colour as not yet resolved; onCreate calls ColorResolver.resolve only while it
	 * is still -1, and both share fallbacks turn the value into a label with
	 * ColorResolver.getLabel.
	 */
	int themeColor = -1;

	private static boolean initialized = true;
	/**
	 * Codes 1 to 3 are passed to requestPermissions and come back in onRequestPermissionsResult,
	 * where each selects the RingtoneManager type handed to setRingtoneFromItem; they are also the
	 * first argument of requestWriteSettings and requestStorageAccess.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Kept apart from codes 1 to 3 because it goes to startActivityForResult for the system
	 * write-settings screen and is matched in onActivityResult, not in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Remember which ringtone action and which list row started the permission chain while the
	 * user is away in a dialog or the settings screen; -1 in either means nothing is pending, and
	 * the grant, refusal and cancel paths set both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Replaced whole when the PlaylistManager broadcasts a loaded or expanded list; in
	 * onServiceConnected it can become the very instance the service holds, so a change to the
	 * current index is then seen on both sides.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Set from Playlist.isExpandable in onCreate and saved in instance state; when true, onStop
	 * saves the list through the manager and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state; the first of refreshPlaylistView or
	 * onServiceConnected that finds both a playlist and a service runs the auto-play check and
	 * clears it, so that automatic start only follows a fresh launch.
	 */
	private boolean needsRefresh;
	/**
	 * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu
	 * replays the animation once refreshMenuItem has been found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Toolbar and control pad colors/fields

	private int toolbarColor;
	/**
	 * ARGB colour ints used until applyThemeColors, at the end of onCreate, replaces them;
	 * normalColor tints the buttons and time labels, activeColor the shuffle and repeat
	 * indicators.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Views found lazily by the setters below; onStop and playTrackAt null titleView and onStop
	 * nulls seekBar, so the next access looks them up again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Settings

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;

	// Cache Fields

	private AudioCacheService cacheService;
	/**
	 * Flipped by cacheConnection's connect and disconnect callbacks.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheCleanupTask cacheTask;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	// Audio Service Fields

	private CacheRequest pendingConnection;
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
	 * bindRequested is set as soon as bindService is called, so onStart can tell a bind already in
	 * flight from no bind at all.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Held until onDestroy and not cleared on disconnect or in onStop, so the null checks on it
	 * still pass with the last connected instance after unbinding.
	 */
	private AudioService audioService;

	/**
	 * Last text handed to setTrackTitle; saved as StatusText so onCreate can put the same title
	 * back, and compared with the no_track string when the player stops.
	 */
	private String statusText;
	/**
	 * Flipped on every blink tick; the tick shows the label when it is true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * the asset-failure path use it to reach the dialog methods.
	 */
	private final Handler handler = new Handler();

	// Dialog/TrackInfo Fields

	private View trackInfoView;
	/**
	 * Track-info dialog state: trackInfoView is the content inflated in onCreateDialog(2), and the
	 * strings are its contents, kept as fields so onSaveInstanceState can write them and onCreate
	 * restore them, letting dialog 2 be rebuilt with the same text. trackInfoScrollY is the
	 * description's scroll offset, reapplied after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and nulled by each completion path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream for which showTrackInfo got no metadata; onPrepareDialog(3)
	 * compares against it to skip another lookup of the same stream. Being volatile, a write on
	 * one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; saved as a Parcelable so that after recreation onCreate
	 * sees it, sets startIt, and loads the playlist with maximum age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True while dialog 2 should be showing; cleared by the dialog's OK and cancel handlers and
	 * saved in instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	//**************************************************************************************************
	@Override
	protected String getActivityTitleForAnalytics()
		{
		//========================
		return this.getString(R.string.Audio217313_activity_title);
		//========================
		}

	//**************************************************************************************************
	private static String getEventKey()
		{
		//========================
		return eventKeyType.toLowerCase() + "_event";
		//========================
		}

	//****************************************************************************************
	private void savePlaybackState()
		{
		//============================================================================================================
		if (this.layoutManager != null)
			{
			// Records the top fully visible row and, with a playlist, its player state name and
			// current index in this activity's private preferences; refreshPlaylistView later
			// scrolls back to listIndex. Called from onPause and before the refresh action expands
			// the list.
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is returned when no row is fully visible, for example with an empty list
			// or a row taller than the screen, so 0 is stored instead of -1.
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
				{
				Editor editor = preferences.edit();
				if (editor != null)
					{
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null)
						{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
						}
					// commit writes synchronously before returning, so the values are stored by
					// the time onPause finishes.
					editor.commit();
					}
				}
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private String getTypeName(int type)
		{
		//============================================================================================================
		switch (type)
			{
			// Maps the three RingtoneManager types to the label used in the error toasts of
			// setRingtoneFromItem; any other value throws IllegalArgumentException, and the
			// callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
			case RingtoneManager.TYPE_RINGTONE:
				{
				return this.getString(R.string.ringtone);
				}
			case RingtoneManager.TYPE_NOTIFICATION:
				{
				return this.getString(R.string.notification_sound);
				}
			case RingtoneManager.TYPE_ALARM:
				{
				return this.getString(R.string.alarm_sound);
				}
			default:
				{
				throw new IllegalArgumentException("Invalid type: " + type);
				}
			}
		//============================================================================================================
		}

	//****************************************************************************************
	@Override
	protected String getActivityTypeForAnalytics()
		{
		//****************************************************************************************
		return eventKeyType;
		//****************************************************************************************
		}

	//****************************************************************************************
	@Override
	public String[] getParentClassNamesArray()
		{
		//========================
		return this.getResources().getStringArray(R.array.activity_000_classes);
		//========================
		}

	//****************************************************************************************
	@Override
	protected boolean isParentReachable()
		{
		//========================
		return parentHelper.isReachable(this, "material");
		//========================
		}

	//****************************************************************************************
	@Override
	protected boolean isDetailActivity()
		{
		//========================
		return false;
		//========================
		}

	//****************************************************************************************
	@Override
	protected boolean isToolbarEnabled()
		{
		//========================
		return true;
		//========================
		}

	//**************************************************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		//============================================================================================================
		boolean handled = false;

		// handled decides whether the base class also sees the item: the repeat cases mark it only
		// when a playlist exists, and the two shuffle cases leave it false, so those items also
		// reach super.onOptionsItemSelected after the mode has changed.
		int id = item.getItemId();
		switch (id)
			{
			// A null message means setPlaylistMode shows no toast; the indicator still changes.
			case R.id.shuffle_mode_on:
				{
				this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
				}
			case R.id.shuffle_mode_off:
				{
				this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
				}
			case R.id.repeat_mode_off:
				{
				// Without a playlist the repeat mode is left alone and the item falls through to
				// the base class.
				if (this.playlist != null)
					{
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					}
				break;
				}
			case R.id.repeat_mode_single:
				{
				if (this.playlist != null)
					{
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					}
				break;
				}
			case R.id.repeat_mode_all:
				{
				if (this.playlist != null)
					{
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					}
				break;
				}
			case R.id.goto_current_track:
				{
				// This entry only shows the no_current_track toast; the list is not scrolled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				}
			case R.id.refresh:
				{
				// Scroll position and player state are saved first because expandPlaylist replaces
				// the list through PlaylistManager and refreshPlaylistView later scrolls back to
				// the saved listIndex. The two analytics getters are called and their results
				// dropped.
				this.savePlaybackState();

				this.expandPlaylist();
				getEventKey();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
				}
			case R.id.stop:
				{
				if (this.audioService != null)
					{
					// Stop goes out through startService with the service's own class and stop
					// action rather than a direct method call, so only a non-null audioService is
					// needed, not a live binding.
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
					}
				handled = true;
				break;
				}
			case R.id.share:
				{
				// Share text is chosen in three tiers: a service with a track gives the
				// now-playing text (skipped when empty or equal to no_track) plus the URI for
				// streams; otherwise the playlist's current row goes through buildListeningText.
				// For example a service title "Song" on stream "u" gives listening_to formatted
				// with "Song", then " u".
				String what = "";
				if (this.audioService != null && this.audioService.hasTrack())
					{
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(this.getString(R.string.no_track)))
						what = this.getString(R.string.listening_to, title);
					AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null && item2.isStream())
						{
						if (what.length() > 0)
							what += " ";
						what += item2.uri;
						}
					}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					what = buildListeningText(this.playlist.getCurrentItem());

				// With nothing to describe, the text falls back to the name ColorResolver.getLabel
				// gives for the theme color.
				if (what.length() == 0)
					what = this.getString(R.string.listening_to, ColorResolver.getLabel(this, this.themeColor));

				// The text goes out as a plain ACTION_SEND intent started directly, without a
				// chooser wrapper.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, what);
				this.startActivity(intent);
				handled = true;

				break;
				}
			}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
		//============================================================================================================
		}

	//**************************************************************************************************
	private void setTrackTitle(String title)
		{
		//============================================================================================================
		this.statusText = title;
		// statusText is updated even when the title view cannot be found, so onSaveInstanceState
		// keeps the latest title; the lookup is retried on every call while the reference is null.
		if (this.titleView == null)
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		if (this.titleView != null)
			this.titleView.setText(title);
		//============================================================================================================
		}

	//**************************************************************************************************
	private void setCurrentTimeText(String message)
		{
		//============================================================================================================
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		// Same lazy lookup as setTrackTitle; a layout without this label turns the call into a
		// no-op.
		if (this.currentTimeView != null)
			this.currentTimeView.setText(message);
		//============================================================================================================
		}

	//**************************************************************************************************
	private void setTotalTimeText(String message)
		{
		//============================================================================================================
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(message);
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	public void onClick(View view)
		{
		//============================================================================================================
		if (view != null)
			{
			// Every branch that talks to the service sends an intent through startService; prev
			// and next fall back to moving the local cursor when the service is playing a
			// different list.
			int id = view.getId();

			if (id == R.id.play)
				{
				if (this.audioService != null)
					{
					// The service gets this activity's list before the intent, so the TRACK_INDEX
					// extra refers to it; the index is the playlist's current index, which can be
					// -1, or 0 with no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;

					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = 0;
					if (this.playlist != null)
						trackIndex = this.playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);

					getEventKey();
					this.getActivityTitleForAnalytics();

					}
				}
			else if (id == R.id.pause)
				{
				if (this.audioService != null)
					{
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					}
				}
			else if (id == R.id.stop)
				{
				if (this.audioService != null)
					{
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
					}
				}
			else if (id == R.id.prev)
				{
				// With the service on this list the previous action goes to the service; otherwise
				// only the local cursor moves and the list is redrawn to show the new current row,
				// with no sound started.
				if (this.isPlayingCurrentPlaylist())
					{
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(prevIntent);
					}
				else if (this.playlist != null)
					{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			else if (id == R.id.next)
				{
				// Mirrors prev: with the service on this list the next action is sent; otherwise
				// playlist.advance with MANUAL moves the cursor locally and the list is redrawn.
				if (this.isPlayingCurrentPlaylist())
					{
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(nextIntent);
					}
				else if (this.playlist != null)
					{
					this.playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			else if (id == R.id.indicator_shuffle)
				{
				// The mode is read from preferences, not from the playlist, and only SEQUENTIAL
				// switches to SHUFFLE; any other stored value switches back to SEQUENTIAL.
				ShuffleMode mode = this.getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
					this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				else
					this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			else if (id == R.id.indicator_repeat)
				{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast;
				// a stored ONE_TRACK, for example, becomes ALL_TRACKS with the repeating_all_songs
				// message.
				RepeatMode mode = this.getRepeatMode();
				switch (mode)
					{
					case OFF:
						{
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
						}
					case ONE_TRACK:
						{
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
						}
					case ALL_TRACKS:
						{
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
						}
					default:
						break;
					}
				}
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private ServiceConnection playerConnection = new ServiceConnection()
		{
		//****************************************************************************************
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
			{
			//============================================================================================================
			// Cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// get() on the binder's reference yields the service instance cast here; the seek bar
			// is refreshed at once so a track already playing shows its position before any
			// broadcast arrives.
			Audio217313.this.audioService = (AudioService) binder.serviceRef.get();
			Audio217313.this.serviceBound = true;
			Audio217313.this.updateSeekBar();

			// AudioServiceReceiver starts the blinker only on a Paused broadcast, so a service
			// found already paused at connection time is handled here.
			if (Audio217313.this.audioService.getState() == PlayerState.Paused)
				{
				if (Audio217313.this.titleBlinker != null)
					Audio217313.this.titleBlinker.start();
				}
			//============================================================================================================

			//******************************************************************************************
			if (Audio217313.this.playlist != null && Audio217313.this.audioService != null)
				{
				// When the service already holds a non-empty list with the same tracks, the
				// activity adopts the service's instance, so current index and player state are
				// shared, and points the adapter at it; auto-play is switched off and startIndex
				// reset so nothing restarts.
				Playlist servicePlaylist = Audio217313.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
					if (Audio217313.this.playlist.isSameAs(servicePlaylist))
						{
						Audio217313.this.playlist = servicePlaylist;
						Audio217313.this.audioService.startIndex = 0;
						Audio217313.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio217313.this.recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				else
					{
					// An empty or missing service list is replaced by this activity's playlist,
					// with auto-play off and start position 0.
					Audio217313.this.audioService.setPlaylist(Audio217313.this.playlist);
					Audio217313.this.audioService.startIndex = 0;
					Audio217313.this.audioService.setAutoPlay(false);
					}
				if (Audio217313.this.needsRefresh)
					{
					// Runs after the service has been given a list above. As in refreshPlaylistView,
					// track 0 starts only when the service is stopped, or paused on another list.
					boolean newList = !Audio217313.this.playlist.isSameAs(Audio217313.this.audioService.getPlaylist());
					if (Audio217313.this.audioService.isStopped() || Audio217313.this.audioService.isPaused() && newList)
						Audio217313.this.playTrackAt(0);
					Audio217313.this.needsRefresh = false;
					}
				}
			//******************************************************************************************

			//============================================================================================================
			Audio217313.this.updateShuffleIndicator(Audio217313.this.getShuffleMode());
			// Both indicators are redrawn from the stored modes once the list has been settled.
			Audio217313.this.updateRepeatIndicator(Audio217313.this.getRepeatMode());
			//============================================================================================================
			}

		//****************************************************************************************
		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			//============================================================================================================
			Audio217313.this.serviceBound = false;
			//============================================================================================================
			}
		};

	//**************************************************************************************************
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		//****************************************************************************************
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
			{
			//============================================================================================================
			// Cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			// On every connection the service is told to use this activity's own cache file name.
			Audio217313.this.cacheService = (AudioCacheService) binder.serviceRef.get();
			Audio217313.this.cacheServiceBound = true;
			Audio217313.this.cacheService.selectCacheFile("Audio217313_cache.dat");
			//============================================================================================================
			}

		//****************************************************************************************
		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			//============================================================================================================
			Audio217313.this.cacheServiceBound = false;
			// A pending cache request is dropped along with the connection.
			Audio217313.this.pendingConnection = null;
			//============================================================================================================
			}
		};

	//****************************************************************************************
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		//****************************************************************************************
		//============================================================================================================
		super.onSaveInstanceState(outState);
		//============================================================================================================

		//****************************************************************************************
		if (this.pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		// Saves the in-progress item so onCreate can restart the lookup, plus every dialog field
		// and flag onCreate reads back; each key must match the getter call there exactly.
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read only while dialog 2 is showing and its view exists; otherwise
		// no TrackInfoScrollY is written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
			{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		//****************************************************************************************

		//============================================================================================================
		outState.putString("StatusText", this.statusText);
		//============================================================================================================
		}

	//****************************************************************************************
	@Override
	protected void onStart()
		{
		//****************************************************************************************
		//============================================================================================================
		super.onStart();
		//============================================================================================================

		//============================================================================================================
		this.playerType = PodcastPreferences.getPlayerType(this);
		//============================================================================================================

		//============================================================================================================

		if (!this.serviceBound && !this.bindRequested)
			{
			// Marks a bind in flight so a second onStart before the connection arrives does not
			// bind again. onStop resets it when it unbinds.
			this.bindRequested = true;
			// The bind intent carries the START action and the player-type extra; BIND_AUTO_CREATE
			// creates the service if it is not running, and the result arrives later in
			// playerConnection.
			Intent intent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
		if (this.audioServiceReceiver == null)
			{
			// Each receiver is created and registered only while its field is null, and onStop
			// unregisters it and nulls the field, so one start/stop cycle registers each receiver
			// exactly once.
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		if (this.ringtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		// Setup events to handle PlaylistManager broadcasts
		if (this.playlistReceiver == null)
			{
			// The loaded and expanded lists are not carried in these broadcasts;
			// PlaylistManagerReceiver fetches them from
			// Audio217313_PlaylistManager.getCurrentPlaylist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.registerReceiver(this.playlistReceiver, filter);
			}
		//============================================================================================================

		//============================================================================================================
		this.updateSeekBar();
		//============================================================================================================
		}

	//****************************************************************************************
	@Override
	protected void onStop()
		{
		//============================================================================================================
		super.onStop();
		//============================================================================================================

		//****************************************************************************************
		if (this.playlistExpandable && !Audio217313_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();
		//****************************************************************************************

		//============================================================================================================
		if (this.cacheTask != null)
			{
			// cancel(true) interrupts the cleanup pass; its loops also test isCancelled for each
			// row.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
			}
		if (this.serviceBound || this.bindRequested)
			{
			// Any requested binding is undone, connected or not. bindRequested is reset with it so
			// the next onStart binds afresh.
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
			}
		if (this.audioServiceReceiver != null)
			{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
			}
		if (this.ringtoneReceiver != null)
			{
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
			}
		if (this.playlistReceiver != null)
			{
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
			}
		//============================================================================================================

		//============================================================================================================
		this.titleView = null;
		// Both cached views are dropped so the next start looks them up again.
		this.seekBar = null;
		//============================================================================================================

		//****************************************************************************************
		this.stopRefreshAnimation();
		//****************************************************************************************
		}

	//****************************************************************************************
	@Override
	protected void onDestroy()
		{
		//====================================================================================================
		super.onDestroy();
		//====================================================================================================

		//****************************************************************************************
		if (this.trackInfoTask != null)
			{
			// A running info lookup is cancelled and the pending item cleared; the service
			// reference is dropped last.
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
			}
		this.pendingTrackItem = null;
		//****************************************************************************************

		//====================================================================================================
		this.audioService = null;
		//====================================================================================================
		}

	//****************************************************************************************
	@Override
	protected void onUserLeaveHint()
		{
		}

	//****************************************************************************************
	@Override
	public void onBackPressed()
		{
		//========================
		super.onBackPressed();
		//========================
		}

	//**************************************************************************************************
	private void savePlaylist()
		{
		//============================================================================================================
		Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.action.SAVE", null, this,
				Audio217313_PlaylistManager.class);
		// Only the file name travels in the intent; the playlist is handed over through the static
		// setCurrentPlaylist just before the service is started, so that call has to come first.
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217313_playlist.json");
		Audio217313_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
		//============================================================================================================
		}

	//**************************************************************************************************
	private void expandPlaylist()
		{
		//============================================================================================================
		Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio217313_PlaylistManager.class);
		// Builds an empty named list carrying the current shuffle mode, repeat mode and this class
		// name, publishes it as the manager's current playlist, and passes the four track resource
		// array ids, the save file name and SAVE_AFTER_EXPANDING set to true. The intent uses the
		// application context, and the refresh animation runs until the expanded or error
		// broadcast stops it.
		String name = "Audio217313/playlist_695426_640283_217313";
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = name;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();
		Playlist currentPlaylist = builder.build();
		Audio217313_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217313_track_files);
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217313_track_titles);
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217313_track_descriptions);
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217313_track_types);
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217313_playlist.json");
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
		//============================================================================================================
		}

	//**************************************************************************************************
	private void refreshPlaylistView()
		{
		//============================================================================================================
		if (this.recyclerView != null)
			{
			// The adapter is built once with this activity's row layout; later calls only swap its
			// playlist, keeping the RecyclerView's adapter in place.
			if (this.recyclerView.getAdapter() == null)
				{
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio217313);
				this.recyclerView.setAdapter(playlistAdapter);
				}
			else
				{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(this.playlist);
				}
			// Scrolls back to the row saved by savePlaybackState, or row 0 when nothing was saved.
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
				{
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(listIndex);
				}
			// One-time auto-play for a fresh launch: track 0 starts when the service is stopped,
			// or paused on a list other than this one. A service paused on this same list stays
			// paused, and a playing service is left playing.
			if (this.needsRefresh && this.playlist != null && this.audioService != null)
				{
				boolean newList = !this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && newList)
					playTrackAt(0);
				this.needsRefresh = false;
				}
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private boolean isPlayingCurrentPlaylist()
		{
		//============================================================================================================
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
		//============================================================================================================
		}

	//**************************************************************************************************
	private void updatePlayPauseButtons(boolean isPlaying)
		{
		//============================================================================================================
		boolean active = isPlaying;
		// The pause button shows only when the service is playing and the list it plays is this
		// activity's; for a service playing another list isPlaying is true but active becomes
		// false, so play is shown.
		if (isPlaying)
			active = this.isPlayingCurrentPlaylist();
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null)
			{
			if (active)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
			}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			{
			if (active)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private void updateShuffleIndicator(ShuffleMode mode)
		{
		//============================================================================================================
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			{
			switch (mode)
				{
				case SEQUENTIAL:
					{
					// SEQUENTIAL restores the shuffle icon tinted activeColor; SHUFFLE keeps
					// whatever drawable is set and tints it normalColor, so the two states differ
					// by colour.
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.activeColor, Mode.SRC_IN);
					break;
					}
				case SHUFFLE:
					{
					shuffleIndicator.setColorFilter(this.normalColor, Mode.SRC_IN);
					break;
					}
				default:
					{
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.activeColor, Mode.SRC_IN);
					break;
					}
				}
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private void updateRepeatIndicator(RepeatMode mode)
		{
		//============================================================================================================
		ImageView loopIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (loopIndicator != null)
			{
			switch (mode)
				{
				case OFF:
					{
					// OFF and the default case use the repeat icon in activeColor; ONE_TRACK swaps
					// to the repeat-one icon in normalColor. For ALL_TRACKS the second
					// setColorFilter call replaces the first, leaving the repeat icon in
					// normalColor.
					loopIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(this.activeColor, Mode.SRC_IN);
					break;
					}
				case ONE_TRACK:
					{
					loopIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					loopIndicator.setColorFilter(this.normalColor, Mode.SRC_IN);
					break;
					}
				case ALL_TRACKS:
					{
					loopIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

					loopIndicator.setColorFilter(this.normalColor, Mode.SRC_IN);
					break;
					}
				default:
					{
					loopIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(this.activeColor, Mode.SRC_IN);
					break;
					}
				}
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private void updateSeekBar()
		{
		//============================================================================================================
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		// The bar is looked up on every call so a reference dropped in onStop is found again; it
		// is enabled only while the service plays this list, and otherwise disabled with its
		// progress left as it was.
		if (this.seekBar != null)
			{
			if (this.audioService != null && this.isPlayingCurrentPlaylist())
				{
				this.seekBar.setEnabled(true);
				// With a track, max is the service duration and progress its position; a position
				// of -1 shows 0 and "0:00". While playing, progressUpdater is scheduled one second
				// later to keep the bar moving.
				if (this.audioService.hasTrack())
					{
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is filled here only when the view reference has been dropped,
					// which onStop and playTrackAt do, so a freshly found view gets the
					// now-playing text.
					if (this.titleView == null)
						this.setTrackTitle(this.audioService.getNowPlayingText());
					int position = this.audioService.getPosition();
					if (position != -1)
						{
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
						}
					else
						{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
						}
					int audioDuration = this.audioService.getDuration();
					if (audioDuration != -1)
						this.setTotalTimeText(TimeFormatter.format(audioDuration));
					else
						this.setTotalTimeText("0:00");
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				else
					this.seekBar.setProgress(0);
				// A new listener replaces the old one on every call; only user drags seek, and
				// only while this list is playing, but the time label follows the drag whenever a
				// service exists.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
					//****************************************************************************************
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
						{
						}

					//****************************************************************************************
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

					//****************************************************************************************
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
						//============================================================================================================
						if (fromUser && Audio217313.this.audioService != null)
							{
							if (Audio217313.this.isPlayingCurrentPlaylist())
								Audio217313.this.audioService.seekTo(progress);
							Audio217313.this.setCurrentTimeText(TimeFormatter.format(progress));
							}
						//============================================================================================================
						}
					});

				// Play/pause visibility is set last, from the service's playing state.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				}
			else
				this.seekBar.setEnabled(false);
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private Runnable progressUpdater = new Runnable()
		{
		// Polls the service position once a second and reposts itself only while isPlaying is
		// true, so the chain ends by itself on pause or stop; a -1 position still shows "0:00".
		// Nothing happens once onStop has nulled seekBar.
		public void run()
			{
			//============================================================================================================
			if (Audio217313.this.audioService != null)
				{
				if (Audio217313.this.seekBar != null)
					{
					int position = Audio217313.this.audioService.getPosition();
					if (position != -1)
						{
						Audio217313.this.seekBar.setProgress(position);
						Audio217313.this.setCurrentTimeText(TimeFormatter.format(position));
						}
					else
						{
						Audio217313.this.seekBar.setProgress(position);
						Audio217313.this.setCurrentTimeText("0:00");
						}
					if (Audio217313.this.audioService.isPlaying())
						Audio217313.this.seekBar.postDelayed(Audio217313.this.progressUpdater, 1000);
					}
				}
			//============================================================================================================
			}
		};

	//**************************************************************************************************
	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
		{
		// Each tick flips the current-time label between visible and invisible; BlinkTimer decides
		// the timing. Callers that stop the blinker also force the label visible, because a stop
		// can land on a hidden tick.
		@Override
		public void run()
			{
			//============================================================================================================
			if (Audio217313.this.currentTimeView != null)
				{
				if (Audio217313.this.blinkVisible)
					Audio217313.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Audio217313.this.currentTimeView.setVisibility(View.INVISIBLE);
				Audio217313.this.blinkVisible = !Audio217313.this.blinkVisible;
				}
			//============================================================================================================
			}
		});

	//********************************************************************************************
	private void startRefreshAnimation()
		{
		//============================================================================================================
		if (this.refreshMenuItem != null)
			{
			// Expands the refresh item's action view; before the menu exists the request is kept
			// in progressPending and replayed by onCreateOptionsMenu.
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressPending = false;
			}
		else
			this.progressPending = true;
		//============================================================================================================
		}

	//********************************************************************************************
	private void stopRefreshAnimation()
		{
		//============================================================================================================
		if (this.refreshMenuItem != null)
			{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
			}
		this.progressPending = false;
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		//============================================================================================================
		MenuInflater inflater = this.getMenuInflater();
		// The share item is pinned to the toolbar with its icon when shareMenuEnabled is set,
		// otherwise removed; the refresh item stays only with needRefreshAction, and a pending
		// refresh animation starts once the item is found. The return value comes from the base
		// class's three-argument overload.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled)
			{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
					{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);
		if (this.needRefreshAction)
			{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
				this.startRefreshAnimation();
			}
		else
			{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}
		//============================================================================================================
		return super.onCreateOptionsMenu(inflater, menu, false);
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		//============================================================================================================
		super.onCreate(savedInstanceState);
		//============================================================================================================

		//============================================================================================================
		this.setToolbarTitle(R.string.Audio217313_activity_title);
		//============================================================================================================

		//============================================================================================================
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		// The control pad comes from a ViewStub; with NO_ID as the inflated id the inflated root
		// keeps the id from its own layout, and the stub is hidden if inflation returns nothing.
		if (viewStub != null)
			{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null)
				viewStub.setVisibility(View.GONE);
			}

		// Play, pause, prev, next and the two indicators get this activity as click listener.
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		//============================================================================================================

		//====================================================================================================
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that its own size does not depend on the
		// adapter's contents.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		//====================================================================================================

		if (this.themeColor == -1)
			this.themeColor = ColorResolver.resolve(this);

		// A restored activity keeps needsRefresh false, so recreating it does not trigger the
		// automatic start of track 0.
		this.needsRefresh = savedInstanceState == null;

		//****************************************************************************************
		boolean startIt = false;
		// Restores what onSaveInstanceState wrote; a saved pendingTrackItem sets startIt, meaning
		// an info lookup was interrupted.
		if (savedInstanceState != null)
			{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null)
				startIt = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		//****************************************************************************************

		//**************************************************************************************************
		if (!Audio217313_PlaylistManager.isLoadingOrExpanding(this))
			{
			// With the manager idle the list is either loaded or built here; when the manager is
			// already loading or expanding, the list arrives by broadcast and only the flags and
			// the animation are restored below.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio217313_track_types, R.array.Audio217313_track_files);

			if (this.playlistExpandable)
				{
				this.needRefreshAction = true;
				// 0 when the info dialog was showing or a lookup was pending, otherwise 86400000
				// ms, that is 24 hours, passed to startPlaylistLoad as the MAX_AGE_MILLISECS
				// extra.
				long maxAgeMilliseconds = this.showingTrackInfo || startIt ? 0 : 86400000L;
				this.startPlaylistLoad(maxAgeMilliseconds);
				}
			else
				{
				// Build the playlist from the track resources
				Playlist.Builder builder = new Playlist.Builder(this);
				String name2 = "Audio217313/playlist_695426_640283_217313";
				builder.name = name2;

				// addTracks returns the builder on which the remaining settings are made; the list
				// gets the stored modes and this class name, and refreshPlaylistView shows it at
				// once.
				Playlist.Builder partialBuilder = builder.addTracks(this, R.array.Audio217313_track_files,
						R.array.Audio217313_track_titles, R.array.Audio217313_track_descriptions,
						R.array.Audio217313_track_types);
				partialBuilder.source = PlaylistSource.AUTOMATIC;
				partialBuilder.shuffleMode = this.getShuffleMode();
				partialBuilder.repeatMode = this.getRepeatMode();
				partialBuilder.className = this.getClass().getName();
				this.playlist = partialBuilder.build();
				this.refreshPlaylistView();
				}
			}
		else
			{
			// A fresh launch has no saved flags, so they are computed here; a restored activity
			// keeps the saved values.
			if (savedInstanceState == null)
				{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio217313_track_types, R.array.Audio217313_track_files);
				this.needRefreshAction = this.playlistExpandable;
				}
			if (Audio217313_PlaylistManager.isExpanding(this))
				this.startRefreshAnimation();
			}
		//**************************************************************************************************

		//============================================================================================================
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//============================================================================================================

		//****************************************************************************************
		AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		//****************************************************************************************

		//****************************************************************************************
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case lastRotation stays -1.
		if (display != null)
			this.lastRotation = display.getRotation();
		//****************************************************************************************

		// Must be called to initialize the control colors.
		this.applyThemeColors(-1);
		}

	//****************************************************************************************
	@Override
	protected void setContentView()
		{
		//****************************************************************************************
		//========================
		this.setContentView(R.layout.audio_main);
		//========================
		//****************************************************************************************
		}

	//**************************************************************************************************
	@Override
	protected boolean getHandleCustomWindowColor()
		{
		//========================
		return false;
		//========================
		}

	//**************************************************************************************************
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		//============================================================================================================
		this.retainingInstance = true;
		//============================================================================================================

		//============================================================================================================
		return super.onRetainCustomNonConfigurationInstance();
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	protected void onPause()
		{
		//============================================================================================================
		super.onPause();
		//============================================================================================================

		//============================================================================================================
		this.savePlaybackState();
		//============================================================================================================

		//****************************************************************************************
		this.retainingInstance = false;
		//****************************************************************************************
		}

	//**************************************************************************************************
	@Override
	protected void onResume()
		{
		//============================================================================================================
		super.onResume();
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		//============================================================================================================
		super.onRestoreInstanceState(savedInstanceState);
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	protected void onRestart()
		{
		//============================================================================================================
		super.onRestart();
		//============================================================================================================

		//****************************************************************************************
		if (this.playlistExpandable)
			{
			//****************************************************************************************
			AdManager.resume();
			//****************************************************************************************

			PlaylistStatus status = Audio217313_PlaylistManager.getStatus(this);
			// Only manager-sourced lists are refreshed on restart: status EXPANDED runs a new
			// expansion, SAVED reloads the file with a 24-hour age limit, and any other status
			// leaves the list unchanged.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
			}
		//****************************************************************************************
		}

	//**************************************************************************************************
	@Override
	protected Dialog onCreateDialog(int id)
		{
		//============================================================================================================
		Dialog dialog = null;

		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
		// fetched; every other id goes to the base class.
		switch (id)
			{
			case 2:
				{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								//================================================================================================
								Audio217313.this.showingTrackInfo = false;
								//================================================================================================
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener()
							{
							@Override
							public void onCancel(DialogInterface dialog)
								{
								//================================================================================================
								Audio217313.this.showingTrackInfo = false;
								//================================================================================================
								}
							}).create();
				break;
				}
			case 3:
				{
				// Cancelling the progress dialog cancels the lookup, clears the pending item and
				// removes dialog 3, so the next showDialog(3) builds a new one; with no running
				// task the cancel does nothing more.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						//============================================================================================================
						if (Audio217313.this.trackInfoTask != null)
							{
							Audio217313.this.trackInfoTask.cancel(true);
							Audio217313.this.trackInfoTask = null;
							Audio217313.this.pendingTrackItem = null;
							Audio217313.this.removeDialog(3);
							}
						//============================================================================================================
						}
					});
				break;
				}
			default:
				{
				dialog = super.onCreateDialog(id);
				}
			}

		//============================================================================================================
		return dialog;
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		//============================================================================================================
		super.onPrepareDialog(id, dialog);
		//============================================================================================================

		//============================================================================================================
		if (id == 2)
			{
			//============================================================================================================
			if (this.showingTrackInfo && this.trackInfoView != null)
				{
				//============================================================================================================
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				// The title falls back to track_has_no_title when empty; then artist, album, year,
				// shoutcast and description each show heading, separator and text together when
				// the value is non-empty, and hide all three when it is null or empty.
				if (textView != null)
					{
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						textView.setText(this.trackInfoTitle);
					else
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved offset is applied in a posted runnable so it runs after the
						// new text has been laid out.
						ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							{
							final ScrollView finalScrollView = scrollView;
							scrollView.post(new Runnable()
								{
								public void run()
									{
									//============================================================================================================
									finalScrollView.scrollTo(0, Audio217313.this.trackInfoScrollY);
									//============================================================================================================
									}
								});
							}
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}
				//============================================================================================================
				}
			//============================================================================================================
			}
		else if (id == 3)
			{
			// Showing dialog 3 starts the lookup, so each showDialog(3) launches a new one for
			// pendingTrackItem; with no pending item, TrackInfoErrorRunnable is posted to close
			// the progress dialog.
			final AudioItem item = this.pendingTrackItem;
			if (item != null)
				{
				// Live streams use RemoteTrackInfoTask with ItemCallbackAdapter, unless the URI
				// equals lastBadHtml, in which case dialog 2 opens at once with empty metadata.
				if (item.type.isLiveStream())
					{
					if (this.isDifferentFromLastHtml(item.uri))
						{
						//============================================================================================================
						this.pendingTrackItem = item;
						ItemCallbackAdapter cb = new ItemCallbackAdapter(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
						this.trackInfoTask = task;
						task.execute(new String[]
							{ item.uri });
						//============================================================================================================
						}
					else
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				else
					{
					this.pendingTrackItem = item;
					TrackInfoCallback cb = new TrackInfoCallback(this, item);
					// Other items use TrackInfoCallback: assets are opened relative to the
					// playlist folder when it is set, so folder "music" and URI "a.mp3" give
					// "music/a.mp3", and non-asset URIs go to RemoteMetadataTask.
					if (item.isAsset())
						{
						//============================================================================================================
						AssetInfoTask task = new AssetInfoTask(cb);
						this.trackInfoTask = task;
						try
							{
							String pathToAudio = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (!(folder == null || "".equals(folder)))
								pathToAudio = folder + "/" + pathToAudio;
							AssetFileDescriptor fd = this.getAssets().openFd(pathToAudio);
							task.execute(new AssetFileDescriptor[]
								{ fd });
							}
						catch (IOException e)
							{
							// If the asset cannot be opened, the lookup state is cleared and
							// dialog 2 is shown through the handler with empty metadata, so dialog
							// 3 is still replaced.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null)
								this.handler.post(new ShowTrackRunnable(this, item));
							}
						//============================================================================================================
						}
					else
						{
						//============================================================================================================
						RemoteMetadataTask task = new RemoteMetadataTask(cb);
						this.trackInfoTask = task;
						task.execute(new String[]
							{ item.uri });
						//============================================================================================================
						}
					}
				}
			else if (this.handler != null)
				this.handler.post(new TrackInfoErrorRunnable(this));
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private void setRepeatMode(RepeatMode repeatMode, String message)
		{
		//============================================================================================================
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);

		// Applies the mode to the service and the activity's list, redraws the indicator and
		// persists it in the shared mode file read by getRepeatMode; a null or empty message shows
		// no toast.
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		// Update the UI
		this.updateRepeatIndicator(repeatMode);
		// Save the repeat mode to persistent storage.
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			{
			Editor editor = preferences.edit();
			if (editor != null)
				{
				// Stored as the enum name so getRepeatMode can read it back with
				// RepeatMode.valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}
		if (message != null && message.length() > 0)
			this.showToast(message);
		//============================================================================================================
		}

	/**
	 * Sets the mode of the current playlist.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message)
		{
		// shuffle() is called every time SHUFFLE is chosen, even when the list is already
		// shuffled; choosing SEQUENTIAL only sets the mode field, with no reorder call in this
		// method.
		if (this.playlist != null)
			{
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
			}
		Playlist playlist2 = null;
		if (this.audioService != null)
			playlist2 = this.audioService.getPlaylist();
		if (playlist2 != null)
			{
			// Set the state of the audio service playlist
			playlist2.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				{
				// The activity's list was shuffled just above. When isSameAs reports that the
				// service list holds the same tracks as it, the service list is not
				// shuffled a second time.
				if (this.playlist == null || !playlist2.isSameAs(this.playlist))
					playlist2.shuffle();
				}
			}
		// Update the UI
		this.updateShuffleIndicator(shuffleMode);
		// Save the playlist mode to persistent storage.
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			{
			Editor editor = preferences.edit();
			if (editor != null)
				{
				// Stored as the enum name so getShuffleMode can read it back with
				// ShuffleMode.valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				}
			}
		if (message != null && message.length() > 0)
			this.showToast(message);
		}

	/**
	 * Asks the user for permission to write (change) system settings such as the phone ringtone.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex)
		{
		//========================================================
		this.pendingRequestCode = requestCode;
		// Remembers the action and row, then asks for confirmation; OK opens the system
		// write-settings screen for this package, whose return reaches onActivityResult with code
		// 50. showConfirmDialog uses one listener for both buttons, so the switch on which tells
		// them apart, and Cancel or dismissal clears the pending values.
		this.pendingItemIndex = itemIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						//********************************************
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
						Audio217313.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						//********************************************
						break;
						}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						{
						Audio217313.this.pendingRequestCode = -1;
						Audio217313.this.pendingItemIndex = -1;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				//========================================================
				Audio217313.this.pendingRequestCode = -1;
				Audio217313.this.pendingItemIndex = -1;
				//========================================================
				}
			});
		//========================================================
		}

	//**************************************************************************************************
	/**
	 * Asks the user for permission to write to the external (SD) storage.
	 */
	private void requestStorageAccess(final int requestCode, final int itemIndex)
		{
		//========================================================
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		// Without WRITE_EXTERNAL_STORAGE the request goes out, after an explanation dialog when
		// the system says one should be shown, and the answer comes back in
		// onRequestPermissionsResult; with the permission already held the ringtone is set at once
		// and the pending values cleared.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				{
				// Show an explanation to the user, then try again to request the permission.
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
								// Uses the pending code stored on entry, so the result arrives
								// with the same 1, 2 or 3 that started the chain.
								ActivityCompat.requestPermissions(Audio217313.this, new String[]
									{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio217313.this.pendingRequestCode);
								break;
								}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
								Audio217313.this.pendingRequestCode = -1;
								Audio217313.this.pendingItemIndex = -1;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						//========================================================
						Audio217313.this.pendingRequestCode = -1;
						Audio217313.this.pendingItemIndex = -1;
						//========================================================
						}
					});
				}
			else
				{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				}
			}
		else
			{
			//========================================================
			switch (requestCode)
				{
				case REQUEST_CODE_RINGTONE:
					{
					this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					}
				case REQUEST_CODE_NOTIFICATION:
					{
					this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					}
				case REQUEST_CODE_ALARM:
					{
					this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
					}
				}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
			//========================================================
			}
		//========================================================
		}

	//**************************************************************************************************
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		//========================================================
		switch (requestCode)
			{
			// The request code picks the ringtone type and pendingItemIndex the row; an empty
			// grantResults array, as when the request is interrupted, counts as a refusal. Pending
			// values are cleared afterwards for every code, including those passed to the base
			// class.
			case REQUEST_CODE_RINGTONE:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				}

			case REQUEST_CODE_NOTIFICATION:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				}

			case REQUEST_CODE_ALARM:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
				}

			default:
				{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		//========================================================
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
		//========================================================
		}

	//**************************************************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		//============================================================================================================
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
			{
			// The grant is checked with canWriteSettings rather than resultCode; when granted with
			// an action pending, the chain continues to the storage step, otherwise the pending
			// values are dropped.
			if (this.canWriteSettings())
				{
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1)
					this.requestStorageAccess(this.pendingRequestCode, this.pendingItemIndex);
				}
			else
				{
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
				}
			}
		//============================================================================================================
		super.onActivityResult(requestCode, resultCode, data);
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		//============================================================================================================
		boolean handled = false;

		// The item id is the list position, since onCreateItemContextMenu adds each entry with the
		// row as item id, and the group id selects the action; an item id of -1 goes to the base
		// class.
		int position = item.getItemId();
		if (position != -1)
			{
			handled = true;

			switch (item.getGroupId())
				{
				// Both groups play the row, as a row tap does.
				case 14:
				case 15:
					{
					this.playTrackAt(position);

					getEventKey();
					this.getActivityTitleForAnalytics();

					break;
					}
				// Downloads a downloadable, non-live item: with the cache service bound it is
				// called directly with false and true as its last two arguments, otherwise a
				// DOWNLOAD intent carries the URI with AUTOPLAY true.
				case 11:
					{
					if (this.playlist != null)
						{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
							if (this.cacheService != null)
								this.cacheService.startDownload(audioItem.uri, false, true);

							else
								{
								// Ask the service to handle the download(s).
								Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
								this.startService(intent);
								}
							getEventKey();
							this.getActivityTitleForAnalytics();
							}
						}
					break;
					}
				// Same as group 11, except that both paths pass false where group 11 passes true.
				case 12:
					{
					if (this.playlist != null)
						{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
							if (this.cacheService != null)
								// Don't automatically play at the end!
								this.cacheService.startDownload(audioItem.uri, false, false);

							else
								{
								// Ask the service to handle the download(s).
								Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
								// Don't automatically play at the end!
								intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
								this.startService(intent);
								}
							}
						}
					break;
					}
				// Deletes the row's cached file through the bound service or a DELETE intent; no
				// downloadable or live-stream check is made here.
				case 19:
					{
					if (this.playlist != null)
						{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
							{
							if (this.cacheService != null)
								this.cacheService.deleteCachedFile(audioItem.uri);
							else
								{
								// Ask the service to handle the delete(s).
								Intent intent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
								}
							}
						}
					break;
					}
				// Cancelling needs the bound cache service; with none, this item does nothing.
				case 13:
					{
					if (this.playlist != null && this.cacheService != null)
						{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
							// Cancel any existing download
							this.cacheService.cancelDownload(audioItem.uri);
						}
					break;
					}
				// Setting a sound first needs write-settings permission: with it the storage step
				// runs directly, without it the settings request comes first and onActivityResult
				// continues the chain. Groups 2 and 3 follow the same path for notification and
				// alarm sounds.
				case 1:
					{
					if (this.ringtoneEnabled)
						{
						if (this.canWriteSettings())
							this.requestStorageAccess(REQUEST_CODE_RINGTONE, position);
						else
							this.requestWriteSettings(REQUEST_CODE_RINGTONE, position);
						}
					break;
					}
				case 2:
					{
					if (this.notificationEnabled)
						{
						if (this.canWriteSettings())
							this.requestStorageAccess(REQUEST_CODE_NOTIFICATION, position);
						else
							this.requestWriteSettings(REQUEST_CODE_NOTIFICATION, position);
						}
					break;
					}
				case 3:
					{
					if (this.alarmEnabled)
						{
						if (this.canWriteSettings())
							this.requestStorageAccess(REQUEST_CODE_ALARM, position);
						else
							this.requestWriteSettings(REQUEST_CODE_ALARM, position);
						}
					break;
					}
				// Shares one row's text; a missing row or missing playlist shows an error toast
				// instead of starting anything.
				case 4:
					{
					if (this.shareEnabled)
						{
						Intent intent = null;
						if (this.playlist != null)
							{
							AudioItem item2 = this.playlist.getItem(position);
							if (item2 != null)
								{
								String what = buildListeningText(item2);
								if (what.length() == 0)
									what = this.getString(R.string.listening_to,
											ColorResolver.getLabel(this, this.themeColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, what);
								}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							this.startActivity(intent);
						}
					break;
					}
				// Pause is sent only when the row is the current item of the list the service is
				// playing; for other rows nothing is sent.
				case 16:
					{
					//********************************************
					if (this.audioService != null && this.playlist != null)
						{
						boolean queued = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (queued)
							{
							//********************************************
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							//========================================================
							Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
									.getClass());
							//========================================================
							this.startService(playIntent);
							//********************************************
							}
						}
					break;
					}
				// Stop follows the same current-row rule as pause.
				case 17:
					{
					//********************************************
					if (this.audioService != null && this.playlist != null)
						{
						boolean queued = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (queued)
							{
							//********************************************
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							//========================================================
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							//========================================================
							this.startService(stopIntent);
							//********************************************
							}
						}
					break;
					}
				// Resets a row's playback position: the current row is also seeked to 0 on the
				// service, and the cached progress for the row's URL is set to 0 whenever the
				// cache service is bound. The list is redrawn only when something was reset.
				case 18:
					{
					if (this.audioService != null && this.playlist != null)
						{
						//********************************************
						boolean queued = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						boolean deleted = false;
						if (queued)
							{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							//========================================================
							this.audioService.seekTo(0);
							//========================================================
							if (this.cacheService != null)
								this.cacheService.setProgress(this.playlist.getUrl(position), 0);
							deleted = true;
							}
						else
							{
							if (this.cacheService != null)
								{
								this.cacheService.setProgress(this.playlist.getUrl(position), 0);
								deleted = true;
								}
							}
						if (deleted)
							{
							//********************************************
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
							//********************************************
							}
						}
					break;
					}
				// Stores the row as the pending item and shows dialog 3, whose onPrepareDialog
				// starts the lookup.
				case 6:
					{
					//********************************************
					if (this.playlist != null)
						{
						//********************************************
						AudioItem item2 = this.playlist.getItem(position);
						if (item2 != null)
							{
							//============================================================================================================
							item2.type.isLiveStream();
							this.pendingTrackItem = item2;
							this.showDialog(3);
							//============================================================================================================
							}
						//********************************************
						}
					break;
					}
				default:
					{
					handled = super.onContextItemSelected(item);
					}
				}
			}
		else
			handled = super.onContextItemSelected(item);

		//============================================================================================================
		return handled;
		//============================================================================================================
		}

	//**************************************************************************************************
	private boolean canWriteSettings()
		{
		//========================
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		//========================
		}

	//*******************************************************************************
	private boolean isTelephonyIdle()
		{
		//========================
		TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));
		// Returns true when no TelephonyManager is available or the phone type is anything other
		// than PHONE_TYPE_NONE, so only a device reporting PHONE_TYPE_NONE gives false. It gates
		// the ringtone menu entry and the TYPE_RINGTONE path in setRingtoneFromItem.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		//========================
		}
	//*******************************************************************************

	//**************************************************************************************************
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
		{
		//============================================================================================================
		if (this.playlist != null && this.playlist.isValidIndex(position))
			{
			//============================================================================================================
			AudioItem audioItem = this.playlist.getItem(position);
			// Entries are added with the action as group id and the row as item id, which
			// onContextItemSelected reads back; the track-info entry needs a real item, and the
			// ringtone entry also needs isTelephonyIdle.
			if (audioItem != null)
				{
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (this.ringtoneEnabled && this.isTelephonyIdle())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (this.notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (this.alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (this.shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			//============================================================================================================
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	public final void onTrackClick(int position)
		{
		//============================================================================================================
		if (position >= 0)
			{
			// Negative positions such as RecyclerView.NO_POSITION are ignored.
			this.playTrackAt(position);

			getEventKey();
			this.getActivityTitleForAnalytics();
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private void playTrackAt(int position)
		{
		//============================================================================================================
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);
		// The playlist cursor moves first, so the list shows the new current row even without a
		// service; the item is read through the adapter, so with no adapter or no row at that
		// position nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(position);
		if (audioItem != null)
			{
			if (this.audioService != null)
				{
				// The service gets this list and a PLAY intent naming the row, and titleView is
				// dropped so updateSeekBar refills the title. If not bound, the same intent is
				// used to bind and the seek bar waits for onServiceConnected.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				//============================================================================================================
				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				//============================================================================================================
				playIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", position);
				this.startService(playIntent);
				this.titleView = null;
				if (!this.serviceBound)
					{
					this.bindRequested = true;
					this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
					}
				else
					this.updateSeekBar();
				}
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private void startPlaylistLoad(long maximumAgeMilliseconds)
		{
		//============================================================================================================
		Intent intent = new Intent("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.action.LOAD", null, this,
				Audio217313_PlaylistManager.class);
		//============================================================================================================
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217313_playlist.json");
		//============================================================================================================
		intent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
		//============================================================================================================
		this.startService(intent);
		//============================================================================================================
		}

	//**************************************************************************************************
	// Carries the service's current track over to a newly loaded playlist and hands it to the service.
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
		{
		//============================================================================================================
		if (this.audioService != null && loadedPlaylist != null)
			{
			// Runs only with both a service and a loaded list.
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.checkState();
				// When the service holds a different instance, it must still contain the same
				// tracks or the method returns without handing anything over. The service's index
				// is kept while its row still matches the service's current item; otherwise the
				// loaded list is searched by item, then by URL, so a current track moved from row
				// 3 to row 5 is found at 5.
				if (!servicePlaylist.isEqualTo((Object) this.playlist))
					{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
						{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
							{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUrl(currentItem.uri);
							}
						else
							index = -1;
						}
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
					}
				// The loaded list takes over the service's player state whichever branch ran.
				loadedPlaylist.playerState = this.audioService.getState();
				}
			// Also reached when the service had no list at all. Every place in this class that
			// hands the service a playlist resets startIndex to 0 right after.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.startIndex = 0;
			}
		//============================================================================================================
		}

	//*******************************************************************************
	class TrackInfoCallback implements TrackInfoListener
		{
		/**
		 * Holds the activity and item given at construction; the callback itself writes through
		 * the enclosing instance.
		 */
		private Audio217313 task;
		private AudioItem item;

		public TrackInfoCallback(Audio217313 task, AudioItem item)
			{
			this.task = task;
			this.item = item;
			}

		/**
		 * Handles one result: the item is nulled at the end, so a second call is ignored. Lookup
		 * state is cleared and dialog 3 removed before dialog 2 opens with the new values, and the
		 * shoutcast block is blanked because this path serves non-stream items.
		 */
		public void onTrackInfo(TrackInfo info)
			{
			//============================================================================================================
			AudioItem item2 = this.item;
			if (item2 != null)
				{
				Audio217313.this.trackInfoTask = null;
				Audio217313.this.pendingTrackItem = null;
				Audio217313.this.removeDialog(3);
				// A null info blanks artist, album and year, so onPrepareDialog hides those rows.
				Audio217313.this.trackInfoTitle = item2.title;
				Audio217313.this.trackInfoArtist = info != null ? info.artist : "";
				Audio217313.this.trackInfoAlbum = info != null ? info.album : "";
				Audio217313.this.trackInfoYear = info != null ? info.year : "";
				Audio217313.this.trackInfoShoutcast = "";
				Audio217313.this.trackInfoDescription = item2.description;
				Audio217313.this.trackInfoScrollY = 0;
				Audio217313.this.showingTrackInfo = true;
				Audio217313.this.showDialog(2);
				this.item = null;
				this.task = null;
				}
			//============================================================================================================
			}
		}

	//*******************************************************************************
	class ItemCallbackAdapter implements RemoteTrackInfoTask.ExpandListener
		{
		/**
		 * Forwards a live-stream lookup result to showTrackInfo once; onError leaves the state as
		 * it is.
		 */
		private Audio217313 task;
		private AudioItem item;

		public ItemCallbackAdapter(Audio217313 task, AudioItem item)
			{
			//============================================================================================================
			this.task = task;
			this.item = item;
			//============================================================================================================
			}

		//**************************************************************************************************
		public void onResult(final TrackMetadata metadata)
			{
			//============================================================================================================
			if (this.item != null)
				{
				// showTrackInfo does its dialog work in a runnable posted to the activity handler.
				Audio217313.this.showTrackInfo(this.item, metadata);
				}
			this.item = null;
			//============================================================================================================
			}

		//**************************************************************************************************
		public void onError(String url, int code)
			{
			}
		}

	//*******************************************************************************
	class ShowTrackRunnable implements Runnable
		{
		/**
		 * Posted by the asset-failure path so dialog 2 opens with empty metadata, showing only
		 * title and description.
		 */
		private final Audio217313 activity;
		private final AudioItem item;

		ShowTrackRunnable(Audio217313 activity, AudioItem item)
			{
			this.activity = activity;
			this.item = item;
			}

		public void run()
			{
			this.activity.showTrackInfo(this.item, TrackMetadata.empty());
			}
		}

	//*******************************************************************************
	class TrackInfoErrorRunnable implements Runnable
		{
		/**
		 * Posted when dialog 3 is prepared without a pending item; it only removes the progress
		 * dialog.
		 */
		private final Audio217313 activity;

		TrackInfoErrorRunnable(Audio217313 activity)
			{
			this.activity = activity;
			}

		public void run()
			{
			this.activity.removeDialog(3);
			}
		}

	//**************************************************************************************************
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
		{
		//============================================================================================================
		this.trackInfoTask = null;
		// Lookup state is cleared at once; the dialog work runs in a runnable posted to the
		// main-thread handler.
		this.pendingTrackItem = null;
		// Invoke showDialog() on the main thread
		if (this.handler != null)
			{
			//============================================================================================================
			this.handler.post(new Runnable()
				{
				public void run()
					{
					//============================================================================================================
					Audio217313.this.removeDialog(3);

					// With metadata, the title becomes the item title, a blank line and the song
					// title, and the shoutcast block lists online status, current and unique
					// listeners, peak, maximum and bitrate on separate lines; without metadata
					// only the item title is kept.
					String newline = System.getProperty("line.separator");

					//============================================================================================================
					if (metadata != null && metadata != TrackMetadata.empty())
						{
						if (metadata.getSongTitle().length() > 0)
							Audio217313.this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							Audio217313.this.trackInfoTitle = item.title;

						StringBuilder bldr = new StringBuilder();

						if (metadata.online != 0)
							bldr.append(Audio217313.this.getString(R.string.metadata_status_online));
						else
							bldr.append(Audio217313.this.getString(R.string.metadata_status_offline));
						bldr.append(newline);
						bldr.append(Audio217313.this.getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners));
						bldr.append(newline);
						bldr.append(Audio217313.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						bldr.append(newline);
						bldr.append(Audio217313.this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
						bldr.append(newline);
						bldr.append(Audio217313.this.getString(R.string.metadata_bitrate, metadata.bitrate));
						Audio217313.this.trackInfoShoutcast = bldr.toString();
						}
					else
						{
						Audio217313.this.trackInfoTitle = item.title;
						Audio217313.this.trackInfoShoutcast = "";
						}
					//============================================================================================================

					Audio217313.this.trackInfoArtist = "";
					// Artist, album and year are blanked, which hides those rows in
					// onPrepareDialog.
					Audio217313.this.trackInfoAlbum = "";
					Audio217313.this.trackInfoYear = "";
					Audio217313.this.trackInfoDescription = item.description;
					Audio217313.this.trackInfoScrollY = 0;
					Audio217313.this.showingTrackInfo = true;
					Audio217313.this.showDialog(2);
					// A live stream that yielded no metadata is recorded in lastBadHtml, so the
					// next info request for the same URI skips the lookup and opens the dialog
					// directly.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
							&& Audio217313.this.isDifferentFromLastHtml(item.uri))
						Audio217313.this.lastBadHtml = item.uri;
					//============================================================================================================
					}
				});
			//============================================================================================================
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private boolean isDifferentFromLastHtml(String newHtml)
		{
		//============================================================================================================
		return newHtml != null && !newHtml.equals(this.lastBadHtml);
		//============================================================================================================
		}

	//**************************************************************************************************
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		//============================================================================================================
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries matching the stored modes each time the menu is about to
		// show; SEQUENTIAL maps to shuffle_mode_off and any other value to shuffle_mode_on, and
		// any repeat mode outside the three known ones maps to repeat_mode_off.
		if (menuItem != null)
			{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
				{
				int id = R.id.shuffle_mode_on;
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				MenuItem subItem = submenu.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
				}
			}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
			{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
				{
				int id = R.id.repeat_mode_off;
				RepeatMode modeRepeat = this.getRepeatMode();
				switch (modeRepeat)
					{
					case ONE_TRACK:
						{
						id = R.id.repeat_mode_single;
						break;
						}
					case OFF:
						{
						id = R.id.repeat_mode_off;
						break;
						}
					case ALL_TRACKS:
						{
						id = R.id.repeat_mode_all;
						break;
						}
					default:
						{
						id = R.id.repeat_mode_off;
						break;
						}
					}
				MenuItem subItem = submenu.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
				}
			}
		//========================
		return super.onPrepareOptionsMenu(menu);
		//========================
		}

	//**************************************************************************************************
	private RepeatMode getRepeatMode()
		{
		//============================================================================================================
		// First try to get the saved state, and if that fails, get the current playlist repeat mode.
		RepeatMode repeatMode = null;
		// The stored name defaults to OFF when absent, and a stored name that is not a RepeatMode
		// constant makes valueOf throw IllegalArgumentException; the playlist, service and OFF
		// fallbacks run only when no preferences object is returned.
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null)
			{
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
			}
		return repeatMode;
		//============================================================================================================
		}

	//**************************************************************************************************
	private ShuffleMode getShuffleMode()
		{
		//============================================================================================================
		// First try to get the saved state, and if that fails, get the current playlist shuffle mode.
		ShuffleMode playlistMode = null;
		// Same scheme as getRepeatMode, using PLAYLIST_MODE and the SEQUENTIAL default.
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			playlistMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (playlistMode == null)
			{
			if (this.playlist != null)
				playlistMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				playlistMode = this.audioService.getShuffleMode();
			else
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		return playlistMode;
		//============================================================================================================
		}

	//**************************************************************************************************
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
		{
		//============================================================================================================
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
		//============================================================================================================
		}

	//**************************************************************************************************
	private void showToast(String message)
		{
		//============================================================================================================
		if (message != null && message.length() > 0)
			{
			// One Toast is created lazily and reused, with its text replaced before each show.
			if (this.toast == null)
				{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if (this.toast != null)
				{
				this.toast.setText(message);
				this.toast.show();
				}
			}
		//============================================================================================================
		}

	//**************************************************************************************************
	private Toast toast = null;

	//****************************************************************************************
	final class CacheCleanupTask extends AsyncTask
		{
		/**
		 * Activity whose playlist, cache service and audio service the pass reads; every access in
		 * the task goes through this field.
		 */
		Audio217313 activity;

		/**
		 * Runs off the main thread over each playlist row the cache knows about. A complete entry
		 * is marked incomplete while exists stays false, and exists is only tested on disk when
		 * the delete-unused setting is on and the URI is non-empty. With a service, queued rows
		 * auto-download when that setting is on, and the service's current item gets STREAMING,
		 * PLAYING or PAUSED. The Boolean result says whether anything changed.
		 */
		protected final Object doInBackground(Object[] params)
			{
			//============================================================================================================
			boolean changed = false;

			if (this.activity.playlist != null && this.activity.cacheService != null)
				{
				boolean deleteFiles = CacheSettings.isDeleteUnusedEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null)
					{
					boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// isCurrent is false when the service plays another list, and the isCurrent
					// checks below then treat every row as not current.
					AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = this.activity.playlist.size();
					// Each iteration tests isCancelled, so the cancel(true) in onStop ends the
					// loop at the next row.
					for (int playlistIndex = 0; playlistIndex < playlistCount && !this.isCancelled(); ++playlistIndex)
						{
						AudioItem audioItem = this.activity.playlist.getItem(playlistIndex);
						if (audioItem != null)
							{
							String uri = audioItem.uri;
							boolean isCurrentPlaying = audioItem.isSameAs(currentItem);
							// Is the item in the cache?
							if (this.activity.cacheService.contains(uri))
								{
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A complete entry should have its file.
								if (cacheItem.complete)
									{
									boolean exists = false;
									if (deleteFiles && this.activity.cacheService != null && uri != null
											&& uri.length() > 0)
										exists = new File(this.activity.cacheService.getPath(uri)).exists();
									if (!exists)
										{
										this.activity.cacheService.setComplete(uri, false);
										changed = true;
										}
									}
								CacheItemState status = cacheItem.state;
								if (autoDownload && status == CacheItemState.QUEUED)
									{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										{
										// Downloads started from the queue pass false for playback
										// at the end.
										boolean playAtEnd = false;
										this.activity.cacheService.startDownload(audioItem.uri, false, playAtEnd);
										}
									}
								else if (status == CacheItemState.PLAYING || status == CacheItemState.STREAMING)
									{
									// An item marked as playing that is no longer the current one is stopped.
									if (!isCurrent || !isCurrentPlaying)
										{
										this.activity.cacheService.setStatus(uri, CacheItemState.STOPPED);
										changed = true;
										}
									}
								}
							if (isCurrent && isCurrentPlaying)
								{
								// Set the status of the current item to streaming/playing/paused.
								if (this.activity.audioService.isPlaying())
									{
									if (this.activity.audioService.isStreaming())
										{
										this.activity.cacheService.setStatus(uri, CacheItemState.STREAMING);
										changed = true;
										}
									else
										{
										this.activity.cacheService.setStatus(uri, CacheItemState.PLAYING);
										changed = true;
										}
									}
								else if (this.activity.audioService.isPaused())
									{
									this.activity.cacheService.setStatus(uri, CacheItemState.PAUSED);
									changed = true;
									}
								}
							}
						}
					}
				else
					{
					// Without an audio service only the completeness check runs.
					int playlistCount = this.activity.playlist.size();
					for (int playlistIndex = 0; playlistIndex < playlistCount && !this.isCancelled(); ++playlistIndex)
						{
						AudioItem audioItem = this.activity.playlist.getItem(playlistIndex);
						if (audioItem != null)
							{
							String uri = audioItem.uri;
							// If the item claims to be downloaded, but the file doesn't exist, mark it incomplete.
							if (this.activity.cacheService.contains(uri))
								{
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.complete)
									{
									boolean exists = false;
									if (deleteFiles && this.activity.cacheService != null && uri != null
											&& uri.length() > 0)
										exists = new File(this.activity.cacheService.getPath(uri)).exists();
									if (!exists)
										{
										this.activity.cacheService.setComplete(uri, false);
										changed = true;
										}
									}
								}
							}
						}
					}
				}
			//============================================================================================================
			return new Boolean(changed);
			//============================================================================================================
			}

		//**********************************************************************
		protected final void onCancelled()
			{
			}

		//**********************************************************************
		protected final void onPostExecute(Object result)
			{
			//============================================================================================================
			Boolean changed = (Boolean) result;
			// A change redraws the whole list, but not after cancellation or once the RecyclerView
			// is gone.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			//============================================================================================================
			}
		}

	//*******************************************************************************
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		//**************************************************************************************************
		@Override
		public void onReceive(Context context, Intent intent)
			{
			//============================================================================================================
			String action = intent.getAction();
			// loaded is computed once per broadcast through isPlayingCurrentPlaylist, which
			// compares this list with the service's by isSameAs.
			boolean loaded = Audio217313.this.isPlayingCurrentPlaylist();
			// Only react when the service is playing this activity's playlist.
			if (loaded)
				{
				if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action))
					{
					String state = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					// The STATE extra holds a PlayerState name that valueOf turns back into the
					// enum.
					switch (PlayerState.valueOf(state))
						{
						// Preparing shows the title and the pause button, stops the blink with the
						// label forced visible, and resets the position to "0:00".
						case Preparing:
							{
							if (Audio217313.this.audioService != null)
								Audio217313.this.setTrackTitle(Audio217313.this.audioService.getNowPlayingText());
							Audio217313.this.updatePlayPauseButtons(true);
							if (Audio217313.this.titleBlinker != null && Audio217313.this.currentTimeView != null)
								{
								Audio217313.this.titleBlinker.stop();
								Audio217313.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							if (Audio217313.this.seekBar != null)
								Audio217313.this.seekBar.setProgress(0);
							Audio217313.this.setCurrentTimeText("0:00");
							break;
							}
						// Stopped resets the bar and time, shows play, stops blinking, and blanks
						// the title unless it already reads no_track.
						case Stopped:
							{
							if (Audio217313.this.seekBar == null)
								Audio217313.this.seekBar = (SeekBar) Audio217313.this.findViewById(R.id.seekbar);
							if (Audio217313.this.seekBar != null)
								Audio217313.this.seekBar.setProgress(0);
							Audio217313.this.setCurrentTimeText("0:00");
							Audio217313.this.updatePlayPauseButtons(false);
							if (Audio217313.this.titleBlinker != null && Audio217313.this.currentTimeView != null)
								{
								Audio217313.this.titleBlinker.stop();
								Audio217313.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							if (Audio217313.this.statusText != null
									&& !Audio217313.this.statusText.equals(Audio217313.this
											.getString(R.string.no_track)))
								Audio217313.this.setTrackTitle("");
							break;
							}
						// Playing calls updateSeekBar, which restarts the one-second progress
						// updater.
						case Playing:
							{
							Audio217313.this.updateSeekBar();
							Audio217313.this.updatePlayPauseButtons(true);
							if (Audio217313.this.titleBlinker != null && Audio217313.this.currentTimeView != null)
								{
								Audio217313.this.titleBlinker.stop();
								Audio217313.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							break;
							}
						// Paused shows play and starts the blinking time label.
						case Paused:
							{
							Audio217313.this.updatePlayPauseButtons(false);
							if (Audio217313.this.titleBlinker != null)
								Audio217313.this.titleBlinker.start();
							break;
							}
						default:
							break;
						}
					// The list is redrawn after every state change so rows can show the new state.
					RecyclerView.Adapter adapter = Audio217313.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action))
					{
					if (Audio217313.this.seekBar != null)
						{
						// Moves the bar and time to the position in the broadcast, 0 when the
						// extra is absent.
						int position = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
						Audio217313.this.seekBar.setProgress(position);
						Audio217313.this.setCurrentTimeText(TimeFormatter.format(position));
						}
					}
				else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
					// An empty text becomes no_track; a non-empty text arriving while the service
					// is stopped and the title shows anything but no_track blanks the title, as
					// the Stopped case does. Stopped with title "Song" and a broadcast of "Song",
					// the title becomes "".
					String message = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
					if (message == null || message.length() == 0)
						message = Audio217313.this.getString(R.string.no_track);
					else if (Audio217313.this.audioService != null
							&& Audio217313.this.audioService.getState() == PlayerState.Stopped
							&& Audio217313.this.statusText != null
							&& !Audio217313.this.statusText.equals(Audio217313.this.getString(R.string.no_track)))
						message = "";
					Audio217313.this.setTrackTitle(message);
					}
				else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action))
					{
					}
				else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action))
					{
					// An error message replaces the title text.
					String message = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
					if (message != null)
						Audio217313.this.setTrackTitle(message);
					}
				}
			//============================================================================================================
			}
		}

	//*******************************************************************************
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		//**************************************************************************************************
		@Override
		public void onReceive(Context context, Intent intent)
			{
			//============================================================================================================
			String action = intent.getAction();
			// newList is worked out against the old list before it is replaced: true when a
			// service exists and holds either no list or one with the same tracks. The new list
			// takes the stored modes, goes through applyLoadedPlaylist, is shown and saved again,
			// and is handed to the service only in the newList case.
			if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				boolean newList = Audio217313.this.audioService != null
						&& (Audio217313.this.audioService.getPlaylist() == null || Audio217313.this.audioService.getPlaylist()
								.isSameAs(Audio217313.this.playlist));
				//****************************************************************************************
				RepeatMode repeatMode = Audio217313.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio217313.this.getShuffleMode();
				//****************************************************************************************
				Playlist newPlaylist = Audio217313_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
					{
					//****************************************************************************************
					Audio217313.this.playlist = newPlaylist;
					//****************************************************************************************
					Audio217313.this.playlist.repeatMode = repeatMode;
					Audio217313.this.playlist.shuffleMode = shuffleMode;
					Audio217313.this.applyLoadedPlaylist(Audio217313.this.playlist);
					//****************************************************************************************
					Audio217313.this.refreshPlaylistView();
					Audio217313.this.updateShuffleIndicator(Audio217313.this.getShuffleMode());
					Audio217313.this.updateRepeatIndicator(Audio217313.this.getRepeatMode());
					//****************************************************************************************
					Audio217313.this.savePlaylist();
					if (newList)
						{
						Audio217313.this.audioService.setPlaylist(Audio217313.this.playlist);
						Audio217313.this.audioService.startIndex = 0;
						}
					//****************************************************************************************
					Audio217313.this.updateSeekBar();
					//****************************************************************************************
					if (Audio217313.this.audioService != null && Audio217313.this.isPlayingCurrentPlaylist())
						{
						// A service found paused on this list gets the blinking label, as in
						// onServiceConnected.
						if (Audio217313.this.audioService.getState() == PlayerState.Paused)
							{
							// Set the initial blinker state.
							if (Audio217313.this.titleBlinker != null)
								Audio217313.this.titleBlinker.start();
							}
						}
					//****************************************************************************************
					}
				}
			else if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// If the playlist could not be loaded, expand it instead.
				Audio217313.this.expandPlaylist();
				}
			else if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				// Same handling as PLAYLIST_LOADED without the savePlaylist call; the refresh
				// animation stops whether or not a list was available.
				boolean newList = Audio217313.this.audioService != null
						&& (Audio217313.this.audioService.getPlaylist() == null || Audio217313.this.audioService
								.getPlaylist().isSameAs(Audio217313.this.playlist));
				//****************************************************************************************
				RepeatMode repeatMode = Audio217313.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio217313.this.getShuffleMode();
				//****************************************************************************************
				Playlist newPlaylist = Audio217313_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
					{
					//****************************************************************************************
					Audio217313.this.playlist = newPlaylist;
					//****************************************************************************************
					Audio217313.this.playlist.repeatMode = repeatMode;
					Audio217313.this.playlist.shuffleMode = shuffleMode;
					Audio217313.this.applyLoadedPlaylist(Audio217313.this.playlist);
					//****************************************************************************************
					Audio217313.this.refreshPlaylistView();
					Audio217313.this.updateShuffleIndicator(Audio217313.this.getShuffleMode());
					Audio217313.this.updateRepeatIndicator(Audio217313.this.getRepeatMode());
					//****************************************************************************************
					if (newList)
						{
						Audio217313.this.audioService.setPlaylist(Audio217313.this.playlist);
						Audio217313.this.audioService.startIndex = 0;
						}
					//****************************************************************************************
					}
				//****************************************************************************************
				Audio217313.this.stopRefreshAnimation();
				}
			else if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			else if ("com.mivorio.dev640283.app695426.Audio217313.PlaylistManager.broadcast.ERROR".equals(action))
				{
				//****************************************************************************************
				String stringValue = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
				// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
				// effect, stopping the animation started by expandPlaylist.
				if (stringValue != null)
					{
					PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
					switch (status)
						{
						case ERROR_EXPANDING:
							{
							Audio217313.this.stopRefreshAnimation();
							break;
							}
						default:
							break;
						}
					}
				}
			//============================================================================================================
			}
		}

	//*******************************************************************************
	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		//**************************************************************************************************
		@Override
		public void onReceive(Context context, Intent intent)
			{
			//============================================================================================================
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				}
			else if ("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action))
				{
				}
			//============================================================================================================
			}
		}

	//*******************************************************************************
	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		//**************************************************************************************************
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	//**************************************************************************************************
	private String buildListeningText(AudioItem item)
		{
		//============================================================================================================
		String what = "";
		// Builds "title (artist, album, year)" with empty parts and their commas skipped, adds a
		// space and the URI for streams, and uses the URI alone when there is no title; the result
		// is wrapped by the listening_to string. Title "T", artist "A" and year "Y" give "T (A,
		// Y)", and a null item wraps an empty string.
		if (item != null)
			{
			what = item.title;

			if (what != null && what.length() > 0)
				{
				String part1 = item.artist;
				String part2 = item.album;
				String part3 = item.year;
				boolean hasPart1 = part1 != null && part1.length() > 0;
				boolean hasPart2 = part2 != null && part2.length() > 0;
				boolean hasPart3 = part3 != null && part3.length() > 0;
				if (hasPart1 || hasPart2 || hasPart3)
					{
					what += " (";
					if (hasPart1)
						{
						what += part1;
						if (hasPart2)
							what += ", " + part2;
						if (hasPart3)
							what += ", " + part3;
						}
					else if (hasPart2)
						{
						what += part2;
						if (hasPart3)
							what += ", " + part3;
						}
					else if (hasPart3)
						what += part3;
					what += ")";
					}

				if (item.isStream())
					{
					if (what.length() > 0)
						what += " ";
					what += item.uri;
					}
				}
			else
				{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					what = item.uri;
				else
					what = "";
				}
			}

		return this.getString(R.string.listening_to, what);
		//============================================================================================================
		}

	//****************************************************************************************
	@Override
	protected void onToolbarSwatchReady(int color, int cueColor)
		{
		//============================================================================================================
		if (color != -1)
			{
			// -1 means no swatch colour; otherwise the control pad takes it as background. The cue
			// colour then becomes the pad's foreground colour, or the theme's when it is -1.
			this.toolbarColor = color;
			LinearLayout padBar = (LinearLayout) this.findViewById(R.id.music_controls);
			if (padBar != null)
				padBar.setBackgroundColor(this.toolbarColor);
			}
		//****************************************************************************************
		this.applyThemeColors(cueColor);
		//****************************************************************************************
		//============================================================================================================
		}

	//*******************************************************************************
	private void applyThemeColors(int preferredColor)
		{
		//============================================================================================================
		if (preferredColor == -1)
			{
			// Take the foreground color from the toolbar theme
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// normalColor comes from the argument or, for -1, from the toolbar theme's foreground
			// colour, keeping its previous value when the theme attribute resolves to 0.
			// activeColor is the theme's secondary colour for normalColor when a theme is found,
			// otherwise normalColor itself.
			if (theme != 0)
				this.normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
			}
		else
			this.normalColor = preferredColor;
		this.activeColor = this.normalColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			this.activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.normalColor);

		//============================================================================================================
		// Apply changes to the foreground of buttons, etc. immediately.
		//============================================================================================================
		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		// Buttons and time labels take normalColor and the two indicators activeColor;
		// updateShuffleIndicator and updateRepeatIndicator later re-tint the indicators per mode.
		if (imageView != null)
			imageView.setColorFilter(this.normalColor, Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.normalColor, Mode.SRC_IN);
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.normalColor);
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.normalColor);
		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.normalColor, Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.normalColor, Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.normalColor);
		//============================================================================================================
		}

	//*******************************************************************************
	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
		{
		//============================================================================================================
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			// Needs mounted external storage, a playlist and a valid row; live streams are
			// refused, and the ringtone type also needs isTelephonyIdle while notification and
			// alarm types skip that test. The item, playlist folder and type go to
			// SetRingtoneService, and each failure shows its own toast.
			if (this.playlist != null)
				{
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(itemIndex))
					audioItem = this.playlist.getItem(itemIndex);
				if (audioItem != null)
					{
					if (audioItem.type.isLiveStream())
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					else if (this.isTelephonyIdle() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
						//****************************************************************************************
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						//****************************************************************************************
						this.startService(intent);
						}
					else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		//============================================================================================================
		}
	}
