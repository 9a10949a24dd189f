// Thin type over the served SSH library (org.connectbot:sshlib): host key fingerprints from KnownHosts.
package ssh;

import com.trilead.ssh2.KnownHosts;

public final class FingerprintUtils {
    private FingerprintUtils() {
    }

    public static String createHexFingerprint(String keyType, byte[] hostKey) {
        return KnownHosts.createHexFingerprint(keyType, hostKey);
    }

    public static String createBubblebabbleFingerprint(String keyType, byte[] hostKey) {
        return KnownHosts.createBubblebabbleFingerprint(keyType, hostKey);
    }

    public static String createHashedHostname(String host) {
        return KnownHosts.createHashedHostname(host);
    }
}
