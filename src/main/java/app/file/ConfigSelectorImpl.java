/*
 * Copies the picked server and network entries from their JSON arrays into the shared data
 * preferences, and the getters read them back for the tunnel. Each select method commits
 * synchronously, so a getter called right after it sees the new values. Required keys (Name,
 * ServerHost, VPNMod, VPNTunMod) throw JSONException when absent, and then nothing is written.
 * Optional keys fall back to false or "".
 */
package app.file;

import android.content.SharedPreferences;

import app.config.ConfigSelector;
import michael.code.dev.sshsslopenvpn.MainApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the selected server and network into the data prefs. Server position 0 is
 * "Auto Select", which takes the first server; position i+1 is server i.
 */
public class ConfigSelectorImpl implements ConfigSelector {

    private final SharedPreferences prefs;

    public ConfigSelectorImpl() {
        prefs = MainApplication.getDataPrefs();
    }

    /**
     * Positions 0 and 1 both pick server 0; position 3 picks server 2.
     */
    @Override
    public void selectServer(int position, String serversJson) throws JSONException {
        JSONObject server = new JSONArray(serversJson).getJSONObject(position == 0 ? 0 : position - 1);
        // All five keys go in one editor, so a failing getString above leaves the earlier
        // selection intact.
        prefs.edit()
                .putString("ServerName", server.getString("Name"))
                .putString("ServerHost", server.getString("ServerHost"))
                .putBoolean("WarnMsg", server.optBoolean("WarnMsg", false))
                .putString("WarningMsg", server.optString("WarningMsg", ""))
                .putBoolean("Torrent", server.optBoolean("Torrent", false))
                .commit();
    }

    @Override
    public void selectNetwork(int position, String networksJson) throws JSONException {
        // Network positions index the array directly, with no offset.
        JSONObject network = new JSONArray(networksJson).getJSONObject(position);
        prefs.edit()
                .putString("NetworkName", network.getString("Name"))
                .putString("Info", network.optString("Info", ""))
                .putInt("VPNMod", network.getInt("VPNMod"))
                .putInt("VPNTunMod", network.getInt("VPNTunMod"))
                .putString("ServerPort", network.optString("ServerPort", ""))
                .putString("SSLPort", network.optString("SSLPort", ""))
                .putString("ProxyHost", network.optString("ProxyHost", ""))
                .putString("ProxyPort", network.optString("ProxyPort", ""))
                .putString("Payload", network.optString("Payload", ""))
                .commit();
    }

    /**
     * Each getter returns "" until a selection has been saved.
     */
    @Override
    public String getServerHost() { return prefs.getString("ServerHost", ""); }

    @Override
    public String getServerPort() { return prefs.getString("ServerPort", ""); }

    /**
     * An empty host becomes "NO", the value TunnelThread treats as no proxy.
     */
    @Override
    public String getProxyHost() {
        String host = prefs.getString("ProxyHost", "");
        return host.isEmpty() ? "NO" : host;
    }

    @Override
    public String getProxyPort() { return prefs.getString("ProxyPort", ""); }

    /**
     * An empty payload becomes null, so callers must handle null rather than "".
     */
    @Override
    public String getPayload() {
        String payload = prefs.getString("Payload", "");
        return payload.isEmpty() ? null : payload;
    }

    /**
     * The username comes from the "UserPin" key, which neither select method writes.
     */
    @Override
    public String getUsername() { return prefs.getString("UserPin", ""); }

    @Override
    public String getPassword() { return prefs.getString("Password", ""); }
}
