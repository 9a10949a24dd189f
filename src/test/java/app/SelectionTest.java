/*
 * Tests ConfigStore, ConfigSelector and the two spinner adapters on fixed JSON, with no servers
 * involved. A store holds one string record per name. Selecting a server or network copies the
 * chosen entry's fields into the data preferences and the selector's getters. The adapters fill
 * their row views from the entries and from the stored Online record.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.ConfigSelector;
import app.spinner.NetworkSpinnerAdapter;
import app.spinner.ServerSpinnerAdapter;
import app.storage.ConfigStore;
import michael.code.dev.sshsslopenvpn.MainApplication;

import com.vpn.render.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SelectionTest {

    /**
     * Two servers whose WarnMsg and Torrent flags differ, so each selection can be told apart.
     */
    private static final String SERVERS = "[{\"Name\":\"TH 1\",\"Flag\":\"TH\",\"ServerType\":\"SSH\",\"ServerHost\":\"h1\","
            + "\"WarnMsg\":false,\"WarningMsg\":\"\",\"Torrent\":false},"
            + "{\"Name\":\"SG 2\",\"Flag\":\"SG\",\"ServerType\":\"SSH\",\"ServerHost\":\"h2\","
            + "\"WarnMsg\":true,\"WarningMsg\":\"busy\",\"Torrent\":true}]";
    /**
     * The first network gives its ports as strings and leaves the proxy fields empty. The second
     * gives numbers plus a proxy and a payload, so both forms are covered.
     */
    private static final String NETWORKS = "[{\"Name\":\"Direct\",\"Info\":\"Custom Payload\",\"VPNTunMod\":1,\"VPNMod\":2,"
            + "\"ServerPort\":\"2222\",\"SSLPort\":\"8443\",\"ProxyHost\":\"\",\"ProxyPort\":\"\",\"Payload\":\"\"},"
            + "{\"Name\":\"Inject\",\"Info\":\"HTTP\",\"VPNTunMod\":1,\"VPNMod\":0,\"ServerPort\":2222,"
            + "\"ProxyHost\":\"proxy.example\",\"ProxyPort\":8080,\"Payload\":\"CONNECT [host_port] HTTP/1.1[crlf][crlf]\"}]";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storeKeepsOneRecordPerName() {
        ConfigStore store = new ConfigStore(context, "Network");
        // A store with no record reads as an empty string.
        assertFalse(store.exists("1"));
        assertEquals("", store.read());

        store.save("[1]");
        assertTrue(store.exists("1"));
        // update replaces the record, and a new instance with the same name reads it back, while a
        // store with another name stays empty.
        store.update("[2]");
        assertEquals("[2]", new ConfigStore(context, "Network").read());
        assertFalse(new ConfigStore(context, "Server").exists("1"));
    }

    @Test
    public void autoSelectTakesFirstServerAndOthersAreShiftedByOne() throws Exception {
        ConfigSelector selector = MainApplication.getSettings();
        SharedPreferences prefs = MainApplication.getDataPrefs();

        // Position 0 takes the first server, and position n takes server n - 1, so 2 picks SG 2.
        selector.selectServer(0, SERVERS);
        assertEquals("TH 1", prefs.getString("ServerName", null));
        assertEquals("h1", selector.getServerHost());
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the check.
        assertFalse(prefs.getBoolean("WarnMsg", true));

        selector.selectServer(2, SERVERS);
        assertEquals("SG 2", prefs.getString("ServerName", null));
        assertEquals("h2", selector.getServerHost());
        assertTrue(prefs.getBoolean("WarnMsg", false));
        assertEquals("busy", prefs.getString("WarningMsg", null));
        assertTrue(prefs.getBoolean("Torrent", false));
    }

    @Test
    public void networkSelectionWritesWhatTheTunnelReads() throws Exception {
        ConfigSelector selector = MainApplication.getSettings();
        SharedPreferences prefs = MainApplication.getDataPrefs();
        // The account values are set first; after a network is selected, the selector's username
        // and password still return them.
        prefs.edit().putString("UserPin", "user1").putString("Password", "pass1").commit();

        selector.selectNetwork(0, NETWORKS);
        assertEquals("Direct", prefs.getString("NetworkName", null));
        assertEquals("Custom Payload", prefs.getString("Info", null));
        assertEquals(2, prefs.getInt("VPNMod", -1));
        assertEquals(1, prefs.getInt("VPNTunMod", -1));
        assertEquals("2222", selector.getServerPort());
        assertEquals("8443", prefs.getString("SSLPort", null));
        // An empty ProxyHost reads back as NO and an empty Payload as null.
        assertEquals("NO", selector.getProxyHost());
        assertNull(selector.getPayload());
        assertEquals("user1", selector.getUsername());
        assertEquals("pass1", selector.getPassword());

        selector.selectNetwork(1, NETWORKS);
        assertEquals(0, prefs.getInt("VPNMod", -1));
        assertEquals("proxy.example", selector.getProxyHost());
        // The numeric ProxyPort 8080 comes back as the string 8080.
        assertEquals("8080", selector.getProxyPort());
        assertEquals("CONNECT [host_port] HTTP/1.1[crlf][crlf]", selector.getPayload());
    }

    @Test
    public void spinnerRowsShowStoredTexts() throws Exception {
        // The Online record is keyed by server name, and the SG 2 row shows its text in the
        // serverType view.
        new ConfigStore(context, "Online").save(
                "{\"SG 2\":{\"text\":\"Online 5/100\",\"limit\":100,\"online\":5}}");
        JSONArray servers = new JSONArray(SERVERS);
        ArrayList<JSONObject> serverRows = new ArrayList<>();
        serverRows.add(servers.getJSONObject(0));
        serverRows.add(servers.getJSONObject(1));
        // A parent is passed so each row is inflated against a layout.
        FrameLayout parent = new FrameLayout(context);

        View row = new ServerSpinnerAdapter(context, serverRows).getView(1, null, parent);
        assertEquals("SG 2", ((TextView) row.findViewById(R.id.serverName)).getText().toString());
        assertEquals("Online 5/100", ((TextView) row.findViewById(R.id.serverType)).getText().toString());

        ArrayList<JSONObject> networkRows = new ArrayList<>();
        networkRows.add(new JSONArray(NETWORKS).getJSONObject(1));
        row = new NetworkSpinnerAdapter(context, networkRows).getView(0, null, parent);
        assertEquals("Inject", ((TextView) row.findViewById(R.id.networkName)).getText().toString());
        assertEquals("HTTP", ((TextView) row.findViewById(R.id.networkInfo)).getText().toString());
    }
}
