/*
 * Tests the usage timer under Robolectric on SDK 35, mostly by driving UsageTimer against a bare
 * Activity and reading the stored end time back through a new TimeSettings. Wall-clock time moves
 * during each call, so an expected end is checked against a window built from clock readings taken
 * before and after the calls. The last three tests start MainActivity with privacy consent stored,
 * press its add-time button or set connection flags, and idle the main looper so posted work runs
 * before the text, toast, notification or started service is checked.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vpn.render.R;

import java.util.concurrent.TimeUnit;

import michael.code.dev.sshsslopenvpn.MainActivity;
import michael.code.dev.sshsslopenvpn.MainApplication;
import michael.code.dev.sshsslopenvpn.service.SSHCoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.timer.TimeSettings;
import app.timer.UsageTimer;

/**
 * The usage timer: added hours stop at the quota, an expired end restarts from now, the time left
 * survives a restart, each rewarded ad adds time, time above the quota is cut to it, and no time
 * left ends the connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TimerTest {
    /**
     * One hour in milliseconds; the L suffix makes the whole product long arithmetic.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * A new bare host is built for each test in setUp; the timer only needs it as a context and
     * for views.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The second argument is a no-op lambda, so a test of this timer sees only the stored end time
     * and the text it shows.
     */
    private UsageTimer newTimer(Activity host) {
        return new UsageTimer(host, () -> { });
    }

    /**
     * Inclusive on both sides; the message carries all three values, so a failure shows how far
     * the end landed from the window.
     */
    private static void assertEndWithin(long end, long from, long to) {
        assertTrue("end " + end + " not in [" + from + ", " + to + "]", end >= from && end <= to);
    }

    @Test
    public void addedHoursStopAtTheQuota() {
        UsageTimer timer = newTimer(activity);
        // A 24-hour quota caps the time left, whatever is added.
        timer.setQuotaHours(24);
        TextView view = new TextView(activity);

        long before = System.currentTimeMillis();
        // Three adds ask for 36 hours in all. The expected end is only 24 hours after "before", so
        // everything above the quota is dropped: the first two adds fill it and the third adds
        // nothing.
        timer.addHours(12, view);
        timer.addHours(12, view);
        timer.addHours(12, view);
        long after = System.currentTimeMillis();

        assertEndWithin(new TimeSettings(activity).getEndTime(), before + 24 * HOUR, after + 24 * HOUR);
    }

    @Test
    public void expiredEndRestartsFromNow() {
        long before = System.currentTimeMillis();
        // The stored end is ten minutes in the past before the timer is built.
        new TimeSettings(activity).setEndTime(before - 10 * 60 * 1000L);
        UsageTimer timer = newTimer(activity);
        timer.setQuotaHours(24);

        // If the old end were extended, the result would be 50 minutes from now. The window of now
        // plus one hour shows the hour counts from the present instead.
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
        // Only what TimeSettings stored outlives the first activity; the new activity and timer
        // start from that alone.
        activity.finish();

        Activity restarted = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(restarted);
        newTimer(restarted).startCountdown(view);
        // Idling lets the countdown's first posted update write its text.
        shadowOf(Looper.getMainLooper()).idle();

        String shown = view.getText().toString();
        // Days are zero, and the rest is 2:00:00 or 1:59:5x, because a few seconds may pass
        // between saving the end and showing it.
        assertTrue("shown " + shown, shown.matches("0วัน:0(1:59:5\\d|2:00:00)"));
        // Starting the countdown reads the end time but leaves the stored value as it was.
        assertEquals(savedEnd, new TimeSettings(restarted).getEndTime());
    }

    @Test
    public void watchingTwoRewardedAdsAddsTheirHoursAndRunsTheCountdown() {
        // A 30-hour quota leaves room for two 12-hour adds, 24 hours in all.
        new TimeSettings(activity).setQuota(30);
        MainActivity main = consentedMain();
        long before = System.currentTimeMillis();
        main.findViewById(R.id.add_timer).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("เพิ่มเวลา 12 ชั่วโมง", ShadowToast.getTextOfLatestToast());
        // Zero days and an hour figure starting with 1, as 11 or 12 does after a 12-hour add.
        assertTrue(((TextView) main.findViewById(R.id.tv_timer)).getText().toString().startsWith("0วัน:1"));

        // the shown ad is gone: the next press loads a new one and shows it
        ShadowToast.reset();
        main.findViewById(R.id.add_timer).performClick();
        // Read before idling: while the new ad loads, the button shows a waiting label.
        assertEquals("รอสักครู่...", ((TextView) main.findViewById(R.id.add_timer)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("เพิ่มเวลา 12 ชั่วโมง", ShadowToast.getTextOfLatestToast());
        // Two 12-hour adds put the end 24 hours past the first press.
        assertEndWithin(new TimeSettings(main).getEndTime(), before + 24 * HOUR, System.currentTimeMillis() + 24 * HOUR);
    }

    @Test
    public void noTimeLeftWhenConnectedPostsTimeUpAndDisconnects() {
        MainActivity main = consentedMain();
        // No time was added in this test. VPNTunMod is stored as 1 before refreshAds runs.
        MainApplication.getDataPrefs().edit().putInt("VPNTunMod", 1).commit();
        MainActivity.refreshAds();
        // Two seconds of looper time let delayed work posted after refreshAds run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("หมดเวลาใช้งาน", shadowOf(nm).getNotification(4130).extras.getString(Notification.EXTRA_TITLE));
        Intent stop;
        // Started services are drained in order until one targets SSHCoreService or none is left.
        do {
            stop = shadowOf(main.getApplication()).getNextStartedService();
        } while (stop != null && !SSHCoreService.class.getName().equals(stop.getComponent().getClassName()));
        // The disconnect reaches the service as a start intent whose action is "STOP".
        assertEquals("STOP", stop.getAction());
    }

    @Test
    public void timeAboveTheQuotaIsCutToItAndStillEndsTheOpenConnection() {
        TimeSettings settings = new TimeSettings(activity);
        long before = System.currentTimeMillis();
        // The stored end is 24 hours ahead but the quota is 12, so time left is above the quota
        // when the screen opens.
        settings.setEndTime(before + 24 * HOUR);
        settings.setQuota(12);
        // These static flags outlive the test in the shared class loader, so the finally block
        // sets them back.
        SSHCoreService.connected = SSHCoreService.tunnelEstablished = true;
        try {
            MainActivity main = consentedMain();
            // The shown time starts at 11:59, which shows the 24 hours left were cut to 12.
            assertTrue(((TextView) main.findViewById(R.id.tv_timer)).getText().toString().startsWith("0วัน:11:59:"));
            // The stored end itself is rewritten to 12 hours from now, not only the shown text.
            assertEndWithin(settings.getEndTime(), before + 12 * HOUR, System.currentTimeMillis() + 12 * HOUR);
            // One minute more than the 12 hours left, so the countdown reaches zero while the
            // flags still say connected.
            shadowOf(Looper.getMainLooper()).idleFor(12 * 60 + 1, TimeUnit.MINUTES);
            NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals("หมดเวลาใช้งาน", shadowOf(nm).getNotification(4130).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            SSHCoreService.connected = SSHCoreService.tunnelEstablished = false;
        }
    }

    /**
     * Consent is committed before the activity is built. Without it MainActivity opens the Privacy
     * screen, as FlowTest's first test shows.
     */
    private static MainActivity consentedMain() {
        MainApplication.getDefaultPrefs().edit().putBoolean("privacy", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
