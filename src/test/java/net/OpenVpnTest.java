/*
 * Runs OpenVPN connections end to end under Robolectric against servers started on this machine by
 * Host.startServers. Each test goes through launchWithConfig: it presses load server, accepts the
 * new-config dialog, waits until the start button shows and one profile is listed, and saves an
 * account. Host.waitFor then repeats Host.pump, which runs the main looper, delivers started and
 * stopped services and accepts the VPN permission request, until a condition holds or its time
 * runs out. tearDown stops the config server after each test.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vpn.render.R;

import app.ConfigTest;
import host.Host;
import michael.code.dev.sshsslopenvpn.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import servers.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OpenVpnTest {

    @After
    public void tearDown() {
        ConfigServer.stop();
    }

    /**
     * Kept so a test can shut down the first activity before launching a second one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The servers are started before the install, so they are ready before any activity is
        // built.
        Host.startServers();
        Host.install(RuntimeEnvironment.getApplication());
    }

    /** Launches the app, loads the config (its first network is the OpenVPN one) and saves an account. */
    private MainActivity launchWithConfig(Intent launch) throws Exception {
        // The launch intent is passed through, so a test can add extras to it.
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        MainActivity main = controller.setup().get();
        main.findViewById(R.id.load_server).performClick();
        // Waits up to 20 seconds for the dialog that offers the new config file, then accepts it.
        assertTrue(Host.waitFor(main, () -> ConfigTest.dialogTitled("พบไฟล์เวอร์ชั่นใหม่") != null, 20000));
        ConfigTest.dialogTitled("พบไฟล์เวอร์ชั่นใหม่").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The config has loaded when the start button is visible and exactly one profile is
        // listed.
        assertTrue(Host.waitFor(main, () -> main.findViewById(R.id.starts).getVisibility() == View.VISIBLE
                && main.profile_list().size() == 1, 20000));
        main.accountmike(null);
        Dialog account = ShadowDialog.getLatestDialog();
        ((EditText) account.findViewById(R.id.username)).setText("user1");
        ((EditText) account.findViewById(R.id.password)).setText("pass1");
        account.findViewById(R.id.saveaccount).performClick();
        // One pump lets the saved account settle before a test continues.
        Host.pump(main);
        return main;
    }


    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startsConnectsWithConfigProfileAndStops() throws Exception {
        MainActivity main = launchWithConfig(new Intent(Intent.ACTION_MAIN));
        // The single profile's name comes from the loaded config.
        assertEquals("localhost", main.profile_list().get(0).get_name());

        main.findViewById(R.id.starts).performClick();
        assertTrue(Host.waitFor(main, () -> text(main, R.id.statuss).equals("Connected"), 20000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.stops).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.starts).getVisibility());

        // Bytes received show real traffic. A change in the duration text within five seconds then
        // shows the stats keep updating.
        assertTrue(Host.waitFor(main, () -> main.get_connection_stats().bytes_in > 0, 10000));
        String duration = text(main, R.id.durations);
        assertTrue(Host.waitFor(main, () -> !text(main, R.id.durations).equals(duration), 5000));
        assertNotEquals("", text(main, R.id.bytes_in));

        main.findViewById(R.id.stops).performClick();
        assertTrue(Host.waitFor(main, () -> text(main, R.id.statuss).equals("Disconnected"), 20000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.starts).getVisibility());
        // After stop the activity reports no active connection.
        assertTrue(!main.is_active());
    }

    @Test
    public void autostartWithTheProfileNameConnectsIt() throws Exception {
        launchWithConfig(new Intent(Intent.ACTION_MAIN));
        // The first activity is destroyed, so the second launch with the autostart extra begins
        // from a cold start.
        controller.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", "localhost")).setup().get();
        assertTrue(Host.waitFor(main, () -> text(main, R.id.statuss).equals("Connected"), 20000));
        main.findViewById(R.id.stops).performClick();
        assertTrue(Host.waitFor(main, () -> !main.is_active(), 20000));
    }

    @Test
    public void autostartWithUnknownProfileSaysNotFound() throws Exception {
        launchWithConfig(new Intent(Intent.ACTION_MAIN));
        // The name matches no profile. The first activity is left running here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", "nowhere.example")).setup().get();
        // One pump runs the autostart lookup and shows its dialog.
        Host.pump(main);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is the profile_not_found string and its message is the name that was
        // asked for.
        assertEquals(main.getString(R.string.profile_not_found),
                String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle()));
        assertEquals("nowhere.example", String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()));
        // No connection was started for the unknown name.
        assertTrue(!main.is_active());
    }
}
