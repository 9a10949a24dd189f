// Replacement server for tests/runs: stands in for the config server (/File/Data/file.php) and the
// status server (/duration/server.php) on this machine, HTTPS on port 443 with stubs/data/server.p12.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {
    public static final int PORT = 443;
    public static final int SSH_PORT = 2222;
    static final String DATA = System.getProperty("stubs.data", "stubs/data");

    private static HttpsServer server;
    private static JSONObject config;
    private static String key;

    /** Starts the server if it is not running; either way it then holds a fresh copy of config.json. */
    public static synchronized void start() throws Exception {
        config = new JSONObject(new String(Files.readAllBytes(new File(DATA, "config.json").toPath()),
                StandardCharsets.UTF_8));
        if (server != null) {
            return;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DATA, "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        key = fingerprint(ks.getCertificate("server"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/File/Data/file.php", ConfigServer::handleConfig);
        s.createContext("/duration/server.php", ConfigServer::handleStatus);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The config the server answers with; tests may change it in place. */
    public static JSONObject config() {
        return config;
    }

    /** Lowercase colon-separated hex SHA-1 of the certificate's DER bytes. */
    public static String fingerprint(Certificate cert) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** Base64(iv || AES/CBC/PKCS5Padding ciphertext), key = SHA-256 of the key string. */
    public static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        byte[] ct = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static void handleConfig(HttpExchange ex) {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "method not allowed");
                return;
            }
            try {
                new JSONObject(body);
            } catch (Exception e) {
                send(ex, 400, "bad request");
                return;
            }
            String text;
            synchronized (ConfigServer.class) {
                text = config.toString();
            }
            send(ex, 200, encrypt(text, key));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void handleStatus(HttpExchange ex) {
        try {
            JSONArray servers;
            synchronized (ConfigServer.class) {
                servers = new JSONArray(config.getJSONArray("Servers").toString());
            }
            JSONArray status = new JSONArray();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject sv = servers.getJSONObject(i);
                boolean up;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(sv.getString("ServerHost"), SSH_PORT), 1000);
                    up = true;
                } catch (Exception e) {
                    up = false;
                }
                status.put(new JSONObject().put("Server", sv.getString("Name")).put("Status", up ? "Online" : "Offline"));
            }
            send(ex, 200, new JSONObject().put("Server Status", status).toString());
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int code, String text) {
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
