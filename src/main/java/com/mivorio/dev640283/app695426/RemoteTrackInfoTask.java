/*
 * Fetches and parses a stream server's status line. doInBackground resolves the status page
 * against the stream URL, reads it with readStatusPage and returns either a TrackMetadata or an
 * Integer error code. onPostExecute tells the two apart and calls the listener. The URL is kept in
 * a field so the error report can name it.
 */
package com.mivorio.dev640283.app695426;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast-style server: the /7.html page on the stream's
 * host holds "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    /** The status page was read but is not a status line. */
    static final int ERROR_BAD_STATUS_PAGE = -1;
    /** The status page could not be read. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * onResult always follows; after an error it receives TrackMetadata.empty(). onError names the
     * stream URL whose status page failed.
     */
    public interface ExpandListener {
        void onResult(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final ExpandListener listener;
    private String url;

    public RemoteTrackInfoTask(ExpandListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readStatusPage(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            return ERROR_NO_STATUS_PAGE;
        }
        // Tags are stripped first, then the limit of 7 keeps commas inside the song title:
        // "3,1,10,100,5,128,Artist - Song, Live" yields fields[6] = "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ERROR_BAD_STATUS_PAGE;
        }
        try {
            // If any of the six numbers fails to parse, the whole page counts as bad.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return ERROR_BAD_STATUS_PAGE;
        }
    }

    private static String readStatusPage(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // A non-200 answer is turned into an IOException, so doInBackground reports it as
            // ERROR_NO_STATUS_PAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The bytes are collected first and decoded once, so a multi-byte character split
            // across buffer reads stays whole.
            return body.toString("UTF-8");
        } finally {
            // Runs after success and after every exception, including the timeouts of the
            // 15-second limits above.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackMetadata) {
            listener.onResult((TrackMetadata) result);
        } else {
            // Here the result is an Integer, one of the two error codes.
            listener.onError(url, (Integer) result);
            listener.onResult(TrackMetadata.empty());
        }
    }
}
