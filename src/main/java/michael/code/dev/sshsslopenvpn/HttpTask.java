/*
 * AsyncTask GET for one URL. onPreExecute runs first on the main thread, doInBackground fetches,
 * and onPostExecute chooses success or failure from the result. A null result means failure, with
 * the reason kept in the error field.
 */
package michael.code.dev.sshsslopenvpn;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET off the main thread; the callback runs on the main thread.
 */
public class HttpTask extends AsyncTask<String, Void, String> {

    public interface HttpTaskCallback {
        void onStart();

        void onSuccess(String response);

        void onError(String error);
    }

    private final String url;
    private final HttpTaskCallback callback;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes writes in
     * doInBackground visible to onPostExecute.
     */
    private String error;

    public HttpTask(Context context, String url, HttpTaskCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Called on the main thread before the request starts.
     */
    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // getResponseCode sends the GET request and waits for the reply.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // A non-200 status returns null without reading the body.
                    error = "HTTP " + code;
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        buf.write(chunk, 0, n);
                    }
                    return buf.toString("UTF-8");
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Falls back to toString when the exception has no message.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // An empty body is still non-null, so it counts as success.
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onError(error);
        }
    }
}
