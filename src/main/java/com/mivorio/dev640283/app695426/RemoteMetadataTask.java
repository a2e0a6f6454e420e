/*
 * Reads a remote file's tags in the background with MediaMetadataRetriever and passes a TrackInfo
 * to the listener from onPostExecute, or null when the source cannot be read.
 */
package com.mivorio.dev640283.app695426;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file; the listener gets null when they cannot be read.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map; a RuntimeException from setDataSource or from reading
            // the tags becomes a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs in every case, after the TrackInfo has been built from the retriever.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
