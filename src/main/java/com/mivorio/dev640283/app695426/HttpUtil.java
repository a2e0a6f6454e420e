package com.mivorio.dev640283.app695426;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for downloads.
 */
public final class HttpUtil {
    private HttpUtil() {
    }

    /**
     * Download progress. onProgress is called with the bytes read so far before each block is
     * written and returns true to stop the transfer; onBytesWritten follows each written block.
     */
    public interface ProgressCallback {
        boolean onProgress(long downloadedBytes);

        void onBytesWritten(long bytes);
    }

    /**
     * Connects to url (following redirects) and returns the connection with its response
     * headers read. acceptHeader and userAgent are sent when not null. A status other than 2xx (an
     * error, or a redirect it cannot follow) throws IOException, so such a page is never taken for
     * the file.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            String message = "HTTP " + status + " " + connection.getResponseMessage() + ": " + url;
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * True when the connection's content type (without parameters such as charset) is one of
     * types, compared without regard to case.
     */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        contentType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String type : types) {
            if (contentType.equals(type.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Writes the response body to file and closes the connection. A transfer stopped by the
     * callback or broken by an IOException leaves no partial file behind.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                downloaded += n;
                if (callback.onProgress(downloaded)) break;
                out.write(buffer, 0, n);
                callback.onBytesWritten(n);
            }
            complete = n == -1;
        } finally {
            connection.disconnect();
            if (!complete) file.delete();
        }
    }
}
