/*
 * Opens an HTTP connection to the first URL passed to execute, accepts only a 200 response, and
 * decodes the body into a Bitmap, logging the URL whenever it gives up.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes one image off the main thread. The result is null on any failure.
 */
public class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * The same limit applies to connecting and to each read, so a stalled server is abandoned
     * after 15 seconds per phase.
     */
    private static final int TIMEOUT_MS = 15000;

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // Any other status, such as 204 or 304, gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error("Image download failed with code " + connection.getResponseCode() + ": " + urls[0]);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream itself returns null for bytes that are not an image, so such a body
                // also yields null, but without a log line.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.error("Image download failed: " + urls[0] + " " + e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
