/*
 * Shows a playlist of audio tracks built from resource arrays in a RecyclerView, with play, pause,
 * previous and next controls, a seek bar and shuffle and repeat indicators. Playback runs in
 * AudioService, which is bound in onStart and unbound in onStop; the service reports state,
 * position, now-playing text and errors through broadcasts that AudioServiceReceiver turns into UI
 * updates. Expandable playlists are loaded or expanded by Audio217302_PlaylistManager, and
 * PlaylistManagerReceiver takes each result, applies the saved shuffle and repeat modes, and hands
 * it to the player. Shuffle and repeat modes persist in shared preferences, and the list scroll
 * position and player state are saved on every pause. A track's context menu can set it as a
 * ringtone, notification or alarm sound after permission checks, share it, show its metadata
 * fetched by background tasks, or drive cache downloads.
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

public class Audio217302
		extends	MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate replaces it with ColorResolver.resolve, and the share
	 * actions pass it to ColorResolver.getLabel for their fallback text.
	 */
	int defaultColor = -1;

	/**
	 * Handles the player service broadcasts registered in onStart and mirrors them into the title,
	 * time texts, seek bar, play and pause buttons and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless this screen's playlist is the one the service is
			// playing, so a session started from another playlist never rewrites this screen's
			// controls.
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
				intent.getIntExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing, so the service must send one of
				// the PlayerState constant names.
				AudioService.PlayerState newPlaybackState = AudioService.PlayerState.valueOf(stateString);
				switch (newPlaybackState) {
					// A new track is loading: show its title, switch to the pause button, reset
					// the seek bar and time to zero.
					case Preparing:
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayButtons(true);
						// The blinker flips the time view between visible and invisible while
						// paused, so stopping it must also force the view back to VISIBLE or it
						// could stay hidden.
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls the cached seek bar, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared when playback stops, unless it already shows the
						// no-track text.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
						break;
					case Playing:
						// syncSeekBar re-reads duration and position from the service and starts
						// the one-second seekUpdater while playing.
						syncSeekBar();
						updatePlayButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused: the pause button gives way to the play button and the current time
					// starts flashing until another state stops the blinker.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change rebinds all rows so each row's playback indicator follows the
				// service; recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which syncSeekBar
					// takes from getDuration, and it is formatted for the time text the same way.
					int position = intent.getIntExtra("com.mivorio.dev640283.app695426.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While the service is stopped, a
				// non-empty text is blanked unless the title already shows no-track, which keeps a
				// stale title from reappearing after stop.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if (playerService != null && playerService.getState() == AudioService.PlayerState.Stopped) {
					if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev640283.app695426.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
				// Only a non-null message replaces the title; a missing message leaves the current
				// title in place.
				if (message != null) {
					setTrackTitle(message);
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
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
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
	 * Receives the playlist manager's results after loadPlaylist or expandPlaylist and swaps the
	 * screen's playlist for the one the manager holds in its static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old one: true when the service has no playlist or is
				// already playing this screen's list.
				boolean isPlayingNextTrack = (playerService != null) &&
								 ((playerService.getPlaylist() == null) || playerService.getPlaylist().isSameAs(playlist));
				// Modes come from preferences rather than from the loaded file, so the user's last
				// shuffle and repeat choice wins over whatever was saved with the playlist.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loaded = Audio217302_PlaylistManager.getCurrentPlaylist();
				// A null result means the manager has nothing to apply, and the receiver then
				// leaves the current playlist, list and service untouched.
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the list refresh so a track already playing
					// keeps its index in the new list and the rows show it as current.
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicatorsFromService();
					// Saved straight back through the manager so the file carries the modes just
					// applied from preferences.
					savePlaylist();
					// When the service was playing this list or had none, it is pointed at the new
					// object with startIndex reset to 0.
					if (isPlayingNextTrack) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					syncSeekBar();
					// syncSeekBar does not touch the blinker, so a paused session found after
					// loading must restart it here to keep the time flashing.
					if ((playerService != null) && isPlayingPlaylist()
							&& (playerService.getState() == AudioService.PlayerState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED but without a save, because expandPlaylist
				// already asks the manager to save after expanding, and without a seek bar sync.
				boolean isPlayingNextTrack = (playerService != null) &&
								 ((playerService.getPlaylist() == null) || playerService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loaded = Audio217302_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicatorsFromService();
					if (isPlayingNextTrack) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// The refresh progress shown by expandPlaylist is hidden whether or not a playlist
				// came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, otherwise valueOf throws.
				// Only ERROR_EXPANDING acts, by stopping the refresh progress that expandPlaylist
				// started.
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

	/**
	 * Reconciles the cache service's entries for each playlist track with the cache settings and
	 * the player's current state on a background thread; it returns true when any entry changed so
	 * the list can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio217302 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean isModified = false;

			// Without both a playlist and a cache service nothing is checked and the result stays
			// false.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// When delete-unused is on, a complete entry stays complete only while its file
				// still exists; when it is off, every complete entry is marked incomplete.
				boolean needToClear = CacheSettings.isDeleteUnusedEnabled();
				boolean queuePolicy = CacheSettings.isAutoDownloadEnabled();
				if (activity.playerService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// item in the comparisons below.
					AudioItem nowPlayingItem = isPlayingPlaylist ?
						activity.playerService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// The loop also checks isCancelled on each pass, so onStop's cancel ends a
					// long reconciliation early.
					for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
						if (activity.cacheService.contains(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.complete) {
								// Complete is kept only when delete-unused is on, the URL is
								// non-empty and the cached file exists; any other case, for
								// example the setting off or the file gone, clears it and counts
								// as a change.
								if (needToClear &&
										activity.cacheService != null &&
										url != null &&
										url.length() > 0 &&
										new File(activity.cacheService.getPath(url)).exists()) {
									// The cached file is still there, so it stays complete
								} else {
									activity.cacheService.setComplete(url, false);
									isModified = true;
								}
							}
							CacheItem.CacheItemState state = cacheItem.state;
							// With auto-download on, queued entries of downloadable, non-live
							// items start downloading without autoplay, the same call the context
							// menu's Download action makes.
							if (queuePolicy && (state == CacheItem.CacheItemState.QUEUED)) {
								if (item.isDownloadable() && (!item.type.isLiveStream())) {
									activity.cacheService.startDownload(item.uri, false, false);
								}
							} else if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) {
								if (!(isPlayingPlaylist && isNowPlayingItem)) {
									activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
									isModified = true;
								}
							}
						}
						// The current track's entry is set from the service whether or not the
						// cache already knew it: STREAMING or PLAYING while playing, PAUSED while
						// paused, and left alone otherwise.
						if (isPlayingPlaylist && isNowPlayingItem) {
							if (activity.playerService.isPlaying()) {
								if (activity.playerService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
									isModified = true;
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
									isModified = true;
								}
							} else if (activity.playerService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
								isModified = true;
							}
						}
					}
				} else {
					// Without a player service only the completeness rule is applied.
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean needCacheClear = false;
						if (activity.cacheService.contains(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.complete) {
								// The same rule as above, inverted: for example delete-unused off
								// gives true and the entry is marked incomplete.
								needCacheClear =
									(!needToClear) ||
									(activity.cacheService == null) ||
									(url == null) ||
									(url.length() == 0) ||
									(!new File(activity.cacheService.getPath(url)).exists());
							}
						}
						if (needCacheClear) {
							activity.cacheService.setComplete(url, false);
							isModified = true;
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return Boolean.valueOf(isModified);
		}

		@Override
		protected void onPostExecute(Boolean isModified) {
			// The do-while-false block lets each guard break out; the list is redrawn only when
			// the task was not cancelled, something changed and the list still exists.
			do {
				if (isCancelled()) break;
				if (!isModified) break;
				if (activity.recyclerView == null) break;
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} while (false);
		}
	}

	/**
	 * Set when the service connection reports the binder and cleared only in onDestroy, so it can
	 * still hold a service after onStop unbinds.
	 */
	private AudioService playerService;
	/**
	 * True from the bindService call until onStop, so onStart does not bind twice and onStop can
	 * unbind even before the connection callback arrives.
	 */
	private boolean bindRequested = false;
	/**
	 * Set by cacheConnection; while it is null the cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * Each receiver is non-null only while registered, between onStart and onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The track whose info is being fetched while the progress dialog shows; it is saved in the
	 * instance state so a recreated screen restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's description, captured on save and reapplied when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill the info dialog's sections, and an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL of the last stream whose info request failed; isNewHtml returns false for it, so that
	 * stream is shown without another request.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need the playlist manager; it decides whether onCreate loads
	 * through the manager and whether onStop and onRestart save or reload.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch; whichever of refreshList or the service connection finds both
	 * playlist and service first may start track 0, then clears it.
	 */
	private boolean needsListRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item from the options menu, null while the menu is not built or when the item
	 * was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;

	/**
	 * Returns "audio_event", built by lowercasing the word Audio.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean firstLaunch = true;

	/**
	 * -1 means no pending request. Otherwise these hold the menu group id (1 to 3) and the track's
	 * list position while permission dialogs and screens are in progress.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;

	/**
	 * The playlist manager's save file name, sent with every load, save and expand request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio217302_playlist.json";
	/**
	 * Selected in the cache service as soon as cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Audio217302_cache.dat";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Sound types sent to SetRingtoneService and accepted by getSoundTypeName; they differ from
	 * the menu group ids, where the alarm group 3 maps to type 4.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType prefPlayerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast so repeated messages update it instead of creating more.
	 */
	private Toast toast = null;

	private int toolbarColor;

	/**
	 * Tints used until applyThemeColors replaces them from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Mirror of the title text, saved in the instance state and compared with the no-track string
	 * when playback stops.
	 */
	private String statusText;

	/**
	 * Views found lazily; onStop nulls the title and seek bar references so they are looked up
	 * again after the screen restarts.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;


	// Permission flags

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the options menu.
	 */
	private boolean shareMenuEnabled = false;

	/**
	 * Second step of setting a sound, after the write-settings check. When storage write
	 * permission is granted it calls setItemAsSound at once; otherwise it requests the permission
	 * with the group id as request code, after a rationale dialog when the system asks for one,
	 * and onRequestPermissionsResult finishes the job. The soundType argument carries the track's
	 * list position, which becomes setItemAsSound's position.
	 */
	private void requestSoundPermission(int groupId, int soundType) {
		pendingRequestCode = groupId;
		pendingSoundType = soundType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK asks for the permission with the stored group id; Cancel
									// or any other button drops the pending request.
									switch (which) {
										case Dialog.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(
												Audio217302.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
											break;
										case Dialog.BUTTON_NEGATIVE:
										default:
											pendingRequestCode = -1;
											pendingSoundType = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// Dismissing the dialog also drops the pending request so a
									// later result is not applied to a stale position.
									pendingRequestCode = -1;
									pendingSoundType = -1;
								}
							});
			} else {
				ActivityCompat.requestPermissions(
					Audio217302.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					groupId);
			}
		} else {
			// Maps menu group ids to sound types: 1 ringtone, 2 notification, 3 alarm; any other
			// id does nothing. The pending pair is cleared afterwards because nothing is awaited.
			switch (groupId) {
				case 1:
					setItemAsSound(soundType, TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(soundType, TYPE_NOTIFICATION_SOUND);
					break;
				case 3:
					setItemAsSound(soundType, TYPE_ALARM_SOUND);
					break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * On Android M and later, opens the system screen that grants this package permission to write
	 * system settings; onActivityResult rechecks canWriteSettings and continues with
	 * requestSoundPermission using the stored pending pair.
	 */
	private void requestWriteSettingsPermission(int groupId, int soundType) {
		pendingRequestCode = groupId;
		pendingSoundType = soundType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen show this application
								// directly.
								intent.setData(Uri.parse("package:com.mivorio.dev640283.app695426"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream and that the ringtone rule passes; each failure shows a
	 * toast. On success SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else if (!isNonPhoneDevice() && soundType == TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three TYPE_ constants are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass a sound type, not a group id.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case TYPE_NOTIFICATION_SOUND:
				name = getString(R.string.notification_sound);
				break;
			case TYPE_ALARM_SOUND:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing a maximum age in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.action.LOAD",
			null,
			this,
			Audio217302_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static current playlist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.action.SAVE",
			null,
			this,
			Audio217302_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		Audio217302_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service exists and its playlist is the same as this screen's; most
	 * controls and broadcasts depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (playerService != null) && (playlist != null) && playlist.isSameAs(playerService.getPlaylist());
	}

	/**
	 * Returns true when there is no TelephonyManager or when its phone type is anything but
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNonPhoneDevice() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before Android M the permission is granted at install, so only newer systems ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * Builds share text. Without a title the URL stands in, or nothing when it is empty too;
	 * otherwise the title gets the present parts of artist, album and year in parentheses, joined
	 * by commas. For example title Song, artist A, no album and year 1999 give "Song (A, 1999)".
	 * Streams get their URL appended, and the result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		// The do-while-false block lets the empty cases break out to the final format call.
		do {
			if (item == null) break;
			if ((item.title == null) || (item.title.length() == 0)) {
				// No title, so check URL
				if ((item.uri == null) || (item.uri.length() == 0)) break;
				// Use the URL as the title since there is no title info
				description = item.uri;
				break;
			}
			// Start with title
			description = item.title;
			String artist = item.artist;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			String album = item.album;
			boolean hasAlbum = (album != null) && (album.length() > 0);
			String year = item.year;
			boolean hasYear = (year != null) && (year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				description += " (";
				if (hasArtist) {
					description += artist;
					if (hasAlbum) {
						description += ", " + album;
					}
					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasAlbum) {
					description += album;
					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasYear) {
					description += year;
				}
				description += ")";
			}
			if (item.isStream()) {
				if (description.length() > 0) description += " ";
				description += item.uri;
			}
		} while (false);

		return getString(R.string.listening_to, description);
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager. A playlist built
	 * with the fixed name, the automatic source and the saved modes is placed in the manager
	 * first, the array ids and the save flag travel as extras, and refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio217302_PlaylistManager.class
		);

		Playlist.Builder playlistExpander = new Playlist.Builder(this);
		playlistExpander.name = "Audio217302/playlist_695426_640283_217302";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio217302_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio217302_track_files);
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio217302_track_titles);
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio217302_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio217302_track_types);
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra(
			"com.mivorio.dev640283.app695426.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Called from fetch callbacks and error paths; the task and pending item are cleared at once,
	 * while dialog work is posted to the handler, which was created with the activity and so runs
	 * on its thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					String lineSeparator = System.getProperty("line.separator");
					// A null result or the shared empty metadata, compared by reference, gives
					// only the item title and no stream statistics section.
					if ((result == null) || (result == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A song title from the stream follows the item title after two line
						// separators; an empty one leaves the plain item title.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the statistics block line by line: online or offline, chosen by
						// online being non-zero, then current and unique listeners, peak, maximum
						// and bitrate.
						trackInfoShoutcast =
							(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Streams have no artist, album or year here, so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reads PLAYLIST_MODE from the shared preferences file, defaulting to the SEQUENTIAL name;
	 * valueOf throws on an unknown stored name. The fallback to the playlist, then the service,
	 * then SEQUENTIAL runs only when the preferences object is null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon in the secondary tint; SHUFFLE keeps the
	 * current icon and switches to the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's playlist, shuffling it when turned on, and to the
	 * service's playlist, which is shuffled only when it is a different list so the same list is
	 * not shuffled twice. Then it updates the indicator, persists the choice and shows the message
	 * if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageIfNotEmpty) {
		Playlist current = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (playerService != null) {
			current = playerService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !current.isSameAs(playlist) : true) {
					current.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next loadShuffleMode call already sees the
				// new value.
				editor.commit();
			}
		}

		if ((messageIfNotEmpty != null) && (messageIfNotEmpty.length() > 0)) {
			showToast(messageIfNotEmpty);
		}
	}

	/**
	 * Same lookup as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
	 * primary tint, ALL_TRACKS the plain icon in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter and the playlist through its field; the choice
	 * is then shown, persisted with commit and optionally announced.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageIfNotEmpty) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((messageIfNotEmpty != null) && (messageIfNotEmpty.length() > 0)) {
			showToast(messageIfNotEmpty);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
	 * playlist's player state and current index, in the activity's own preferences; refreshList
	 * reads listIndex back to restore the scroll.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", listIndex);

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
	 * Both buttons share one listener, which tells them apart by the which argument; a separate
	 * listener handles dismissal.
	 */
	private void showConfirmDialog(
			String message,
			final DialogInterface.OnClickListener buttonListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved row. On a fresh launch with the service known, track 0 starts when the service is
	 * stopped or paused on another list, so an active session is never interrupted.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio217302));
			} else {
				PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Without a service this step is left to onServiceConnected, which applies the same
			// rule.
			if (needsListRefresh && (playlist != null) && (playerService != null)) {
				boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped() ||
						(playerService.isPaused() && (!isSamePlaylist))) {
					playTrackAt(0);
				}
				needsListRefresh = false;
			}
		}
	}

	// Hands the new playlist to the player service, carrying over the current track
	// when the service is still playing a matching playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((playerService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = playerService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				// When the service already holds an equal playlist nothing is recomputed; a
				// different list makes the method return without handing the new playlist to the
				// service.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The service's stored index is trusted only when it points at the item the
					// service is actually playing; otherwise that item is looked up in the new
					// list, first as an item and then by URL, and no current item gives -1.
					if ((currentIndex == -1) ||
							(!AudioItem.areSame(
								oldPlaylist.getItem(currentIndex),
								playerService.getCurrentItem()))) {
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not found in the new list leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the service state lets the list rows show whether the current track is
				// playing or paused.
				newPlaylist.playerState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	/**
	 * statusText is kept alongside the view so the title survives recreation through the instance
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * -1 means derive the primary color from the toolbar theme's foreground color; any other value
	 * is used directly. The secondary color is derived from the primary through the same theme,
	 * then controls get the primary tint and the shuffle and repeat indicators the secondary tint.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor =
					ThemeUtils.getForegroundColor(
						ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = defaultColor;
		}
		secondaryColor = primaryColor;
		int themeId =
			ThemeUtils.resolveThemeAttr(
				this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, themeId),
				primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor( primaryColor );
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor( primaryColor );
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor( primaryColor );
		}
	}

	private boolean blinkVisible = false;

	/**
	 * Looks the seek bar up on every call. It is enabled only while the service plays this
	 * screen's list; then maximum, position and both time texts come from the service, with -1
	 * shown as 0:00, and seekUpdater ticks every 1000 ms while playing. Otherwise the bar is
	 * disabled.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if ((playerService != null) && (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());
					// The title is filled from the service only when no title view is cached yet,
					// for example right after playTrackAt cleared it.
					if (trackTitleView == null) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					int seekPosition = playerService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = playerService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this screen's list is playing; changes made
				// by setProgress arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBarIn, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (playerService != null) {
								if (isPlayingPlaylist()) {
									playerService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(playerService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Marks the index as current, then, when the adapter has an item there and a service exists,
	 * hands this playlist to the service with autoplay off and sends the play action with the
	 * index. The title view cache is dropped so the next title is looked up again; the service is
	 * bound if needed, otherwise the seek bar is synced at once.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter is cast to PlaylistAdapter, which refreshList always installs.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.startIndex = 0;
				playerService.setAutoPlay(false);
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncSeekBar();
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, which a row reports when it has no valid position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu: the item id carries the list position and the group id the action. The
	 * track info entry appears only for a real item; each sound and share entry only when its flag
	 * is on, and the ringtone entry also needs isNonPhoneDevice.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		if ((playlist != null) && playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isNonPhoneDevice()) {
				menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217302_activity_title);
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
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: if permission is now granted, the stored request
	 * continues with the storage permission step; otherwise it is dropped. Every result still
	 * reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
						requestSoundPermission(pendingRequestCode, pendingSoundType);
					}
				} else {
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id; shuffle toggles between its two modes and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View buttonView) {
		if (buttonView != null) {

			int buttonID = buttonView.getId();

			if (buttonID == R.id.play) {
				// Play hands this playlist to the service and starts it at the playlist's current
				// index, or 0 without a playlist, using player type 0.
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev640283.app695426.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev640283.app695426.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (buttonID == R.id.pause) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(intent);
				}
			} else if (buttonID == R.id.stop) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
			} else if (buttonID == R.id.prev) {
				// When this list is not the one playing, previous and next only move the
				// playlist's own cursor and redraw the rows, without starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonID == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonID == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonID == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// Context menu item ids carry the list position, set in onCreateItemContextMenu. Group ids select
		// the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 to 19 playback and
		// cache actions.
		int position = item.getItemId();
		// Every known group returns true even when its guards skip the action; unknown groups
		// return the superclass result directly.
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1:  // Set ringtone
					// On Android M and later the write-settings grant comes first, then the
					// storage permission, then setItemAsSound.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2: // Set notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3: // Set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Shares the describeTrack text for the row, falling back to the color label when
				// it is empty; a missing item or playlist shows a toast instead.
				case 4: {  // Share Item
						if (shareAllowed) {
							Intent shareIntent = null;
							if (playlist != null) {
								AudioItem item2 = playlist.getItem(position);
								if (item2 != null) {
									String title = describeTrack(item2);
									if (title.length() == 0) {
										title = getString(R.string.listening_to, ColorResolver.getLabel(this, defaultColor));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, title);
								} else {
									Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}
					}
					break;
				// Groups 14 and 15 both start playback at the chosen row.
				case 14: {
						playTrackAt(position);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case 15: {
						playTrackAt(position);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case 16: {  // Pause track
						// Pause acts only when the chosen row is the service's current track in
						// this playlist; other rows are ignored.
						if (playerService != null && playlist != null) {
							boolean isNowPlayingItem = playlist.isSameAs(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
							if (isNowPlayingItem) {
								playerService.startIndex = 0;
								playerService.setAutoPlay(false);
								Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17: {  // Stop track
						// Stop follows the same rule as pause: only the current track of the
						// playing list is stopped.
						if (playerService != null && playlist != null) {
							boolean isNowPlayingItem = playlist.isSameAs(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
							if (isNowPlayingItem) {
								playerService.startIndex = 0;
								playerService.setAutoPlay(false);
								Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 18: {  // Reset track
						// For the playing track, resetting seeks to 0 and zeroes its cached
						// progress; for any other row only the cached progress is zeroed, which
						// needs the cache service. The list is redrawn whenever something changed.
						if ((playerService != null) && (playlist != null)) {
							boolean refreshRequired = false;
							boolean isNowPlayingItem = playlist.isSameAs(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
							if (isNowPlayingItem) {
								playerService.startIndex = 0;
								playerService.setAutoPlay(false);
								playerService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUrl(position), 0);
								}
								refreshRequired = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(position), 0);
								refreshRequired = true;
							}
							if (refreshRequired) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 6: {  // Track info
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								item2.type.isLiveStream();
								// Shown once the progress dialog is prepared, see onPrepareDialog()
								pendingTrackItem = item2;
								// The fetch itself starts in onPrepareDialog, so a recreated
								// screen that reshows the progress dialog restarts it.
								showDialog(DIALOG_PROGRESS);
							}
						}
					}
					break;
				case 11: {  // Download and play
						// Downloading and then playing applies only to downloadable, non-live
						// items; the bound cache service is called directly with autoplay,
						// otherwise a DOWNLOAD intent carries the URI and AUTOPLAY true.
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								if (item2.isDownloadable() && (!item2.type.isLiveStream())) {
									if (cacheService != null) {
										cacheService.startDownload(item2.uri, false, true);
									} else {
										Intent intent = new Intent(
											"com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
										intent.putExtra(
											"com.mivorio.dev640283.app695426.extra.FROM_URI",
											item2.uri);
										intent.putExtra(
											"com.mivorio.dev640283.app695426.extra.AUTOPLAY",
											true);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case 12: {  // Download
						// The same as group 11 except that nothing plays after the download
						// finishes.
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								if (item2.isDownloadable() && (!item2.type.isLiveStream())) {
									if (cacheService != null) {
										cacheService.startDownload(item2.uri, false, false);
									} else {
										Intent intent = new Intent(
											"com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
										intent.putExtra(
											"com.mivorio.dev640283.app695426.extra.FROM_URI",
											item2.uri);
										intent.putExtra(
											"com.mivorio.dev640283.app695426.extra.AUTOPLAY",
											false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				case 13: {  // Cancel download
						// Cancelling needs the bound cache service; without it the request is
						// ignored.
						if (playlist != null) {
							if (cacheService != null) {
								AudioItem item2 = playlist.getItem(position);
								if (item2 != null) {
									cacheService.cancelDownload(item2.uri);
								}
							}
						}
					}
					break;
				case 19: {  // Delete cached file
					// Deletes the cached file through the bound service, or through a DELETE
					// intent when the service is not bound.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item2.uri);
							} else {
								Intent intent = new Intent(
									"com.mivorio.dev640283.app695426.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.mivorio.dev640283.app695426.extra.FROM_URI",
									item2.uri);
								startService(intent);
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The superclass runs first so the layout exists before the views below are looked up.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio217302_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout, which
			// onToolbarSwatchReady later finds as music_controls.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is required by the layout; every later adapter access assumes it was
		// found here.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = ColorResolver.resolve(this);
		}

		boolean showingProgress = false;

		// Restores the dialog, title and refresh state saved by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted; the progress dialog shown again
			// restarts it in onPrepareDialog.
			showingProgress = pendingTrackItem != null;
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
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch may start playback automatically; a recreated screen keeps whatever
		// the service is doing.
		needsListRefresh = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is loaded from its file with a maximum
		// age of 86400000 ms, which is 24 hours, or 0 when an info dialog or fetch is being
		// restored; a plain playlist is built from the four arrays and shown at once. When the
		// manager is busy, only the flags are set and the receivers deliver the result.
		if (!Audio217302_PlaylistManager.isLoading(this)) {

			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio217302_track_types,
					R.array.Audio217302_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = (!showingTrackInfo) && (!showingProgress) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.Builder playlistExpander = new Playlist.Builder(this);
				playlistExpander.name = "Audio217302/playlist_695426_640283_217302";
				Playlist.Builder resourceExpander = playlistExpander.addTracks(this,
						R.array.Audio217302_track_files,
						R.array.Audio217302_track_titles,
						R.array.Audio217302_track_descriptions,
						R.array.Audio217302_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio217302_track_types,
						R.array.Audio217302_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running keeps its refresh progress visible on the recreated
			// screen.
			if (Audio217302_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Enable mapping volume keys to stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is kept in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Starts with theme-derived colors; onToolbarSwatchReady may apply the swatch's colors
		// later.
		applyThemeColors(-1);
	}

	/**
	 * The info view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
	 * scroll. Both closing paths of the info dialog clear showingTrackInfo; cancelling the
	 * progress dialog cancels a running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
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

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_PROGRESS: {
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}

					});
				}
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
			// Each section's heading, line and text are shown together when its value is non-empty
			// and hidden together otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				// Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
							// The scroll is posted because the text has not been laid out yet, and
							// scrolling before layout would have no effect.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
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
		} else if (id == DIALOG_PROGRESS) {
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				// Live streams use RemoteTrackInfoTask unless their URL failed before, in which
				// case the dialog shows at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (!isNewHtml(item.uri)) {
						showTrackInfo(item, TrackMetadata.empty());
					} else {
						pendingTrackItem = item;
						RemoteTrackInfoTask.ExpandListener callback = new RemoteTrackInfoTask.ExpandListener() {

							@Override
							public void onResult(TrackMetadata result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String url, int code) {
								// Recording the URL makes the next info request for this stream
								// skip the network.
								lastBadHtml = url;
							}
						};
						RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(callback);
						metadataTask = streamInfoTask;
						String[] params = new String[] {
							item.uri
						};
						streamInfoTask.execute(params);
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener callback = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
							// The title falls back to the item's title when the info has none, and
							// null info leaves artist, album and year empty.
							trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Assets are read through a file descriptor under the playlist folder, or at
					// the bare URI when there is no folder; other tracks go to RemoteMetadataTask
					// with their URI.
					if (item.isAsset()) {
						AssetInfoTask assetTrackInfoTask = new AssetInfoTask(callback);
						metadataTask = assetTrackInfoTask;
						try {
							String relativePath = item.uri;
							if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
								relativePath = item.uri;
							} else {
								relativePath = playlist.folder + "/" + item.uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(relativePath);
							assetTrackInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteMetadataTask fileTrackInfoTask = new RemoteMetadataTask(callback);
						metadataTask = fileTrackInfoTask;
						String[] params = new String[] {
							item.uri
						};
						fileTrackInfoTask.execute(params);
					}
				}
			} else if (handler != null) {
				// Without a pending item there is nothing to fetch; the removal is posted so it
				// runs after this prepare call returns.
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	/**
	 * The toast is created once with empty text and then only its text changes, so rapid messages
	 * replace each other.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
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
	 * The share item stays only when sharing is enabled and the refresh item only when needed; a
	 * refresh progress requested before the menu existed is shown now that the item is there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The running fetch is cancelled so its callback cannot open dialogs afterwards, and the
	 * service reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		playerService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();

		switch (id) {
			case R.id.refresh:
				// The scroll position and player state are saved before the playlist is rebuilt,
				// so refreshList can restore the row afterwards.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String title = "";
				// The share text prefers the service's now-playing text, skipping the no-track
				// placeholder, with a stream's URL appended; otherwise it describes the playlist's
				// current item; the color label is the last fallback.
				if ((playerService != null) && playerService.hasTrack()) {
					String trackTitle = playerService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							(!trackTitle.equals(getString(R.string.no_track)))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = playerService.getCurrentItem();
					if (item2 != null) {
						if (item2.isStream()) {
							if (title.length() > 0) title += " ";
							title += item2.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item2 = playlist.getCurrentItem();
					title = describeTrack(item2);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ColorResolver.getLabel(this, defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (playerService != null) {
					Intent intent =
						new Intent(
							playerService.getStopAction(),
							null,
							this,
							playerService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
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
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Each tick flips the current time between visible and invisible; it starts when playback
	 * pauses and is stopped, with the view forced visible, on every other state.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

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
	 * Exactly one of play and pause is visible: pause only while playing this screen's list, play
	 * otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean isNowPlayingItem = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isNowPlayingItem) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isNowPlayingItem) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null or for the URL that last failed, so failed streams are not requested again.
	 */
	private boolean isNewHtml(String contents) {
		return (contents != null) && (!contents.equals(lastBadHtml));
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu is shown, so they follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				menuItem =
					subMenu.findItem(
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId;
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
				menuItem =
					subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Request codes are the context menu group ids of the sound types
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, TYPE_NOTIFICATION_SOUND);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, TYPE_ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed when the screen returns: an EXPANDED status
		// triggers a new expansion, a SAVED status a reload with a 24-hour maximum age; any other
		// status does nothing.
		if (playlistExpandable) {

			AdManager.resume();

			PlaylistStatus status = Audio217302_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when state is retained across a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
			if (scrollContainer != null) {
				trackInfoScrollY = scrollContainer.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		prefPlayerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev640283.app695426.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.mivorio.dev640283.app695426.extra.PLAYER_TYPE",
				0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev640283.app695426.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev640283.app695426.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev640283.app695426.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev640283.app695426.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev640283.app695426.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev640283.app695426.Audio217302.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		syncSeekBar();
	}

	/**
	 * Receives the AudioService instance from the binder; its callback hands over playlists and
	 * may start the first track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			playerService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			syncSeekBar();

			// A service found paused restarts the flashing time.
			if (playerService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (playerService != null)) {
				Playlist playerPlaylist = playerService.getPlaylist();

				// A service with no playlist, or an empty one, takes this screen's playlist with
				// autoplay off.
				if ((playerPlaylist == null) || (playerPlaylist.size() == 0)) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(playerPlaylist)) {
						// When the service already plays the same list, the screen adopts the
						// service's object so both share one current index and player state.
						playlist = playerPlaylist;
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				}
				// Fresh launch: start the first track once, now that the service is available,
				// unless a running session must be left alone.
				if (needsListRefresh) {
					// Starts track 0 only when the service is stopped or paused on another list; a
					// session that is playing is left alone.
					if (playerService.isStopped() ||
							(playerService.isPaused() && (!playlist.isSameAs(playerService.getPlaylist())))) {
						playTrackAt(0);
					}
					needsListRefresh = false;
				}
			}

			updateIndicatorsFromService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * Reads the persisted modes from preferences rather than asking the service.
	 */
	private void updateIndicatorsFromService() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Takes the AudioCacheService instance from its binder and points it at this screen's cache
	 * file; disconnecting clears the bound flag and the cached request state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCacheFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheState = null;
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && (!Audio217302_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that was only requested must still be undone, because bindService was already
		// called.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing; it stops once playback stops, the
	 * seek bar reference is cleared in onStop or the service is gone. A position of -1 shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int seekPosition = playerService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Set by the service connection callbacks and cleared in onStop; together with bindRequested
	 * it decides whether to bind or unbind.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private CacheRequest cacheState;

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int defaultTitleTextColor) {
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(defaultTitleTextColor);
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists the request
	 * is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress and forgets any pending request so a later menu build does not show
	 * it again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		startProgressWhenReady = false;
	}

	/**
	 * Created with the activity, so posted dialog work runs on the activity's thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}
}
