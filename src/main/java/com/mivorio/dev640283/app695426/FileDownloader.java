/*
 * Downloads one URL per queued intent to a file on IntentService's worker thread and reports each
 * stage as a broadcast carrying the source URI. onHandleIntent reads the request extras and hands
 * them to download. It then sends CANCELLED, DOWNLOADED or nothing, depending on the cancel flag
 * and the result. download itself sends DOWNLOADING before the transfer and ERROR on an I/O
 * failure, while ProgressReporter turns HttpUtil callbacks into PROGRESS broadcasts. Cancellation
 * arrives on the main thread through onStartCommand or onDestroy, which set the volatile flags
 * that the worker thread and ProgressReporter read.
 */
package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by the worker thread when a request starts and read on the main thread by
     * onStartCommand to match a CANCEL target, hence volatile.
     */
    private volatile String sourceUri;
    /**
     * Set from the main thread by a matching cancel or by onDestroy; onHandleIntent checks it
     * after download returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced with a new reporter for each download, so a cancel reaches only the transfer that
     * is currently running.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, or the existing file when overwriting is off. It returns null when
     * either path argument is null or an IOException occurred, and in the IOException case ERROR
     * has already been broadcast.
     */
    private File download(String fromUri,
                          String toPath,
                          String acceptHeader,
                          Collection<String> unacceptableMimeTypes,
                          boolean overwrite) {
        if ((fromUri == null) || (toPath == null)) return null;
        File file = new File(toPath);
        // A directory destination gets a name guessed from the URI, e.g. toPath /sdcard/Music with
        // a URI ending in song.mp3 gives /sdcard/Music/song.mp3.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // IllegalArgumentException is not an IOException, so it leaves download uncaught
                // and no ERROR broadcast is sent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // An existing file is returned untouched, with no network access and no DOWNLOADING
        // broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // no matter how many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String dest = file.getAbsolutePath();
            // Signal start of download
            Intent intent = new Intent();
            intent.setAction(FileDownloader.Broadcasts.DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(IntentExtras.FROM_URI, fromUri);
            intent.putExtra(IntentExtras.TO_PATH, dest);
            sendBroadcast(intent);

            // The reporter keeps this URI for its PROGRESS broadcasts; onStartCommand and
            // onDestroy set its cancelled flag.
            progressListener = new ProgressReporter(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = HttpUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type is in the rejected list is dropped.
                // FileNotFoundException is an IOException, so the catch below turns it into an
                // ERROR broadcast and a null result.
                if ((unacceptableMimeTypes != null) &&
                        HttpUtil.hasContentTypeIn(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // Passes the reporter so HttpUtil can hand it written byte counts and progress and
                // read the value onProgress returns.
                HttpUtil.writeToFile(connection, file, progressListener);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Runs on success, failure and uncaught exceptions alike, so the Wi-Fi lock is not
            // kept past the call.
            if ((wifiLock != null) && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.CANCELLED);
        intent.putExtra(IntentExtras.FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras.FROM_URI, fromUri);
        intent.putExtra(IntentExtras.ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stopping the service mid-transfer marks it cancelled, so the reporter returns true at
        // its next progress callback and onHandleIntent broadcasts CANCELLED.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent was handled in onStartCommand and has nothing to download.
        if (FileDownloader.Actions.CANCEL.equals(intent.getAction())) return;
        this.sourceUri = intent.getStringExtra(IntentExtras.FROM_URI);
        String toPath = intent.getStringExtra(IntentExtras.TO_PATH);
        String acceptHeader = intent.getStringExtra(IntentExtras.ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(IntentExtras.UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when OVERWRITE is absent; AUTOPLAY defaults to false and is
        // only echoed back in DOWNLOADED.
        boolean overwrite = intent.getBooleanExtra(IntentExtras.OVERWRITE, true);
        // A missing source or destination is reported as ERROR with a localized message, without
        // starting a download.
        if ((sourceUri == null) || (toPath == null)) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File destFile = download(sourceUri, toPath, acceptHeader, unacceptableTypes, overwrite);
        // A null result without a cancel means download already broadcast ERROR, so nothing more
        // is sent here.
        if (cancelled) {
            broadcastCancelled(sourceUri);
        } else if (destFile != null) {
            boolean autoplay = intent.getBooleanExtra(IntentExtras.AUTOPLAY, false);
            broadcastSuccess(sourceUri, destFile, autoplay);
        }
    }

    private void broadcastSuccess(String fromUri, File destFile, boolean autoplay) {
        // The broadcast reports the URI held in sourceUri rather than the argument, together with
        // the absolute destination path and the AUTOPLAY flag.
        fromUri = this.sourceUri;
        String toPath = destFile.getAbsolutePath();

        Intent intent = new Intent();
        intent.setAction(Broadcasts.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras.FROM_URI, fromUri);
        intent.putExtra(IntentExtras.TO_PATH, toPath);
        intent.putExtra(IntentExtras.AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, even while a download runs on the
        // worker thread, which lets a cancel take effect at once instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(FileDownloader.Actions.CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.IntentExtras.FROM_URI);
                // A CANCEL with no FROM_URI stops whatever is downloading. Otherwise FROM_URI must
                // equal the current non-empty source URI, so a CANCEL for another URI or with an
                // empty URI is ignored.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.sourceUri))) {
                    this.cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // CANCELLED is broadcast by onHandleIntent once the transfer has stopped.
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtil's callbacks to PROGRESS broadcasts and carries the cancel flag for one
     * download.
     */
    private final class ProgressReporter implements HttpUtil.ProgressCallback {
        private String sourceUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.sourceUri = fromUri;
        }
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Returns true once cancelled, without broadcasting. Otherwise it broadcasts the
            // downloaded count against the running written total and returns false.
            if (cancelled) return true;
            broadcastProgress(this.sourceUri,
                    downloadedBytes,
                    totalBytes);
            return false;
        }

        @Override
        public final void onBytesWritten(long bytes) {
            // Accumulates written bytes, e.g. three writes of 4096 bytes make totalBytes 12288,
            // which PROGRESS then reports as TOTAL_BYTES.
            totalBytes += bytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras.FROM_URI, fromUri);
        intent.putExtra(IntentExtras.PROGRESS_BYTES, progressBytes);
        intent.putExtra(IntentExtras.TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    static final class Actions {
        static final String CANCEL = "com.mivorio.dev640283.app695426.FileDownloader.action.CANCEL";
    }

    /**
     * Actions of the broadcasts sent here; each one carries CATEGORY_DEFAULT and FROM_URI.
     */
    static final class Broadcasts {
        static final String CANCELLED = "com.mivorio.dev640283.app695426.FileDownloader.broadcast.CANCELLED";
        static final String DOWNLOADED = "com.mivorio.dev640283.app695426.FileDownloader.broadcast.DOWNLOADED";
        static final String DOWNLOADING = "com.mivorio.dev640283.app695426.FileDownloader.broadcast.DOWNLOADING";
        static final String ERROR = "com.mivorio.dev640283.app695426.FileDownloader.broadcast.ERROR";
        static final String PROGRESS = "com.mivorio.dev640283.app695426.FileDownloader.broadcast.PROGRESS";
    }

    /**
     * Keys for the request extras and for the broadcast extras; PROGRESS_BYTES, TOTAL_BYTES and
     * ERROR_MESSAGE appear only on broadcasts.
     */
    static final class IntentExtras {
        static final String ACCEPT_HEADER = "com.mivorio.dev640283.app695426.extra.ACCEPT_HEADER";
        static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev640283.app695426.extra.UNACCEPTABLE_MIME_TYPES";
        static final String FROM_URI = "com.mivorio.dev640283.app695426.extra.FROM_URI";
        static final String TO_PATH = "com.mivorio.dev640283.app695426.extra.TO_PATH";

        static final String PROGRESS_BYTES = "com.mivorio.dev640283.app695426.extra.PROGRESS_BYTES";
        static final String TOTAL_BYTES = "com.mivorio.dev640283.app695426.extra.TOTAL_BYTES";
        static final String AUTOPLAY = "com.mivorio.dev640283.app695426.extra.AUTOPLAY";
        static final String OVERWRITE = "com.mivorio.dev640283.app695426.extra.OVERWRITE";

        static final String ERROR_MESSAGE = "com.mivorio.dev640283.app695426.extra.ERROR_MESSAGE";
    }
}
