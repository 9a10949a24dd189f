package app.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connection log lines shown in the log view.
 */
public class AppLogger {

    private static final List<String> lines = new ArrayList<>();

    public static void add(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        Log.i("AppLogger", line);
    }

    public static List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }
}
