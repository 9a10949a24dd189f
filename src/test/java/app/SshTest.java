/*
 * Robolectric end-to-end tests of the tunnel. Most tests launch MainActivity against Host's stub
 * servers, load the config, save an account, pick a network and press start, then wait on the
 * status text, the AppLogger lines and the local SOCKS port 1080. Helpers check only log lines
 * added after a recorded index, and they prove traffic by echoing a line through the SOCKS port.
 * The last test calls HttpProxy directly against a fake proxy on an ephemeral port.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.logging.AppLogger;
import com.vpn.render.R;
import host.Host;
import michael.code.dev.sshsslopenvpn.MainActivity;
import michael.code.dev.sshsslopenvpn.MainApplication;
import michael.code.dev.sshsslopenvpn.service.SSHCoreService;
import proxy.HttpProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SshTest {

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.install(RuntimeEnvironment.getApplication());
    }

    /** Launches the app, loads the config and saves the account (none when user is null). */
    private MainActivity launch(String user, String password) throws Exception {
        // The config is loaded and accepted, then the wait lasts until the start button shows and
        // all five networks are in the spinner.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main.findViewById(R.id.load_server).performClick();
        assertTrue(Host.waitFor(main, () -> ConfigTest.dialogTitled("พบไฟล์เวอร์ชั่นใหม่") != null, 20000));
        ConfigTest.dialogTitled("พบไฟล์เวอร์ชั่นใหม่").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(main, () -> main.findViewById(R.id.starts).getVisibility() == View.VISIBLE
                && ((Spinner) main.findViewById(R.id.networkSpins)).getCount() == 5, 20000));
        if (user != null) {
            // accountmike is called with a null view, and the latest dialog is taken as the
            // account form.
            main.accountmike(null);
            Dialog account = ShadowDialog.getLatestDialog();
            ((EditText) account.findViewById(R.id.username)).setText(user);
            ((EditText) account.findViewById(R.id.password)).setText(password);
            account.findViewById(R.id.saveaccount).performClick();
            Host.pump(main);
            // a new user has no usage time: the rewarded ad adds it
            main.findViewById(R.id.add_timer).performClick();
            // The negative button of the dialog opened by the timer button is pressed. The wait
            // ends once the timer text no longer ends in 00:00:00.
            Host.pump(main);
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(Host.waitFor(main, () -> !((TextView) main.findViewById(R.id.tv_timer)).getText().toString()
                    .endsWith("00:00:00"), 20000));
        }
        return main;
    }


    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.statuss)).getText().toString();
    }

    /**
     * Only lines from index from onward count, so text logged by earlier connections in the same
     * test cannot match.
     */
    private static boolean logged(int from, String text) {
        return AppLogger.getLines().subList(from, AppLogger.getLines().size()).stream()
                .anyMatch(l -> l.contains(text));
    }

    private static boolean portOpen(int port) {
        // A successful connect means something still listens on the port; the socket is closed at
        // once.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends a line through the SOCKS port 1080 to a local echo server and returns the echo. */
    private static String echoThroughSocks() throws Exception {
        // Port 0 picks a free port, and the echo server runs on another thread because accept
        // blocks. It returns the one byte it reads followed by cho and a newline, so sending e
        // through the tunnel reads back echo.
        try (ServerSocket echo = new ServerSocket(0)) {
            CompletableFuture.runAsync(() -> {
                try (Socket s = echo.accept()) {
                    s.getOutputStream().write(s.getInputStream().read());
                    s.getOutputStream().write("cho\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            });
            // The SOCKS proxy type makes the JDK socket do the SOCKS handshake with port 1080
            // before it reaches the echo port.
            try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)))) {
                s.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 10000);
                s.setSoTimeout(10000);
                s.getOutputStream().write('e');
                return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            }
        }
    }

    @Test
    public void eachSshNetworkConnectsCarriesSocksAndStops() throws Exception {
        MainActivity main = launch("user1", "pass1");
        Spinner networks = main.findViewById(R.id.networkSpins);
        // Spinner positions 1 to 4 store VPNMod 0 to 3, so each mode is covered once; position 0
        // is not exercised here.
        for (int position = 1; position <= 4; position++) {
            // Recorded before starting, so logged only looks at this pass.
            int from = AppLogger.getLines().size();
            networks.setSelection(position);
            Host.pump(main);
            assertEquals(position - 1, MainApplication.getDataPrefs().getInt("VPNMod", -1));

            main.findViewById(R.id.starts).performClick();
            assertTrue("network " + position + ": " + status(main),
                    Host.waitFor(main, () -> status(main).equals("Connected"), 30000));
            assertEquals(View.VISIBLE, main.findViewById(R.id.stops).getVisibility());
            assertFalse(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().isEmpty());
            assertTrue(logged(from, "Host Fingerprint: "));
            assertTrue(logged(from, "Connected"));
            assertEquals("echo", echoThroughSocks());

            main.findViewById(R.id.stops).performClick();
            assertTrue(Host.waitFor(main, () -> status(main).equals("Disconnected"), 20000));
            assertEquals(View.VISIBLE, main.findViewById(R.id.starts).getVisibility());
            // Waiting until 1080 is closed lets the next pass start with the SOCKS port free.
            assertTrue(Host.waitFor(main, () -> !portOpen(1080), 10000));
        }
    }

    @Test
    public void wrongPasswordLogsInvalidPinEndsDisconnectedAndReleasesTheWakeLock() throws Exception {
        // Network position 3 gives VPNMod 2, the mode the following tests also use.
        MainActivity main = launch("user1", "wrong");
        ((Spinner) main.findViewById(R.id.networkSpins)).setSelection(3);
        Host.pump(main);
        int from = AppLogger.getLines().size();

        main.findViewById(R.id.starts).performClick();
        assertTrue(Host.waitFor(main, () -> logged(from, "Cannot authenticate - invalid pin"), 30000));
        assertTrue(Host.waitFor(main, () -> status(main).equals("Disconnected"), 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.starts).getVisibility());
        // The latest wake lock must no longer be held once the failed attempt ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void declinedVpnPermissionIsNotAskedAgain() throws Exception {
        MainActivity main = launch("user1", "pass1");
        ((Spinner) main.findViewById(R.id.networkSpins)).setSelection(3);
        Host.pump(main);
        main.findViewById(R.id.starts).performClick();
        // The first start asks for the permission with request code 1. After a cancelled result,
        // no second request is queued.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void stickyRestartWithoutAnIntentStopsTheService() {
        SSHCoreService service = Robolectric.buildService(SSHCoreService.class).create().get();
        // A null intent with START_FLAG_RETRY is a restart that carries no intent, and the service
        // must stop itself.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fullServerUnderAutoSelectMovesToTheNextServer() throws Exception {
        // With the online count of Thailand 1 set to 100, the connection ends on Singapore 1, the
        // next server.
        servers.ConfigServer.config().getJSONObject("Online").getJSONObject("Thailand 1").put("online", 100);
        MainActivity main = launch("user1", "pass1");
        ((Spinner) main.findViewById(R.id.networkSpins)).setSelection(3);
        Host.pump(main);

        main.findViewById(R.id.starts).performClick();
        assertTrue(Host.waitFor(main, () -> status(main).equals("Connected"), 30000));
        assertEquals("Singapore 1", MainApplication.getDataPrefs().getString("ServerName", ""));
        main.findViewById(R.id.stops).performClick();
        assertTrue(Host.waitFor(main, () -> !portOpen(1080), 20000));
    }

    @Test
    public void droppedConnectionReconnectsAfterAnEarlierStop() throws Exception {
        MainActivity main = launch("user1", "pass1");
        ((Spinner) main.findViewById(R.id.networkSpins)).setSelection(3);
        Host.pump(main);
        main.findViewById(R.id.starts).performClick();
        assertTrue(Host.waitFor(main, () -> status(main).equals("Connected"), 30000));
        // Stopping and starting once first means the reconnect below happens after an earlier
        // stop.
        main.findViewById(R.id.stops).performClick();
        assertTrue(Host.waitFor(main, () -> status(main).equals("Disconnected"), 20000));
        main.findViewById(R.id.starts).performClick();
        assertTrue(Host.waitFor(main, () -> status(main).equals("Connected"), 30000));

        int from = AppLogger.getLines().size();
        // Restarting the SSH stub drops the live session. The app must log Reconnecting, then a
        // bold Connected line, and carry SOCKS traffic again.
        servers.SshTestServer.stop();
        servers.SshTestServer.start();
        assertTrue(Host.waitFor(main, () -> logged(from, "Reconnecting"), 30000));
        assertTrue(Host.waitFor(main, () -> logged(from, "<b>Connected") && status(main).equals("Connected"), 30000));
        assertEquals("echo", echoThroughSocks());
        main.findViewById(R.id.stops).performClick();
        assertTrue(Host.waitFor(main, () -> !portOpen(1080), 20000));
    }

    @Test
    public void emptyPinIsRefused() throws Exception {
        // No account is saved, so start is refused with a toast.
        MainActivity main = launch(null, null);
        main.findViewById(R.id.starts).performClick();
        Host.pump(main);
        assertEquals("Userpin is empty!", ShadowToast.getTextOfLatestToast());
    }

    /** A fake proxy that checks the request it gets and answers with the given reply. */
    private static CompletableFuture<String> proxy(ServerSocket ss, int requestLength, String reply) {
        // Reads exactly requestLength bytes and answers with reply. It then blocks on one read, so
        // the connection stays open while the client reads what follows the headers. It returns
        // the request text, or the exception text if the exchange fails.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = ss.accept()) {
                String request = new String(s.getInputStream().readNBytes(requestLength), StandardCharsets.ISO_8859_1);
                s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                s.getInputStream().read();
                return request;
            } catch (IOException e) {
                return e.toString();
            }
        });
    }

    @Test
    public void payloadPlaceholdersAreFilledAndOnly2xxRepliesPass() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            // [crlf], [cr] and [lf] turn into CRLF, CR and LF, and [host], [port] and [host_port]
            // turn into h.example, 22 and h.example:22.
            String expected = "GET / HTTP/1.1\r\nHost: h.example\rX-Port: 22\n\r\nCONNECT h.example:22 HTTP/1.1\r\n\r\n";
            CompletableFuture<String> got = proxy(ss, expected.length(),
                    "HTTP/1.1 200 OK\r\nVia: test\r\n\r\nSSH-2.0-rest\r\n");
            Socket s = new HttpProxy("127.0.0.1", ss.getLocalPort(), null, null,
                    "GET / HTTP/1.1[crlf]Host: [host][cr]X-Port: [port][lf][crlf]CONNECT [host_port] HTTP/1.1[crlf][crlf]",
                    false, null).openConnection("h.example", 22, 5000);
            // The SSH-2.0-rest line of the reply is still readable, which shows readHeaders
            // stopped at the blank line.
            assertEquals("SSH-2.0-rest", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            // Closing ends the fake proxy's final read, so got completes.
            s.close();
            assertEquals(expected, got.get());

            String connect = "CONNECT h.example:22 HTTP/1.1\r\nHost: h.example:22\r\n\r\n";
            got = proxy(ss, connect.length(), "HTTP/1.1 403 Forbidden\r\n\r\n");
            try {
                // A null payload falls back to the default CONNECT request, and the 403 reply
                // closes the socket with an IOException naming the status.
                new HttpProxy("127.0.0.1", ss.getLocalPort(), null, null, null, true, null)
                        .openConnection("h.example", 22, 5000);
                fail("403 must not pass");
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("403"));
            }
            assertNotNull(got.get());
            assertEquals(connect, got.get());
        }
    }
}
