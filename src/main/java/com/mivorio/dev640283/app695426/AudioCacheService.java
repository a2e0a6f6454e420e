/*
 * Keeps an in-memory map of audio URIs to cached files and exposes it through the CacheRequest
 * methods, each forwarding to the current map when there is one. Saving, loading and downloading
 * are handed to the AudioCacheSaver, AudioCacheLoader and FileDownloader services by intent. Their
 * results come back through three receivers registered in onCreate, which update the map and send
 * this service's own AudioCache broadcasts. Shared name fields tie the steps together:
 * savingFileName and loadingFileName drop repeated requests, loadedFileName records where the map
 * came from, and pendingFileName holds a load that waits until the loaded map has been saved.
 * Every status change in the map is broadcast and then passed to one optional listener, and
 * onDestroy unregisters the receivers, starts a final save to loadedFileName and then drops the
 * map.
 */
package com.mivorio.dev640283.app695426;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev640283.app695426.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache map, saves it to and loads it from file,
 * and starts downloads and deletions of cached files.
 */

public class AudioCacheService extends Service implements CacheRequest {
	/**
	 * Optional outside listener, replaced by setListener; it hears each status change after the
	 * STATUS_CHANGE broadcast has gone out, and may be null.
	 */
	private CacheListener listener;
	/**
	 * Name of the file a save was last started for, or "" when none is in progress; startSave
	 * skips a request for this same name, and the saver receiver acts only on broadcasts whose
	 * FILENAME equals it.
	 */
	private String savingFileName;
	private boolean saving;
	/**
	 * Each receiver is created and registered in onCreate, then unregistered and set to null in
	 * onDestroy, so the null checks keep registration to one per receiver.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file a load was last started for, or "" when idle; it works like savingFileName
	 * but for AudioCacheLoader.
	 */
	private String loadingFileName;
	private boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * File the current map was loaded from; it is set only on a LOADED broadcast, is the target of
	 * the save-before-switch in selectCacheFile, and is the target of the final save in onDestroy.
	 */
	private String loadedFileName = "";
	/**
	 * Load requested by selectCacheFile that must wait until the save of loadedFileName has
	 * finished, been cancelled or failed; "" means nothing is waiting.
	 */
	private String pendingFileName = "";
	/**
	 * Backing map for all CacheRequest calls; a successful load replaces it, and onDestroy sets it
	 * to null, which is why each delegating method checks for null.
	 */
	private CacheRequest cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder built around this instance, so they can call methods such as
		// selectCacheFile or startDownload directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
 
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind, not onBind again, when clients bind after
		// all of them have unbound.
		return true;
	}

	@Override
	public void onCreate(){
		// The map is replaced only when it is null or is the AudioCacheMap.EMPTY instance itself;
		// otherwise the map from the field initializer is kept.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// Fans out each status change: first the STATUS_CHANGE broadcast, then the outside
		// listener if one is set. The same wrapper is attached again to every loaded map, because
		// a map taken from an intent arrives without it.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String uri, final CacheItemState status){
				broadcastStatusChange(uri, status);
				if(listener != null){
					listener.onStatusChanged(uri, status);
				}
			}
		});

		// Create Broadcast Receiver for Updates and Notifications from File Downloader
		if(downloaderReceiver == null){
			// Create Intent Filter to capture Broadcasts from File Downloader:
			//    Download Started
			//    Download Complete
			//	  Download Cancelled
			//    Download Error
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640283.app695426.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev640283.app695426.FileDownloader.broadcast.CANCELLED");	
			filter.addAction("com.mivorio.dev640283.app695426.FileDownloader.broadcast.ERROR");
			// A broadcast intent that carries CATEGORY_DEFAULT matches only a filter that also
			// lists that category, so each filter here adds it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null){
				// Register Broadcast Receiver to capture updates from FileDownloader
				registerPrivateReceiver(downloaderReceiver, filter);
			}
		}

		// Create Broadcast Receiver for Updates and Notifications from Audio Cache Saver
		if(saverReceiver == null){
			// Create Intent Filter to capture Broadcasts from Save Task:
			//     Save Complete
			//	   Save Cancelled
			//	   Save Error
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev640283.app695426.AudioCacheSaver.broadcast.CANCELLED");	
			filter.addAction("com.mivorio.dev640283.app695426.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null){
				// Register Broadcast Receiver to capture updates from AudioCacheSaver
				registerPrivateReceiver(saverReceiver, filter);
				// A new registration starts with no save in progress, so the first startSave for
				// any name goes through.
				saving = false;
				savingFileName = "";
			}
		}

		// Create Broadcast Receiver for Updates and Notifications from Audio Cache Loader
		if(loaderReceiver == null){
			// Create Intent Filter to capture Broadcasts from Load Task:
			//     Load Complete
			//	   Load Cancelled
			//	   Load Error
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app695426.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev640283.app695426.AudioCacheLoader.broadcast.CANCELLED");	
			filter.addAction("com.mivorio.dev640283.app695426.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null){
				// Register Broadcast Receiver to capture updates from AudioCacheLoader
				registerPrivateReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
	 * from other apps cannot reach it; earlier versions use the two-argument form, which has no
	 * such flag.
	 */
	private void registerPrivateReceiver(final BroadcastReceiver receiver, final IntentFilter filter){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy(){		
		if(downloaderReceiver != null){
			// Receivers are removed first, so no download, save or load result can reach a map
			// that is about to be dropped.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if(loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// This save runs after savingFileName has been cleared, so the equal-name check cannot
		// block it. It happens only when a file has been loaded, and it must come before cache is
		// set to null below, because startSave needs a map. Its result is not seen here, because
		// the saver receiver is already gone.
		startSave(loadedFileName);

		if(cache != null){
			// Detaching the wrapper stops the old map from calling back into this service once it
			// is gone.
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		// Each action returns START_NOT_STICKY, so a killed service is not restarted unless there
		// are pending intents to deliver.
		final String action = intent.getAction();

		// This action exists only to start the service, so that onCreate registers the receivers
		// and creates the map.
		if(action.equals("com.mivorio.dev640283.app695426.AudioCache.action.START")){
			// Actions handled by onCreate() and onDestroy()
			// Nothing to do in onStartCommand()
			return START_NOT_STICKY;
		}

		if(action.equals("com.mivorio.dev640283.app695426.AudioCache.action.SAVE_CACHE")){
			String fileName = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
			if(fileName == null || fileName.length() == 0){
				// A missing or empty FILENAME extra falls back to this default name; the
				// LOAD_CACHE branch uses the same default, so save and load meet on the same file.
				fileName = "com.mivorio.dev640283.app695426_cache.dat";
			}
			startSave(fileName);
			return START_NOT_STICKY;
		}

		if(action.equals("com.mivorio.dev640283.app695426.AudioCache.action.LOAD_CACHE")){
			String fileName = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
			if(fileName == null || fileName.length() == 0){
				fileName = "com.mivorio.dev640283.app695426_cache.dat";
			}
			startLoad(fileName);
			return START_NOT_STICKY;
		}

		if(action.equals("com.mivorio.dev640283.app695426.AudioCache.action.SET_ITEM")){
			return START_NOT_STICKY;
		}

		if(action.equals("com.mivorio.dev640283.app695426.AudioCache.action.DOWNLOAD")){
			//"from" URI identifies the file to download
			final String from = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FROM_URI");
			// Do we really want to overwrite an existing file?
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev640283.app695426.extra.OVERWRITE", false);
			// When download complete, do we want to start playback?
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
			// The boolean that startDownload returns is dropped here; callers learn the result
			// from the broadcasts that follow.
			startDownload(from, overwrite, autoplay);
			return START_NOT_STICKY;
		}

		if(action.equals("com.mivorio.dev640283.app695426.AudioCache.action.DELETE")){
			final String from = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FROM_URI");
			// Like the download branch, this ignores the result; it falls through to the shared
			// return below.
			deleteCachedFile(from);
		}

		return START_NOT_STICKY;
	}
	
	/**
	 * Needs a non-empty name and a map. A request for the name already being saved is dropped, but
	 * a different name starts a second save and takes over savingFileName. Example: while saving
	 * "a.dat", startSave("b.dat") sets savingFileName to "b.dat", so a later SAVED for "a.dat" is
	 * ignored by the receiver.
	 */
	private void startSave(final String saveFileName){
		if(saveFileName != null && saveFileName.length() > 0
				&& cache != null){
			if (!saveFileName.equals(savingFileName)) {
				final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				// Save a copy of cache map
				saveIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				// File name to save the cache to
				saveIntent.putExtra("com.mivorio.dev640283.app695426.extra.FILENAME", saveFileName);
				// The name is recorded before the service starts, so the completion broadcast
				// always finds it in place to match against.
				saving = true;
				savingFileName = saveFileName;
				// Start the save task, progress reported by Broadcasts
				// See receiver below
				startService(saveIntent);
			}
		}
	}

	/**
	 * Gated like startSave, by loadingFileName. It also clears pendingFileName when that is the
	 * file being loaded, so a later save outcome cannot start the same load a second time.
	 */
	final void startLoad(String loadFileName) {
		if(loadFileName != null && loadFileName.length() > 0
				&& cache != null){
			if(!loadFileName.equals(loadingFileName)){
				final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				// Filename to load
				loadIntent.putExtra("com.mivorio.dev640283.app695426.extra.FILENAME", loadFileName);
				loading = true;
				loadingFileName = loadFileName;
				// Start the load task, progress reported by Broadcasts
				// See receiver below
				startService(loadIntent);
				if(loadFileName.equals(pendingFileName)){
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * receive updates from AudioCacheSaver Service
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Handles only broadcasts for the file now being saved. Each of the three outcomes clears
		 * the save state and then starts any pending load, so a switch asked for in
		 * selectCacheFile still goes ahead if the save was cancelled or failed.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent){
			final String action = intent.getAction();
			if("com.mivorio.dev640283.app695426.AudioCacheSaver.broadcast.SAVED".equals(action)){
				// Cache has been saved to file				
				// Filename used for save
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)){
					// Send a broadcast to advise that this is done...
					final Intent savedIntent = new Intent();
					// Passes on the saver's result as this service's own SAVED action, carrying
					// the same file name.
					savedIntent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev640283.app695426.extra.FILENAME", filename);
					sendBroadcast(savedIntent);				
					saving = false;
					savingFileName = "";
					// The pending load starts only after savingFileName is cleared, and the field
					// is emptied here as well as in startLoad.
					if(pendingFileName != null && pendingFileName.length() > 0){
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev640283.app695426.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Cache save has been cancelled
				// Filename used for save
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)){
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0){
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev640283.app695426.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Cache save error
				// Filename used for save
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)){
					broadcastError();
					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0){
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * receive updates from AudioCacheLoader Service
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles only broadcasts for the file now loading. Only LOADED changes the map; cancel
		 * and error just clear the load state and pass the outcome on, keeping the previous map
		 * and loadedFileName.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent){
			final String action = intent.getAction();
			if("com.mivorio.dev640283.app695426.AudioCacheLoader.broadcast.LOADED".equals(action)){
				// Cache has been loaded into memory				
				// Filename loaded
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)){
					loadedFileName = filename;
					// The whole map is swapped for the one carried in the intent, and every later
					// CacheRequest call goes to this new map.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev640283.app695426.extra.AUDIO_CACHE");
					if(filename.equals(pendingFileName)){
						pendingFileName = "";
					}
					// A map taken from the intent has no listener, so the fan-out wrapper is
					// attached again to keep status broadcasts flowing.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(final String uri, final CacheItemState status){
							broadcastStatusChange(uri, status);
							if(listener != null){
								listener.onStatusChanged(uri, status);
							}
						}
					});

					// Send a broadcast to advise that this is done...
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.mivorio.dev640283.app695426.extra.FILENAME", filename);
					sendBroadcast(loadedIntent);				
					loading = false;
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev640283.app695426.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Cache load has been cancelled
				// Filename used for load
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)){
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev640283.app695426.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Cache load error
				// Filename used for load
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)){
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * receive updates from FileDownloader Service
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent){
			final String action = intent.getAction();
			// Every branch ignores URIs the map does not contain, so downloads started for other
			// callers leave the cache unchanged.
			if("com.mivorio.dev640283.app695426.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				final String from = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FROM_URI");
				if(from != null && from.length() > 0){
					if(cache.contains(from)) {
						// this is from our cache
						final String to = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.TO_PATH");
						// setStatus makes the map's listener send STATUS_CHANGE; the DOWNLOADING
						// broadcast below also adds the target path.
						cache.setStatus(from, CacheItemState.DOWNLOADING);
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", from);
						downloadingIntent.putExtra("com.mivorio.dev640283.app695426.extra.TO_PATH", to);
						sendBroadcast(downloadingIntent);
					}
				}
			}
			// The action can equal only one of these constants, so at most one branch runs for a
			// given broadcast.
			if("com.mivorio.dev640283.app695426.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				// File has been downloaded
				final String from = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FROM_URI");	
				if(from != null && from.length() > 0){
					if(cache.contains(from)) {
						// check this is from our cache
						final String to = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.TO_PATH");			
						// The item is marked complete before its status changes, so listeners told
						// of DOWNLOADED already see the complete flag set.
						cache.setComplete(from, true);
						cache.setStatus(from, CacheItemState.DOWNLOADED);
						// Do we want to start playback as soon as download has finished?
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", false);
						final Intent doneIntent = new Intent();
						doneIntent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.DOWNLOADED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						doneIntent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", from);
						doneIntent.putExtra("com.mivorio.dev640283.app695426.extra.TO_PATH", to);
						doneIntent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", autoplay);
						sendBroadcast(doneIntent);	
					}
				}
			}
			else if("com.mivorio.dev640283.app695426.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FROM_URI");	
				if(from != null && from.length() > 0){
					if(cache.contains(from)) {
						// A cancel only changes the status; the map's listener sends the
						// STATUS_CHANGE broadcast for it.
						cache.setStatus(from, CacheItemState.CANCELLED);
					}
				}
			}
			else if("com.mivorio.dev640283.app695426.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.FROM_URI");	
				if(from != null && from.length() > 0){
					if(cache.contains(from)) {
						cache.setStatus(from, CacheItemState.ERROR);
						
						final String message = intent.getStringExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE");
						// When FileDownloader supplies a message, the ERROR broadcast carries it
						// together with the URI; otherwise broadcastError sends ERROR with an
						// empty FILE.
						if(message != null && message.length() > 0){
							// pass on server error message
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.mivorio.dev640283.app695426.extra.FILE", from);
							sendBroadcast(errorIntent);
						}
						else {
							// just advise that there has been an error
							broadcastError();
						}
					}
				}
			}
		}
	}
	
	/**
	 * loadFile must not be null. If nothing is loaded, the file loads at once. If another file is
	 * loaded, the new one becomes pending and the loaded map is saved first. Example: "a.dat" is
	 * loaded and "b.dat" is selected, so pending is "b.dat" and startSave("a.dat") runs; the SAVED
	 * broadcast for "a.dat" then calls startLoad("b.dat"). Selecting the file already loaded just
	 * clears any pending file.
	 */
	public final void selectCacheFile(final String loadFile){
		if(loadFile.length() > 0){
			if(loadedFileName == null || loadedFileName.length() == 0){
				startLoad(loadFile);
			}
			else {
				if(!loadFile.equals(loadedFileName)){
					pendingFileName = loadFile;
					startSave(loadedFileName);
				}
				else {
					pendingFileName = "";
				}
			}
		}
	}

	@Override
	public final void setListener(final CacheListener listener){
		this.listener = listener;
	}

	@Override
	public final boolean contains(final String uri){
		// Each reader here and below returns a neutral value when there is no map (false,
		// CacheItem.empty(), NONE or ""), and each writer does nothing.
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(final String uri){
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheItem getItem(final String filename){
		return cache != null ? cache.getItem(filename) : CacheItem.empty();
	}

	@Override
	public final CacheItemState getStatus(final String uri){
		return cache != null ? cache.getStatus(uri) : CacheItemState.NONE;
	}

	@Override
	public final void setStatus(final String uri, final CacheItemState status){
		if(cache != null){
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setStatusWithProgress(final String uri, final int progress, final CacheItemState status){
		if(cache != null){
			cache.setStatusWithProgress(uri, progress, status);
		}
	}

	@Override
	public final String getPath(final String uri){
		return cache != null ? cache.getPath(uri) : "";
	}

	@Override
	public final void setPath(final String uri, final String path){
		if(cache != null){
			cache.setPath(uri, path);
		}
	}

	@Override
	public final String getName(final String uri){
		return cache != null ? cache.getName(uri) : "";
	}

	@Override
	public final String getCachePath(){
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final void setComplete(final String uri, final boolean complete){
		if(cache != null){
			cache.setComplete(uri, complete);
		}
	}

	@Override
	public final void setProgress(final String uri, final int progress){
		if(cache != null){
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final String createPath(final String input){
		return cache != null ? cache.createPath(input) : "";
	}
	
	/**
	 * Returns false for a missing map, a null or empty URI, or storage that is unavailable.
	 * Without overwrite, a cached item whose file still exists is marked READY and reported with
	 * ALREADY_IN_CACHE, and no download starts. Otherwise the item is marked QUEUED, given a path,
	 * and handed to FileDownloader.
	 */
	public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay){
		if(cache != null && uri != null && uri.length() > 0){
			if(!overwrite && cache.isCached(uri)){
				final String path = cache.getPath(uri);
				// A cached entry whose file is gone from disk falls through and is downloaded
				// again.
				if(new File(path).exists()){
					// cached file found, report it immediately
					cache.setStatus(uri, CacheItemState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev640283.app695426.extra.TO_PATH", path);
					intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(intent);
					return true;
				}
			}
			if(CacheSettings.isStorageAvailable()){
				cache.setStatus(uri, CacheItemState.QUEUED);
				// The cache directory is created before the path inside it is assigned; the result
				// of mkdirs is not checked.
				new File(cache.getCachePath()).mkdirs();
				// The target path is worked out again for every download, so the item always
				// points at a path from createPath.
				cache.setPath(uri, cache.createPath(uri));
				final Intent intent = new Intent(this, FileDownloader.class);

				// pass the original URI
				intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", uri);

				// locate the downloaded file
				intent.putExtra("com.mivorio.dev640283.app695426.extra.TO_PATH", cache.getPath(uri));
				// accept audio content only
				intent.putExtra("com.mivorio.dev640283.app695426.extra.ACCEPT_HEADER", "audio/*");
				// Start playback as soon as download complete
				intent.putExtra("com.mivorio.dev640283.app695426.extra.AUTOPLAY", autoplay);
				// overwrite an existing file only when requested
				intent.putExtra("com.mivorio.dev640283.app695426.extra.OVERWRITE", overwrite);
				// MIME types to reject
				final ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev640283.app695426.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				this.startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * A cancel request goes to FileDownloader only when the item is DOWNLOADING; QUEUED and all
	 * other states are left as they are.
	 */
	public final void cancelDownload(final String uri){
		if(cache != null && uri != null && uri.length() > 0){
			final CacheItemState status = cache.getStatus(uri);
			if(status != CacheItemState.QUEUED){
				if(status == CacheItemState.DOWNLOADING){
					final Intent intent = new Intent("com.mivorio.dev640283.app695426.FileDownloader.action.CANCEL", (Uri)null, this.getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", uri);
					this.startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever storage is available and the item is cached, even if its path is empty
	 * or the deletion is still running. If the file is already gone, the item is reset at once and
	 * no broadcast is sent.
	 */
	public final boolean deleteCachedFile(final String uri){
		if(cache != null && uri != null && uri.length() > 0){
			if(CacheSettings.isStorageAvailable()){
				if(cache.isCached(uri)){
					final String path = cache.getPath(uri);
					if(path != null && path.length() > 0){
						final File f = new File(path);
						if(f.exists()){
							// The callback runs after the delete task has finished, so the map is
							// checked again, since onDestroy may have set it to null by then.
							final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleteResult(final boolean deleted){
									if(deleted){
										if(cache != null){
											cache.setComplete(uri, false);
											// After a deletion the item is no longer complete and
											// is set back to READY, the same reset used when the
											// file was already missing.
											cache.setStatus(uri, CacheItemState.READY);
										}
										
										final Intent intent = new Intent();
										intent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.DELETED");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.mivorio.dev640283.app695426.extra.FROM_URI", uri);
										intent.putExtra("com.mivorio.dev640283.app695426.extra.TO_PATH", path);
										sendBroadcast(intent);
									}
									else {
										// The error text comes from a string resource, with the
										// file path filled in.
										final String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
										final Intent intent = new Intent();
										intent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.ERROR");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE", msg);
										intent.putExtra("com.mivorio.dev640283.app695426.extra.FILE", uri);
										sendBroadcast(intent);
									}
								}
							});
							deleter.execute(path);
						}
						else {
							cache.setComplete(uri, false);
							cache.setStatus(uri, CacheItemState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * No single file is at fault here, so the FILE extra is an empty string.
	 */
	final void broadcastError(){
		// send broadcast through service
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app695426.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Used for both cancelled saves and cancelled loads; the FILENAME extra tells listeners which
	 * file was involved.
	 */
	final void broadcastCancelled(final String filename){
		// send broadcast through service
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app695426.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as the enum constant's name string, not as the enum object.
	 */
	final void broadcastStatusChange(final String uri, final CacheItemState type){
		// send broadcast through service
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app695426.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app695426.extra.STATUS", type.name());
		intent.putExtra("com.mivorio.dev640283.app695426.extra.FILE", uri);
		sendBroadcast(intent);
	}
}
