package app.timer;

/**
 * Converts quota hours to milliseconds and gives the time left until a saved end time.
 */
public class TimeCalculator {

    public static long toMillis(long hours) {
        return hours * 60 * 60 * 1000;
    }

    /**
     * The time left until endTime, never below 0: an end in the past leaves no time.
     */
    public static long dailyLimit(long endTime) {
        return Math.max(0, endTime - System.currentTimeMillis());
    }
}
