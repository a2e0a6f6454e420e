/*
 * An activity that lists audio tracks in a RecyclerView under play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService by starting it with action intents. The
 * list is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * requested from Audio217317_PlaylistManager, which is asked to load, expand or save it and
 * replies through broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver copies the
 * service's state, position and now-playing text onto the seek bar, time labels and title, but
 * only while the service holds a list isSameAs this screen's playlist. Shuffle and repeat modes
 * live in shared preferences and are copied to both the local list and the service's list. onStart
 * binds the service and registers the receivers, and onStop undoes both. Row context menus open
 * track info dialogs, run cache actions, or set a track as ringtone, notification or alarm sound
 * after write-settings and storage permission checks.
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

public class Audio217317 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Gives analytics the same string resource that onCreate uses for the toolbar title.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio217317_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lower-cases the literal and appends a suffix, so the result is always audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop; onReceive only reads and compares the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev640283.app695426.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
	 * list, keep the user's shuffle and repeat modes, attach the list to the service and redraw.
	 * LOADED also saves the list and resumes the paused blink. NOT_LOADED falls back to an expand
	 * request, and an ERROR carrying ERROR_EXPANDING stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// serviceIsOld is computed before playlist is replaced. It ends up true only when
				// a service is bound and either has no list or holds a list isSameAs the list this
				// screen showed until now.
				boolean serviceIsOld = true;
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					serviceIsOld = false;
				}
				// Modes are read before the swap and written onto the new list, so values stored
				// in a loaded file never override the user's current shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null current list from the manager leaves the screen and the service
				// untouched.
				Playlist newPlaylist = Audio217317_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already holds the new list here, so attachPlaylistToService
					// compares the service's list against the new one.
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded path saves here; expandPlaylist asks the manager to save
					// after expanding, so the expanded path does not.
					savePlaylist();
					// When the service was holding the previous version of this list, or no list,
					// it gets the new list even if attachPlaylistToService returned without
					// attaching, and playback restarts from index 0.
					if(serviceIsOld)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if(audioService != null)
					{
						// If the service is paused on this list, the current time starts blinking
						// so the freshly loaded screen shows the paused state.
						if(isPlayingCurrentPlaylist())
						{
							if(audioService.getState() == AudioService.PlayerState.Paused)
							{
								if(blinkHandler != null)
								{
									blinkHandler.start();
								}
							}
						}
					}
				}
			}
			else if("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved list, the list is rebuilt from the resource arrays through
				// an expand request, which also shows the refresh progress.
				expandPlaylist();
			}
			else if("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as the loaded branch, without saving; SAVE_AFTER_EXPANDING
				// in expandPlaylist covers that.
				boolean serviceIsOld = true;
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					serviceIsOld = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio217317_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(serviceIsOld)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager returned no list, so the progress started by
				// expandPlaylist always ends.
				hideRefreshAction();
			}
			else if(!"com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String szStatus = intent.getStringExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.STATUS");
				if(szStatus != null)
				{
					// The status extra must be a PlaylistStatus name; an unknown name makes
					// valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(szStatus);
					switch(status)
					{
						case ERROR_EXPANDING :
						{
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is dropped unless the service is playing this screen's list, so playback
	 * started from another list never moves this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(isPlayingCurrentPlaylist())
			{
				if("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action))
				{
					String szState = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlayerState name; a missing or unknown value
					// makes valueOf throw.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(szState);
					switch(state)
					{
						case Playing :
						{
							// updateSeekBar resets the maximum and restarts the once-a-second
							// progressUpdater when the service reports playing.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if(blinkHandler != null)
							{
								// Stopping the blink can leave the label on its invisible phase,
								// so it is forced visible.
								if(currentTimeView != null)
								{
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Stopped :
						{
							// onStop nulls seekBar, so it may need to be found again before being
							// reset.
							if(seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if(blinkHandler != null)
							{
								if(currentTimeView != null)
								{
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// A stopped player clears the title, except that the no_track text
							// stays in place.
							if(statusText != null)
							{
								if(!statusText.equals(getString(R.string.no_track)))
								{
									setTrackTitle("");
								}
							}
							break;
						}
						case Paused :
						{
							updatePlayPauseButtons(false);
							if(blinkHandler != null)
							{
								// Paused makes the current time flash until the state changes
								// again.
								blinkHandler.start();
							}
							break;
						}
						case Preparing :
						{
							if(audioService != null)
							{
								// While preparing, the title already shows the new track and the
								// pause button appears before sound starts.
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if(blinkHandler != null)
							{
								if(currentTimeView != null)
								{
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						default:
							break;
					}
					// Rows are redrawn after every state change so they show the new player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// The position uses the same units as the seek bar maximum, which
						// updateSeekBar sets from getDuration; a missing extra counts as 0.
						int seekPos = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Non-empty text is blanked when the service is
					// stopped and the title is not already no_track, matching the Stopped case;
					// for example, a stopped player with title Song gets an empty title.
					if(nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						if(audioService != null)
						{
							if(audioService.getState() == AudioService.PlayerState.Stopped)
							{
								if(statusText != null)
								{
									if(!statusText.equals(getString(R.string.no_track)))
									{
										nowPlaying = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if(!"com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and searched in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, saved in onSaveInstanceState and applied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2; showTrackInfo fills them and they survive recreation through the
	 * saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. onPrepareDialog for dialog 3 starts the fetch for it, and
	 * it is saved as GettingTrackInfo so a recreated activity can start again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI that isNewBadHtml compares against; a live stream with this URI skips the remote lookup
	 * and shows empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from Playlist.isExpandable; when true, the list goes through the playlist manager
	 * instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a creation without saved state. The first autoplay check in onServiceConnected
	 * or refreshPlaylistView clears it, so the first track is started at most once.
	 */
	private boolean initialLaunch;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means not resolved yet; onCreate resolves it once through ColorResolver.
	 */
	int themeColor = -1;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, and also when the refresh entry was removed;
	 * showRefreshAction and hideRefreshAction check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Asks onCreateOptionsMenu to start the refresh progress once the menu item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; set when the list is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; saved so a recreated activity can restore it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest cacheLoader;
	/**
	 * Last text given to setTrackTitle. Receivers compare it with no_track to decide whether a
	 * stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Pending sound request across permission dialogs: the code is the request 1 to 3 and the
	 * action is the row position. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestAction = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Tint for the main controls, the time labels and active indicators; applyToolbarTheme
	 * replaces it.
	 */
	private int controlColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat indicators in their off state.
	 */
	private int iconTint = 0xdfffffff;
	/**
	 * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBinding
	 * covers the gap after bindService, so onStart and playTrackAt never bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate the ringtone, notification, alarm and share entries of the row context menu and their
	 * handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareOnActionBar = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Phase of the blinking current-time label, flipped on each BlinkTimer tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the activity's thread; showTrackInfo and
	 * onPrepareDialog use it to show and remove dialogs.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	private CacheSyncTask cacheSyncTask;
	private static boolean firstRun = true;
	/**
	 * Static helper shared by every instance; isParentReachable asks it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Binding for AudioService. On connect it takes the service from the binder's reference, shows
	 * the service's state, and reconciles lists: an empty service gets this screen's list without
	 * autoplay, and a service already holding a list isSameAs this one keeps its instance, which
	 * the screen adopts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef holds the
			// AudioService; any other binder type fails the cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if(audioService.getState() == AudioService.PlayerState.Paused)
			{
				if(blinkHandler != null)
				{
					blinkHandler.start();
				}
			}

			if(playlist != null)
			{
				if(audioService != null)
				{
					// A service list that is neither empty nor isSameAs this one is left alone;
					// this screen then only shows modes and the seek bar state.
					Playlist sp = audioService.getPlaylist();
					if(sp == null || sp.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						if(playlist.isSameAs(sp))
						{
							// Taking the service's instance makes the rows show the service's
							// current index and state instead of a separate copy.
							playlist = sp;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.setPlaylist(playlist);
							}
						}
					}
					// A fresh launch starts the first track at most once, under the same rule as
					// refreshPlaylistView. Clearing the flag keeps a later rebind, or
					// refreshPlaylistView, from starting it again.
					if(initialLaunch)
					{
						if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						{
							playTrackAt(0);
						}
						initialLaunch = false;
					}
				}
			}

			// Indicators are redrawn after connecting because the modes may come from the service
			// when preferences are unavailable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding for AudioCacheService. On connect the service is pointed at this screen's own cache
	 * file; on disconnect the cache loader reference is dropped as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCacheFile("Audio217317_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Finds the label lazily and keeps it; when the layout has no such view the text is silently
	 * dropped.
	 */
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the receivers' no_track checks
	 * still see the latest text. onStop and playTrackAt null titleView, and the next call looks it
	 * up again.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Each tick flips the current-time label. Starting from blinkVisible false, the first tick
	 * hides it and the second shows it again, so every caller that stops the timer also forces the
	 * label visible.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reconciles cache entries with the files on disk and with what the service is playing. The
	 * activity field must be set before execute, since doInBackground reads the activity's list
	 * and services from a worker thread and reports through a Boolean whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio217317 activity;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			boolean changedCache = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				boolean deleteFinished = CacheSettings.isDeleteUnusedEnabled();
				boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isPlayingCurrentPlaylist;
					isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Starts as AudioItem.empty() instead of null, so item.isSameAs always has an
					// argument even when the service is playing another list.
					AudioItem currentItem = AudioItem.empty();
					if(isPlayingCurrentPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					int size = activity.playlist.size();
					for(int i = 0; i < size; i++)
					{
						// Cancellation is checked once per item, so onStop's cancel stops the loop
						// at the next row.
						if(isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean isPlayingCurrentItem = item.isSameAs(currentItem);
							if(activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.complete)
								{
									boolean fileExists = false;
									if(deleteFinished)
									{
										if(activity.audioCacheService != null)
										{
											if(uri != null && uri.length() > 0)
											{
												File file = new File(activity.audioCacheService.getPath(uri));
												if(file.exists())
												{
													fileExists = true;
												}
											}
										}
									}
									if(!fileExists)
									{
										activity.audioCacheService.setComplete(uri, false);
										changedCache = true;
									}
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// A QUEUED entry is downloaded when auto download is on, the item
								// is downloadable and not a live stream; the two false flags are
								// passed as they stand.
								if(downloadFiles && state == CacheItem.CacheItemState.QUEUED)
								{
									if(item.isDownloadable())
									{
										if(!item.type.isLiveStream())
										{
											activity.audioCacheService.startDownload(item.uri, false, false);
										}
									}
								}
								else if(state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
								{
									// A PLAYING or STREAMING mark on any entry other than the
									// service's current item on this list is left over from
									// earlier playback and is reset to STOPPED.
									if(!isPlayingCurrentPlaylist || !isPlayingCurrentItem)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
										changedCache = true;
									}
								}
							}
							// The current item takes its mark from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped service leaves
							// the entry as it is.
							if(isPlayingCurrentPlaylist && isPlayingCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
										changedCache = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
										changedCache = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									changedCache = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the completeness check runs; no playback marks are
					// touched.
					int size = activity.playlist.size();
					for(int i = 0; i < size; i++)
					{
						if(isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							if(activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.complete)
								{
									boolean fileExists = false;
									if(deleteFinished)
									{
										if(activity.audioCacheService != null)
										{
											if(uri != null && uri.length() > 0)
											{
												File file = new File(activity.audioCacheService.getPath(uri));
												if(file.exists())
												{
													fileExists = true;
												}
											}
										}
									}
									if(!fileExists)
									{
										activity.audioCacheService.setComplete(uri, false);
										changedCache = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changedCache);
		}

		/**
		 * Runs on the main thread and redraws the rows only when the task was not cancelled and
		 * some entry changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			boolean changedCache = ((Boolean) result).booleanValue();
			if(!isCancelled())
			{
				if(changedCache)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Copies the service position to the seek bar and label, then posts itself again one second
	 * later while the service is still playing; once playback stops it is not posted again. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * The same listener gets both buttons, so it must branch on the button argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False without a bound service or a list; most controls and both receivers use it to decide
	 * whether they affect the service.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track. If the service has no
	 * list, the new one is attached at once. If the service's list isEqualTo the playlist field,
	 * only the player state is copied. If it isSameAs newPlaylist, its index is reused when it
	 * still points at the service's current item; otherwise that item is looked up in newPlaylist,
	 * first with indexOf and then by URL. For example, a lookup that finds the service's item at
	 * row 4 of the new list sets the current index to 4 before attaching.
	 */
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist sp = audioService.getPlaylist();
			if(sp != null)
			{
				Playlist.checkState();
				// When the service's list neither isEqualTo playlist nor isSameAs newPlaylist, the
				// service keeps its own list and nothing is attached.
				if(!sp.isEqualTo(playlist))
				{
					if(!sp.isSameAs(newPlaylist))
					{
						return;
					}
					int index = sp.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside newPlaylist, leaves its current index
					// unchanged.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's player state, so rows drawn from it show
				// whether that track is playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The pause button shows only when the caller reports playing and the service is playing this
	 * list; otherwise the play button shows. Exactly one of the two is visible whenever both views
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = false;
		if(isPlaying && isPlayingCurrentPlaylist())
		{
			playing = true;
		}
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playing)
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
	 * Always looks the seek bar up again, since onStop nulls it. When the service plays this list
	 * the bar is enabled, its maximum set from the duration, progress and both time labels filled,
	 * and the progress updater posted while playing; otherwise the bar is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// titleView is null right after onStop or playTrackAt, which is when the title
					// must be taken from the service.
					if(titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						// Only drags by the user seek, and only while the service plays this list;
						// the time label follows the drag either way.
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if(fromUser)
							{
								if(audioService != null)
								{
									if(isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}

						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A swatch color of -1 keeps the current control background; textColor goes to
	 * applyToolbarTheme, where -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Sets controlColor from textColor, or from the toolbar theme's foreground when textColor is
	 * -1, then derives iconTint from the theme with controlColor as input. When the toolbar_theme
	 * attribute resolves to 0, controlColor keeps its previous value and iconTint equals it. Every
	 * control view that exists is then tinted; missing views are skipped.
	 */
	private void applyToolbarTheme(int textColor)
	{
		// -1 means: take the control color from the toolbar theme
		if(textColor == -1)
		{
			int playAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(playAttr != 0)
			{
				controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, playAttr));
			}
		}
		else
		{
			controlColor = textColor;
		}
		iconTint = controlColor;
		int playAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(playAttr != 0)
		{
			iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, playAttr), controlColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null)
		{
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null)
		{
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if(title != null)
		{
			title.setTextColor(controlColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(controlColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null)
		{
			next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shufflemode = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shufflemode != null)
		{
			shufflemode.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatmode = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatmode != null)
		{
			repeatmode.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(controlColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls stub is inflated before buttons are looked up, the
	 * RecyclerView and its layout manager are in place before any list is shown, and saved state
	 * is read before deciding whether to load, wait for or build the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio217317_activity_title);

		// The controls come from a stub. NO_ID lets the inflated root keep the id from its own
		// layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if(next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffleindicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleindicator != null)
		{
			shuffleindicator.setOnClickListener(this);
		}
		ImageButton repeatindicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatindicator != null)
		{
			repeatindicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager for the presentation of items like a list view.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1)
		{
			themeColor = ColorResolver.resolve(this);
		}

		boolean reloadList = false;
		// The keys read here match those written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
			{
				// A restored pending info request means dialog 3 will run again, so the list must
				// not be auto-refreshed underneath it.
				reloadList = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				// Restores the title text right away, before the service reconnects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		initialLaunch = savedInstanceState == null;

		boolean doAutoRefresh = true;
		// When the manager is already loading, for example after a rotation, no new request is
		// sent; the broadcast it will send does the work.
		if(!Audio217317_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio217317_track_types, R.array.Audio217317_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				if(showingTrackInfo || reloadList)
				{
					// With the info dialog open or pending, loadPlaylist gets 0 instead of a day
					// as its maximum age.
					doAutoRefresh = false;
				}
				// reload a saved playlist only if it is younger than one day
				loadPlaylist(doAutoRefresh ? 86400000L : 0L);
			}
			else
			{
				// A list that cannot be expanded is built straight from the resource arrays with
				// the stored modes, with no round trip through the manager.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio217317/playlist_695426_640283_217317";
				Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio217317_track_files, R.array.Audio217317_track_titles, R.array.Audio217317_track_descriptions, R.array.Audio217317_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// Without saved state the expandable flags are not restored, so they are worked
				// out again while the manager's request is still running.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio217317_track_types, R.array.Audio217317_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio217317_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// Tints the controls from the theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info, and both closing paths clear showingTrackInfo so it is not
	 * reopened after recreation. Dialog 3 is a progress dialog whose cancel stops the info task
	 * and removes the dialog, so the next showDialog(3) builds and prepares it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case 2 :
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default :
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * fetch for pendingTrackItem, and when there is nothing to fetch it removes itself through a
	 * posted call.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2 :
			{
				if(showingTrackInfo)
				{
					if(trackInfoView != null)
					{
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(textView != null)
						{
							// An empty or missing title shows the track_has_no_title text instead.
							if(trackInfoTitle != null && trackInfoTitle.length() > 0)
							{
								textView.setText(trackInfoTitle);
							}
							else
							{
								textView.setText(getString(R.string.track_has_no_title));
							}
						}
						final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView.findViewById(R.id.artist_line);
						final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// Each optional field hides its heading, divider line and text together
						// when empty, so no label shows without a value. The same pattern repeats
						// for album, year, shoutcast and description.
						if(trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if(artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if(artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if(artistTextView != null)
							{
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if(artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if(artistTextView != null)
							{
								artistTextView.setVisibility(View.GONE);
							}
						}
						final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView.findViewById(R.id.album_line);
						final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if(albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if(albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if(albumTextView != null)
							{
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if(albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if(albumTextView != null)
							{
								albumTextView.setVisibility(View.GONE);
							}
						}
						final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView.findViewById(R.id.year_line);
						final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if(trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if(yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if(yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if(yearTextView != null)
							{
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if(yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if(yearTextView != null)
							{
								yearTextView.setVisibility(View.GONE);
							}
						}
						final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if(shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if(shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if(shoutcastTextView != null)
							{
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if(shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if(shoutcastTextView != null)
							{
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if(trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if(descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if(descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if(descriptionTextView != null)
							{
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null)
								{
									// The scroll is posted so it runs after the dialog has laid
									// out its text; an earlier call would have nothing to scroll.
									scrollView.post(new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if(descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if(descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}
							if(descriptionTextView != null)
							{
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case 3 :
			{
				final AudioItem item = pendingTrackItem;
				if(item != null)
				{
					// A live stream is looked up remotely only when its URI is not lastBadHtml;
					// otherwise the dialog closes at once with empty metadata through
					// showTrackInfo.
					if(item.type.isLiveStream())
					{
						if(isNewBadHtml(item.uri))
						{
							pendingTrackItem = item;
							AudioResolveCallback callback = new AudioResolveCallback(this, item);
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);
						// Assets open from the list's folder when one is set. For example, folder
						// audio and URI a.mp3 open audio/a.mp3.
						if(item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
								{
									uri = folder + "/" + uri;
								}
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
							}
							catch(IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if(uiHandler != null)
								{
									uiHandler.post(new Runnable() {
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							// Any other item has its metadata fetched from its URI by
							// RemoteMetadataTask.
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// No pending item, for example after the request was cancelled, leaves nothing
					// to fetch, so the progress dialog is removed.
					if(uiHandler != null)
					{
						uiHandler.post(new Runnable() {
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * Play, pause and stop go to the service as start intents. Previous and next go to the service
	 * only when it plays this list; otherwise they only move this list's selection and redraw the
	 * rows. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * back to OFF.
	 */
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();
			if(viewId == R.id.play)
			{
				if(audioService != null)
				{
					// The service gets this screen's list before the play command, so playback
					// starts from playlist.getCurrentIndex(), or from 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Audio217317.this.getEventName();
					Audio217317.this.getActivityTitleForAnalytics();
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(viewId == R.id.prev)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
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
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * The group id encodes the action and the item id the row position, which
	 * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
	 * ringtone entry only on a device with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null)
		{
			if(playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(ringtoneEnabled && hasPhoneFeature())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if(notificationSoundEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if(alarmSoundEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar or removed. Refresh is kept only when needRefreshAction is
	 * set, and a progress requested before the menu existed starts now that refreshMenuItem is
	 * known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareOnActionBar)
		{
			MenuItem share = menu.findItem(R.id.share);
			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share builds a text and starts ACTION_SEND. Stop and refresh are always handled, and refresh
	 * saves the scroll position before expanding. The shuffle entries return false after changing
	 * the mode, so super also sees them. Repeat entries act only with a list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			case R.id.share:
			{
				// The share text is the service's title, unless it is the no_track text, plus a
				// stream's uri. Without a track, the playlist's current item goes through
				// buildNowPlayingText. An empty result falls back to listening_to with
				// ColorResolver.getLabel.
				String text = "";
				if(audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isStream())
					{
						if(text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				// For example, with a non-stream service track titled Song, text is listening_to
				// formatted with Song and is shared unchanged.
				String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePlaylistPosition();
				expandPlaylist();
				Audio217317.this.getEventName();
				Audio217317.this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry that matches each stored mode; a missing submenu or item is
	 * skipped.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		MenuItem selected = null;
		if(mode != null)
		{
			SubMenu submenu = mode.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				int id;
				if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				else
				{
					id = R.id.shuffle_mode_on;
				}
				selected = submenu.findItem(id);
				if(selected != null)
				{
					selected.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if(repeat != null)
		{
			selected = null;
			SubMenu submenu = repeat.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeatmode = getRepeatMode();
				// Starts at repeat_mode_off so a mode outside the three cases still checks an
				// entry.
				int id = R.id.repeat_mode_off;
				switch(repeatmode)
				{
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					default:
						break;
				}
				selected = submenu.findItem(id);
				if(selected != null)
				{
					selected.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The preference string under REPEAT_MODE, defaulting to OFF, decides the mode. valueOf throws
	 * on an unknown stored name, so the fallback to the list, then the service, then OFF runs only
	 * when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", 0);
		if(preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default and
	 * last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", 0);
		if(preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service, the local list and the indicator, then stores it with
	 * commit so getRepeatMode reads it back at once. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", 0);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * One Toast instance is created on first use and reused with its text replaced.
	 */
	private void showToast(String toast)
	{
		if(toast != null && toast.length() > 0)
		{
			if(this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null)
			{
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are drawn in controlColor; OFF and any other value use iconTint
	 * with the plain repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null)
		{
			switch(mode)
			{
				case ALL_TRACKS:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The local list is reshuffled when shuffle turns on. The service's list gets the mode too,
	 * but is reshuffled only when it is not isSameAs the local list or there is no local list. The
	 * mode is then shown and stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist sp = null;
		if(audioService != null)
		{
			sp = audioService.getPlaylist();
		}
		if(sp != null)
		{
			sp.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean reshuffle = false;
				if(playlist != null)
				{
					if(!sp.isSameAs(playlist))
					{
						reshuffle = true;
					}
				}
				else
				{
					reshuffle = true;
				}
				if(reshuffle)
				{
					sp.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", 0);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(image != null)
		{
			switch(mode)
			{
				// SHUFFLE keeps the current drawable and only changes its tint to controlColor.
				case SHUFFLE:
				{
					image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Binds the service once; serviceBinding blocks a second bind before the connection arrives.
	 * Each receiver is registered only while its field is null, which matches the unregister and
	 * null steps in onStop. updateSeekBar at the end uses any audioService reference left from
	 * before onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev640283.app695426.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only a managed list re-syncs: an expanded list is expanded again and a saved one
		// reloaded with a one-day maximum age.
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio217317_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
	 * Saving the scroll position here lets refreshPlaylistView restore it when the list is shown
	 * again.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, with -1 stored as 0, plus the list's player state and
	 * current index. These go to the activity's own preferences, apart from the shared file that
	 * holds the modes.
	 */
	private void savePlaylistPosition()
	{
		if(layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos == -1)
			{
				pos = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", pos);
					if(playlist != null)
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
	 * The intent carries only the file name; the list itself is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.action.SAVE", null, this, Audio217317_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217317_playlist.json");
		Audio217317_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * maxAge is in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, which onStart's receiver handles.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.action.LOAD", null, this, Audio217317_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217317_playlist.json");
		loadIntent.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Saves a managed list unless a save is already running, cancels the cache sync, unbinds if
	 * bound or binding, and unregisters all three receivers. The cached title and seek bar views
	 * are nulled so they are found again after a restart, and the refresh progress is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable)
		{
			if(!Audio217317_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Collapsing the action view ends the refresh progress, and clearing the flag stops
	 * onCreateOptionsMenu from starting it again.
	 */
	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels any running info fetch and drops the pending item; audioService is nulled here
	 * instead of in onServiceDisconnected.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Keys match the reads in onCreate. The dialog's scroll offset is read from its view only
	 * while the dialog is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * The item id is the row position from onCreateItemContextMenu. Group 6 opens track info; 11
	 * and 12 download with and without autoplay; 13 cancels a download; 14 and 15 play; 16 and 17
	 * pause and stop; 18 resets the progress to 0; 19 deletes the cached file; 1 to 3 set sounds;
	 * 4 shares. Unknown groups and an id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed;
		int index = item.getItemId();
		if(index != -1)
		{
			switch(item.getGroupId())
			{
				case 6:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							audioItem.type.isLiveStream();
							// pendingTrackItem must be set before showDialog(3), since
							// onPrepareDialog reads it to start the fetch.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioItem.isDownloadable())
							{
								if(!audioItem.type.isLiveStream())
								{
									// With a bound cache service the download starts directly;
									// otherwise a DOWNLOAD intent carries the URI and the autoplay
									// flag to the cache service.
									if(audioCacheService != null)
									{
										audioCacheService.startDownload(audioItem.uri, false, true);
									}
									else
									{
										Intent downloadIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", true);
										startService(downloadIntent);
									}
									Audio217317.this.getEventName();
									Audio217317.this.getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				}
				case 12:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioItem.isDownloadable())
							{
								if(!audioItem.type.isLiveStream())
								{
									if(audioCacheService != null)
									{
										audioCacheService.startDownload(audioItem.uri, false, false);
									}
									else
									{
										Intent downloadIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					break;
				}
				case 13:
				{
					if(playlist != null)
					{
						if(audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case 14:
				{
					playTrackAt(index);
					Audio217317.this.getEventName();
					Audio217317.this.getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrackAt(index);
					Audio217317.this.getEventName();
					Audio217317.this.getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause and stop act only when the service is playing this list and the row is
					// the current track. Autoplay is turned off first.
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case 17:
				{
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case 18:
				{
					// Resetting the current track also seeks the service to 0. Other rows reset
					// only their cached progress, which needs a bound cache service, and the rows
					// are redrawn only when something was reset.
					if(audioService != null && playlist != null)
					{
						boolean reset;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(index), 0);
							}
							reset = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(index), 0);
							reset = true;
						}
						else
						{
							reset = false;
						}
						if(reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev640283.app695426.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case 1:
				{
					if(ringtoneEnabled)
					{
						// Writing system settings is checked first; storage permission is then
						// handled in requestSoundPermissionAndSet.
						if(canWriteSettings())
						{
							requestSoundPermissionAndSet(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2:
				{
					if(notificationSoundEnabled)
					{
						if(canWriteSettings())
						{
							requestSoundPermissionAndSet(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3:
				{
					if(alarmSoundEnabled)
					{
						if(canWriteSettings())
						{
							requestSoundPermissionAndSet(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4:
				{
					if(shareEnabled)
					{
						Intent shareIntent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								String text = buildNowPlayingText(audioItem);
								String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor)) : text;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(Audio217317.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio217317.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			processed = true;
		}
		else
		{
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	/**
	 * Records the request so later callbacks know the row. Without storage permission it asks,
	 * after a rationale dialog when the platform wants one, using the request code 1 to 3 that
	 * onRequestPermissionsResult maps back. With permission already granted it sets the sound at
	 * once and clears the pending request.
	 */
	private void requestSoundPermissionAndSet(int soundType, int position)
	{
		pendingRequestCode = soundType;
		pendingRequestAction = position;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface aDialog, int aItem)
					{
						switch(aItem)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio217317.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRequestAction = -1;
								break;
							}
						}
					}
				}
				,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface aDialog)
					{
						pendingRequestCode = -1;
						pendingRequestAction = -1;
					}
				}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else
		{
			// request codes 1-3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm)
			switch(soundType)
			{
				case 1:
				{
					setItemAsSound(position, 1);
					break;
				}
				case 2:
				{
					setItemAsSound(position, 2);
					break;
				}
				case 3:
				{
					setItemAsSound(position, 4);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestAction = -1;
		}
	}

	/**
	 * Asks for confirmation, then opens the system write-settings screen for this package;
	 * onActivityResult continues the request when the screen returns. Declining or cancelling
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingRequestAction = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface aDialog, int aItem)
			{
				switch(aItem)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent checkSetPermission = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						checkSetPermission.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
						// 50 is the request code checked in onActivityResult
						startActivityForResult(checkSetPermission, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRequestAction = -1;
						break;
					}
				}
			}
		}
		,
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface aDialog)
			{
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		}
		);
	}

	/**
	 * Coming back from the settings screen, the pending request continues only if writing is now
	 * allowed and both pending values are still set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingRequestAction != -1)
				{
					requestSoundPermissionAndSet(pendingRequestCode, pendingRequestAction);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 for the pending row. The pending
	 * values are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRequestAction, 1);
				}
				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRequestAction, 2);
				}
				break;
			}
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRequestAction, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestAction = -1;
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onTrackClick(int index)
	{
		if(index >= 0)
		{
			playTrackAt(index);
			Audio217317.this.getEventName();
			Audio217317.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Selects the row locally, then plays it through the service with autoplay off. The item is
	 * taken from the adapter, so nothing plays when the adapter is missing or returns null for
	 * that index. titleView is nulled so updateSeekBar takes the title from the service. Without a
	 * live binding, the play intent is also used to bind again.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if(adapter != null)
		{
			audioItem = adapter.getItem(index);
		}
		if(audioItem != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", index);
				startService(playIntent);
				titleView = null;
				if(!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Builds the title with artist, album and year in brackets, joined by commas, and adds the URI
	 * of a stream after a space. For example, title Song, artist A and album B give Song (A, B);
	 * with only a year it is Song followed by the year in brackets. Without a title, only the URI
	 * is used, or nothing. The result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(final AudioItem audioItem)
	{
		String message = "";
		if(audioItem != null)
		{
			final String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				message = title;
				if(hasArtist || hasAlbum || hasYear)
				{
					String extra = message + " (";
					if(hasArtist)
					{
						extra += artist;
						if(hasAlbum)
						{
							extra += ", " + album;
						}
						if(hasYear)
						{
							extra += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						extra += album;
						if(hasYear)
						{
							extra += ", " + year;
						}
					}
					else if(hasYear)
					{
						extra += year;
					}
					extra += ")";
					message = extra;
				}
				if(audioItem.isStream())
				{
					if(message.length() > 0)
					{
						message += " ";
					}
					message += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if(uri == null || uri.length() <= 0)
				{
					uri = "";
				}
				else
				{
					uri = audioItem.uri;
				}
				message += uri;
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewBadHtml(final String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the request state at once, then posts the dialog work to uiHandler so dialogs change
	 * on the activity's thread. Metadata that is not the TrackMetadata.empty() instance adds the
	 * song title under the track title and builds the status, listener and bitrate lines. Artist,
	 * album and year are cleared so their rows hide.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable() {
				public void run()
				{
					removeDialog(3);
					if(metadata != null && metadata != TrackMetadata.empty())
					{
						String newline = System.getProperty("line.separator");
						if(metadata.getSongTitle().length() > 0)
						{
							// The song title follows the track title after a blank line, using the
							// platform line separator.
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero online flag reads as online.
						trackInfoShoutcast = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = trackInfoShoutcast + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast = trackInfoShoutcast + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast = trackInfoShoutcast + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast = trackInfoShoutcast + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams are refused, as is a ringtone
	 * on a device without telephony; otherwise SetRingtoneService gets the item, the list folder
	 * and the type, which must be 1, 2 or 4 because getSoundTypeName throws for any other value.
	 */
	private void setItemAsSound(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				boolean isValid = playlist.isValidIndex(position);
				if(isValid)
				{
					item = playlist.getItem(position);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						String soundType = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
					}
					else if(!hasPhoneFeature() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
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
			String soundType = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= 23)
		{
			if(!Settings.System.canWrite(this))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String soundType;
		switch(type)
		{
			case 1:
			{
				soundType = getString(R.string.ringtone);
				break;
			}
			case 2:
			{
				soundType = getString(R.string.notification_sound);
				break;
			}
			case 4:
			{
				soundType = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return soundType;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhoneFeature()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void showRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// the menu is not created yet; start the progress once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Registers a list with the same name, source, modes and class name as the one built in
	 * onCreate, but with no tracks added here, as the manager's current list. The extras name the
	 * resource arrays to expand from and ask for a save afterwards. The refresh progress starts,
	 * or is deferred until the menu exists.
	 */
	private void expandPlaylist()
	{
		Intent refresh = new Intent("com.mivorio.dev640283.app695426.Audio217317.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217317_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio217317/playlist_695426_640283_217317";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist currentPlaylist = builder.build();
		Audio217317_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		refresh.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217317_track_files);
		refresh.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217317_track_titles);
		refresh.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217317_track_descriptions);
		refresh.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217317_track_types);
		refresh.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME", "Audio217317_playlist.json");
		refresh.putExtra("com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refresh);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its list, then scrolls to the saved
	 * row. On a first launch with both a list and a service it starts the first track when the
	 * service is stopped, or paused on a different list, and clears initialLaunch.
	 * onServiceConnected applies the same rule, and whichever runs first with both present
	 * decides.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217317));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				int index = preferences.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}
			if(initialLaunch && playlist != null && audioService != null)
			{
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
				{
					playTrackAt(0);
				}
				initialLaunch = false;
			}
		}
	}
}
