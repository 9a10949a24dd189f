/*
 * Gives the SSH library a TLS socket over a plain TCP connection to the configured host and port.
 * openConnection makes the TCP connection and hands it to startTls, which sets the SNI when a name
 * is given, runs the handshake and logs the negotiated protocol.
 */
package proxy;

import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.logging.AppLogger;

/**
 * Opens the SSH socket as TLS to the server, with the payload as the server name (SNI).
 */
public class SslProxy implements ProxyData {

    private final String host;
    private final int port;
    private final String sni;

    public SslProxy(String host, int port, String sni) {
        this.host = host;
        this.port = port;
        this.sni = sni;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        try {
            // this.port is needed here because the port parameter shadows the field.
            socket.connect(new InetSocketAddress(host, this.port), connectTimeout);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return startTls(socket, host, this.port, sni);
    }

    /**
     * Runs the TLS handshake over an open socket; the SNI is the given name when there is one.
     */
    public static SSLSocket startTls(Socket socket, String host, int port, String sni) throws IOException {
        // With autoClose true, closing the TLS socket also closes the underlying one, which the
        // failure path below relies on.
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, host, port, true);
        try {
            // For a null or empty name the server names stay at the platform default.
            if (sni != null && !sni.isEmpty()) {
                SSLParameters params = ssl.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                ssl.setSSLParameters(params);
            }
            ssl.startHandshake();
        } catch (IOException | IllegalArgumentException e) {
            AppLogger.add("SSL handshake failed: " + e.getMessage());
            ssl.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage());
        }
        AppLogger.add("SSL handshake done, SNI: " + (sni == null ? host : sni) + ", " + ssl.getSession().getProtocol());
        return ssl;
    }
}
