/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous commands to AudioService as intents, while a bound
 * connection reads position, duration and state directly. Receivers registered in onStart and
 * removed in onStop bring service state, now-playing text and playlist load or expand results back
 * into the controls and list. An expandable playlist is loaded from, or expanded into, a JSON file
 * by Audio217314_PlaylistManager, and the result is handed over through that manager's static
 * loaded-playlist slot. A per-track context menu sets sounds after permission steps, shares a
 * now-playing line, manages cached downloads and opens a track info dialog filled by background
 * tasks.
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

public class Audio217314 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener
{	private static boolean m_trackingInitialized = true;
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static MivorioActivity.ActivityHelper m_helper = new MivorioActivity.ActivityHelper();
   /**
    * Toolbar background colour taken from onToolbarSwatchReady. It is only replaced when the
    * swatch reports a colour other than -1.
    */
   private int m_toolbarColor;
	
   
   /**
    * Last text placed in the track title by setTrackTitle. It is saved as "StatusText" so the
    * title survives recreation, and it is compared with the no_track string to decide whether a
    * stop or a stopped now-playing update blanks the title.
    */
   private String m_statusText;
   /**
    * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every control
    * checks it for null first, because commands sent before binding have no service class to
    * address.
    */
   private AudioService m_audioService;
   private AudioServiceReceiver m_audioReceiver;
   /**
    * Filled and cleared by m_cacheServiceConnection. Context menu actions use the service directly
    * when it is present and fall back to intents for AudioCacheService when it is not.
    */
   private boolean m_cacheBound;
   private AudioCacheService m_cacheService;
   /**
    * These receivers are non-null exactly while registered: onStart creates and registers them,
    * and onStop unregisters and nulls them, so a second onStart never registers one twice.
    */
   private SetRingtoneReceiver m_ringtoneReceiver;
   private PlaylistManagerReceiver m_playlistReceiver;
   
   /**
    * Cancelled and dropped in onStop, so cache reconciliation never runs after the screen stops.
    */
   private CacheSyncTask m_cacheSyncTask;
   
   /**
    * Content view of the track info dialog (id 2), created in onCreateDialog and refilled in
    * onPrepareDialog on each showing.
    */
   private View m_trackInfoView;

   /**
    * Text and scroll offset for the track info dialog. fillTrackInfo fills them, and
    * onSaveInstanceState stores them so an open dialog comes back after recreation with the same
    * text and position.
    */
   int m_trackInfoScrollY;
   String m_trackInfoTitle;
   String m_trackInfoAlbum;
   String m_trackInfoArtist;
   String m_trackInfoYear;
   String m_trackInfoShoutcast;
   String m_trackInfoDescription;
   /**
    * Track whose info is being fetched, non-null while progress dialog 3 is up. It is saved as
    * "GettingTrackInfo", so a recreated activity knows a fetch was under way.
    */
   AudioItem m_pendingTrackItem;
   /**
    * Background task fetching info for m_pendingTrackItem. Cancelling the progress dialog and
    * onDestroy both cancel it and null it.
    */
   TrackInfoTask m_trackInfoTask;
   
   /**
    * URI checked by isNewHtml: a live stream whose URI equals this value skips the remote fetch
    * and shows empty metadata. It persists across recreation under "LastBad7Html".
    */
   volatile String m_lastBadHtml;
   
   /**
    * True when Playlist.isExpandable reports that the track resources need expanding. It decides
    * whether onCreate asks the manager for a playlist, whether onRestart refreshes it and whether
    * onStop saves it.
    */
   private boolean m_playlistExpandable;
   private boolean m_initialLoadNeeded;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
    */
   private boolean m_retainedForConfig;
   
   protected RecyclerView m_recyclerView;
   protected LinearLayoutManager m_linearLayoutManager;
   /**
    * The refresh menu item, or null while the menu is not inflated or the item was removed.
    * showRefreshButton defers its progress display when this is null.
    */
   private MenuItem m_refreshAction;
   /**
    * Set when showRefreshButton runs before the menu exists; onCreateOptionsMenu then expands the
    * action. It is saved across recreation so the deferred request is not lost.
    */
   private boolean m_startProgressOnActionInflated;
   /**
    * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
    * across recreation.
    */
   private boolean m_needRefreshAction;
   
   /**
    * True while dialog 2 should be on screen; its OK button and cancel clear it. A restored true
    * value makes onCreate load the playlist with max age 0.
    */
   boolean m_showingTrackInfo;
	
	/**
	 * -1 means not yet resolved; onCreate resolves it once through ColorResolver, and both share
	 * paths use its label when the now-playing text is empty.
	 */
	int m_defaultColor = -1;

	private Playlist m_playlist;
	/**
	 * Cleared when the cache service disconnects, since the request belonged to that connection.
	 */
	private CacheRequest m_currentCacheRequest;
	private SeekBar m_seekBar;
	private TextView m_currentTime;
	private TextView m_totalTime;
   private TextView m_trackTitle;
   private ImageButton m_playButton;
   private ImageButton m_pauseButton;
	/**
	 * -1 means no sound request is pending. Type 1, 2 and 3 stand for ringtone, notification and
	 * alarm and also serve as the permission request code; m_pendingSoundType holds the playlist
	 * position of the chosen track.
	 */
	private int m_pendingRequestType = -1;
	private int m_pendingSoundType = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType m_playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast m_toast = null;
	/**
	 * Tints for the controls. The normal colour goes on buttons and time labels, the selected
	 * colour on the mode indicators; applyThemeColors replaces both from the theme or the header
	 * colour.
	 */
	private int m_normalColor = -536870913;
	private int m_selectedColor = -536870913;
	
	/**
	 * Bound is set by onServiceConnected and binding is set when bindService is called. onStart
	 * binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean m_audioServiceBound = false;
	private boolean m_audioServiceBinding = false;
	
	/**
	 * Each switch gates both adding its context menu entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean m_ringtoneEnabled = false;
	private boolean m_notificationEnabled = false;
	private boolean m_alarmEnabled = false;
	private boolean m_shareEnabled = false;
	private boolean m_shareMenuItem = false;
	
	/**
	 * Blink phase: the runnable shows the time label when it is true, hides it when it is false,
	 * and then flips it.
	 */
	private boolean m_blinkOn = false;
	/**
	 * Created with the activity, so its runnables run on the main thread; track info callbacks
	 * post dialog changes through it.
	 */
	private final Handler m_handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 remains when no display is found.
	 */
	private int m_rotation = -1;
	
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, appends the URI for streams
	 * and wraps the result in listening_to. For example, title "Song", no artist, album "Best" and
	 * year "1999" give "Song (Best, 1999)". An untitled item falls back to its URI, and a null
	 * item gives an empty string inside the template.
	 */
	private String buildNowPlayingText(AudioItem item)
	{	String nowPlaying = "";
		if (item != null)
		{	nowPlaying = item.title; 
			if (nowPlaying != null && nowPlaying.length() > 0)
			{	String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean artistAvailable = (artist != null && artist.length() > 0);
				boolean albumAvailable = (album != null && album.length() > 0);
				boolean yearAvailable = (year != null && year.length() > 0);
				
				// The parentheses appear only when at least one of artist, album or year is
				// non-empty; the first part present is written without a leading comma.
				if (artistAvailable || albumAvailable || yearAvailable)
				{	nowPlaying += " (";
					if (artistAvailable)
					{	nowPlaying += artist;
						if (albumAvailable)
						{	nowPlaying += ", " + album;
						}
						if (yearAvailable)
						{	nowPlaying += ", "; 
							nowPlaying += year;
						}
					}
					else if (albumAvailable)
					{	nowPlaying += album;
						if (yearAvailable)
						{	nowPlaying += ", " + year;
						}
					}
					else if (yearAvailable)
					{	nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Only titled items reach this point; untitled ones already show their URI, so it
				// is never added twice.
				if (item.isStream())
				{	if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{	String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{	nowPlaying = item.uri;
				}
				else
				{	nowPlaying = "";
				}
			}
		}
      // Every path, including a null item, goes through the template, so callers get the formatted
      // resource even when the part inside it is empty.
      nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
	
	
	/**
	 * Stores the request as pending before anything else, so the permission callback, the
	 * rationale dialog and onActivityResult can finish it later. When storage writing is already
	 * granted, it runs setAsSound at once and clears the pending state; otherwise it asks for the
	 * permission.
	 */
	private void setSoundWithPermission(final int requestType, final int which)
	{
		m_pendingRequestType = requestType;
		m_pendingSoundType = which;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Request types 1 to 3 map to RingtoneManager ringtone, notification and alarm types.
			// Any other value does nothing, but the pending state is still cleared.
			switch (requestType)
			{	case 1:
					setAsSound(which, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(which, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			m_pendingRequestType = -1;
			m_pendingSoundType = -1;
		}
		else
		{	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{	Audio217314.this.showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int choice)
						{
							switch(choice)
							{
								case DialogInterface.BUTTON_POSITIVE:
							   	ActivityCompat.requestPermissions(Audio217314.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							         m_pendingRequestType);
							   	break;
								
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									m_pendingRequestType = -1;
									m_pendingSoundType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog)
						{	m_pendingRequestType = -1;
							m_pendingSoundType = -1;
						}
					}
				);
			}
			else
			{
				// Uses requestType as the request code so onRequestPermissionsResult can tell
				// ringtone, notification and alarm apart.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
	}

	
   /**
    * Takes the service from the binder's serviceRef, refreshes the seek bar and mode icons, and
    * decides which playlist the service and the activity share.
    */
   private ServiceConnection m_serviceConnection = new ServiceConnection()
   {	@Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {	m_audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			m_audioServiceBound = true;
			updateSeekBar();
			// A service that is already paused starts the time label blinking at once, matching
			// what the Paused broadcast does.
			if (m_audioService.getState() == AudioService.PlayerState.Paused)
			{	startBlinking();
			}
			if (m_playlist != null && m_audioService != null)
			{	Playlist servicePlaylist = m_audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{	// See if we're still playing the same playlist
					// When the service already holds an equivalent list, the activity adopts the
					// service's object, so both see the same current index and state.
					if (m_playlist.isSameAs(servicePlaylist))
					{	// Yes, so we'll use the service's playlist.
						m_playlist = servicePlaylist;
						m_audioService.startIndex = 0;
						m_audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)m_recyclerView.getAdapter();
						if (adapter != null)
						{	adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{	m_audioService.setPlaylist(m_playlist);
					m_audioService.startIndex = 0;
					m_audioService.setAutoPlay(false);
				}
				// m_initialLoadNeeded is true only on a fresh start without saved state. It is
				// cleared after the first check, so a configuration change does not restart
				// playback.
				if (Audio217314.this.m_initialLoadNeeded)
				{	boolean sameList = m_playlist.isSameAs(m_audioService.getPlaylist());
					if (m_audioService.isStopped() ||
							m_audioService.isPaused() && !sameList)
					{	playTrack(0);
					}
					m_initialLoadNeeded = false;
				}
			}
			updateModeIcons();
      }

		// Only the flag is cleared; m_audioService keeps its reference until onDestroy.
		@Override
      public void onServiceDisconnected(ComponentName name)
      {	m_audioServiceBound = false;
      }
   };

   
   /**
    * Each time it connects, the cache service is pointed at "Audio217314_cache.dat" before any
    * download or delete request uses it.
    */
   private ServiceConnection m_cacheServiceConnection = new ServiceConnection()
   {	@Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {	m_cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			m_cacheBound = true;
			String cacheFilename = "Audio217314_cache.dat";
			m_cacheService.selectCacheFile(cacheFilename);
      }

		@Override
      public void onServiceDisconnected(ComponentName name)
      {	m_cacheBound = false;
			// The current cache request is dropped along with the connection it was made through.
			m_currentCacheRequest = null;
      }
   };	
	
	
	// Toggles the current time label on and off while playback is paused
	private BlinkTimer m_blinkHandler = new BlinkTimer(new Runnable()
	{	@Override
		public void run()
		{	if (m_currentTime != null)
			{	if (m_blinkOn)
				{	m_currentTime.setVisibility(View.VISIBLE);
				}
				else
				{	m_currentTime.setVisibility(View.INVISIBLE);
				}
				m_blinkOn = !m_blinkOn;
			}
		}
	});
	
	
	/**
	 * Reads the position from the bound service, shows it, and reschedules itself one second later
	 * only while the service is playing, so it stops on its own after pause or stop. A position of
	 * -1 sets the bar to -1 and shows 0:00.
	 */
	private Runnable m_progressUpdater = new Runnable()
	{	@Override
		public void run()
		{	if (m_audioService != null)
			{	if (m_seekBar != null)
				{	int seekPos = m_audioService.getPosition();
					if (seekPos != -1)
					{	m_seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else
					{	m_seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (m_audioService.isPlaying())
					{	m_seekBar.postDelayed(m_progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * The music controls are not in audio_main directly; onCreate inflates them from a ViewStub.
	 */
	@Override
	protected void setContentView()
   {
   	setContentView(R.layout.audio_main);
   }
	
	
	@Override
   protected boolean getHandleCustomWindowColor() {
		return false;
	}

	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	
	@Override
	protected boolean isParentReachable() {
		return m_helper.isReachable(this, "material");
	}
	
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a request is pending, it goes
	 * back through setSoundWithPermission, which may still ask for storage permission; otherwise
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	if (requestCode == 50)
		{	if (canWriteSettings())
	   	{	if (m_pendingRequestType != -1 && m_pendingSoundType != -1)
	   			setSoundWithPermission(m_pendingRequestType, m_pendingSoundType);
	   	}
	   	else
	   	{	m_pendingRequestType = -1;
				m_pendingSoundType = -1;
	   	}
		}
		// Every result, including code 50, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
   public void onBackPressed()
   {
		super.onBackPressed();
	}


	/**
	 * Dispatches control taps by view id. Transport commands reach the service as intents built
	 * from its own action strings and class, so play, pause and stop do nothing before the service
	 * is bound. The shuffle button toggles between the two modes based on the stored preference,
	 * not on the playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{	if (m_audioService != null)
				{	m_audioService.setPlaylist(m_playlist);
					m_audioService.startIndex = 0;
					Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
					int trackIndex = (m_playlist != null) ? m_playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{	if (m_audioService != null)
				{	Intent intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{	if (m_audioService != null)
				{	Intent intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{	if (isPlaylistPlaying())
				{	Intent intent = new Intent(m_audioService.getPreviousAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
				else
				{	if (m_playlist != null)
					{	m_playlist.previous();
						RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
					   if (adapter != null)
					   {	adapter.notifyDataSetChanged();
					   }
					}
					else
					{	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{	if (isPlaylistPlaying())
				{	Intent intent = new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
				else
				{	if (m_playlist != null)
					{	m_playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
					   if (adapter != null)
					   {	adapter.notifyDataSetChanged();
					   }
					}
					else
					{	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{	if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{	Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a
				// toast that names the new mode.
				switch (repeatMode)
				{	case OFF:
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
	 * Negative positions are ignored; any other position starts playback of that row through
	 * playTrack.
	 */
	@Override
	public final void onTrackClick(int position)
	{	if (position >= 0)
		{	playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Group ids double as action codes for onContextItemSelected (6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), and the item id carries the playlist position. An invalid
	 * position leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{	if (m_playlist != null && m_playlist.isValidIndex(position))
		{	AudioItem item = m_playlist.getItem(position);
			if (item != null)
			{	menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isNonPhoneDevice, which is true when there is no
			// TelephonyManager or when its phone type is not PHONE_TYPE_NONE.
			if (m_ringtoneEnabled && isNonPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (m_notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (m_alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (m_shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}


	/**
	 * Dispatches on the group ids added in onCreateItemContextMenu and on 11–19, with the item id as
	 * the playlist position. An item id of -1 or an unknown group goes to the superclass. Known
	 * groups report handled even when their feature is disabled or nothing was done.
	 */
	@Override
   public boolean onContextItemSelected(MenuItem item)
   {		boolean handled = false;
   		int itemIndex = item.getItemId();
			if (itemIndex != -1)
			{
				switch (item.getGroupId())
				{
					// For ringtone, notification and alarm, a missing write-settings grant sends
					// the user through requestWriteSettingsPermission first; with the grant,
					// setSoundWithPermission checks storage permission next.
					case 1:
						if (m_ringtoneEnabled)
						{	if (canWriteSettings())
							{	setSoundWithPermission(1, itemIndex);
							}
							else
							{	requestWriteSettingsPermission(1, itemIndex);
							}
						}
						handled = true;
						break;
					
					case 2:
						if (m_notificationEnabled)
						{	if (canWriteSettings())
							{	setSoundWithPermission(2, itemIndex);
							}
							else
							{	requestWriteSettingsPermission(2, itemIndex);
							}
						}
						handled = true;
						break;

					case 3:
						if (m_alarmEnabled)
						{	if (canWriteSettings())
							{	setSoundWithPermission(3, itemIndex);
							}
							else
							{	requestWriteSettingsPermission(3, itemIndex);
							}
						}
						handled = true;
						break;

					// Shares the built now-playing line for the chosen track as plain text. A
					// missing playlist or item shows an error toast and starts no activity.
					case 4:
						if (m_shareEnabled)
						{	Intent intent;
							if (m_playlist != null)
							{	AudioItem currentItem = m_playlist.getItem(itemIndex);
								if (currentItem != null)
								{	String nowPlaying = buildNowPlayingText(currentItem);
									if (nowPlaying.length() == 0)
									{	nowPlaying = getString(R.string.listening_to, ColorResolver.getLabel(this, m_defaultColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								}
								else
								{	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									intent = null;
								}
							}
							else
							{	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								intent = null;
							}
							if (intent != null)
							{	startActivity(intent);
							}
						}
						handled = true;
						break;
					
					// Stores the track and shows progress dialog 3; onPrepareDialog for id 3 then
					// starts the actual fetch.
					case 6:
						if (m_playlist != null)
						{	AudioItem track = m_playlist.getItem(itemIndex);
							if (track != null)
							{	track.type.isLiveStream();
								m_pendingTrackItem = track;
								showDialog(3);
							}
						}
						handled = true;
						break;
					
					// Downloads with autoplay, either through the bound cache service or through a
					// DOWNLOAD intent to AudioCacheService when it is not bound. The third
					// startDownload argument corresponds to the AUTOPLAY extra. Live streams and
					// non-downloadable items are skipped.
					case 11:
						if (m_playlist != null)
						{	AudioItem track = m_playlist.getItem(itemIndex);
							if (track != null && track.isDownloadable() &&
									!track.type.isLiveStream())
							{	if (m_cacheService != null)
								{	m_cacheService.startDownload(track.uri, false, true);
								}
								else
								{	Intent intent2 = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", track.uri);
									intent2.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
									startService(intent2);   
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
						handled = true;
						break;
							
					// Same as group 11 but with autoplay off on both paths.
					case 12: 
						if (m_playlist != null)
						{	AudioItem track = m_playlist.getItem(itemIndex);
							if (track != null && track.isDownloadable() &&
									!track.type.isLiveStream())
							{	if (m_cacheService != null)
								{	m_cacheService.startDownload(track.uri, false, false);
								}
								else
								{	Intent intent2 = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", track.uri);
									intent2.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
									startService(intent2);   
								}
							}
						}
						handled = true;
						break;
					
					// Cancelling works only with the cache service bound; unlike download and
					// delete, there is no intent fallback.
					case 13:
						if (m_playlist != null && m_cacheService != null)
						{	AudioItem track = m_playlist.getItem(itemIndex);
							if (track != null)
							{	m_cacheService.cancelDownload(track.uri);
							}
						}
						handled = true;
						break;
					
					// Groups 14 and 15 both play the chosen position.
					case 14:
						playTrack(itemIndex);
						getEventName();
						getActivityTitleForAnalytics();
						handled = true;
						break;
						
					case 15:
						playTrack(itemIndex);
						getEventName();
						getActivityTitleForAnalytics();
						handled = true;
						break;
					
					// Pauses only when the chosen row is the current track of the list the service
					// is playing; any other row does nothing, yet the item is still reported
					// handled.
					case 16:
						if (m_audioService != null && m_playlist != null)
						{	Playlist servicePlaylist = m_audioService.getPlaylist();
							boolean sameList = m_playlist.isSameAs(servicePlaylist);
							if (sameList && m_playlist.isCurrentIndex(itemIndex))
							{	m_audioService.startIndex = 0;
								m_audioService.setAutoPlay(false);
								startService(new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass()));
							}
						}
						handled = true;
						break;
					
					// Stops under the same condition as group 16.
					case 17:
						if (m_audioService != null && m_playlist != null)
						{	Playlist servicePlaylist = m_audioService.getPlaylist();
							boolean sameList = m_playlist.isSameAs(servicePlaylist);
							if (sameList && m_playlist.isCurrentIndex(itemIndex))
							{	m_audioService.startIndex = 0;
								m_audioService.setAutoPlay(false);
								startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
							}
						}
						handled = true;
						break;
					
					// For the current track of the playing list, seeks the service to 0 and resets
					// its cached progress. For any other track, only the cached progress is reset,
					// and only with the cache service bound. Rows redraw only when something
					// changed.
					case 18:
						boolean needRefresh = false;
						if (m_audioService != null && m_playlist != null)
						{	Playlist servicePlaylist = m_audioService.getPlaylist();
							boolean sameList = m_playlist.isSameAs(servicePlaylist);
							if (sameList && m_playlist.isCurrentIndex(itemIndex))
							{	m_audioService.startIndex = 0;
								m_audioService.setAutoPlay(false);
								m_audioService.seekTo(0);
								if (m_cacheService != null)
								{	m_cacheService.setProgress(m_playlist.getUrl(itemIndex), 0);
								}
								needRefresh = true;
							}
							else if (m_cacheService != null)
							{	m_cacheService.setProgress(m_playlist.getUrl(itemIndex), 0);
								needRefresh = true;
							}
						}
						if (needRefresh)
						{	RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
					      if (adapter != null)
					      {	adapter.notifyDataSetChanged();
					      }
						}
						handled = true;
						break;
					
					// Deletes the cached file through the bound service, or with a DELETE intent
					// when it is not bound.
					case 19:
						if (m_playlist != null)
						{	AudioItem track = m_playlist.getItem(itemIndex);
							if (track != null)
							{	if (m_cacheService != null)
								{	m_cacheService.deleteCachedFile(track.uri);
								}
								else
								{	Intent intent2 = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", track.uri);
									startService(intent2);
								}
							}
						}
						handled = true;
						break;
						
					// Unknown groups return the superclass result directly instead of setting
					// handled.
					default:
						return super.onContextItemSelected(item);
				}
			}			
			else
			{	handled = super.onContextItemSelected(item);
			}
	      return handled;
	   }


	/**
	 * Wires the controls, restores saved dialog and menu state, and then either asks the playlist
	 * manager for the playlist (expandable resources) or builds it at once from resource arrays.
	 * Autostart of the first track depends on there being no saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio217314_activity_title);
		// NO_ID makes the inflated controls keep the id from their own layout instead of being
		// given a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{	stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View toolbarBox = stub.inflate();
			if (toolbarBox == null)
			{	stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only when not already cached; updatePlayPauseButtons relies on the
		// same lazy lookup.
		if (m_playButton == null)
		{	m_playButton = (ImageButton)findViewById(R.id.play);
		}
		if (m_playButton != null)
		{	m_playButton.setOnClickListener(this);
		}
		
		if (m_pauseButton == null)
		{	m_pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (m_pauseButton != null)
		{	m_pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{	button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{	button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{	button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{	button.setOnClickListener(this);
		}
		
		m_recyclerView = (RecyclerView)findViewById(R.id.recycler);
		m_recyclerView.setHasFixedSize(true);
		m_linearLayoutManager = new LinearLayoutManager(this);
		m_recyclerView.setLayoutManager(m_linearLayoutManager);

		if (m_defaultColor == -1)
		{	m_defaultColor = ColorResolver.resolve(this);
		}

		boolean needTrackInfo = false;
		// A restored pending item means the info fetch has to be redone; otherwise the need
		// follows whether the info dialog was showing.
		if (savedInstanceState != null)
		{	m_showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 
			m_lastBadHtml = savedInstanceState.getString("LastBad7Html");
			m_pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (m_pendingTrackItem != null)
			{	needTrackInfo = true;
			}
			else
			{	needTrackInfo = m_showingTrackInfo;
			}
			m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			m_statusText = savedInstanceState.getString("StatusText");
			// Restored status text goes straight back into the title view, before the service
			// reports anything.
			if (m_statusText != null)
			{	setTrackTitle(m_statusText);
			}
			m_startProgressOnActionInflated = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			m_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			m_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Any saved state, including a configuration change, turns off autostart.
		m_initialLoadNeeded = (savedInstanceState == null);
		
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio217314_PlaylistManager.isLoadingOrExpanding(this))
		{	m_playlistExpandable = Playlist.isExpandable(this, R.array.Audio217314_track_types, R.array.Audio217314_track_files);
			if (m_playlistExpandable)
			{	m_needRefreshAction = true;
				long maxAge = 86400000L;		// Update at most once a day
				// A dialog to restore sends max age 0 instead of one day.
				if (m_showingTrackInfo || needTrackInfo)
				{	maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{	Playlist.Builder builder = new Playlist.Builder(this);
				// Same name as in expandPlaylist, so both paths build the playlist under one
				// name.
				builder.name = "Audio217314/playlist_695426_640283_217314";
				// The playlist is built from four parallel resource arrays, with shuffle and
				// repeat taken from preferences, and shown at once through refreshList.
				Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio217314_track_files, R.array.Audio217314_track_titles, R.array.Audio217314_track_descriptions, R.array.Audio217314_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				m_playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{	if (savedInstanceState == null)
			{	m_playlistExpandable = Playlist.isExpandable(this, R.array.Audio217314_track_types, R.array.Audio217314_track_files);
				m_needRefreshAction = m_playlistExpandable;
			}
			// While expanding, the refresh action shows progress until the expand or error
			// broadcast arrives.
			if (Audio217314_PlaylistManager.isExpanding(this))
			{	showRefreshButton();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad view is attached to contentAdLayout through AdManager.
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, layout);
		
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		{	m_rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);
   }

	
	/**
	 * Dialog 2 is the track info view, inflated once here and refilled by onPrepareDialog on each
	 * showing. Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
	 * Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2:
				m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info);
				builder.setView(m_trackInfoView);
				// OK and cancel both clear m_showingTrackInfo, so a dismissed dialog is not
				// restored after recreation.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{	@Override
					public void onClick(DialogInterface dialog, int choice)
					{	m_showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{	@Override
					public void onCancel(DialogInterface dialog)
					{	m_showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the running fetch and removes dialog 3, so the next showing
				// creates it afresh. With no task running, cancelling does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{	@Override
					public void onCancel(DialogInterface dialog)
					{	if (m_trackInfoTask != null)
						{	m_trackInfoTask.cancel(true);
							m_trackInfoTask = null;
							m_pendingTrackItem = null;
							removeDialog(3);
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


	/**
	 * The share item stays only when m_shareMenuItem is set, and the refresh item only when
	 * m_needRefreshAction is set.
	 */
	@Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (m_shareMenuItem)
		{	MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
   	{	menu.removeItem(R.id.share);
   	}
		
		// Once the refresh item exists, a progress request deferred by showRefreshButton is
		// applied.
		if (m_needRefreshAction)
		{	m_refreshAction = menu.findItem(R.id.refresh);
			if (m_startProgressOnActionInflated)
			{	showRefreshButton();
			}
		}
		else
		{	m_refreshAction = null;
			menu.removeItem(R.id.refresh);
		}
      // Calls the superclass's three-argument overload rather than the standard one.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }


   /**
    * Cancels any info fetch and drops the service reference; the service binding itself is
    * released earlier, in onStop.
    */
   @Override
   protected void onDestroy()
   {
   	super.onDestroy();
		
   	if (m_trackInfoTask != null)
   	{
   		m_trackInfoTask.cancel(true);
   		m_trackInfoTask = null;
   	}
   	m_pendingTrackItem = null;
		m_audioService = null;
   }


	@Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
      	case R.id.share:
      		String nowPlaying = "";
   			// Prefers the service's now-playing text when it has a track, ignoring the no_track
   			// placeholder, and appends the URI for streams. Without a track it builds the text
   			// from the playlist's current item, if there is one.
   			if (m_audioService != null && m_audioService.hasTrack())
   			{
					String nowPlayingText = m_audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track)))
					{	nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
	        
					AudioItem item2 = m_audioService.getCurrentItem();
					if (item2 != null && item2.isStream())
					{	if (nowPlaying.length() > 0)
						{	nowPlaying += " ";
						}
						nowPlaying += item2.uri;
					}
   			}
   			else if (m_playlist != null)
   			{	if (m_playlist.getCurrentIndex() != -1)
   				{	AudioItem item2 = m_playlist.getCurrentItem();
   					nowPlaying = buildNowPlayingText(item2);
   				}
   			}
				
   			if (nowPlaying.length() == 0)
   			{	nowPlaying = getString(R.string.listening_to, ColorResolver.getLabel(this, m_defaultColor));
   			}
   			Intent intent = new Intent(Intent.ACTION_SEND);
   			intent.setType("text/plain");
   			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
   			startActivity(intent);
   			handled = true;
   			break;
      	
      	case R.id.stop:
      		if (m_audioService != null)
      		{	Intent intent2 = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
				startService(intent2);
      		}
			handled = true;
			break;
      
	      // Saves the scroll position and track state first, then asks for a new expansion, which
	      // shows the progress action.
	      case R.id.refresh:
	      	savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
	      	handled = true;
	      	break;

			// The shuffle items leave handled false, so the superclass also receives them after
			// the mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			// The repeat items change the mode, and count as handled, only when a playlist exists.
			case R.id.repeat_mode_off:
				if (m_playlist != null)
				{	setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (m_playlist != null)
				{	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (m_playlist != null)
				{	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			default:
				// Do nothing
				break;
      }
      // Items that were not handled fall through to the superclass.
      return handled ? handled : super.onOptionsItemSelected(item);
   }


	/**
	 * Saving on every pause keeps the list scroll position and current track in preferences for
	 * the next refreshList.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		m_retainedForConfig = false;
	}


	/**
	 * Runs each time showDialog is called. For id 2 it fills the info sections; for id 3 it starts
	 * the background fetch whose callback will show dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Skipped when no info is pending display, leaving whatever text the view already
			// holds.
			if (m_showingTrackInfo && m_trackInfoView != null)
			{
				TextView trackInfoTextView = (TextView) m_trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTextView != null)
				{
					if (m_trackInfoTitle != null && m_trackInfoTitle.length() > 0)
					{
						trackInfoTextView.setText(m_trackInfoTitle);
					}
					else
					{
						trackInfoTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackInfoHeadingView = m_trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLineView = m_trackInfoView.findViewById(R.id.artist_line);
				trackInfoTextView = (TextView) m_trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream statistics and description follow one rule: heading,
				// separator line and text are visible for a non-empty value and GONE otherwise.
				if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0)
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setText(m_trackInfoArtist);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setVisibility(View.GONE);
					}
				}

				trackInfoHeadingView = m_trackInfoView.findViewById(R.id.album_heading);
				trackInfoLineView = m_trackInfoView.findViewById(R.id.album_line);
				trackInfoTextView = (TextView) m_trackInfoView.findViewById(R.id.album_text);
				if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0)
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setText(m_trackInfoAlbum);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setVisibility(View.GONE);
					}
				}

				trackInfoHeadingView = m_trackInfoView.findViewById(R.id.year_heading);
				trackInfoLineView = m_trackInfoView.findViewById(R.id.year_line);
				trackInfoTextView = (TextView) m_trackInfoView.findViewById(R.id.year_text);
				if (m_trackInfoYear != null && m_trackInfoYear.length() > 0)
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setText(m_trackInfoYear);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setVisibility(View.GONE);
					}
				}
				
				trackInfoHeadingView = m_trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLineView = m_trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoTextView = (TextView) m_trackInfoView.findViewById(R.id.shoutcast_text);
				if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0)
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setText(m_trackInfoShoutcast);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setVisibility(View.GONE);
					}
				}

				trackInfoHeadingView = m_trackInfoView.findViewById(R.id.description_heading);
				trackInfoLineView = m_trackInfoView.findViewById(R.id.description_line);
				trackInfoTextView = (TextView) m_trackInfoView.findViewById(R.id.description_text);
				if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0)
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setText(m_trackInfoDescription);
						trackInfoTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// m_trackInfoScrollY is the saved offset, or 0 for a fresh dialog.
						final ScrollView scrollView = (ScrollView)m_trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{	scrollView.post(new Runnable()
							{	@Override
								public void run()
								{	scrollView.scrollTo(0, m_trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{	if (trackInfoHeadingView != null)
					{	trackInfoHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null)
					{	trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null)
					{	trackInfoTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{	AudioItem item = m_pendingTrackItem;
			if (item != null)
			{	if (item.type.isLiveStream())
				{	if (isNewHtml(item.uri))
					{	m_pendingTrackItem = item;
						Audio217314_StreamInfoListener callback = new Audio217314_StreamInfoListener(this, item);
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
						m_trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]{item.uri});
					}
					else
					{	showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{	m_pendingTrackItem = item;
					
					// Non-stream items use a tags listener; assets are opened as file descriptors,
					// other URIs are passed to a URL task.
					Audio217314_TrackTagsListener trackInfoCallback = new Audio217314_TrackTagsListener(this, item);
					if (item.isAsset())
					{	AssetInfoTask assetTrackInfoTask = new AssetInfoTask(trackInfoCallback);
						m_trackInfoTask = assetTrackInfoTask;
						try {
							String assetPath = item.uri;
							// The asset path is prefixed with the playlist folder: folder "music"
							// and URI "a.mp3" open "music/a.mp3". A null or empty folder leaves
							// the URI as it is.
							String folder = (m_playlist != null) ? m_playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor desc = getAssets().openFd(assetPath);

							assetTrackInfoTask.execute(new AssetFileDescriptor[]{desc});
						}
						catch (IOException ioe)
						{	// File not found
							// A missing asset clears the fetch state and posts ItemInfoRunnable
							// for the item instead of running a task.
							ioe.printStackTrace();
							
							m_trackInfoTask = null;
							m_pendingTrackItem = null;
							if (m_handler != null)
							{
				         	m_handler.post(new Audio217314_ItemInfoRunnable(this, item));
				        }
						}
					}
					else
					{	RemoteMetadataTask urlTrackInfoTask = new RemoteMetadataTask(trackInfoCallback);
						m_trackInfoTask = urlTrackInfoTask;
						urlTrackInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item, an error runnable is posted instead of starting a fetch.
				if (m_handler != null)
				{
		         m_handler.post(new Audio217314_TrackInfoErrorRunnable(this));
		        }
			}
		}
	}


	/**
	 * Each time the menu opens, the submenu item matching the stored shuffle and repeat mode is
	 * checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem item2;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					item2 = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else
				{
					item2 = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				int checkedItem = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode)
				{
					case OFF:
						checkedItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItem = R.id.repeat_mode_all;
						break;
				}
				MenuItem item2 = repeatSubMenu.findItem(checkedItem);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Request codes 1 to 3 come from setSoundWithPermission, and m_pendingSoundType holds the
	 * track position. An empty grant array counts as denial. The pending state is cleared for
	 * every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(m_pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(m_pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(m_pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		m_pendingRequestType = -1;
		m_pendingSoundType = -1;
	}


   /**
    * Coming back from stop, an expandable playlist is refreshed according to the manager's stored
    * status: EXPANDED triggers another expansion, SAVED a load with the same one-day age as
    * onCreate, and any other status leaves the list alone. AdManager resumes only in this branch.
    */
   @Override
   protected void onRestart()
   {
   	super.onRestart();
   	if (m_playlistExpandable)
		{
   		AdManager.resume();
			PlaylistStatus status = Audio217314_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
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


	/**
	 * Marks that the instance is being kept across a configuration change; the next onPause clears
	 * the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		m_retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Stores dialog, fetch and menu state under the keys onCreate reads back.
	 */
	@Override
   public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
   
		if (m_pendingTrackItem != null)
		{	outState.putParcelable("GettingTrackInfo", m_pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", m_lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);
		// The scroll offset is stored only while the info dialog is showing; otherwise onCreate
		// reads the default of 0.
		if (m_showingTrackInfo && m_trackInfoView != null)
		{	View scrollView = m_trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{	m_trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", m_trackInfoTitle);
		outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
		outState.putString("TrackInfoArtist", m_trackInfoArtist);
		outState.putString("TrackInfoYear", m_trackInfoYear);
		outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
		outState.putString("TrackInfoDescription", m_trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", m_startProgressOnActionInflated);
		outState.putBoolean("NeedRefreshAction", m_needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", m_playlistExpandable);
		outState.putString("StatusText", m_statusText);
   }

   
	/**
	 * Binds the AudioService with player type 0 and registers the three receivers, each only once
	 * thanks to the flag and null checks.
	 */
	@Override
   protected void onStart()
	{
		super.onStart();

		m_playerType = PodcastPreferences.getPlayerType(this);

		if (!m_audioServiceBound && !m_audioServiceBinding)
		{	m_audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev640283.app695426.audio.action.START",
							null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
			bindService(intent, m_serviceConnection, BIND_AUTO_CREATE);
		}
		if (m_audioReceiver == null)
		{	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_audioReceiver = new AudioServiceReceiver();
			if (m_audioReceiver != null)
			{	registerReceiver(m_audioReceiver, intentFilter); 
			}
		}
		if (m_ringtoneReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_ringtoneReceiver = new SetRingtoneReceiver();
			if (m_ringtoneReceiver != null)
			{
				registerReceiver(m_ringtoneReceiver, intentFilter);
			}
		}
		if (m_playlistReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_playlistReceiver = new PlaylistManagerReceiver();
			if (m_playlistReceiver != null)
			{
				registerReceiver(m_playlistReceiver, intentFilter); 
			}
		}
		// The seek bar is refreshed now and stays disabled until the service is bound and playing
		// this list.
		updateSeekBar();
   }

	
   /**
    * Saves an expandable playlist unless the manager is busy saving or expanding, cancels cache
    * syncing, and releases the binding and all receivers.
    */
   @Override
	protected void onStop()
	{
		super.onStop();
		
		if (m_playlistExpandable && !Audio217314_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (m_cacheSyncTask != null)
		{	m_cacheSyncTask.cancel(true);
			m_cacheSyncTask = null;
		}
		
		// Unbinds whenever bindService was called, even if onServiceConnected has not run yet.
		if (m_audioServiceBound || m_audioServiceBinding)
		{	unbindService(m_serviceConnection);
			m_audioServiceBound = false;
			m_audioServiceBinding = false;
		}

		if (m_audioReceiver != null)
		{	unregisterReceiver(m_audioReceiver);
			m_audioReceiver = null;
		}
		
		if (m_ringtoneReceiver != null)
		{
			unregisterReceiver(m_ringtoneReceiver);
			m_ringtoneReceiver = null;
		}

		if (m_playlistReceiver != null)
		{
			unregisterReceiver(m_playlistReceiver);
			m_playlistReceiver = null;
		}
		
		// Dropping the cached views makes them be looked up again; a null m_trackTitle also makes
		// updateSeekBar set the title from the service again.
		m_trackTitle = null;
		m_seekBar = null;
		hideRefreshButton();
   }

	
	/**
	 * A dominant colour of -1 leaves the controls background alone; the text colour is always
	 * passed on, and -1 there makes applyThemeColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int themeTextColor)
	{	if (dominantColor != -1)
		{	m_toolbarColor = dominantColor;
			LinearLayout toolbarBox = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbarBox != null)
			{	toolbarBox.setBackgroundColor(m_toolbarColor);
			}
		}
		applyThemeColors(themeTextColor);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean isNonPhoneDevice()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	
	/**
	 * Collapses the refresh action and clears the deferred flag, so a later menu inflation does
	 * not restart the progress display.
	 */
	private void hideRefreshButton()
	{
		if (m_refreshAction != null)
		{	android.support.v4.view.MenuItemCompat.collapseActionView(m_refreshAction);
		}
		m_startProgressOnActionInflated = false;
	}
	
	
	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
	 * saved listIndex.
	 */
	private void refreshList()
	{	if (m_recyclerView != null)
		{	if (m_recyclerView.getAdapter() == null)
			{	m_recyclerView.setAdapter(new PlaylistAdapter(this, this, this, m_playlist, R.layout.audio_list_row_audio217314));
			}
			else
			{	PlaylistAdapter adapter = (PlaylistAdapter)m_recyclerView.getAdapter();
				if (adapter != null)
				{	adapter.setPlaylist(m_playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{	int listIndex = prefs.getInt("listIndex", 0);
				if (m_linearLayoutManager != null)
				{	m_linearLayoutManager.scrollToPosition(listIndex);
				}
			}
			
			// On a fresh start with both playlist and service present, the first track starts when
			// the service is stopped, or paused on another list. Whichever of this and
			// onServiceConnected first sees both present clears the flag, so it runs once.
			if (m_initialLoadNeeded && m_playlist != null && m_audioService != null)
			{	boolean sameList = m_playlist.isSameAs(m_audioService.getPlaylist());
				// Start the first track if nothing is playing, or if another playlist is paused
				if (m_audioService.isStopped() ||
						m_audioService.isPaused() && !sameList)
				{	playTrack(0);
				}
				m_initialLoadNeeded = false;
			}
		}
	}

	
	/**
	 * The stored name defaults to OFF, so the fallback chain is reached only when
	 * getSharedPreferences gives null. A stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{	Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{	String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null)
		{	if (m_playlist != null)
			{	repeatMode = m_playlist.repeatMode;
			}
			else if (m_audioService != null)
			{	repeatMode = m_audioService.getRepeatMode();
			}
			else
			{	repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	
	/**
	 * Same rule as loadRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{	Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{	String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null)
		{	if (m_playlist != null)
			{	shuffleMode = m_playlist.shuffleMode;
			}
			else if (m_audioService != null)
			{	shuffleMode = m_audioService.getShuffleMode();
			}
			else
			{	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	
	/**
	 * True for a non-null URI that differs from m_lastBadHtml; a null URI gives false.
	 */
	private boolean isNewHtml(String uri)
	{	boolean newHtml = false;
		if (uri != null)
		{
			newHtml = !uri.equals(m_lastBadHtml);
		}
		return newHtml;
	}

	
	/**
	 * Asks the manager to load the JSON file if it is no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent actionIntent = new Intent("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.action.LOAD", null,
				this, Audio217314_PlaylistManager.class);
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217314_playlist.json");
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(actionIntent);
	}

	
	/**
	 * False without a bound cache service or with an empty URI; otherwise it checks for the file
	 * at the cache service's path for that URI.
	 */
	private boolean cacheFileExists(String uri)
	{
		return m_cacheService != null && uri != null && uri.length() > 0 &&
				new File(m_cacheService.getPath(uri)).exists();
	}
	
	
	/**
	 * Starts the blink timer that toggles the time label while paused.
	 */
	private void startBlinking()
	{
		if (m_blinkHandler != null)
		{	m_blinkHandler.start();
		}
	}
	
	
	/**
	 * Stopping also forces the time label visible, so it is not left hidden mid-blink; nothing
	 * happens before the label has been looked up.
	 */
	private void stopBlinking()
	{
		if (m_blinkHandler != null && m_currentTime != null)
		{	m_blinkHandler.stop();
			m_currentTime.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Looks up the seek bar if it was dropped, then puts both bar and time label back to zero.
	 */
	private void resetSeekBar()
	{
		if (m_seekBar == null)
		{	m_seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (m_seekBar != null)
		{	m_seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	
	/**
	 * Icons follow the stored preferences, not the playlist fields.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}
	
	
	// Hands the new playlist to the service, keeping the playing track selected when it can be found in it
	private void retainCurrentTrack(Playlist playlist)
	{
		// Hands the new playlist to the service. When the service list differs from m_playlist but
		// is the same list as the new one, the current index is carried over, together with the
		// service's player state.
		if (m_audioService != null && playlist != null)
		{	Playlist servicePlaylist = m_audioService.getPlaylist();
			if (servicePlaylist != null)
			{	Playlist.checkState();
				// When the service list is the same as m_playlist, no index work is needed and
				// only the player state is copied.
				if (!servicePlaylist.isEqualTo(m_playlist))
				{	if (!servicePlaylist.isSameAs(playlist))
					{	return;
					}
					// The service's own index is kept when its item matches the service's current
					// item. Otherwise the new list is searched for that item, then for its URI,
					// giving -1 when neither is found or the service has no item.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), m_audioService.getCurrentItem()))
					{	AudioItem currentItem = m_audioService.getCurrentItem();
						if (currentItem != null)
						{	index = playlist.indexOf(currentItem);
							if (index == -1)
							{	index = playlist.indexOfUrl(currentItem.uri);
							}
						}
						else
						{	index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{	playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service holds a playlist.
				playlist.playerState = m_audioService.getState();
			}
			// Also reached when the service holds no playlist, so an idle service receives the new
			// list.
			m_audioService.setPlaylist(playlist);
			m_audioService.startIndex = 0;
		}
	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	
	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces m_playlist, an
	 * unloadable one triggers an expansion, and an expansion error stops the progress display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before m_playlist is replaced. It is false when no service is bound or
				// the service holds a different list, and true when the service holds no list or
				// an equivalent one.
				boolean sameList = true;
				if (m_audioService == null ||
						m_audioService.getPlaylist() != null && !m_audioService.getPlaylist().isSameAs(m_playlist))
				{	sameList = false;
				}
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				
	   		// Read from the manager's static slot, which expandPlaylist and savePlaylist also
	   		// write.
	   		Playlist playlist = Audio217314_PlaylistManager.getLoadedPlaylist();
	   		if (playlist != null)
	   		{
					// Retain repeat and shuffle modes in new playlist
					m_playlist = playlist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = playlistMode;
	   			
					// Runs before refreshList, so the list is bound with the playing track already
					// set as current.
					retainCurrentTrack(m_playlist);
					refreshList();
					
					updateModeIcons();
	   			// A freshly loaded list is written back at once through savePlaylist.
	   			savePlaylist();
	   			
					// sameList is false whenever m_audioService is null, so this call needs no
					// separate null check.
					if (sameList)
					{	m_audioService.setPlaylist(m_playlist);
						m_audioService.startIndex = 0;
					}
					updateSeekBar();
					if (m_audioService != null && isPlaylistPlaying() &&
							m_audioService.getState() == AudioService.PlayerState.Paused)
					{	startBlinking();
					}
	   		}
			}
			else if ("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameList = true;
				if (m_audioService == null ||
						m_audioService.getPlaylist() != null && !m_audioService.getPlaylist().isSameAs(m_playlist))
				{	sameList = false;
				}
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				
	   		Playlist playlist = Audio217314_PlaylistManager.getLoadedPlaylist();
	   		if (playlist != null)
	   		{
					// Retain repeat and shuffle modes in new playlist
					m_playlist = playlist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = playlistMode;
	   			
					retainCurrentTrack(m_playlist);
					refreshList();

					updateModeIcons();
					
					if (sameList)
					{	m_audioService.setPlaylist(m_playlist);
						m_audioService.startIndex = 0;
					}
	   		}
   			// Progress is hidden after an expansion even when the manager delivers no playlist.
   			hideRefreshButton();
			}
			else if ("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The error status arrives as a PlaylistStatus name; only ERROR_EXPANDING stops
				// the progress display.
				String statusString = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	
	/**
	 * -1 means no header colour: the normal colour then comes from the toolbar theme, keeping its
	 * previous value if the theme attribute does not resolve.
	 */
	private void applyThemeColors(int foregroundFromHeader)
	{
		if (foregroundFromHeader == -1)
		{	int ifNoneFound = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (ifNoneFound != 0)
			{	m_normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, ifNoneFound));
			}
		}
		else
		{	m_normalColor = foregroundFromHeader;
		}

		// The selected colour defaults to the normal one and is replaced by the theme's secondary
		// colour when the theme attribute resolves.
		m_selectedColor = m_normalColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{	m_selectedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), m_normalColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{	iv.setColorFilter(m_normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{	iv.setColorFilter(m_normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{	tv.setTextColor(m_normalColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{	tv.setTextColor(m_normalColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(m_normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(m_normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(m_selectedColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(m_selectedColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(m_normalColor);
		}
	}
	
	
	/**
	 * Requires mounted external storage and a valid position. Live streams are refused, and a
	 * ringtone also needs isNonPhoneDevice; otherwise SetRingtoneService is started with the item,
	 * folder and type. which must be a RingtoneManager type, since getSoundTypeName throws for any
	 * other value.
	 */
	private void setAsSound(int position, int which)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (m_playlist != null)
			{
				AudioItem item = null;
				if (m_playlist.isValidIndex(position))
				{
					item = m_playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(which)), Toast.LENGTH_LONG).show();
					} else if (isNonPhoneDevice() || which != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", which);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * True when the service holds a list that isSameAs this one, whatever the actual playback
	 * state; a paused or stopped service with this list also counts.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean isPlaying = false;
		if (m_audioService != null && m_playlist != null)
		{
			isPlaying = m_playlist.isSameAs(m_audioService.getPlaylist());
		}
		return isPlaying;
	}
	
	
	/**
	 * Stores the first fully visible row (0 if none) and, with a playlist, its player state and
	 * current index in the activity's private preferences; commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (m_linearLayoutManager != null)
		{
			int index = m_linearLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	        		SharedPreferences.Editor edit = prefs.edit();
	        		if (edit != null)
	        		{
	        			edit.putInt("listIndex", index);
	        			if (m_playlist != null)
	        			{	edit.putString("playerState", m_playlist.playerState.name());
	        				edit.putInt("currentTrack", m_playlist.getCurrentIndex());
	        			}
	        			edit.commit();
	        		}
	        }
		}
	}
	
	
	/**
	 * Places an empty playlist with the same name and modes as in onCreate into the manager's
	 * slot, then sends the four resource ids. The manager saves to the JSON file after expanding,
	 * and progress shows until PLAYLIST_EXPANDED or an error arrives.
	 */
	private void expandPlaylist()
	{
		Intent actionIntent = new Intent("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio217314_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio217314/playlist_695426_640283_217314";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio217314_PlaylistManager.setLoadedPlaylist(builder.build());
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217314_track_files);
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217314_track_titles);
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217314_track_descriptions);
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217314_track_types);
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217314_playlist.json");
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(actionIntent);
		showRefreshButton();
	}
	
	
	private void savePlaylist()
	{
		Intent actionIntent = new Intent("com.mivorio.dev640283.app695426.Audio217314.PlaylistManager.action.SAVE", null,
				this, Audio217314_PlaylistManager.class);
		actionIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217314_playlist.json");
		// The slot must hold the playlist before the intent goes out, because the intent carries
		// only the file name.
		Audio217314_PlaylistManager.setLoadedPlaylist(m_playlist);
		startService(actionIntent);
	}
	
	
	/**
	 * Lowercases the section name and adds "_event", giving "audio_event".
	 */
	private static String getEventName()
	{	String eventName = "";
		String sectionName = "Audio";
		sectionName = sectionName.toLowerCase() + "_event";
		eventName = sectionName;
		return eventName;
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{	String type = "Audio";
		return type;
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{	String title = getString(R.string.Audio217314_activity_title);
		return title;
	}
	

	
	/**
	 * Maps the three RingtoneManager types to readable names for toasts; any other value throws.
	 */
	private String getSoundTypeName(final int which)
	{
		String msg;
		switch (which)
		{
			case RingtoneManager.TYPE_RINGTONE:
				msg = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				msg = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				msg = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return msg;
	}
	
	
	/**
	 * Stores the request as pending and asks the user. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int which)
	{
		m_pendingRequestType = requestType;
		m_pendingSoundType = which;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int choice)
					{
						switch(choice)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
								startActivityForResult(intent, 50);
						   	break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								m_pendingRequestType = -1;
								m_pendingSoundType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
	
					@Override
					public void onCancel(DialogInterface dialog)
					{	m_pendingRequestType = -1;
						m_pendingSoundType = -1;
					}
				}
		);
	}
   
	
	/**
	 * The same listener serves both buttons; it tells them apart by the choice value.
	 */
	private void showPermissionDialog(String text,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	
	/**
	 * Expands the refresh action now when the item exists; otherwise it sets the flag so
	 * onCreateOptionsMenu expands it later.
	 */
	private void showRefreshButton()
	{
		if (m_refreshAction != null)
		{	android.support.v4.view.MenuItemCompat.expandActionView(m_refreshAction);
			m_startProgressOnActionInflated = false;
		}
		else
		{	m_startProgressOnActionInflated = true;
		}
	}
	
	
	/**
	 * The label is looked up lazily; onStop does not clear m_currentTime, so it stays cached
	 * across stops.
	 */
	private void setCurrentTime(String time)
	{
		if (m_currentTime == null)
		{
			m_currentTime = (TextView) findViewById(R.id.time_current);
		}
		if (m_currentTime != null)
		{	m_currentTime.setText(time);
		}
	}
	
	
	/**
	 * Records the text in m_statusText even when the view is missing, so saved state still carries
	 * the title.
	 */
	private void setTrackTitle(String title)
	{	m_statusText = title;
		if (m_trackTitle == null)
		{
			m_trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (m_trackTitle != null)
		{	m_trackTitle.setText(title);
		}
	}
	
	
	private void setTotalTime(String time)
	{
		if (m_totalTime == null)
		{
			m_totalTime = (TextView) findViewById(R.id.time_total);
		}
		if (m_totalTime != null)
		{	m_totalTime.setText(time);
		}
	}
	
	
	/**
	 * Exactly one button is visible: pause when the argument is true and the service is playing
	 * this list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean forPlaylist)
	{	boolean playling = false;
		if (forPlaylist && isPlaylistPlaying())
		{	playling = true;
		}
		
		if (m_playButton == null)
		{	m_playButton = (ImageButton)findViewById(R.id.play);
		}
		if (m_playButton != null)
		{	if (playling)
			{	m_playButton.setVisibility(View.GONE);
			}
			else
			{	m_playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (m_pauseButton == null)
		{	m_pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (m_pauseButton != null)
		{	if (playling)
			{	m_pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{	m_pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Sets the local index and reads the item at the same position from the adapter. Nothing is
	 * sent when the adapter has no item there or the service is not yet bound.
	 */
	private void playTrack(int position)
	{	if (m_playlist != null)
		{	m_playlist.setCurrentIndex(position);
		}
		
		// m_recyclerView is set in onCreate, so this relies on being called after it.
		PlaylistAdapter adapter = (PlaylistAdapter)m_recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{	item = (AudioItem)adapter.getItem(position);
		}
		if (item != null && m_audioService != null)
		{	m_audioService.setPlaylist(m_playlist);
			m_audioService.startIndex = 0;
			m_audioService.setAutoPlay(false);
			Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
			intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar set the title from the service
			// again.
			m_trackTitle = null;
			// When not bound, it binds with the same play intent; onServiceConnected then
			// refreshes the controls.
			if (!m_audioServiceBound)
			{	m_audioServiceBinding = true;
				bindService(intent, m_serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{	updateSeekBar();
			}
		}
	}
	
	
	/**
	 * Pushes the mode to the service, the local playlist, the icon and the REPEAT_MODE preference
	 * that loadRepeatMode reads. A toast appears only for a non-empty message, so menu calls
	 * passing null stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (m_audioService != null)
		{
			m_audioService.setRepeatMode(mode);
		}
		if (m_playlist != null)
		{
			m_playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{	
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{	editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	

	/**
	 * Sets the mode on the local and the service playlist and stores it under PLAYLIST_MODE.
	 * SHUFFLE also reorders the local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		if (m_playlist != null)
		{	m_playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{	m_playlist.shuffle();
			}
		}
		Playlist player = null;
		if (m_audioService != null)
		{
			player = m_audioService.getPlaylist();
		}
		if (player != null)
		{
			player.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when isSameAs reports that it is not the
				// same list as m_playlist.
				boolean shuffle = true;
				if (m_playlist != null)
				{
					shuffle = !player.isSameAs(m_playlist);
				}
				if (shuffle)
				{
					player.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{	
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{	editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	
	
	/**
	 * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String msg)
	{
	  if (msg != null && msg.length() > 0)
	  {
		   if (m_toast == null)
		   {
			   m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		   }
		   if (m_toast != null)
		   {
			   m_toast.setText(msg);
			   m_toast.show();
		   }
	  }
	}
	
	
	/**
	 * With real metadata (anything other than the shared empty instance), the title gets a blank
	 * line and the stream's song title, and the statistics block is built. For example, item
	 * "Radio" with song "Tune" gives "Radio", two line separators, then "Tune". Artist, album and
	 * year are always cleared, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSep = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
	   			m_trackInfoTitle = item.title + lineSep;
	   			m_trackInfoTitle += lineSep;
	   			m_trackInfoTitle += metadata.getSongTitle();
			}
			else
			{
				m_trackInfoTitle = item.title;
			}

			// Status, listener counts, peak, maximum and bitrate each go on their own line of the
			// statistics text.
			StringBuilder builder = new StringBuilder();
   	   	String status;
   	   	// Any non-zero online value counts as online.
   	   	if (metadata.online != 0)
   	   	{
   	   		status = getString(R.string.metadata_status_online);
   	   	}
   	   	else
   	   	{
   	   		status = getString(R.string.metadata_status_offline);
   	   	}
   	      builder.append(status);
   	      builder.append(lineSep);
   	      builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
   	      builder.append(lineSep);
   	      builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
   	      builder.append(lineSep);
   	      builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
   	      builder.append(lineSep);
   	      builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
   	      m_trackInfoShoutcast = builder.toString();
		}
		else
		{
   			m_trackInfoTitle = item.title;
   			m_trackInfoShoutcast = "";
		}
		m_trackInfoArtist = "";
		m_trackInfoAlbum = "";
		m_trackInfoYear = "";
		m_trackInfoDescription = item.description;
	}
	
	
	/**
	 * Called by the info callbacks. It clears the fetch state at once, then on the handler swaps
	 * the progress dialog for the info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		m_trackInfoTask = null;
		m_pendingTrackItem = null;
		if (m_handler != null)
		{
			m_handler.post(new Runnable()
			{	@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					m_trackInfoScrollY = 0;
					m_showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	
	/**
	 * OFF shows the plain icon in the selected colour; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the normal colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(m_selectedColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(m_normalColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(m_normalColor, PorterDuff.Mode.SRC_IN);
					break;
			
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(m_selectedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	   }
	}
	
	
	
	/**
	 * SEQUENTIAL and unknown modes set the shuffle icon in the selected colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
	   ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	   if (shuffleButton != null)
	   {
		switch (mode)
		{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(m_selectedColor, PorterDuff.Mode.SRC_IN);
				break;
				
			// SHUFFLE changes only the tint and keeps whatever drawable is already set.
			case SHUFFLE:
				shuffleButton.setColorFilter(m_normalColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(m_selectedColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	   }
	}
	
	
	/**
	 * Looks up the seek bar again on each call and enables it only while the service is playing
	 * this list. The bar's maximum becomes the track duration, and the current position and total
	 * time are shown.
	 */
	private void updateSeekBar()
	{
		m_seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (m_seekBar != null)
		{
			if (m_audioService != null && isPlaylistPlaying())
			{
				m_seekBar.setEnabled(true);
				if (m_audioService.hasTrack())
				{
					m_seekBar.setMax(m_audioService.getDuration());
					if (m_trackTitle == null)
					{
						setTrackTitle(m_audioService.getNowPlayingText());
					}
					
					int seekPos = m_audioService.getPosition();
					if (seekPos != -1)
					{	m_seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else
					{	m_seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = m_audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					// The progress updater is started only while playing; it keeps itself going
					// from then on.
					if (m_audioService.isPlaying())
					{
						m_seekBar.postDelayed(m_progressUpdater, 1000);
					}
				}
				else
				{
					m_seekBar.setProgress(0);
				}
				// The listener is replaced on each call. User drags seek the service only while
				// this list is playing, but the time label follows the drag either way.
				m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && m_audioService != null)
						{
							if (isPlaylistPlaying())
							{
								m_audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}


					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}


					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
	
				// Passing isPlaying makes the pause button visible only while the service is
				// actually playing.
				updatePlayPauseButtons(m_audioService.isPlaying());
			}
			else
			{
				// Disabled when there is no service or it is playing another list.
				m_seekBar.setEnabled(false);
			}
		}
	}


	
	
	/**
	 * Updates the controls from service broadcasts, ignoring all of them unless the service is
	 * playing this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (isPlaylistPlaying())
			{	if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					// The state extra must be the name of a PlayerState constant; valueOf throws
					// otherwise.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
					switch (state)
					{
						// Preparing shows the new title, the pause button and a zeroed time, and
						// stops any blinking.
						case Preparing:
							if (m_audioService != null)
							{	setTrackTitle(m_audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (m_seekBar != null)
							{	m_seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
							
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
							
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
							
						// Stopped resets the bar and blanks a real title; the no_track placeholder
						// is left as it is.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (m_statusText != null &&
									!m_statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
							
						default:
							break;
					}
					// Rows redraw after every state change, so the list reflects the current
					// track's state.
					RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
					if (adapter != null)
					{	adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action))
				{
					if (m_seekBar != null)
					{
						// A missing position extra is read as 0.
						int seekPos = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
						m_seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While stopped, a real title already on screen
					// is replaced by a blank rather than the new text.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{	nowPlaying = getString(R.string.no_track);
					}
					else
					{	if (m_audioService != null && m_audioService.getState() == AudioService.PlayerState.Stopped)
						{	
		  					if (m_statusText != null &&
		  								!m_statusText.equals(getString(R.string.no_track)))
							{
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action))
				{
					// A non-null error message replaces the track title.
					String msg = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
					if (msg != null)
					{
						setTrackTitle(msg);
					}
				}
			}
		}
	}


	/**
	 * Brings cache entries in line with the playlist and the playback state off the main thread.
	 * activity must be assigned before execute, because doInBackground dereferences it without a
	 * null check. The result is true when any entry changed, and onPostExecute then redraws the
	 * rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio217314 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheDeleted = false;
			if (activity.m_playlist != null && activity.m_cacheService != null)
			{
				// Both cache settings are read once per run.
				boolean reallyDelete = CacheSettings.isDeleteUnusedEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();

				// The service is bound, so playback states can be synced too
				if (activity.m_audioService != null)
				{
					boolean samePlayList = activity.m_playlist.isSameAs(activity.m_audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), so no
					// row counts as the current track.
					AudioItem currentItem = samePlayList ? activity.m_audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.m_playlist.size();
					// The loop checks isCancelled, so the cancel in onStop ends it between items.
					for (int position = 0; position < count && !isCancelled(); position++)
					{
						AudioItem item = activity.m_playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);

							// Cache status
							if (activity.m_cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.m_cacheService.getItem(uri);
								// A complete entry is reset to incomplete unless deleting unused
								// files is on and its file is on disk.
								if (cacheItem.complete && !(reallyDelete && activity.cacheFileExists(uri)))
								{
									activity.m_cacheService.setComplete(uri, false);
									cacheDeleted = true;
								}

								CacheItem.CacheItemState state = cacheItem.state;
								// With auto download on, queued entries start downloading,
								// skipping non-downloadable items and live streams.
								if (download && state == CacheItem.CacheItemState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.m_cacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING ||
										state == CacheItem.CacheItemState.STREAMING) &&
										(!samePlayList || !currentTrack))
								{
									// An entry still marked playing or streaming that is no longer
									// the current track of this list is set to STOPPED.
									activity.m_cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
									cacheDeleted = true;
								}
							}

							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// service state; a stopped service leaves its entry unchanged.
							if (samePlayList && currentTrack)
							{
								if (activity.m_audioService.isPlaying())
								{
									if (activity.m_audioService.isStreaming())
									{
										activity.m_cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
										cacheDeleted = true;
									}
									else
									{
										activity.m_cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
										cacheDeleted = true;
									}
								}
								else if (activity.m_audioService.isPaused())
								{
									activity.m_cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									cacheDeleted = true;
								}
							}
						}
					}

				}
				else
				{
					// Without the audio service only the cached flags are checked
					int count = activity.m_playlist.size();
					// Without the service, only the completeness check is done, under the same
					// condition as above.
					for (int position = 0; position < count && !isCancelled(); position++)
					{
						AudioItem item = activity.m_playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.m_cacheService.contains(uri) && activity.m_cacheService.getItem(uri).complete &&
									!(reallyDelete && activity.cacheFileExists(uri)))
							{
								activity.m_cacheService.setComplete(uri, false);
								cacheDeleted = true;
							}
						}
					}
				}
			}
			else if (activity.m_playlist != null)
			{
				if (activity.m_cacheService != null)
				{
				}
			}
			// Returns whether any entry changed, which onPostExecute reads.
			return new Boolean(cacheDeleted);
		}


		@Override
		protected final void onCancelled() {
		}


		/**
		 * Redraws only when the task was not cancelled and at least one entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{	Boolean deleted = (Boolean)result;
			if (!isCancelled() && deleted)
			{
				if (activity.m_recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.m_recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
