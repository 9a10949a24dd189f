// Thin type over the served SSH library (org.connectbot:sshlib, com.trilead.ssh2.Connection) under the name
// SSHCoreService uses. The library keeps the server's auth banner to itself, so onServerMessage(101, ...) is
// never called from here.
package ssh;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ProxyData;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;

public class SshConnection {
    private final Connection connection;

    public SshConnection(String host, int port) {
        connection = new Connection(host, port);
    }

    public void setProxyData(ProxyData proxyData) {
        connection.setProxyData(proxyData);
    }

    public void setCompression(boolean enabled) throws IOException {
        connection.setCompression(enabled);
    }

    public void addConnectionMonitor(ConnectionCallback callback) {
        connection.addConnectionMonitor(callback);
    }

    public void connect(ServerHostKeyVerifier verifier, int connectTimeout, int kexTimeout) throws IOException {
        connection.connect(verifier, connectTimeout, kexTimeout);
    }

    public boolean isAuthenticationComplete() {
        return connection.isAuthenticationComplete();
    }

    public boolean authenticateWithNone(String user) throws IOException {
        return connection.authenticateWithNone(user);
    }

    public boolean isAuthMethodAvailable(String user, String method) throws IOException {
        return connection.isAuthMethodAvailable(user, method);
    }

    public boolean authenticateWithPassword(String user, String password) throws IOException {
        return connection.authenticateWithPassword(user, password);
    }

    public boolean authenticateWithKeyboardInteractive(String user, InteractiveCallback handler) throws IOException {
        return connection.authenticateWithKeyboardInteractive(user, handler);
    }

    public LocalPortForwarder createLocalPortForwarder(int localPort, String host, int port) throws IOException {
        return connection.createLocalPortForwarder(localPort, host, port);
    }

    public DynamicPortForwarder createDynamicPortForwarder(int localPort) throws IOException {
        return connection.createDynamicPortForwarder(localPort);
    }

    /** Sends the library's global ping and waits for the answer; returns the round trip in ms. */
    public long ping() throws IOException {
        long start = System.nanoTime();
        connection.ping();
        return (System.nanoTime() - start) / 1000000L;
    }

    public void close() {
        connection.close();
    }
}
