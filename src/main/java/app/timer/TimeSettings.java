package app.timer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The usage timer's saved values, kept in SharedPreferences across restarts: the end time of the
 * usage time, the quota (config App.bonusTime, hours) and the used hours (config App.limitTime).
 */
public class TimeSettings {
    private final SharedPreferences prefs;

    public TimeSettings(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("TimeSettings", Context.MODE_PRIVATE);
    }

    public static TimeSettings getInstance(Context context) {
        return new TimeSettings(context);
    }

    public long getSavedTime() {
        return getEndTime();
    }

    public long getEndTime() {
        return prefs.getLong("endTime", 0);
    }

    public void setEndTime(long endTime) {
        prefs.edit().putLong("endTime", endTime).apply();
    }

    public int getQuota() {
        return prefs.getInt("bonusTime", 0);
    }

    public void setQuota(int hours) {
        prefs.edit().putInt("bonusTime", hours).apply();
    }

    public void setUsed(int hours) {
        prefs.edit().putInt("limitTime", hours).apply();
    }

    public int getLimitTime() {
        return prefs.getInt("limitTime", 0);
    }

    public int getBonus() {
        return getQuota();
    }

    /**
     * The usage time left, in milliseconds.
     */
    public long getTime() {
        return TimeCalculator.dailyLimit(getEndTime());
    }
}
