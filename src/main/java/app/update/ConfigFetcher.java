/*
 * Sends one HTTPS POST per instance, run as soon as the constructor is called. A background thread
 * builds the URL, posts the JSON and reads the whole body, then passes the text or an error
 * message to the callback through runOnUiThread. Each instance calls exactly one callback method,
 * once.
 */
package app.update;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import app.file.FileUrlBuilder;

/**
 * Posts the request JSON to the config server off the main thread and hands the response text,
 * or the error message, to the callback on the main thread.
 */
public class ConfigFetcher {

    public interface FetchCallback {
        void onSuccess(String result);

        void onError(String error);
    }

    /**
     * Construction starts the request; there is no separate call to make and no way to cancel it.
     */
    public ConfigFetcher(Activity activity, FetchCallback callback, String requestJson) {
        new Thread(() -> {
            try {
                String result = post(new FileUrlBuilder().url, requestJson);
                activity.runOnUiThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                // Some exceptions carry no message, so their toString is used to keep the error
                // text non-null.
                String error = e.getMessage() != null ? e.getMessage() : e.toString();
                activity.runOnUiThread(() -> callback.onError(error));
            }
        }).start();
    }

    private static String post(String url, String body) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // Connect and read each wait at most 15 s before throwing.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream finishes the request body before the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status except 200 becomes an error such as "HTTP 404", and the body is not read.
            if (code != HttpsURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
                // The body is decoded only after it is fully read, so multibyte UTF-8 characters
                // split across chunks decode correctly.
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every failure path.
            conn.disconnect();
        }
    }
}
