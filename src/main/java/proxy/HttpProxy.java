/*
 * Implements the SSH library's ProxyData hook. openConnection dials the configured proxy address,
 * fills the payload's placeholders with the SSH target, writes it, then reads the reply headers
 * one byte at a time through readHeaders. It returns the socket only when the status code starts
 * with 2, and the bytes after the blank line, such as the SSH server's banner, stay unread for the
 * SSH session. On any IOException the socket is closed before the error is passed on.
 */
package proxy;

import android.content.Context;

import com.trilead.ssh2.ProxyData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.logging.AppLogger;

/**
 * Opens the SSH socket through an HTTP proxy (or straight to the server when direct):
 * sends the payload with the SSH target put into it and reads the reply headers.
 */
public class HttpProxy implements ProxyData {

    /**
     * Used when the payload is null or empty. For h.example and port 22 it becomes CONNECT
     * h.example:22 HTTP/1.1, then a Host line with the same value, then a blank line.
     */
    private static final String DEFAULT_PAYLOAD = "CONNECT [host_port] HTTP/1.1[crlf]Host: [host_port][crlf][crlf]";

    private final String proxyHost;
    private final int proxyPort;
    private final String payload;
    /**
     * Only changes the log label in openConnection; the payload is sent either way.
     */
    private final boolean direct;

    public HttpProxy(String proxyHost, int proxyPort, String user, String pass, String payload,
                     boolean direct, Context context) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.payload = payload == null || payload.isEmpty() ? DEFAULT_PAYLOAD : payload;
        this.direct = direct;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
            AppLogger.add((direct ? "Direct: " : "Proxy: ") + proxyHost + ":" + proxyPort);
            // For target h.example:22, [host_port] gives h.example:22, [host] gives h.example and
            // [port] gives 22, while [crlf], [cr] and [lf] give CR LF, CR and LF.
            String request = payload.replace("[host_port]", hostname + ":" + port)
                    .replace("[host]", hostname)
                    .replace("[port]", String.valueOf(port))
                    .replace("[crlf]", "\r\n")
                    .replace("[cr]", "\r")
                    .replace("[lf]", "\n");
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            AppLogger.add("Payload sent");
            // Bounds the wait for the reply headers; resetting it to 0 afterwards lets the SSH
            // session block on reads.
            socket.setSoTimeout(connectTimeout);
            String status = readHeaders(socket.getInputStream());
            socket.setSoTimeout(0);
            AppLogger.add("Response: " + status);
            String[] parts = status.split(" ");
            // For HTTP/1.1 200 OK, parts[1] is 200 and passes. HTTP/1.1 403 Forbidden, an empty
            // first line or a reply not starting with HTTP/ throws.
            if (!status.startsWith("HTTP/") || parts.length < 2 || !parts[1].startsWith("2")) {
                throw new IOException("Proxy refused: " + status);
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Reads the reply up to the blank line, byte by byte so that no SSH data is taken, and
     * returns its first line.
     */
    private static String readHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int lineLength = 0;
        while (true) {
            int b = in.read();
            if (b < 0) throw new IOException("Proxy closed the connection");
            // Checked before each write, so at most 16385 bytes are kept before the reply is
            // rejected.
            if (head.size() > 16384) throw new IOException("Proxy reply too long");
            head.write(b);
            // A line feed with no other bytes on its line ends the headers. CR is not counted, so
            // a blank line ends the loop whether it is CRLF or a bare LF.
            if (b == '\n') {
                if (lineLength == 0) break;
                lineLength = 0;
            } else if (b != '\r') {
                lineLength++;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0];
    }
}
