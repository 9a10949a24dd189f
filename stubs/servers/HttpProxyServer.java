// Replacement server for tests and runs: an HTTP proxy on 127.0.0.1:8080. It reads the request (the network's
// payload), connects to the host:port its CONNECT line names, answers "HTTP/1.1 200 Connection established"
// and then passes bytes both ways.
package servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class HttpProxyServer {

    public static final int PORT = 8080;

    private static ServerSocket listener;

    private HttpProxyServer() {
    }

    public static synchronized void start() throws IOException {
        if (listener != null) return;
        ServerSocket ss = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        listener = ss;
        acceptLoop(ss, "http-proxy", HttpProxyServer::handle);
    }

    public static synchronized void stop() throws IOException {
        if (listener == null) return;
        listener.close();
        listener = null;
    }

    private static void handle(Socket client) throws IOException {
        String head = readHead(client.getInputStream());
        String target = null;
        for (String line : head.split("\r?\n")) {
            String[] parts = line.trim().split(" ");
            if (parts.length >= 2 && parts[0].equalsIgnoreCase("CONNECT")) {
                target = parts[1];
                break;
            }
        }
        OutputStream out = client.getOutputStream();
        int colon = target == null ? -1 : target.lastIndexOf(':');
        // Only CONNECT tunnels are served. A request with no CONNECT line, such as a plain GET
        // with an absolute URI, gets 400 here, where a standard HTTP proxy would forward it. So
        // does a CONNECT target with no colon.
        if (colon < 0) {
            out.write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            client.close();
            return;
        }
        Socket remote;
        try {
            remote = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        } catch (IOException | IllegalArgumentException e) {
            out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            client.close();
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        pipeBoth(client, remote);
    }

    /** Reads up to and including the blank line that ends the request head. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int lineLength = 0;
        int b;
        while ((b = in.read()) >= 0 && head.size() < 65536) {
            head.write(b);
            if (b == '\n') {
                if (lineLength == 0) break;
                lineLength = 0;
            } else if (b != '\r') {
                lineLength++;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    interface Handler {
        void handle(Socket s) throws IOException;
    }

    /** Accepts connections on a daemon thread and handles each on its own thread. */
    static void acceptLoop(ServerSocket ss, String name, Handler handler) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Thread worker = new Thread(() -> {
                        try {
                            handler.handle(s);
                        } catch (IOException e) {
                            close(s);
                        }
                    }, name + "-conn");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // listener closed
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Passes bytes both ways until either side ends, then closes both. */
    static void pipeBoth(Socket a, Socket b) {
        Thread t = new Thread(() -> pipe(a, b), "pipe");
        t.setDaemon(true);
        t.start();
        pipe(b, a);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side ended
        }
        close(from);
        close(to);
    }

    static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
