/*
 * Robolectric tests that drive MainActivity against local stub servers, which Host starts before
 * each test, and check what the app stores, shows and posts after loading its config. A test can
 * reshape the stub's config through ConfigServer.config() before launching the activity. The
 * activity's background work is awaited through Host.waitFor, with a condition and a limit, and
 * through Host.pump. The helpers find shown dialogs by their title text, started activities by
 * class, and the latest toast.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.file.ResponseCipher;
import app.storage.ConfigStore;
import host.Host;
import michael.code.dev.sshsslopenvpn.MainActivity;
import michael.code.dev.sshsslopenvpn.MainApplication;
import michael.code.dev.sshsslopenvpn.Privacy;

import com.vpn.render.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.ConfigServer;

/**
 * Loading the config (J1 consent, J2) and the server status list (J13) against the replacement
 * servers, through MainActivity and UpdateCheckCallback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConfigTest {
    /**
     * Limit given to Host.waitFor for each asynchronous step.
     */
    private static final long WAIT = 15000;

    @Before
    public void setUp() throws Exception {
        Host.startServers(); // also reloads the config server's data from stubs/data/config.json
        Host.install(RuntimeEnvironment.getApplication());
    }

    private static MainActivity launchConsented() {
        // commit writes the consent synchronously before the activity is built. The launch
        // therefore skips the Privacy screen that consentThenLoadStoresServersAndNetworks meets
        // without it.
        MainApplication.getDefaultPrefs().edit().putBoolean("privacy", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The shown dialog whose update_dialog title reads title, or null. */
    public static AlertDialog dialogTitled(String title) {
        // getShownDialogs also keeps dismissed dialogs, hence the isShowing check; the first
        // showing AlertDialog whose title view matches is returned. SshTest reuses this helper.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.title);
            if (d.isShowing() && d instanceof AlertDialog && t != null && title.contentEquals(t.getText())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static Intent started(Activity from, Class<?> cls) {
        Intent intent;
        // Consumes queued start intents until one targets cls. Intents for other classes are
        // dropped, and an empty queue fails the test.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    private static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        // Returns an empty string instead of null, so the polling lambdas can call contains or
        // startsWith before any toast exists.
        return text == null ? "" : text;
    }

    @Test
    public void cipherReadsWhatTheServerEncrypts() throws Exception {
        // Round-trips a JSON text with non-ASCII characters through the server's encrypt and the
        // app's decrypt with the same key. It then checks that one extra character in the key
        // makes decryption fail.
        String key = ConfigServer.fingerprint(java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Host.signingCertificate())));
        String text = "{\"Notify\":{\"Title\":\"ประกาศ\"}}";
        assertEquals(text, ResponseCipher.decrypt(ConfigServer.encrypt(text, key), key));
        // The BadPaddingException handler does not catch the AssertionError, so a decrypt that
        // succeeds with the wrong key fails the test.
        try {
            ResponseCipher.decrypt(ConfigServer.encrypt(text, key), key + "0");
            throw new AssertionError("decrypted with a wrong key");
        } catch (javax.crypto.BadPaddingException expected) {
        }
    }

    @Test
    public void consentThenLoadStoresServersAndNetworks() throws Exception {
        // Without the privacy preference, the first launch starts Privacy. Clicking its active
        // view stores the consent and starts MainActivity again.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Privacy privacy = Robolectric.buildActivity(Privacy.class, started(first, Privacy.class)).setup().get();
        privacy.findViewById(R.id.active).performClick();
        assertTrue(MainApplication.getDefaultPrefs().getBoolean("privacy", false));
        Intent next = started(privacy, MainActivity.class);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(Host.waitFor(main, () -> dialogTitled("พบไฟล์เวอร์ชั่นใหม่") != null, WAIT));
        // Declining the update dialog must leave no Server record.
        dialogTitled("พบไฟล์เวอร์ชั่นใหม่").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pump(main);
        assertFalse(new ConfigStore(main, "Server").exists("1"));

        main.findViewById(R.id.load_server).performClick();
        // The load button shows a progress dialog, which must be gone by the time the update
        // dialog appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(Host.waitFor(main, () -> dialogTitled("พบไฟล์เวอร์ชั่นใหม่") != null, WAIT));
        assertFalse(progress.isShowing());
        dialogTitled("พบไฟล์เวอร์ชั่นใหม่").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump(main);

        // Accepting stores two servers and five networks. The server spinner has one row more than
        // there are servers, the leading automatic choice that SelectionTest maps to position 0.
        assertEquals(2, new JSONArray(new ConfigStore(main, "Server").read()).length());
        assertEquals(5, new JSONArray(new ConfigStore(main, "Network").read()).length());
        assertEquals(3, ((Spinner) main.findViewById(R.id.serverSpins)).getAdapter().getCount());
        assertEquals(5, ((Spinner) main.findViewById(R.id.networkSpins)).getAdapter().getCount());
        assertEquals("Config Version: 3", ((TextView) main.findViewById(R.id.configVersions)).getText().toString());
        // The config also sets the banner preference, and its Notify title becomes the title of
        // the first posted notification.
        assertEquals("ca-app-pub-3940256099942544/6300978111", MainApplication.getDataPrefs().getString("Banner", ""));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("ประกาศ", note.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void updateOnlineShowsReleaseNotesAndRefreshesOnline() throws Exception {
        // With UpdateOnline set, the dialog shows ReleaseNotes. Accepting it refreshes the Online
        // record, as the changed Online 99 text shows, while the Server record stays absent.
        ConfigServer.config().put("UpdateOnline", true);
        ConfigServer.config().getJSONObject("Online").getJSONObject("Thailand 1")
                .put("text", "<font color=#49C53C>Online 99/100</font>");
        MainActivity main = launchConsented();
        assertTrue(Host.waitFor(main, () -> dialogTitled("เวอร์ชั่นล่าสุดอยู่แล้ว") != null, WAIT));
        AlertDialog notes = dialogTitled("เวอร์ชั่นล่าสุดอยู่แล้ว");
        assertEquals(ConfigServer.config().getString("ReleaseNotes"),
                ((TextView) notes.findViewById(R.id.message)).getText().toString());
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump(main);
        assertFalse(notes.isShowing());
        assertTrue(new ConfigStore(main, "Online").read().contains("Online 99"));
        assertFalse(new ConfigStore(main, "Server").exists("1"));
    }

    @Test
    public void missingNotifyStopsTheLoad() throws Exception {
        // Without Notify the load stops with a toast naming the key, and neither an update dialog
        // nor a Server record appears.
        ConfigServer.config().remove("Notify");
        MainActivity main = launchConsented();
        assertTrue(Host.waitFor(main, () -> toast().contains("Notify"), WAIT));
        assertTrue(dialogTitled("พบไฟล์เวอร์ชั่นใหม่") == null);
        assertFalse(new ConfigStore(main, "Server").exists("1"));
    }

    @Test
    public void serverDownShowsError() throws Exception {
        // With the config server stopped, the toast starts with error: and the latest dialog, the
        // progress one, is no longer showing.
        ConfigServer.stop();
        MainActivity main = launchConsented();
        assertTrue(Host.waitFor(main, () -> toast().startsWith("error: "), WAIT));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showstatListsServers() throws Exception {
        MainActivity main = launchConsented();
        // showstat is called with a null view. The lambda scans the dialogs until a showing
        // AlertDialog with a list view appears, and keeps it in a one-element array because a
        // lambda cannot assign a local.
        main.showstat(null);
        AlertDialog[] status = new AlertDialog[1];
        assertTrue(Host.waitFor(main, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) {
                    status[0] = (AlertDialog) d;
                }
            }
            return status[0] != null;
        }, WAIT));
        assertNotNull(status[0].getButton(DialogInterface.BUTTON_POSITIVE));
        // Two rows, one per stub server, each formatted as name | Status - Online.
        assertEquals(2, status[0].getListView().getAdapter().getCount());
        assertEquals("Thailand 1 | Status - Online", status[0].getListView().getAdapter().getItem(0));
        assertEquals("Singapore 1 | Status - Online", status[0].getListView().getAdapter().getItem(1));
    }
}
