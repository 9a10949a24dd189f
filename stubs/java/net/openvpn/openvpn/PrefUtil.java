// Plain stand-in for the OpenVPN engine's preference helper (net.openvpn.openvpn, another maker's engine that
// no registry serves): reads and writes the given SharedPreferences.
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {
    private final SharedPreferences prefs;

    public PrefUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String get_string(String key) {
        return prefs.getString(key, null);
    }

    public void set_string(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean get_boolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
}
