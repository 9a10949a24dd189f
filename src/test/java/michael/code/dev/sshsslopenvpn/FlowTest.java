/*
 * Walks the flows a user meets on first start and in MainActivity under Robolectric: consent,
 * account dialog, menu, deleting a tweak, ads, the stats timer, the proxy screen and in-app
 * updates. setUp gives each test a fresh install through Host.install. Most tests commit privacy
 * consent before building MainActivity so it stays on screen, while the first test leaves it out
 * to reach the Privacy screen. Each test acts through clicks, menu items and dialogs taken from
 * ShadowDialog, idles the main looper, and then checks stored preferences or config, started
 * intents, log lines or live threads.
 */
package michael.code.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.storage.ConfigStore;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.vpn.render.R;
import host.Host;
import michael.code.dev.sshsslopenvpn.ui.ProxySettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** First start, account, menu, tweak menu, ads and in-app update, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    @Before
    public void setUp() throws Exception {
        // Host keeps process-wide state such as its service map, so each test installs again from
        // scratch.
        Host.install(RuntimeEnvironment.getApplication());
    }

    /**
     * The activity reads consent while it is created, so the commit must come before setup.
     */
    private static MainActivity consented() {
        MainApplication.getDefaultPrefs().edit().putBoolean("privacy", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartAcceptStoresConsentOpensMainAndAsksBatteryExemption() {
        // With no consent stored, creating MainActivity starts Privacy.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toPrivacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Privacy.class.getName(), toPrivacy.getComponent().getClassName());
        // Privacy is built with the exact intent MainActivity started.
        Privacy privacy = Robolectric.buildActivity(Privacy.class, toPrivacy).setup().get();
        privacy.findViewById(R.id.active).performClick();
        assertTrue(MainApplication.getDefaultPrefs().getBoolean("privacy", false));
        // Started activities come out in the order they were started: the battery-optimization
        // request first, then MainActivity.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(privacy).getNextStartedActivity().getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        // Back on Privacy goes to the home screen rather than to the app.
        privacy.onBackPressed();
        assertTrue(shadowOf(privacy).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void accountDialogSavesPinAndPassword() {
        MainActivity main = consented();
        // The handler is called directly with a null view, as the test has no button to press.
        main.accountmike(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("user1");
        ((EditText) dialog.findViewById(R.id.password)).setText("pass1");
        // Saving writes the two fields into the data preferences under UserPin and Password.
        dialog.findViewById(R.id.saveaccount).performClick();
        assertEquals("user1", MainApplication.getDataPrefs().getString("UserPin", ""));
        assertEquals("pass1", MainApplication.getDataPrefs().getString("Password", ""));
    }

    @Test
    public void menuPrivacyItemOpensPrivacyScreenWhenTheFormAnswersAnError() {
        MainActivity main = consented();
        shadowOf(main).clickMenuItem(R.id.menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy).performClick();
        // Idling lets the work posted by the privacy entry run before the started activity is
        // read.
        idle();
        assertEquals(Privacy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingACustomTweakRemovesItFromTheStoredNetworks() throws Exception {
        // Servers and Networks from the config file are stored under "Server" and "Network" before
        // the activity starts, so it lists them when it is created.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), "UTF-8"));
        new ConfigStore(RuntimeEnvironment.getApplication(), "Server").save(config.getJSONArray("Servers").toString());
        new ConfigStore(RuntimeEnvironment.getApplication(), "Network").save(config.getJSONArray("Networks").toString());
        MainActivity main = consented();
        ((Spinner) main.findViewById(R.id.networkSpins)).setSelection(1);
        idle();
        assertEquals("Custom Payload", MainApplication.getDataPrefs().getString("Info", ""));
        // The menu item's id is the string resource the context menu matches on.
        main.onContextItemSelected(new RoboMenuItem(R.string.delete_tweaks));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        JSONArray left = new JSONArray(new ConfigStore(main, "Network").read());
        // Exactly one network is removed: a file with N networks leaves N − 1 in the store.
        assertEquals(config.getJSONArray("Networks").length() - 1, left.length());
    }

    @Test
    public void bannerInterstitialAndAppOpenAdsRunThroughTheStandIns() {
        // The controller is kept so the test can drive pause, stop, restart and resume itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainApplication.getDefaultPrefs().edit().putBoolean("privacy", true).commit();
        MainActivity main = controller.setup().get();
        idle();
        FrameLayout container = main.findViewById(R.id.adView);
        // One banner view is inside the container. Its minimum height is set by a posted task: 50
        // dp times the display density, so 50 px at density 1.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0).getMinimumHeight() > 0);
        // the app goes to the background and comes back, twice: the first return loads the ad, the second shows it
        for (int i = 0; i < 2; i++) {
            controller.pause().stop();
            // A second of looper time passes while the app is in the background.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            controller.restart().resume();
            idle();
        }
        // The app-open and interstitial ads are checked only through their log lines.
        assertTrue(ShadowLog.getLogsForTag("AppOpenAdManager").stream()
                .anyMatch(l -> l.msg.equals("onAdShowedFullScreenContent.")));
        assertTrue(ShadowLog.getLogsForTag("mInterstitialAd").stream().anyMatch(l -> l.msg.contains("onAdLoaded")));
    }

    @Test
    public void statsTimerStopsWhenTheScreenPauses() throws Exception {
        // A snapshot of live threads, so only threads started during this test are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainApplication.getDefaultPrefs().edit().putBoolean("privacy", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 3; i++) {
            // Each resume may start a java.util.Timer, whose thread is named "Timer-" plus a
            // number by default.
            controller.pause().resume();
        }
        controller.pause();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                // Each new timer thread gets five seconds to end after the final pause, and must
                // no longer be alive.
                t.join(5000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }

    @Test
    public void wifiProxyScreenShowsThisDevicesAddressAndSocksPort() {
        // screenText collects the texts of the visible views in order.
        String shown = Host.screenText(Robolectric.buildActivity(ProxySettings.class).setup().get()
                .getWindow().getDecorView());
        // The text must hold port 1080 and a dotted four-part address; (?s) lets the dots in the
        // pattern match across lines.
        assertTrue(shown, shown.contains("1080") && shown.matches("(?s).*\\d+\\.\\d+\\.\\d+\\.\\d+.*"));
    }

    @Test
    public void offeredUpdateStartsTheFlexibleFlow() {
        // offerUpdate sets static state, so the finally block turns it off again for later tests.
        AppUpdateManager.offerUpdate(true);
        try {
            MainActivity main = consented();
            idle();
            // The update flow is started for a result with request code 530.
            assertEquals(530, shadowOf(main).getNextStartedActivityForResult().requestCode);
        } finally {
            AppUpdateManager.offerUpdate(false);
        }
    }
}
