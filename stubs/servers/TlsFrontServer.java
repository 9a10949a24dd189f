// Replacement server for tests and runs: a TLS front on 127.0.0.1:8443 with the key of stubs/data/server.p12
// (PKCS12, password changeit). It ends TLS and passes the bytes inside to the SSH server on localhost:2222.
package servers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TlsFrontServer {

    public static final int PORT = 8443;
    public static final String KEYSTORE = "stubs/data/server.p12";

    private static ServerSocket listener;

    private TlsFrontServer() {
    }

    public static synchronized void start() throws IOException {
        if (listener != null) return;
        SSLContext context;
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        ServerSocket ss = context.getServerSocketFactory()
                .createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        listener = ss;
        HttpProxyServer.acceptLoop(ss, "tls-front",
                client -> HttpProxyServer.pipeBoth(client, new Socket("localhost", SshTestServer.PORT)));
    }

    public static synchronized void stop() throws IOException {
        if (listener == null) return;
        listener.close();
        listener = null;
    }
}
