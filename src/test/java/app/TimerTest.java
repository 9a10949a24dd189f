package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.timer.TimeSettings;
import app.timer.UsageTimer;

/**
 * The usage timer's rules, through UsageTimer: added hours stop at the quota, an expired end
 * restarts from now, and the time left survives a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TimerTest {
    private static final long HOUR = 60 * 60 * 1000L;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UsageTimer newTimer(Activity host) {
        return new UsageTimer(host, () -> { });
    }

    private static void assertEndWithin(long end, long from, long to) {
        assertTrue("end " + end + " not in [" + from + ", " + to + "]", end >= from && end <= to);
    }

    @Test
    public void addedHoursStopAtTheQuota() {
        UsageTimer timer = newTimer(activity);
        timer.setQuotaHours(24);
        TextView view = new TextView(activity);

        long before = System.currentTimeMillis();
        timer.addHours(12, view);
        timer.addHours(12, view);
        timer.addHours(12, view);
        long after = System.currentTimeMillis();

        assertEndWithin(new TimeSettings(activity).getEndTime(), before + 24 * HOUR, after + 24 * HOUR);
    }

    @Test
    public void expiredEndRestartsFromNow() {
        long before = System.currentTimeMillis();
        new TimeSettings(activity).setEndTime(before - 10 * 60 * 1000L);
        UsageTimer timer = newTimer(activity);
        timer.setQuotaHours(24);

        timer.addHours(1, new TextView(activity));
        long after = System.currentTimeMillis();

        assertEndWithin(new TimeSettings(activity).getEndTime(), before + HOUR, after + HOUR);
    }

    @Test
    public void timeLeftIsKeptAcrossARestart() {
        UsageTimer first = newTimer(activity);
        first.setQuotaHours(24);
        first.addHours(2, new TextView(activity));
        long savedEnd = new TimeSettings(activity).getEndTime();
        activity.finish();

        Activity restarted = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(restarted);
        newTimer(restarted).startCountdown(view);
        shadowOf(Looper.getMainLooper()).idle();

        String shown = view.getText().toString();
        assertTrue("shown " + shown, shown.matches("0วัน:0(1:59:5\\d|2:00:00)"));
        assertEquals(savedEnd, new TimeSettings(restarted).getEndTime());
    }
}
