/*
 * Process-wide singleton holding a main-screen flag and one shared TunnelStats.
 * TunnelStats.start() snapshots the clock and this uid's traffic counters, and the byte getters
 * report the growth since that snapshot. isRunning and getElapsedTime read the volatile flag
 * without a lock, so they can be polled from any thread while start() and stop() are synchronized.
 */
package app.core;

import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Holds the app-wide tunnel state: whether the main screen is active and the statistics of the
 * running SSH tunnel.
 */
public class ServiceLocator {

    /**
     * Created lazily by the synchronized getInstance, so racing first calls still share one
     * object.
     */
    private static ServiceLocator instance;
    private final TunnelStats stats = new TunnelStats();
    private boolean active = false;

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) instance = new ServiceLocator();
        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public TunnelStats getStats() {
        return stats;
    }

    /**
     * Duration and the bytes this app's uid moved since start(); byte counts are 0 where the
     * platform does not count them.
     */
    public static class TunnelStats {

        /**
         * Volatile so lock-free readers see start() and stop() at once.
         */
        private volatile boolean running = false;
        /**
         * Baselines set by start(); before any start they stay 0, so the byte getters measure from
         * zero.
         */
        private long startTime, rxStart, txStart;

        public synchronized void start() {
            startTime = SystemClock.elapsedRealtime();
            rxStart = TrafficStats.getUidRxBytes(Process.myUid());
            txStart = TrafficStats.getUidTxBytes(Process.myUid());
            running = true;
        }

        public synchronized void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Returns 0 after stop() rather than a frozen duration.
         */
        public long getElapsedTime() {
            return running ? SystemClock.elapsedRealtime() - startTime : 0;
        }

        /**
         * Example: 3,725,000 ms is 3725 s, which gives 01:02:05; hours do not wrap, so 360,000 s
         * prints 100:00:00.
         */
        public String formatDuration(long millis) {
            long seconds = millis / 1000;
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }

        public long getBytesIn() {
            return delta(TrafficStats.getUidRxBytes(Process.myUid()), rxStart);
        }

        public long getBytesOut() {
            return delta(TrafficStats.getUidTxBytes(Process.myUid()), txStart);
        }

        /**
         * A counter the platform cannot read comes back as UNSUPPORTED, which gives 0; max(0, …)
         * keeps a counter that dropped below its baseline from going negative.
         */
        private long delta(long now, long base) {
            if (now == TrafficStats.UNSUPPORTED || base == TrafficStats.UNSUPPORTED) return 0;
            return Math.max(0, now - base);
        }
    }
}
