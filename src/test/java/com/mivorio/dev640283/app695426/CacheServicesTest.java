/*
 * Tests the audio cache service and the download, save, load and set-as-sound jobs by sending them
 * the intents a screen would send. startCache starts AudioCacheService through the application and
 * hands the queued copy to an instance that was already created, so its cache map persists from
 * call to call. next takes the next job intent the service started, and run runs that intent once
 * and delivers the broadcasts. Results are read from the application's sent broadcasts, matched by
 * action, and from files on the shadowed external storage. The cancel and delete tests wait for
 * work that finishes asynchronously by polling with await.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;

import com.mivorio.dev640283.app695426.CacheItem.CacheItemState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalAudioServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The cache, download and set-as-sound jobs, started by their intents, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev640283.app695426.";
    /**
     * Base URL of the local server; /audio/missing.mp3 gives a 404 and the root path is refused
     * for its content type.
     */
    private static final String SERVER = "http://127.0.0.1:" + LocalAudioServer.PORT;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Start id passed to onStartCommand, incremented on each startCache call so every call gets a
     * new id.
     */
    private int startId;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void mountStorage() {
        // Each test mounts external storage, and the downloaded and ringtone files must lie under
        // its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void downloadFetchesIntoTheCacheOnceAndThenAnswersFromIt() throws Exception {
        // One instance for the whole test, so the second DOWNLOAD sees the entry the first one
        // left.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = SERVER + "/audio/tone.mp3";
        startCache(cache, cacheIntent("DOWNLOAD", uri));
        Intent fetch = next(FileDownloader.class);
        String path = fetch.getStringExtra(P + "extra.TO_PATH");
        run(FileDownloader.class, fetch);

        // Compared byte for byte with the server's source file; the last PROGRESS broadcast must
        // report the full length.
        byte[] tone = Files.readAllBytes(Paths.get("stubs/server/audio/tone.mp3"));
        assertArrayEquals(tone, Files.readAllBytes(Paths.get(path)));
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(tone.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(path, last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The cache's status broadcasts run QUEUED, DOWNLOADING, DOWNLOADED in that order, with no
        // other state between them.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        assertTrue(cache.isCached(uri));

        // A repeat request for a cached URI is answered with ALREADY_IN_CACHE, the same path and
        // AUTOPLAY passed through; no new job is started and the status is READY.
        Intent again = cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true);
        startCache(cache, again);
        Intent answer = last("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, answer.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(answer.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItemState.READY, cache.getStatus(uri));
    }

    @Test
    public void refusedAnswersAndBadParametersGiveErrorsAndADirectoryGetsTheUriFileName() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Pairs of URI and expected message: the root path fails the content-type check, and the
        // missing file gives a 404 message ending with its URI.
        String[][] cases = {{SERVER + "/", "Unacceptable content-type."},
                {SERVER + "/audio/missing.mp3", "HTTP 404 Not Found: " + SERVER + "/audio/missing.mp3"}};
        for (String[] c : cases) {
            startCache(cache, cacheIntent("DOWNLOAD", c[0]));
            Intent fetch = next(FileDownloader.class);
            run(FileDownloader.class, fetch);
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(c[1], error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(c[0], error.getStringExtra(P + "extra.FILE"));
            assertEquals(CacheItemState.ERROR, cache.getStatus(c[0]));
            // Each failure leaves the ERROR state and no file at the destination.
            assertFalse(new File(fetch.getStringExtra(P + "extra.TO_PATH")).exists());
        }
        assertTrue(broadcasts("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        // FROM_URI without TO_PATH is refused with the invalid-parameters message.
        Intent noPath = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", SERVER + "/audio/bell.mp3");
        app.startService(noPath);
        run(FileDownloader.class, next(FileDownloader.class));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A directory as the destination gets the file name of the URI.
        app.startService(noPath.putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath()));
        run(FileDownloader.class, next(FileDownloader.class));
        // With the cache directory as TO_PATH, the file lands at the cache directory plus
        // bell.mp3.
        assertEquals(new File(app.getCacheDir(), "bell.mp3").getPath(),
                last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The live stream download is still running when the cancel is sent.
        String uri = SERVER + "/live";
        startCache(cache, cacheIntent("DOWNLOAD", uri));
        Intent fetch = next(FileDownloader.class);
        File file = new File(fetch.getStringExtra(P + "extra.TO_PATH"));
        // Built without an intent, so the test can feed it start commands by hand.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // IntentService hands the intent to its worker thread, as on a device.
        downloader.get().onStartCommand(fetch, 0, 1);
        // Waits for up to 20 s until the cache reports DOWNLOADING and bytes are on disk.
        await(() -> cache.getStatus(uri) == CacheItemState.DOWNLOADING && file.length() > 0);

        cache.cancelDownload(uri);
        // The cancel queues a second intent for the downloader, given start id 2; stopSelf(2)
        // shows the worker has handled both.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
        downloader.destroy();
        // Destroying and then idling delivers the broadcasts, leaving exactly one CANCELLED, no
        // ERROR or DOWNLOADED, and the partial file removed.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItemState.CANCELLED, cache.getStatus(uri));
        assertEquals(1, broadcasts("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(broadcasts("FileDownloader.broadcast.ERROR").isEmpty());
        assertTrue(broadcasts("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesACachedFileOrReportsThePathItCannotDelete() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = SERVER + "/audio/bell.mp3";
        // Seeds a completed entry by hand: a three-byte file at the path the cache itself would
        // choose.
        File file = new File(cache.createPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setPath(uri, file.getPath());
        cache.setComplete(uri, true);
        startCache(cache, cacheIntent("DELETE", uri));
        // The delete finishes asynchronously, so the test polls for its broadcast.
        await(() -> !broadcasts("AudioCache.broadcast.DELETED").isEmpty());
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // The entry stays known with status READY but is no longer cached.
        assertEquals(CacheItemState.READY, cache.getStatus(uri));

        // A non-empty directory in the file's place cannot be deleted.
        String stuck = SERVER + "/audio/tone.mp3";
        File dir = new File(cache.createPath(stuck));
        assertTrue(new File(dir, "inside").mkdirs());
        cache.setPath(stuck, dir.getPath());
        cache.setComplete(stuck, true);
        startCache(cache, cacheIntent("DELETE", stuck));
        await(() -> !broadcasts("AudioCache.broadcast.ERROR").isEmpty());
        Intent error = last("AudioCache.broadcast.ERROR");
        // The message is Unable to delete followed by the path, the FILE extra holds the URI, and
        // the entry stays cached.
        assertEquals("Unable to delete " + dir.getPath(), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(stuck, error.getStringExtra(P + "extra.FILE"));
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void savedCacheMapLoadsBackIntoAnotherService() {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        String done = SERVER + "/audio/tone.mp3";
        String queued = SERVER + "/audio/bell.mp3";
        // One completed entry and one queued with progress 1500, written to test_cache.dat by the
        // AudioCacheSaver job.
        first.setPath(done, "/sdcard/tone.mp3");
        first.setComplete(done, true);
        first.setStatus(done, CacheItemState.DOWNLOADED);
        first.setStatusWithProgress(queued, 1500, CacheItemState.QUEUED);
        startCache(first, cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "test_cache.dat"));
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        assertEquals("test_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A second instance, filled only by the loads below.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // A file never saved loads as an empty map, so the service has a file to save to.
        startCache(second, cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "new_cache.dat"));
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertEquals("new_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        startCache(second, cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "test_cache.dat"));
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertEquals("test_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));

        // The completed entry keeps its path, cached flag and status; the queued one keeps its
        // state and progress but is not cached.
        assertTrue(second.isCached(done));
        assertEquals("/sdcard/tone.mp3", second.getPath(done));
        assertEquals(CacheItemState.DOWNLOADED, second.getStatus(done));
        assertFalse(second.isCached(queued));
        assertEquals(CacheItemState.QUEUED, second.getStatus(queued));
        assertEquals(1500, second.getItem(queued).progress);
    }

    @Test
    public void setRingtoneMakesATrackTheDefaultSoundOfEachTypeButRefusesALiveStream() throws Exception {
        AudioItem asset = new AudioItem(AudioItem.TrackType.ASSET, "chime.mp3", "Chime", null);
        byte[] chime = Files.readAllBytes(Paths.get("src/main/assets/chime.mp3"));
        // The ringtone and alarm cases use the bundled asset, and the notification case uses a
        // remote file from the server.
        Object[][] cases = { // type, item, its bytes, IS_RINGTONE,IS_NOTIFICATION,IS_ALARM
                {RingtoneManager.TYPE_RINGTONE, asset, chime, "1,0,0"},
                {RingtoneManager.TYPE_NOTIFICATION, new AudioItem(AudioItem.TrackType.REMOTE, SERVER + "/audio/bell.mp3",
                        "Bell", null), Files.readAllBytes(Paths.get("stubs/server/audio/bell.mp3")), "0,1,0"},
                {RingtoneManager.TYPE_ALARM, asset, chime, "0,0,1"}};
        ContentResolver resolver = app.getContentResolver();
        for (Object[] c : cases) {
            int type = (Integer) c[0];
            app.startService(ringtoneIntent((AudioItem) c[1], type));
            run(SetRingtoneService.class, next(SetRingtoneService.class));
            assertEquals(P + "SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());

            // Each case must leave a media row as the default sound for its type, holding a copy
            // of the track's bytes.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (Cursor row = resolver.query(sound, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                    MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // For example the ringtone case must read 1,0,0,0: only its own type's flag set
                // and IS_PENDING cleared.
                assertEquals(c[3] + ",0", row.getInt(0) + "," + row.getInt(1) + "," + row.getInt(2) + "," + row.getInt(3));
                assertTrue(row.getString(4).startsWith(Environment.getExternalStorageDirectory().getPath()));
                assertArrayEquals((byte[]) c[2], Files.readAllBytes(Paths.get(row.getString(4))));
            }
        }

        // Kept so the test can show that the refused live stream leaves the current ringtone
        // unchanged.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        app.startService(ringtoneIntent(new AudioItem(AudioItem.TrackType.LIVE, SERVER + "/live", "Live", null),
                RingtoneManager.TYPE_RINGTONE));
        run(SetRingtoneService.class, next(SetRingtoneService.class));
        assertEquals(P + "SetRingtoneService.ERROR", lastBroadcast().getAction());
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Starts the cache service with intent, as a screen does, and hands it to the running service. */
    private void startCache(AudioCacheService cache, Intent intent) {
        // Sent through the application so it is recorded as started; next then takes it back for
        // the given instance.
        app.startService(intent);
        cache.onStartCommand(next(AudioCacheService.class), 0, ++startId);
    }

    private Intent cacheIntent(String action, String uri) {
        // For the save and load actions the uri is null, and FROM_URI is still put, with no value.
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private Intent ringtoneIntent(AudioItem item, int type) {
        // The folder extra is put explicitly as null.
        return new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", (String) null)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
    }

    /** The next started service intent, which must be for service, as the service receives it. */
    private Intent next(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // A round trip through a Parcel gives the job its extras, such as the AudioItem, as they
        // are delivered on a device.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Set so the app's own parcelable types can be read out of the extras.
        delivered.setExtrasClassLoader(getClass().getClassLoader());
        return delivered;
    }

    /** Runs one intent on an IntentService, then delivers the broadcasts it sent. */
    private static <T extends IntentService> void run(Class<T> service, Intent intent) {
        // Builds the job with the intent, runs onHandleIntent on this thread and destroys it, then
        // idles the main looper so its broadcasts reach receivers.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper each round so posted work and
        // broadcasts go ahead; on timeout it fails with timed out.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> broadcasts(String action) {
        // Every broadcast the application has sent so far with the prefixed action, in send order;
        // the list is not cleared between calls.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = broadcasts(action);
        // Throws IndexOutOfBoundsException if no broadcast with that action was sent.
        return found.get(found.size() - 1);
    }

    private Intent lastBroadcast() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.get(all.size() - 1);
    }

    private List<String> statusChanges() {
        // The STATUS extra of each status-change broadcast, in order, for example QUEUED,
        // DOWNLOADING, DOWNLOADED.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts("AudioCache.broadcast.STATUS_CHANGE")) {
            states.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return states;
    }
}
