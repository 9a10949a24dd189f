/*
 * Local TLS forwarder: the constructor reads its settings once from the data prefs and binds the
 * loopback listener, run() accepts clients, and each client gets its own thread that opens the
 * remote TLS socket and then copies bytes both ways. interrupt() closes the listener, which ends
 * the blocking accept and so the loop. Settings changed after construction take effect only in a
 * new instance.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.logging.AppLogger;
import michael.code.dev.sshsslopenvpn.MainApplication;
import proxy.HttpProxy;
import proxy.SslProxy;

/**
 * Mode 3 (SSL/Proxy ➔ SSH): listens on 127.0.0.1:ServerPort and carries each connection over TLS
 * (through the HTTP proxy when one is set) to ServerHost:SSLPort.
 */
public class TunnelThread extends Thread {

    private final Context context;
    private final String serverHost;
    private final int sslPort;
    private final String sni;
    private final String proxyHost;
    private final int proxyPort;
    private ServerSocket listener;

    public TunnelThread(Context context) {
        this.context = context;
        SharedPreferences prefs = MainApplication.getDataPrefs();
        serverHost = prefs.getString("ServerHost", "");
        // Unparsable text gives -1, which later fails when a socket is opened.
        sslPort = parsePort(prefs.getString("SSLPort", ""));
        // The payload text is used as the TLS SNI name.
        sni = prefs.getString("Payload", "");
        String proxy = prefs.getString("ProxyHost", "");
        // Both "" and the "NO" from ConfigSelectorImpl mean a direct connection.
        proxyHost = proxy.isEmpty() || proxy.equals("NO") ? null : proxy;
        proxyPort = parsePort(prefs.getString("ProxyPort", ""));
        try {
            listener = new ServerSocket();
            listener.setReuseAddress(true);
            // A bad ServerPort (-1 or above 65535) makes InetSocketAddress throw
            // IllegalArgumentException, caught below.
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                    parsePort(prefs.getString("ServerPort", ""))));
        } catch (IOException | IllegalArgumentException e) {
            AppLogger.add("Tunnel error: " + e.getMessage());
            // The socket may be null here if its creation itself failed; closeQuietly accepts
            // null.
            closeQuietly(listener);
            listener = null;
        }
    }

    /**
     * run() needs a bound listener, so this must be false before start().
     */
    public boolean hasError() {
        return listener == null;
    }

    @Override
    public void run() {
        AppLogger.add("Tunnel listening on 127.0.0.1:" + listener.getLocalPort());
        // The interrupt flag alone cannot unblock accept; the loop ends through the exception
        // caused by closing the listener.
        while (!isInterrupted()) {
            final Socket client;
            try {
                client = listener.accept();
            } catch (IOException e) {
                break;
            }
            // Per-client threads let one slow connection not hold up the accepts.
            new Thread(() -> carry(client)).start();
        }
        closeQuietly(listener);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Closing the listener makes the blocking accept() throw, so run() leaves its loop.
        closeQuietly(listener);
    }

    private void carry(Socket client) {
        Socket remote = null;
        try {
            if (proxyHost != null) {
                // With a proxy, a plain connection through it is opened first and then TLS is
                // started on top of it.
                Socket proxied = new HttpProxy(proxyHost, proxyPort, null, null, null, false, context)
                        .openConnection(serverHost, sslPort, 10000);
                remote = SslProxy.startTls(proxied, serverHost, sslPort, sni);
            } else {
                remote = new SslProxy(serverHost, sslPort, sni).openConnection(serverHost, sslPort, 10000);
            }
            final Socket server = remote;
            Thread up = new Thread(() -> pipe(client, server));
            up.start();
            // The current thread copies server to client while the second thread copies the other
            // way; the join waits for both directions.
            pipe(server, client);
            up.join();
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            AppLogger.add("Tunnel error: " + e.getMessage());
        } finally {
            // Both sockets may already be closed by pipe; closing again is harmless.
            closeQuietly(client);
            closeQuietly(remote);
        }
    }

    /**
     * Copies from one socket to the other until either ends, then closes both.
     */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so > 0
            // stops only at the end.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // Flushing each chunk forwards interactive traffic without delay.
                out.flush();
            }
        } catch (IOException e) {
            Log.d("TunnelThread", "pipe: " + e.getMessage());
        }
        // Closing both ends makes the opposite pipe's blocked read fail, so both directions finish
        // together.
        closeQuietly(from);
        closeQuietly(to);
    }

    /**
     * Example: " 443 " gives 443, and "" gives -1.
     */
    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
