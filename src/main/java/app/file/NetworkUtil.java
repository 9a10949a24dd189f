/*
 * Answers connectivity questions through ConnectivityManager and caches one local IPv4 address in
 * a static field. Constructing an instance or calling refreshLocalAddress fills the cache, and
 * getLocalIpAddress only returns it, so it stays null until one of them has run.
 */
package app.file;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state of the device and its local IPv4 address.
 */
public class NetworkUtil {

    /**
     * Shared by all callers; it stays null when no suitable address was found.
     */
    private static String localAddress;

    public NetworkUtil(Context context) {
        refreshLocalAddress(true);
    }

    /**
     * Reads the local address again when forced or when none is known yet.
     */
    public static void refreshLocalAddress(boolean force) {
        // A non-forced call reads the address only while the cache is still null.
        if (force || localAddress == null) localAddress = readLocalAddress();
    }

    public static String getLocalIpAddress() {
        return localAddress;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Reports only the active network's type; with Wi-Fi active it returns false even when mobile
     * data is also on.
     */
    public static boolean isMobileDataEnabled(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated the same as having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null.
     */
    private static String readLocalAddress() {
        try {
            // getNetworkInterfaces may return null, which makes Collections.list throw the
            // NullPointerException caught below.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
        }
        return null;
    }
}
