/*
 * Presents a list of audio tracks, drives playback through a bound AudioService, and mirrors the
 * player's state in a seek bar, time labels, play and pause buttons, and shuffle and repeat
 * indicators. Clicks, context menu items and options menu items become intents or calls on the
 * service. State comes back through broadcasts handled by AudioServiceReceiver, and playlist load,
 * expand and save results come back from Audio217306_PlaylistManager through
 * PlaylistManagerReceiver. The playlist field is shared state that the service, the adapter and
 * the playlist manager all read or replace. Binding and receiver registration happen in onStart
 * and are undone in onStop, so service references and broadcast handling are live only between
 * those two calls. Shuffle and repeat choices are kept in a SharedPreferences file, and pending
 * permission requests are held in fields until the asynchronous permission result arrives.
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
 * Implements the list adapter's click and context menu callbacks so track rows route back into
 * playTrackAt and onContextItemSelected. The control buttons share the single onClick handler.
 */
public class Audio217306 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Last text passed to setTrackTitle. It is saved into instance state and restored in onCreate,
	 * and the Stopped handling compares it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText = null;
	/**
	 * Null until onServiceConnected stores the instance from the binder, and cleared again in
	 * onDestroy. Almost every caller checks it for null because the bind is asynchronous and may
	 * not have finished.
	 */
	private AudioService audioService;
	/**
	 * Created and registered in onStart only while null, and unregistered and nulled in onStop.
	 * The null check therefore keeps a second onStart from registering a duplicate receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Filled by cacheConnection. When it is null, the download and delete menu actions fall back
	 * to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Cancelled and cleared in onStop so a background pass does not keep working against an
	 * activity that has lost its service bindings.
	 */
	private CacheSyncTask cacheSyncTask;
	
    // Used for Track Info
    private View trackInfoView = null;
    /**
     * Vertical scroll offset of the track info dialog. It is captured from the scroll view in
     * onSaveInstanceState, restored in onCreate, reapplied by a posted scrollTo in
     * onPrepareDialog, and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 displays. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they round-trip through the saved instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) because onPrepareDialog
     * reads it to start the fetch, parceled into saved state under GettingTrackInfo, and cleared
     * when a result arrives or the progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is written from FileChooserListener.onError, which may run off the main
     * thread, and read by isNewErrorHtml on the main thread. It is also saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource arrays describe a playlist that must be expanded by
     * Audio217306_PlaylistManager rather than built inline. It decides whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start. Whichever of onServiceConnected or refreshPlaylistAdapter first
     * sees both a playlist and a bound service may start track 0 and then clears it.
     */
    private boolean needsInitialLoad;
    
    // Set while the instance is retained across a configuration change
    private boolean retainingInstance;
	
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the animation once the menu is built. It survives recreation through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    
    
    // Save state of Track Info dialog
    boolean showingTrackInfo;
    
    
    // Playlist defined in XML
    private Playlist playlist;
    private CacheRequest playlistCache;
    
    
	/**
	 * The list of tracks. Its adapter is a PlaylistAdapter created by refreshPlaylistAdapter, and
	 * several handlers cast getAdapter() to that type.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Lookup the menu item so we can set it to animate
	private MenuItem refreshMenuItem;	
    
    /**
     * Looked up again on each updateSeekBar call and nulled in onStop, so handlers that use it
     * must tolerate null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
	/**
	 * The play and pause buttons are shown one at a time. updatePlayPauseButtons sets exactly one
	 * of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 until onCreate fills it from ColorResolver.
	 */
	int defaultColor = -1;
	
	
	// Pending request and track index, used after a permission request completes
	private int pendingRequestCode = -1;
	/**
	 * Both pending fields stay at -1 when nothing is pending. They are set before a permission
	 * prompt and read when the user answers or returns from the settings screen, because those
	 * callbacks receive no track index.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused so a rapid series of mode changes replaces the visible message rather than queueing
	 * several toasts.
	 */
	private Toast toast = null;// Reused toast
	
	/**
	 * Tint for controls and text. The initial value applies only until applyToolbarColors replaces
	 * it in onCreate or onToolbarSwatchReady.
	 */
	private int primaryColor = 0xDFFFFFFF; // Color from theme
	private int toolbarColor = 0xDFFFFFFF; // Toolbar color based on primaryColor
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested. Reset only in onStop, when the binding is released.
	 */
	private boolean serviceStarting = false;
	
	
	// Settings
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag gates one context menu action. Ringtone, notification and alarm decide whether
	 * those items are added and handled, and shareEnabled does the same for sharing a single
	 * track.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Decides whether the share options item is forced onto the action bar or removed from the
	 * menu.
	 */
	private boolean shareAsAction = false;

	/**
	 * Alternates on every blinker tick, so the current time label is visible on one tick and
	 * hidden on the next.
	 */
	private boolean progressFlag = false;
	private int themeColor;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
    private static boolean sInitialized = true;
	/**
	 * Static and shared by all instances. isParentReachable delegates to it with the material
	 * label.
	 */
	private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();
    
	/**
	 * Stores the bound service, refreshes the seek bar, reconciles the local playlist with the one
	 * the service holds, possibly starts the first track, and then redraws the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder service) {
			// The cast requires the service to return a ServiceBinder whose serviceRef points at
			// an AudioService; any other binder would throw ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
	        
    		// When the service is already paused on connect, blinking the time label signals the
    		// paused state, matching what the Paused broadcast does.
    		if (audioService.getState() == AudioService.PlayerState.Paused) {
    			if (blinker != null) {
    				blinker.start();
    			}
    		}
	        
	        // If our playlist is the same as the service playlist then use the service
	        // playlist in case the playing index has changed
	        if (playlist != null && audioService != null) {
	        	// When the service holds a matching playlist, its instance is adopted so the
	        	// current index reflects any track changes made while the activity was away.
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if (servicePlaylist != null && servicePlaylist.size() != 0) {
	        		if (playlist.isSameAs(servicePlaylist)) {
	        			playlist = servicePlaylist;
	        			
			            // Resets the service's start index and turns off autoplay, so adopting the
			            // playlist does not itself start playback.
			            audioService.startIndex = 0;
			            audioService.setAutoPlay(false);

	        			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        			if (adapter != null) {
	        				adapter.setPlaylist(servicePlaylist);
	        			}
	        		}
	        	}
	        	else {
	  	          	// An empty or missing service playlist is replaced by the local one, so later
	  	          	// play intents refer to the tracks shown in the list.
	  	          	audioService.setPlaylist(playlist); 
	  	          	audioService.startIndex = 0;
	  	          	audioService.setAutoPlay(false);
	        	}
	        	// On a fresh start the first track is started once the service is available, unless
	        	// playback already in progress would be interrupted. The
	        	// flag is cleared so a later reconnect does not start it again.
	        	if (needsInitialLoad) {
		        	boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
		        	// For example, a stopped service plays track 0, and a service paused on a
		        	// different playlist also plays track 0. A service paused on this playlist, or
		        	// already playing, is left alone.
		        	if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
		        		playTrackAt(0);
		        	}
		            needsInitialLoad = false;
	        	}
	        }
	        
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			// Only the flag is cleared. The audioService reference remains until onDestroy, so
			// code that checks only audioService for null can still reach a disconnected service.
			serviceBound = false;
		}
	};	
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder service) {
			// Same binder pattern as the player connection. The cache service is pointed at this
			// screen's own cache file as soon as it connects.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCacheFile("Audio217306_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			cacheServiceBound = false;

			// Drops the cache request tied to the lost service.
			playlistCache = null;
		}
	};
	
	/**
	 * Each tick flips the current time label between visible and invisible using progressFlag.
	 * stopBlinking stops the timer and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
		    	if (progressFlag) {
		    		currentTimeView.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		currentTimeView.setVisibility(View.INVISIBLE);
		    	}
		    	progressFlag = !progressFlag;
			}
		}
	});
	
	/**
	 * Copies the service position into the seek bar and time label once a second. It reposts
	 * itself only while the service reports playing, so a pause or stop ends the loop after its
	 * next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
		            // A position of -1 means the service has no position, so the label falls back
		            // to 0:00 instead of a formatted time.
		            if (position != -1) {
		            	seekBar.setProgress(position);
		            	setCurrentTimeText(TimeFormatter.format(position));
		            }
		            else {
		            	seekBar.setProgress(position);
		            	setCurrentTimeText("0:00");
		            }
		            
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000);
		            }
				}
			}
		}
	};

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }

    /**
     * Handles the player's state, position, text and error broadcasts. Every broadcast is ignored
     * unless the activity's playlist matches the one the service is playing, so another screen's
     * playback does not disturb this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		// Ignore everything if our playlist doesn't match the service playlist
    		if (isPlayingCurrentPlaylist()) {
    			if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {
    				String state = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
    				intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
    				// The STATE extra must be the name of an AudioService.PlayerState constant. valueOf
    				// throws for any other value, including null.
    				switch (AudioService.PlayerState.valueOf(state)) {
    				// Preparing shows the new title, switches to the pause button, stops blinking,
    				// and resets the progress to zero before the track starts.
    				case Preparing:
	    				if (audioService != null) {
		    				setTrackTitle(audioService.getNowPlayingText());
	    				}
	    				
	    				updatePlayPauseButtons(true);
	    				
	    				stopBlinking();
	    				
	    				if (seekBar != null) {
	    					seekBar.setProgress(0);
	    				}
	    				setCurrentTimeText("0:00");
	    				break;

    				case Stopped:
	    				// onStop nulls seekBar, so the Stopped branch looks it up again before
	    				// resetting it.
	    				if (seekBar == null) {
	    					seekBar = (SeekBar)findViewById(R.id.seekbar);
	    				}
	    				if (seekBar != null) {
	    					seekBar.setProgress(0);
	    				}
	    				setCurrentTimeText("0:00");
	    				updatePlayPauseButtons(false);
	    				
	    				stopBlinking();
	    				
	    				// The title is blanked only when it currently shows a track, so an
	    				// existing no-track message stays in place.
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    					setTrackTitle("");
	    				}
	    				break;
   	    				
    				case Playing:
        				// Playing refreshes the seek bar, which sets the maximum and restarts the
        				// once-per-second progress loop.
        				updateSeekBar();
	    				updatePlayPauseButtons(true);
	    				
	    				stopBlinking();
	    				break;
    				
    				case Paused:
	    				updatePlayPauseButtons(false);
	    				
	    				// Paused blinks the time label until a Preparing, Stopped or Playing
	    				// broadcast calls stopBlinking.
	    				startBlinking();
	    				break;

    				default:
    					break;
    				}
        			// Every state change redraws all rows so the adapter can show which track is
        			// now playing.
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
    			}
    			else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
    					// Position updates arrive as milliseconds in SEEK_POSITION and are applied
    					// to the bar and label only while the bar is present.
    					int position = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
    			}
    			else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    				String text = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");

    				// An empty or missing text becomes the no_track string. When the service is
    				// stopped and a real title is showing, the new text is replaced by an empty
    				// string, so a stopped player does not keep announcing a track.
    				if (text == null || text.length() == 0) {
    					text = getString(R.string.no_track);
    				}
    				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
    					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    						text = "";
    					}
    				}
    				setTrackTitle(text);
    			}
    			else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)) {
    			}
    			else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
    				// Errors are shown in the title line, and a null message leaves the title
    				// unchanged.
    				String text = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
        			if (text != null) {
        				setTrackTitle(text);
        			}
    			}
    		}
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
    
    /**
     * Applies results from Audio217306_PlaylistManager. Loaded and expanded playlists replace the
     * local one and are pushed to the service, a failed load triggers an expand, and an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Does the service playlist match the current one?
				boolean sameServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
    			
		        // The modes are read before the swap and copied onto the loaded playlist, so the
		        // user's saved shuffle and repeat choices win over whatever the stored file
		        // contained.
		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        Playlist loaded = Audio217306_PlaylistManager.getCurrentPlaylist();
		        if (loaded != null) {
		        	playlist = loaded;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	// setPlaylistFromManager runs before the adapter refresh so the service
		        	// already holds the new playlist, with its current index carried over, when
		        	// refreshPlaylistAdapter checks whether to auto-play.
		        	setPlaylistFromManager(playlist);
		        	refreshPlaylistAdapter();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());

			        // A loaded playlist is written back through the manager, and the service is
			        // handed it again only if it was following the previous local playlist.
			        savePlaylist();
			        if (sameServicePlaylist) {
			          	audioService.setPlaylist(playlist);
			          	audioService.startIndex = 0;
			        }
			        
    				// Show active track title
    		        updateSeekBar();

    		        // Restores the paused blink after reload, as onServiceConnected does, but only
    		        // when the service plays this playlist.
    		        if (audioService != null && isPlayingCurrentPlaylist()) {
    		        	if (audioService.getState() == AudioService.PlayerState.Paused) {
    		    			if (blinker != null) {
    		    				blinker.start();
    		    			}
    		    		}
    		        }
		        }
    		}
    		else if ("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist was usable, so the tracks are expanded from the resource
				// arrays. That path ends with a PLAYLIST_EXPANDED or ERROR broadcast.
				expandPlaylist();
    		}
    		else if ("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Does the service playlist match the current one?
				boolean sameServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
    			
		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        Playlist loaded = Audio217306_PlaylistManager.getCurrentPlaylist();
		        if (loaded != null) {
		        	playlist = loaded;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	setPlaylistFromManager(playlist);
		        	refreshPlaylistAdapter();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());

			        // No savePlaylist here, because expandPlaylist asks the manager to save after
			        // expanding.
			        if (sameServicePlaylist) {
			          	audioService.setPlaylist(playlist);
			          	audioService.startIndex = 0;
			        }
		        }
		        // The spinner is hidden after an expand even when the manager returned no
		        // playlist.
		        hideRefreshSpinner();
    		}
    		else if ("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		}
    		else if ("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String status = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// valueOf throws IllegalArgumentException for a status string that is not a
    				// PlaylistStatus name, so the manager must send only enum names.
    				switch (PlaylistStatus.valueOf(status)) {
    				case ERROR_EXPANDING:
    					hideRefreshSpinner();
    					break;
    					
    				default:
    					break;
    				}
    			}
    		}
    	}
    }
    
    // Utility Tasks
    final class CacheSyncTask extends AsyncTask {
		Audio217306 activity;
		
	    @Override
	    protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is modified. onPostExecute uses it to decide
            // whether a redraw is needed.
            boolean changed = false;

	    	if (activity.playlist != null && activity.cacheService != null) {
	    		// The cache settings are read once per pass, so a settings change takes effect on
	    		// the next pass.
	    		boolean deleteUnusedFiles = CacheSettings.isDeleteUnusedEnabled();
	    		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
	    		
	    		if (activity.audioService != null) {
	    			boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	    			// When this playlist is not the service's, the comparison item is
	    			// AudioItem.empty(), which stands in for the service's current item.
	    			AudioItem current = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
	
	    			int i = 0;
	    			int trackCount = activity.playlist.size();
	    			// The loop checks isCancelled on each track so a cancel from onStop ends the
	    			// pass early.
	    			while (i < trackCount && !isCancelled()) {
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item != null) {
	    					String fromUri = item.uri;
	    					boolean isCurrent = item.isSameAs(current);
	    					
	    					if (activity.cacheService.contains(fromUri)) {
	    		      			CacheItem cacheItem = activity.cacheService.getItem(fromUri);
	    		      			if (cacheItem.complete) {
	    		      				boolean exists = deleteUnusedFiles && Audio217306.isCachedFile(activity, fromUri);
	    		      				if (!exists) {
	    		      					activity.cacheService.setComplete(fromUri, false);
	    								changed = true;
	    		      				}
	    		      			}
	    		      			
	    		      			CacheItem.CacheItemState cacheState = cacheItem.state;
	    		      			
		    					// A queued entry starts downloading only when auto download is
		    					// enabled and the item is a downloadable file rather than a live
		    					// stream.
		    					if (autoDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
		    						if (item.isDownloadable() && !item.type.isLiveStream()) {
		    							activity.cacheService.startDownload(item.uri, false, false);
		    						}
		    					}
    		      				else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
    		      					// An entry still marked playing or streaming is reset to
    		      					// STOPPED unless it is the service's current track on this
    		      					// same playlist.
    		      					if (!samePlaylist || !isCurrent) {
    		      						activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.STOPPED);
    		      						changed = true;
    		      					}
    		      				}
	    					}
	    					
	    					// The service's current track gets its record set from the player. For
	    					// example, a playing network track becomes STREAMING, a playing local
	    					// track becomes PLAYING, and a paused track becomes PAUSED. A stopped
	    					// player leaves the record alone.
	    					if (samePlaylist && isCurrent) {
    	    					if (activity.audioService.isPlaying()) {
	    		      				if (activity.audioService.isStreaming()) {
	    		      					activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.STREAMING);
	    		      					changed = true;
	    		      				}
	    		      				else {
	    		      					activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.PLAYING);
	    		      					changed = true;
	    		      				}
	    						}
	    						else if (activity.audioService.isPaused()) {
    		      					activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.PAUSED);
    		      					changed = true;
    		      				}
	    					}
	    				}
	    				i++;
	    			}
	    		}
	    		else {
	    			int i = 0;
	    			int trackCount = activity.playlist.size();
	    			while (i < trackCount && !isCancelled()) {
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item != null) {
	    					String fromUri = item.uri;
	    					
	    					if (activity.cacheService.contains(fromUri)) {
	    		      			CacheItem cacheItem = activity.cacheService.getItem(fromUri);
	    		      			if (cacheItem.complete) {
	    		      				boolean exists = deleteUnusedFiles && Audio217306.isCachedFile(activity, fromUri);
	    		      				if (!exists) {
	    		      					activity.cacheService.setComplete(fromUri, false);
	    								changed = true;
	    		      				}
	    		      			}
	    					}
	    				}
	    				i++;
	    			}
	    		}
	    	}
	    	else {
	    		if (activity.playlist != null) {
	    			AudioCacheService service = activity.cacheService;
	    		}
	    	}
	    	return new Boolean(changed);
	    }

	    @Override
	    protected final void onCancelled() {
	    }
	    
	    @Override
	    protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && changed) {
            	if (activity.recyclerView != null) {
	            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
            	}
            }
	    }
	}
    
    
	/**
	 * Dispatches the music control buttons by view id. Play, pause and stop go to the service,
	 * previous and next go to the service or the local playlist, and the two indicators cycle
	 * modes.
	 */
	@Override
    public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
	            if (audioService != null) {
		          	// Play hands the local playlist to the service before the intent, so
		          	// TRACK_INDEX refers to these tracks. The index is the playlist's current
		          	// index, or 0 when there is no playlist.
		          	audioService.setPlaylist(playlist);
		            audioService.startIndex = 0;

		            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        play.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
		            play.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
		            startService(play);
		    		
		    		getAnalyticsEventName();
		    		
		    		this.getActivityTitleForAnalytics();
	            }
	        } else if (id == R.id.pause) {
	        	if (audioService != null) {
	        		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        	}
	    	} else if (id == R.id.stop) {
	    		if (audioService != null) {
		            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
			} else if (id == R.id.prev) {
	            // When the service plays this playlist it moves tracks itself. Otherwise only the
	            // local selection moves and the list is redrawn, and nothing starts playing.
	            if (isPlayingCurrentPlaylist()) {
		            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	            }
	            else if (playlist != null) {
	            	playlist.previous();
	            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	            }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			} else if (id == R.id.next) {
	            if (isPlayingCurrentPlaylist()) {
		            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	            }
	            else if (playlist != null) {
	            	playlist.advance(Playlist.AdvanceReason.MANUAL);
	            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	            }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any other mode is treated like SHUFFLE
				// and switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	        } else if (id == R.id.indicator_repeat) {
	        	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
	        	// new mode.
	        	Playlist.RepeatMode mode = getRepeatMode();
	        	switch (mode) {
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
	
    /**
     * Each context item carries the track index as its item id and the action as its group id. An
     * item id of -1 or an unknown group goes to the superclass, and every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	boolean handled = true;
    	int trackIndex = menuItem.getItemId();
    	if (trackIndex != -1) {
	    	int groupId = menuItem.getGroupId();
	        switch (groupId) {
	        case 1: // Set as Ringtone
	        	if (ringtoneEnabled) {
	    			// Ringtone, notification and alarm need the system write-settings permission
	    			// first. saveWithPermission then checks the storage permission before the
	    			// ringtone is set.
	    			if (canWriteSettings()) {
	    				saveWithPermission(1, trackIndex);
	    			}
	    			else {
	    				requestSettingsPermission(1, trackIndex);
	    			}
	        	}
	            break;
	    		
	        case 2: // Set as Notification Sound
	        	if (notificationEnabled) {
	    			if (canWriteSettings()) {
	    				saveWithPermission(2, trackIndex);
	    			}
	    			else {
	    				requestSettingsPermission(2, trackIndex);
	    			}
	        	}
	            break;
	    		
	        case 3: // Set as Alarm Sound
	        	if (alarmEnabled) {
	    			if (canWriteSettings()) {
	    				saveWithPermission(3, trackIndex);
	    			}
	    			else {
	    				requestSettingsPermission(3, trackIndex);
	    			}
	        	}
	            break;
	    		
	        case 4: // Share Track
	        	if (shareEnabled) {
		            Intent si = null;
		            String message = "";
		            // Shares the selected track's now-playing text as plain text through
		            // ACTION_SEND. A missing playlist or item produces a toast instead of an
		            // intent.
		            if (playlist != null) {
		            	AudioItem item = playlist.getItem(trackIndex);
		            	if (item != null) {
		                	message = getNowPlayingText(item);
				        	if (message.length() == 0) {
				        		message = getString(R.string.listening_to, ColorResolver.getLabel(this, defaultColor));
				        	}
	
			                si = new Intent(Intent.ACTION_SEND);
			                si.setType("text/plain");
			                si.putExtra(Intent.EXTRA_TEXT, message);
		            	}
		            	else {
			            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            	}
		            }
		            else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
		            if (si != null) {
		            	this.startActivity(si);
		            }
	        	}
	            break;
	
	        case 6: // Get Track Info
	        	if (playlist != null) {
	        		AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null) {
	                	item.type.isLiveStream();
	                	
	                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog
	                    // for that dialog reads it to choose and start the fetch.
	                    trackInfoItem = item;
	                    showDialog(3);
	            	}
	        	}
	            break;
	
	        case 11: // Download (autoplay)
	        	if (playlist != null) {
	            	AudioItem item = playlist.getItem(trackIndex);
	        		// Only downloadable non-live items can be downloaded. With a bound cache
	        		// service the call is direct; otherwise an intent carries the URI and the
	        		// autoplay flag, which is true here and false in group 12.
	        		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	    				if (cacheService != null) {
	    					cacheService.startDownload(item.uri, false, true);
	    				}
	    				else {
	    					Intent di = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    					di.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", item.uri);
	    					di.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
	    					startService(di);
	    				}
	    				getAnalyticsEventName();
	    		        
	    				this.getActivityTitleForAnalytics();
	        		}
	        	}
	        	
	            break;
	        	
	        case 12: // Download (no autoplay)
	        	if (playlist != null) {
	            	AudioItem item = playlist.getItem(trackIndex);
	        		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	    				if (cacheService != null) {
	    					cacheService.startDownload(item.uri, false, false);
	    				}
	    				else {
	    					Intent di = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    					di.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", item.uri);
	    					di.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
	    					startService(di);
	    				}
	        		}
	        	}
	            break;
	        	
	        case 13: // Cancel Download
	        	if (playlist != null) {
	            	// Cancel works only through a bound cache service. Without one the item is
	            	// left as it is.
	            	if (cacheService != null) {
	                	AudioItem item = playlist.getItem(trackIndex);
	            		if (item != null) {
	    		            cacheService.cancelDownload(item.uri);
	            		}
	            	}
	        	}
	            break;
	        	
	        case 14: // Play
        		playTrackAt(trackIndex);
        		
        		getAnalyticsEventName();
        		
        		this.getActivityTitleForAnalytics();
	            break;
	        	
	        case 15: // Play
        		playTrackAt(trackIndex);
        		
        		getAnalyticsEventName();
        		
        		this.getActivityTitleForAnalytics();
      	    	break;

	        case 16: // Pause
	        	if (audioService != null && playlist != null) {
	        		// Pause acts only when the service holds this playlist and the index is the
	        		// current track. Otherwise the menu item does nothing.
	        		boolean autoStart = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
	        		if (autoStart) {
	    	            audioService.startIndex = 0;
	    	            audioService.setAutoPlay(false);
	    	            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        		}
	        	}
	        	break;
	            
	        case 17: // Stop
	        	if (audioService != null && playlist != null) {
	        		boolean autoStart = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
	        		if (autoStart) {
	    	            audioService.startIndex = 0;
	    	            audioService.setAutoPlay(false);
	    	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        		}
	        	}
	        	break;
	        	
	        case 18: // Reset Track
	        	// If the track is the service's current one on this playlist, playback seeks to 0
	        	// and the cached progress is cleared. Otherwise only the cached progress is
	        	// cleared, and only when a cache service is bound. The list is redrawn when either
	        	// path runs.
	        	if (audioService != null && playlist != null) {
	        		boolean changed = false;
	        		boolean autoStart = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
	        		if (autoStart) {
	    	            audioService.startIndex = 0;
	    	            audioService.setAutoPlay(false);
		            	audioService.seekTo(0);
		            	if (cacheService != null) {
		            		cacheService.setProgress(playlist.getUrl(trackIndex), 0);
		            	}
		            	changed = true;
	        		}
	        		else if (cacheService != null) {
		            	cacheService.setProgress(playlist.getUrl(trackIndex), 0);
		            	changed = true;
	        		}
	        		if (changed) {
	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			if (adapter != null) {
	        				adapter.notifyDataSetChanged();
	        			}
	        		}
	        	}
	        	break;
	        	
	        case 19: // Delete download
	        	if (playlist != null) {
	            	AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null) {
		            	if (cacheService != null) {
		            		// Deletion follows the same direct-call-or-intent split as the
		            		// downloads.
		            		cacheService.deleteCachedFile(item.uri);
		            	}
		            	else {
		            		Intent di = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
		            		di.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", item.uri);
		            		startService(di);
		            	}
	            	}
	        	}
	            break;
	        	
	        default:
	            return super.onContextItemSelected(menuItem);
	        }
    	}
    	else {
    		return super.onContextItemSelected(menuItem);
    	}
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
    				saveWithPermission(pendingRequestCode, pendingTrackIndex);
    			}
    		}
    		else {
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
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Set context menu title
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists. A missing item gets the generic
				// menu title.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
	    		menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
	    		menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
	    		menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
	    		menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217306_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
    	// Delegates to the shared static checker with the material label.
    	return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the controls and list, restores saved dialog and status state, and then either starts
	 * a manager load or builds the playlist inline. Theme colors are applied last, once the views
	 * exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        setToolbarTitle(R.string.Audio217306_activity_title);
		
		// The controls come from a ViewStub. Passing -1, which is View.NO_ID, as the inflated id
		// leaves the inflated root with the id from its own layout; a failed inflate hides the
		// stub.
		final ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(-1);
			if (musicControlsViewStub.inflate() == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached, and each gets this activity as its
		// click listener.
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
	    
        // Use this setting to improve performance if your changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The color is resolved once per instance. It is later passed to ColorResolver.getLabel
        // when share text falls back to the label.
        if (defaultColor == -1) {
        	defaultColor = ColorResolver.resolve(this);
        }

        boolean restoringTrackInfo;
		if (savedInstanceState != null) {
	        // Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a fetch was in flight at save time or the info
			// dialog was showing. This later forces a fresh playlist load.
			restoringTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        // The restored title is shown right away, before any service broadcast arrives.
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	    		setTrackTitle(statusText);
	        }
	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
        
		// True on a fresh start; cleared once the first track has been started
		needsInitialLoad = savedInstanceState == null;
		
		// If the manager is already loading, for example after a rotation during a load, no new
		// request is made. The running one reports through the receiver registered in onStart.
		if (!Audio217306_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio217306_track_types, R.array.Audio217306_track_files);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		
	    		// One-day max age unless track info is being restored
	    		long maxAge = ((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
	    		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver is
	    		// registered in onStart, which runs after onCreate, so the answer is handled then.
	    		loadPlaylistFromManager(maxAge);
	    	}
	    	else {
	    		// A plain playlist is built directly from the four resource arrays with the same
	    		// name, source and class name that expandPlaylist uses, and with the saved shuffle
	    		// and repeat modes.
	    		Playlist.Builder builder = new Playlist.Builder(this);
	    		builder.name = "Audio217306/playlist_695426_640283_217306";
	    		Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio217306_track_files,
						R.array.Audio217306_track_titles,
						R.array.Audio217306_track_descriptions,
						R.array.Audio217306_track_types);
	    		trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	    		trackBuilder.shuffleMode = getShuffleMode();
	    		trackBuilder.repeatMode = getRepeatMode();
	    		trackBuilder.className = this.getClass().getName();
		        playlist = trackBuilder.build();
	            refreshPlaylistAdapter();
	    	}
		}
		else {
            if (savedInstanceState == null) {
	    		// On a fresh start during a load, the expandable flag is computed from the
	    		// resources. On recreation it was already restored from the bundle.
	    		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio217306_track_types, R.array.Audio217306_track_files);
            }
            if (Audio217306_PlaylistManager.isExpanding(this)) {
	    		showRefreshSpinner();
            }
		}
        
        // Set this app to control the volume (instead of the phone)
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load Ads
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The current rotation is recorded once, when the activity is created.
		WindowManager windowManager  = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
       		displayRotation = display.getRotation();
		}
	
    	// -1 asks for the theme's default colors. onToolbarSwatchReady later repaints with a
    	// swatch color.
    	applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch(id) {
        case 2:
    		// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
    		// reach its text and scroll views.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.audio_context_menu_track_info)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public final void onClick(DialogInterface dialog, int which) {
	                	showingTrackInfo = false;
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	@Override
	    			public final void onCancel(DialogInterface dialog) {
	    				showingTrackInfo = false;
	    			}
	            })
	            .create();
	    	break;
	    	  
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;

        	progressDialog.setMessage(getString(R.string.getting_track_info));
	    	progressDialog.setIndeterminate(true);
	    	// Cancelling the spinner cancels the fetch, forgets the item, and removes the managed
	    	// dialog so the next showDialog(3) builds and prepares it again. This happens only
	    	// when a task exists.
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	    			public final void onCancel(DialogInterface dialog) {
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
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing as an action the item is pinned to the action bar with a share icon.
		// Otherwise the share item is removed.
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			
		        if (item != null) {
		    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		item.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
		    	showRefreshSpinner();
		    }
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
    	
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
        audioService = null;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean handled = false;
		int id = item.getItemId();
	    switch (id) {
	        case R.id.refresh:
	        	// The list position is saved before expanding, so refreshPlaylistAdapter can
	        	// scroll back to it when the expanded playlist arrives.
	        	savePlaybackState();
	            
	            expandPlaylist();
	            
	    		getAnalyticsEventName();
	    		
	    		this.getActivityTitleForAnalytics();
	    		handled = true;
	            break;

	        case R.id.share:
	        	String text = "";
	            // For example, a playing stream titled Song yields the listening_to text for Song,
	            // a space, then the stream URI. Without a service track the local current item's
	            // text is used, and an empty result falls back to the label.
	            if (audioService != null && audioService.hasTrack()) {
		        	String title = audioService.getNowPlayingText();
	        		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	        			text = getString(R.string.listening_to, title);
	            	}
		        	AudioItem trackSelection = audioService.getCurrentItem();
		            if (trackSelection != null && trackSelection.isStream()) {
		            	if (text.length() > 0) {
		            		text = text + " ";
		            	}
		            	text = text + trackSelection.uri;
		            }
	            }
	            else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            	text = getNowPlayingText(playlist.getCurrentItem());
	            }

	        	if (text.length() == 0) {
	        		text = getString(R.string.listening_to, ColorResolver.getLabel(this, defaultColor));
	        	}

	            Intent si = new Intent(Intent.ACTION_SEND);
	            si.setType("text/plain");
	            si.putExtra(Intent.EXTRA_TEXT, text);
	            startActivity(si);
	    		handled = true;
	    		break;

	        case R.id.stop:
	    		if (audioService != null) {
		            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
	    		handled = true;
	        	break;
	    	
	        case R.id.shuffle_mode_off:
    			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            break;
	    	
	        case R.id.shuffle_mode_on:
    			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	            break;
	    	
	        case R.id.repeat_mode_off:
	        	// Repeat changes from the menu require a playlist and do nothing without one.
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
	    		
	        default:
	        	handled = false;
	    		break;
	    }
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
	    return handled;
	}

	/**
	 * Saves the list position and player state on every pause. retainingInstance is cleared
	 * because onRetainCustomNonConfigurationInstance sets it only on a configuration change.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    savePlaybackState();
	    retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2:
        	if (showingTrackInfo) {
        		if (trackInfoView != null) {
        	    	TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        	    	if (titleTextView != null) {
        	    		// An empty title shows a fixed no-title string rather than a blank line.
        	    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        	        		titleTextView.setText(trackInfoTitle);
        	    		}
        	    		else {
        	        		titleTextView.setText(getString(R.string.track_has_no_title));
        	    		}
        	    	}
        	    	
        	    	View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        	    	View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        	    	TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        	    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        	    		if (artistHeadingView != null) {
        	        		artistHeadingView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (artistLineView != null) {
        	        		artistLineView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (artistTextView != null) {
        	        		artistTextView.setText(trackInfoArtist);
        	        		artistTextView.setVisibility(View.VISIBLE);
        	    		}
        	    	}
        	    	else {
        	    		if (artistHeadingView != null) {
        	        		artistHeadingView.setVisibility(View.GONE);
        	    		}
        	    		if (artistLineView != null) {
        	        		artistLineView.setVisibility(View.GONE);
        	    		}
        	    		if (artistTextView != null) {
        	        		artistTextView.setVisibility(View.GONE);
        	    		}
        	    	}
        	    	
        	    	View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        	    	View albumLineView = trackInfoView.findViewById(R.id.album_line);
        	    	TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        	    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        	    		if (albumHeadingView != null) {
        	        		albumHeadingView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (albumLineView != null) {
        	        		albumLineView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (albumTextView != null) {
        	        		albumTextView.setText(trackInfoAlbum);
        	        		albumTextView.setVisibility(View.VISIBLE);
        	    		}
        	    	}
        	    	else {
        	    		if (albumHeadingView != null) {
        	        		albumHeadingView.setVisibility(View.GONE);
        	    		}
        	    		if (albumLineView != null) {
        	        		albumLineView.setVisibility(View.GONE);
        	    		}
        	    		if (albumTextView != null) {
        	        		albumTextView.setVisibility(View.GONE);
        	    		}
        	    	}
        	    	
        	    	View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        	    	View yearLineView = trackInfoView.findViewById(R.id.year_line);
        	    	TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        	    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
        	    		if (yearHeadingView != null) {
        	        		yearHeadingView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (yearLineView != null) {
        	        		yearLineView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (yearTextView != null) {
        	        		yearTextView.setText(trackInfoYear);
        	        		yearTextView.setVisibility(View.VISIBLE);
        	    		}
        	    	}
        	    	else {
        	    		if (yearHeadingView != null) {
        	        		yearHeadingView.setVisibility(View.GONE);
        	    		}
        	    		if (yearLineView != null) {
        	        		yearLineView.setVisibility(View.GONE);
        	    		}
        	    		if (yearTextView != null) {
        	        		yearTextView.setVisibility(View.GONE);
        	    		}
        	    	}
        	    	
        	    	View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        	    	View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        	    	TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        	    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        	    		if (shoutcastHeadingView != null) {
        	        		shoutcastHeadingView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (shoutcastLineView != null) {
        	        		shoutcastLineView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (shoutcastTextView != null) {
        	        		shoutcastTextView.setText(trackInfoShoutcast);
        	        		shoutcastTextView.setVisibility(View.VISIBLE);
        	    		}
        	    	}
        	    	else {
        	    		if (shoutcastHeadingView != null) {
        	        		shoutcastHeadingView.setVisibility(View.GONE);
        	    		}
        	    		if (shoutcastLineView != null) {
        	        		shoutcastLineView.setVisibility(View.GONE);
        	    		}
        	    		if (shoutcastTextView != null) {
        	        		shoutcastTextView.setVisibility(View.GONE);
        	    		}
        	    	}
        	    	
        	    	View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        	    	View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        	    	TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        	    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        	    		if (descriptionHeadingView != null) {
        	        		descriptionHeadingView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (descriptionLineView != null) {
        	        		descriptionLineView.setVisibility(View.VISIBLE);
        	    		}
        	    		if (descriptionTextView != null) {
        	        		descriptionTextView.setText(trackInfoDescription);
        	        		descriptionTextView.setVisibility(View.VISIBLE);
        	        		
        	        		// The scroll restore is posted so it runs after the dialog lays out
        	        		// the new text; scrolling before layout would have no height to scroll
        	        		// into.
        	        		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        	        		if (scrollView != null) {
        	        			scrollView.post(new Runnable() { 
        	        				@Override
        	        			    public final void run() { 
        	        			        scrollView.scrollTo(0, trackInfoScrollY); 
        	        			    } 
        	        			}); 
        	        		}
        	    		}
        	    	}
        	    	else {
        	    		if (descriptionHeadingView != null) {
        	        		descriptionHeadingView.setVisibility(View.GONE);
        	    		}
        	    		if (descriptionLineView != null) {
        	        		descriptionLineView.setVisibility(View.GONE);
        	    		}
        	    		if (descriptionTextView != null) {
        	        		descriptionTextView.setVisibility(View.GONE);
        	    		}
        	    	}
        		}
        	}
        	break;

        // Dialog 3 starts the fetch for trackInfoItem. Live streams query remote stream info
        // unless the URL matches the last failed one, in which case empty metadata is shown at
        // once. Asset files use AssetInfoTask and other files use RemoteMetadataTask.
        case 3:
        	AudioItem current = trackInfoItem;
        	if (current != null) {
    			if (current.type.isLiveStream()) {
        	    	if (isNewErrorHtml(current.uri)) {
        				trackInfoItem = current;
        				RemoteTrackInfoTask task = new RemoteTrackInfoTask(new FileChooserListener(current));
        				trackInfoTask = task;
        			    task.execute(new String[] { current.uri });
        	    	}
        	    	else {
        		    	showTrackInfo(current, TrackMetadata.empty());
        	    	}
    			}
    			else {
        			trackInfoItem = current;
    				TrackInfoListener listener = new TrackInfoListener(current);
    				if (current.isAsset()) {
    	        		AssetInfoTask task = new AssetInfoTask(listener);
    	        		trackInfoTask = task;
	        			try {
    	        			String fromUri = current.uri;
							String folder = playlist.folder;
	    					// The asset path is prefixed with the playlist folder when there is
	    					// one. For example, folder music and URI a.mp3 give music/a.mp3, while
	    					// a null or empty folder gives a.mp3.
	    					String fileName = (folder != null && !"".equals(folder)) ? folder + "/" + fromUri : fromUri;
	    					task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} 
	        			catch (IOException e) {
							e.printStackTrace();

							// Something is wrong with this asset.. Show the error
	                    	trackInfoTask = null;
	                    	trackInfoItem = null;
	                    	if (handler != null) {
	        	              	handler.post(new TrackInfoApplier(current));
	                    	}
						}
    				}
    	    		else {
    	        		RemoteMetadataTask task = new RemoteMetadataTask(listener);
    	        		trackInfoTask = task;
    				    task.execute(new String[] { current.uri });
    	    		}
    			}
        	}
        	else {
            	// With no item to fetch, the posted runnable only removes the progress dialog.
            	if (handler != null) {
	            	handler.post(new ShowTrackInfoError());
            	}
        	}

        default:
        	break;
        }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Checks the submenu items that match the saved shuffle and repeat modes, so the menu
	    // reflects changes made with the indicator buttons.
	    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleModeItem != null) {
	    	SubMenu subMenu = shuffleModeItem.getSubMenu();
	    	if (subMenu != null) {
			    MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			    if (subItem != null) {
			    	subItem.setChecked(true);
			    }
	    	}
	    }
	    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
	    if (repeatModeItem != null) {
	    	SubMenu subMenu = repeatModeItem.getSubMenu();
	    	if (subMenu != null) {
		    	int itemId;
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode) {
	        	case OFF:
	        		itemId = R.id.repeat_mode_off;
	        		break;
	        	case ONE_TRACK:
	        		itemId = R.id.repeat_mode_single;
	        		break;
	        	case ALL_TRACKS:
        			itemId = R.id.repeat_mode_all;
	        		break;
	        	default:
	        		itemId = R.id.repeat_mode_off;
	        		break;
	        	}
			    MenuItem subItem = subMenu.findItem(itemId);
			    if (subItem != null) {
			    	subItem.setChecked(true);
			    }
	    	}
	    }
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
	    	case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            	}
                break;
            }
	        case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	
            	break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * When returning to an expandable playlist, an EXPANDED status makes the manager expand again,
     * and a SAVED status reloads the stored file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
        	AdManager.resume();

    		PlaylistStatus loadStatus = Audio217306_PlaylistManager.getStatus(this);
        	if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
        	}
        	else if (loadStatus == PlaylistStatus.SAVED) {
        	    loadPlaylistFromManager(86400000L);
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

	/**
	 * Marks that the instance is being carried across a configuration change. onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    	
    	if (trackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);

    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
	    	    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    	if (scrollView != null) {
		    		trackInfoScrollY = scrollView.getScrollY();
		    		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    	}
    		}
    	}
	    
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
   	    	
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	savedInstanceState.putString("StatusText", statusText);
    }
    
	/**
	 * Binds to the audio service and registers the three receivers. serviceStarting blocks a
	 * second bind while the first connection is still pending, and it stays set until onStop
	 * unbinds.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Attempt to autoconnect the Audio service
        if (!serviceBound && !serviceStarting) {
        	serviceStarting = true;
        	Intent connect = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this, AudioService.class);
            connect.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
            bindService(connect, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        //On Activity start we create our receiver and register it.
        if (audioServiceReceiver == null) {
			// Every filter adds CATEGORY_DEFAULT, which these broadcasts must also declare to be
			// delivered to the receivers.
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
        
        //On Activity start we create our receiver and register it.
        if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null) {
	    		registerReceiver(setRingtoneReceiver, filter);
	    	}
        }

        //On Activity start we create our receiver and register it.
        if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_SAVED");			
			filter.addAction("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");		
			filter.addAction("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {
	    		registerReceiver(playlistManagerReceiver, filter);
	    	}
        }
        
        // Update seekbar
        updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds, and unregisters the receivers. unbindService is called only when a bind was
	 * requested, because unbinding an unbound connection throws IllegalArgumentException.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
        if (playlistExpandable && !Audio217306_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        // Cancel the cache sync task
        if (cacheSyncTask != null) {
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
        }
        
        if (serviceBound || serviceStarting) {
	        unbindService(playerConnection);
	    	serviceBound = false;
        	serviceStarting = false;
        }
        
        // Unregister our receivers.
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

        // The cached view references are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshSpinner();
	}
	
    /**
     * A primary swatch color of -1 keeps the current control background. The toolbar colors are
     * reapplied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarColor) {
		if (primaryColor != -1) {
			this.themeColor = primaryColor;

			final LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(this.themeColor);
			}
		}
    	applyToolbarColors(toolbarColor);
    }
    
	@Override
	protected void onUserLeaveHint() {
	}
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
    
    /* ------------------------------------------------------------------------------- */

	private final String getNowPlayingText(AudioItem item) {
		String songText = "";
        if (item != null) {
    		songText = item.title;
    		if (songText != null && songText.length() > 0) {
            	String artist = item.artist;
            	String album = item.album;
            	String year = item.year;
            	
            	boolean hasArtist = (artist != null && artist.length() > 0);
            	boolean hasAlbum = (album != null && album.length() > 0);
            	boolean hasYear = (year != null && year.length() > 0);
            	
           		if (hasArtist || hasAlbum || hasYear) {
            		String extra = "";
            		if (hasArtist) {
            			extra = extra + artist;
                		if (hasAlbum) {
                			extra = extra + ", " + album;
                		}
                		if (hasYear) {
                			extra = extra + ", " + year;
                		}
            		}
            		else if (hasAlbum) {
            			extra = extra + album;
                		if (hasYear) {
                			extra = extra + ", " + year;
                		}
            		}
            		else if (hasYear) {
            			extra = year;
           			}
            		songText = songText + " (" + extra + ")";
            	}
           		if (item.isStream()) {
           			if (songText.length() > 0) {
           				songText = songText + " ";
           			}
           			songText = songText + item.uri;
           		}
    		}
    		else {
            	String fromUri = item.uri;
            	if (fromUri != null && fromUri.length() > 0) {
            		songText = item.uri;
	    		}
            	else {
            		songText = "";
            	}
	    	}
    	}
		return getString(R.string.listening_to, songText);
	}

    /**
     * Records the pending action first, then checks the storage permission. Without it, a
     * rationale dialog or a direct request follows and onRequestPermissionsResult finishes the
     * action. With it, the ringtone is set now.
     */
    private final void saveWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested if the user accepts.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                	@Override
        			public final void onClick(DialogInterface dialog, int which) {
        	            switch (which) {
        	            case DialogInterface.BUTTON_POSITIVE:
        	                // The request uses pendingRequestCode so the result callback receives
        	                // the action code 1, 2 or 3.
        	                ActivityCompat.requestPermissions(
        	                    Audio217306.this,
        	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        	                    pendingRequestCode);
                     	   break;
                     	   default:
		        	            pendingRequestCode = -1;
		        	            pendingTrackIndex = -1;
		                 	   break;
        	            }	        	            		
	                }
    			};
    			
    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    				@Override
    				public final void onCancel(DialogInterface dialog) {
	        	            pendingRequestCode = -1;
	        	            pendingTrackIndex = -1;
                	}
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } 
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Codes other than 1, 2 or 3 do nothing, but the pending fields are still cleared.
            switch (requestCode) {
            case 1: // Ringtone
            	startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            	break;
            case 2: // Notification
            	startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case 3: // Alarm
            	startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            	break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * From Android 6.0 (API level 23) writing system settings needs a user grant checked with
     * Settings.System.canWrite; earlier versions grant it with the install.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return Settings.System.canWrite(this);
		}
		return true;
    }
    
    /**
     * Opens the system screen where the user grants write-settings for this package.
     * onActivityResult receives request code 50 and resumes the pending action; declining or
     * cancelling the prompt clears the pending fields.
     */
    private final void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
    	
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    			@Override
				public final void onClick(DialogInterface dialog, int which) {
		            switch (which) {
		            case DialogInterface.BUTTON_POSITIVE:
				        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
				        startActivityForResult(intent, 50);
			            break;
		            
			        default:
			            pendingRequestCode = -1;
			            pendingTrackIndex = -1;
	            	   break;
			        }
		        }
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
	            pendingRequestCode = -1;
	            pendingTrackIndex = -1;
        	}
        };
		
	    showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * the dialog runs the separate cancel listener.
     */
    private final void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message);
    	builder.setPositiveButton(android.R.string.ok, listener);
    	builder.setNegativeButton(android.R.string.cancel, listener);
    	builder.setOnCancelListener(cancelListener);
    	builder.create().show();
    }
    
	/**
	 * The pause button shows only when playing and the service is playing this playlist; otherwise
	 * the play button shows. For example, a Playing broadcast for another screen's playlist leaves
	 * play visible.
	 */
	private final void updatePlayPauseButtons(boolean playing) {
    	boolean show = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
    	if (playButton != null) {
    		if (show) {
	        	playButton.setVisibility(View.GONE);
    		}
    		else {
	        	playButton.setVisibility(View.VISIBLE);
    		}
    	}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
    	if (pauseButton != null) {
    		if (show) {
	        	pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
	        	pauseButton.setVisibility(View.GONE);
    		}
    	}
    }
    
	// Helper method to check for duplicate error pages
	private final boolean isNewErrorHtml(String html) {
		// A null value counts as already seen, so it returns false.
		return (html != null && !html.equals(lastBadHtml));
	}

	// True when the cached copy of the given track exists on disk
	private static boolean isCachedFile(Audio217306 activity, String fromUri) {
		// False without a bound cache service or with an empty URI. Otherwise it checks whether
		// the cache service's path for that URI exists on disk.
		return activity.cacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(activity.cacheService.getPath(fromUri)).exists();
	}
    
    /* ------------------------------------------------------------------------------- */
    
    // Receives the result of the live stream info request
    private final class FileChooserListener implements RemoteTrackInfoTask.ExpandListener {
    	private final AudioItem mItem;
		
		FileChooserListener(AudioItem item) {
			mItem = item;
		}

		/**
		 * Results are handed straight to showTrackInfo, which may run on any thread because it
		 * posts its work to the handler.
		 */
		@Override
		public void onResult(TrackMetadata metadata) {
			showTrackInfo(mItem, metadata);
		}

		@Override
		public void onError(String html, int code) {
			// The stream URL is recorded so isNewErrorHtml can skip the same request next time.
			// The dialog still opens, with empty metadata, from the onResult call that follows.
			lastBadHtml = html;
		}
    }

    // Receives the result of the asset or remote metadata request
    private final class TrackInfoListener implements com.mivorio.dev640283.app695426.TrackInfoListener {
    	private final AudioItem mItem;

    	TrackInfoListener(AudioItem item) {
    		mItem = item;
    	}

    	@Override
    	public void onTrackInfo(TrackInfo info) {
    		trackInfoTask = null;
    		trackInfoItem = null;
    		trackInfoScrollY = 0;
    		new TrackInfoResultListener(Audio217306.this, mItem).onTrackInfo(info);
    	}
    }

    // Shows the info that is known about an item whose metadata could not be read
    private final class TrackInfoApplier implements Runnable {
    	private final AudioItem mItem;

    	TrackInfoApplier(AudioItem item) {
    		mItem = item;
    	}

    	@Override
    	public void run() {
    		// Shows the item's own title and description with no stream statistics.
    		showTrackInfo(mItem, TrackMetadata.empty());
    	}
    }

    // Closes the progress dialog when there is no item to show
    private final class ShowTrackInfoError implements Runnable {
    	@Override
    	public void run() {
    		// Removes the progress dialog when onPrepareDialog found no item.
    		removeDialog(3);
    	}
    }

    @Override
    public final void onTrackClick(int trackIndex) {
    	if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			
			getAnalyticsEventName();
			
			this.getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying this screen's name, modes and class, then
	 * asks it to fill that playlist from the four resource arrays and save it to the JSON file.
	 * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private final void expandPlaylist() {
    	Intent pl = new Intent("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217306_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio217306/playlist_695426_640283_217306";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio217306_PlaylistManager.setCurrentPlaylist(builder.build());
        pl.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217306_track_files);
        pl.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217306_track_titles);
	    pl.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217306_track_descriptions);
	    pl.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217306_track_types);
        
        pl.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217306_playlist.json");
        pl.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pl);
        showRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. The saved list
	 * position is restored from the activity preferences, and on a fresh start with a bound
	 * service it may start track 0 using the same rule as onServiceConnected.
	 */
	private final void refreshPlaylistAdapter() {
		
    	if (recyclerView != null) {
    		// Create the adapter and data set the first time
    		if (recyclerView.getAdapter() == null) {
    	        recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio217306));
    		}
    		else {
    			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
    		SharedPreferences prefs = getPreferences(0);
    		if (prefs != null) {
    			// listIndex is written by savePlaybackState. It defaults to 0, the top of the
    			// list, when nothing was saved.
    			int position = prefs.getInt("listIndex", 0);
        		if (layoutManager != null) {
        			layoutManager.scrollToPosition(position);
        		}
    		}

    		if (needsInitialLoad) {
		        if (playlist != null && audioService != null) {
		        	boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
		        	if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
		        		playTrackAt(0);
		        	}
		            needsInitialLoad = false;
		        }
    		}
    	}
	}

	// Keeps the current track of the service playlist when the manager delivers a matching playlist
	private final void setPlaylistFromManager(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if it still points at the item
					// the service is playing; otherwise the index is searched again.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reads the repeat mode from the shared preferences file, defaulting to OFF. valueOf throws
	 * for a stored name that is not a RepeatMode constant. The playlist and service fallbacks
	 * apply only when no mode was read.
	 */
	private final Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	        mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
	        if (playlist != null) {
	        	mode = playlist.repeatMode;
	        }
	        else if (audioService != null) {
	        	mode = audioService.getRepeatMode();
	        }
	        else {
	        	mode = Playlist.RepeatMode.OFF;
	        }
		}
		return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private final Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
	        String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	        mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
	        if (playlist != null) {
	        	mode = playlist.shuffleMode;
	        }
	        else if (audioService != null) {
	        	mode = audioService.getShuffleMode();
	        }
	        else {
	        	mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
		}
		return mode;
    }
    
    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible
     * (NO_POSITION), together with the playlist's player state and current index. commit writes
     * the preferences synchronously before onPause returns.
     */
    private final void savePlaybackState() {
    	if (layoutManager != null) {
	    	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

	    	// Save user's position in list
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", position);
					
					// Save player state also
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
     * The playlist is passed through the manager's static setCurrentPlaylist because the intent
     * carries only the file name.
     */
    private final void savePlaylist() {
    	Intent i = new Intent("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.action.SAVE", null, this, Audio217306_PlaylistManager.class);
    	i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217306_playlist.json");
    	Audio217306_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    
    /* ------------------------------------------------------------------------------- */
    
    private final void loadPlaylistFromManager(long maxAge) {
    	// A max age of 0 asks for a fresh load, and 86400000 allows a stored playlist up to one
    	// day old. The manager replies by broadcast.
    	Intent i = new Intent("com.mivorio.dev640283.app695426.Audio217306.PlaylistManager.action.LOAD", null, this, Audio217306_PlaylistManager.class);
    	i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217306_playlist.json");
    	i.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
    }
    
	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * saves the mode, and shows the message if one is given. The service copy is shuffled
	 * separately only when it differs from the local playlist, so a matching copy is not shuffled
	 * a second time.
	 */
	private final void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
	        playlist.shuffleMode = mode;
	        if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
	        }
		}
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
        		servicePlaylist.shuffle();
        	}
        }
    	updateShuffleIndicator(mode);
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
	        showToast(message);
		}
	}
    
    /**
     * SHUFFLE keeps the current icon and tints it with primaryColor. SEQUENTIAL and any other mode
     * reset the plain icon and tint it with the dimmer toolbarColor.
     */
    private final void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	switch (mode) {
        	case SEQUENTIAL:
	            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            shuffleButton.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
       	    	break;
        	case SHUFFLE:
	            shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
	            break;
    	    default:
	            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            shuffleButton.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
	            break;

	        }
        }
    }
    
    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, and saves it
     * under REPEAT_MODE, which getRepeatMode reads back.
     */
    private final void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	if (audioService != null) {
	    	audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
	    	playlist.repeatMode = mode;
    	}
    	updateRepeatIndicator(mode);
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
	        showToast(message);
		}
	}
    
    /**
     * ONE_TRACK uses its own icon, and ONE_TRACK and ALL_TRACKS are tinted with primaryColor. OFF
     * and any other value use the plain icon in toolbarColor.
     */
    private final void updateRepeatIndicator(Playlist.RepeatMode mode) {
    	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	switch (mode) {
        	case OFF:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	case ONE_TRACK:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	case ALL_TRACKS:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	            repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
	        default:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            repeatIndicator.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
	        }
        }
    }

    private final boolean isPlayingCurrentPlaylist() {
		// False while the service is unbound or there is no local playlist. Otherwise the result
		// depends on Playlist.isSameAs.
		boolean sameService = (audioService != null) && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	    return sameService;
    }

    /**
     * Forces the label visible after stopping, because the timer may have stopped on a hidden
     * tick.
     */
    private final void stopBlinking() {
    	if (blinker != null && currentTimeView != null) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    private final void startBlinking() {
    	if (blinker != null) {
    		blinker.start();
    	}
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * state.
     */
    private final void setTrackTitle(String text) {
    	statusText = text;
		
		// Look up the view again if the activity was recreated
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }

    private final void setCurrentTimeText(String text) {
		
		// Look up the view again if the activity was recreated
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }

    private final void setTotalTimeText(String text) {
		
		// Look up the view again if the activity was recreated
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }

    /**
     * Expands the refresh item's action view, which shows the spinner, or records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private final void showRefreshSpinner() {
    	// Start the animation now, or once the menu item exists
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	}
    	else {
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not start
     * the spinner.
     */
    private final void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and disables it unless the service is playing this playlist.
     * When enabled with a track, it sets the maximum to the duration, shows position and total
     * time, starts the progress loop while playing, installs a listener that seeks on user drags,
     * and updates the play and pause buttons.
     */
    private final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
	        if (audioService == null || !isPlayingCurrentPlaylist()) {
            	seekBar.setEnabled(false);
	        }
            else { 
            	seekBar.setEnabled(true);
		        if (audioService.hasTrack()) {
			    	seekBar.setMax(audioService.getDuration());
			    	// The title is refreshed from the service only when the title view is not
			    	// cached, which is the case after playTrackAt or onStop nulls it.
			    	if (trackTitleView == null) {
            			setTrackTitle(audioService.getNowPlayingText());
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
		            if (duration != -1) {
		            	setTotalTimeText(TimeFormatter.format(duration));
		            }
		            else {
		            	setTotalTimeText("0:00");
		            }
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000);
		            }
		        }
		        else {
		        	seekBar.setProgress(0);
		        }

            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            		@Override
    				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    					// Only user drags seek, and only for this playlist. Updates from
    					// progressUpdater arrive with fromUser false. Drags on another screen's
    					// playlist still move the time label.
    					if (fromUser && audioService != null) {
    			    		if (isPlayingCurrentPlaylist()) {
    				    		audioService.seekTo(progress);
    						}
    			    		setCurrentTimeText(TimeFormatter.format(progress));
    			        }
    				}
            		@Override
    				public final void onStartTrackingTouch(SeekBar seekBar) {
    			    }
            		@Override
    			    public final void onStopTrackingTouch(SeekBar seekBar) {
    			    }
    			});
		            
    			updatePlayPauseButtons(audioService.isPlaying());
	        }
        }
	}
    
    /**
     * Selects the index locally, then plays it only if the adapter has an item there and the
     * service exists. The playlist is pushed to the service before the play intent. If the
     * connection is not up yet, the same intent is also used to bind, and onServiceConnected
     * refreshes the seek bar.
     */
    private final void playTrackAt(int trackIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
    	if (item != null && audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;
	        audioService.setAutoPlay(false);

    		Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	play.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", trackIndex);
            startService(play);
        	
        	// Title view is looked up again on the next update
        	trackTitleView = null;

        	if (!serviceBound) {
	        	serviceStarting = true;
    			bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
    		}
        	else {
        		updateSeekBar();
        	}
    	}
    }

    /**
     * May be called from a task's thread, so the fetch state is cleared here and all dialog and
     * field work is posted to the handler. The progress dialog is removed before dialog 2 is
     * shown.
     */
    final void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    	// Item has been processed so reset these
    	trackInfoTask = null;
    	trackInfoItem = null;

    	if (handler != null) {
			handler.post(new Runnable() {
				@Override
			  	public final void run() {
		            // Close the progress dialog
		            removeDialog(3);
		            
	        		String lf = System.getProperty("line.separator");
		            // Metadata is compared by reference with the shared empty instance; any other
		            // instance fills the stream status, listener counts, peak, maximum and
		            // bitrate, one per line.
		            if (metadata != null && metadata != TrackMetadata.empty()) {
		            	if (metadata.getSongTitle().length() > 0) {
		            		// A song title reported by the stream is added under the item title
		            		// after a blank line.
		            		trackInfoTitle = item.title + lf + lf + metadata.getSongTitle();
		            	}
		            	else {
		            		trackInfoTitle = item.title;
		            	}
		            	trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lf
		            		+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lf
		            		+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lf
		            		+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lf
		            		+ getString(R.string.metadata_bitrate, metadata.bitrate);
		            }
		            else {
		            	trackInfoTitle = item.title;
		            	trackInfoShoutcast = "";
		            }
		            trackInfoArtist =  "";
		            trackInfoAlbum =  "";
		            trackInfoYear = "";
		            trackInfoDescription = item.description;
		            trackInfoScrollY = 0;

		            // Display the new track info
		            showingTrackInfo = true;
		            showDialog(2);
	
		            isNewErrorHtml(item.uri);
		        }
			});
    	}
    }
    
    /**
     * The toast is created once and its text replaced on each call; null or empty text shows
     * nothing.
     */
    private final void showToast(String text) {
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
     * Maps a RingtoneManager type to its display name for error toasts, and throws for any other
     * type.
     */
    private final String getRingtoneTypeName(int ringtoneType) {
		String name;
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
	
	private final boolean hasTelephony() {
		// Devices without a phone radio report PHONE_TYPE_NONE
		boolean result = true;
		TelephonyManager telephonyService = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyService != null) {
			// Without a telephony manager the device is assumed to have telephony.
			result = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and for the ringtone type that the device has
	 * telephony. Each failed check shows its own toast, and passing all of them starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private final void startSetRingtone(int trackIndex, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		AudioItem item = null;
    		if (playlist != null) {
	    		if (playlist.isValidIndex(trackIndex)) {
	    			item = playlist.getItem(trackIndex);
			    }
	    		
    			if (item != null) {
    				if (!(item.type.isLiveStream())) {
    					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	    					// Hand the item to the ringtone service
	    					Intent i = new Intent(this, SetRingtoneService.class);
	    				    i.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", item);
	    				    i.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    				    i.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    					startService(i);
    					}
    					else {
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					}
    				}
    				else {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * -1 means derive primaryColor from the toolbar theme's foreground color; any other value is
	 * used directly as the swatch. toolbarColor is then the theme's secondary color for it, and
	 * both colors are applied to every control view found.
	 */
	private final void applyToolbarColors(int swatchColor) {
		// Save seed values
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) { 
				Context context = ThemeUtils.getThemedContext(this, toolbarThemeId);
				primaryColor = ThemeUtils.getForegroundColor(context);
			}
		}
		else {
			// Use custom swatch color
			primaryColor = swatchColor;
		}

		int textColor = primaryColor;

		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context context = ThemeUtils.getThemedContext(this, toolbarThemeId);
			textColor = ThemeUtils.getSecondaryColor(context, textColor);
		}

		toolbarColor = textColor;

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView progress = (TextView)findViewById(R.id.time_current);
		if (progress != null) {
			progress.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	    
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

	    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
	    if (repeatView != null) {
	    	repeatView.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView duration = (TextView)findViewById(R.id.time_total);
		if (duration != null) {
			duration.setTextColor(primaryColor);
		}
    }

    /**
     * Returns audio_event, the lower-cased activity type followed by the suffix.
     */
    private static String getAnalyticsEventName() {
	    String eventName = "_event";
	    String activityType = "Audio".toLowerCase();
	    return activityType + eventName;
	}

}
