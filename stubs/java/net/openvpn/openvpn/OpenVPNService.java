// Plain stand-in for the OpenVPN engine's service (net.openvpn.openvpn, another maker's engine that no registry
// serves). It speaks no VPN protocol and builds no tun device. It keeps one profile: the config's ConfigCertOvpn
// text from the data prefs, named after the host of its first "remote <host> <port>" line. Connecting opens a TCP
// socket to that host and port; duration runs from the connect, bytes in / out are what actually crossed that
// socket. Connect and disconnect are reported as the engine would: log lines and events to the bound clients.
// ESTABLISH_SERVICE_BUILDER / DESTROY_SERVICE_BUILDER (from the SSH service) only set isRunning.
package net.openvpn.openvpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import com.vpn.render.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import michael.code.dev.sshsslopenvpn.MainApplication;

public class OpenVPNService extends VpnService {
    static final String ACTION_CONNECT = "net.openvpn.openvpn.CONNECT";
    static final String ACTION_DISCONNECT = "net.openvpn.openvpn.DISCONNECT";
    static final String EXTRA_PROFILE = "net.openvpn.openvpn.PROFILE";

    public static boolean isRunning = false;

    private static final ProfileList profiles = new ProfileList();
    private static final List<OpenVPNClientBase> clients = new CopyOnWriteArrayList<>();
    private static volatile Engine engine;
    private static volatile EventMsg lastEvent;
    private static volatile EventMsg lastEventProfManage;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("net.openvpn.openvpn.ADD_PROFILE".equals(action)) {
            String text = MainApplication.getDataPrefs().getString("ConfigCertOvpn", "");
            Profile profile = Profile.parse(text);
            if (profile != null) {
                synchronized (profiles) {
                    profiles.clear();
                    profiles.add(profile);
                }
                EventMsg ev = new EventMsg(EventMsg.FLAG_UI_RESET, 0, 0, profile.get_name());
                lastEventProfManage = ev;
                deliver(ev, null);
            }
        } else if (ACTION_CONNECT.equals(action)) {
            Profile profile = getProfiles().get_profile_by_name(intent.getStringExtra(EXTRA_PROFILE));
            if (profile == null) {
                deliver(new EventMsg(0, R.string.profile_not_found, 1, String.valueOf(intent.getStringExtra(EXTRA_PROFILE))), null);
            } else if (engine == null) {
                engine = new Engine(profile);
                engine.start();
            }
        } else if (ACTION_DISCONNECT.equals(action)) {
            Engine e = engine;
            if (e != null) {
                e.shutdown();
            }
        } else if ("ESTABLISH_SERVICE_BUILDER".equals(action)) {
            isRunning = true;
        } else if ("DESTROY_SERVICE_BUILDER".equals(action)) {
            isRunning = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    static void addClient(OpenVPNClientBase client) {
        clients.add(client);
    }

    static void removeClient(OpenVPNClientBase client) {
        clients.remove(client);
    }

    static boolean isActive() {
        return engine != null;
    }

    static ProfileList getProfiles() {
        synchronized (profiles) {
            ProfileList copy = new ProfileList();
            copy.addAll(profiles);
            return copy;
        }
    }

    static Profile currentProfile() {
        Engine e = engine;
        return e == null ? null : e.profile;
    }

    static ConnectionStats connectionStats() {
        ConnectionStats stats = new ConnectionStats();
        Engine e = engine;
        if (e != null && e.connectedAt > 0) {
            stats.duration = (System.currentTimeMillis() - e.connectedAt) / 1000;
            stats.bytes_in = e.bytesIn.get();
            stats.bytes_out = e.bytesOut.get();
        }
        return stats;
    }

    static EventMsg lastEvent() {
        return lastEvent;
    }

    static EventMsg lastEventProfManage() {
        return lastEventProfManage;
    }

    /** Hands an event or log line to every bound client but {@code exclude}, on the main looper. */
    static void deliver(Object msg, OpenVPNClientBase exclude) {
        if (msg instanceof EventMsg && ((EventMsg) msg).priority >= 1) {
            lastEvent = (EventMsg) msg;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OpenVPNClientBase client : clients) {
                if (client == exclude) {
                    continue;
                }
                if (msg instanceof EventMsg) {
                    client.event((EventMsg) msg);
                } else {
                    client.log((LogMsg) msg);
                }
            }
        });
    }

    private static void log(String line) {
        deliver(new LogMsg(line + "\n"), null);
    }

    /** The core thread: one TCP connection to the profile's remote. */
    private static class Engine extends Thread {
        final Profile profile;
        final Socket socket = new Socket();
        final AtomicLong bytesIn = new AtomicLong();
        final AtomicLong bytesOut = new AtomicLong();
        volatile long connectedAt;
        volatile boolean stopping;

        Engine(Profile profile) {
            this.profile = profile;
        }

        void shutdown() {
            stopping = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            log("OpenVPN Start");
            deliver(new EventMsg(0, R.string.core_thread_active, 0, ""), null);
            try {
                log("RESOLVE");
                InetSocketAddress address = new InetSocketAddress(profile.host, profile.port);
                if (address.isUnresolved()) {
                    throw new IOException("cannot resolve " + profile.host);
                }
                socket.connect(address, 10000);
                connectedAt = System.currentTimeMillis();
                log("EVENT: CONNECTED");
                deliver(new EventMsg(0, R.string.connected, 1, ""), null);
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytesIn.addAndGet(n);
                }
            } catch (IOException e) {
                if (!stopping && connectedAt == 0) {
                    log("EVENT: CONNECTION_TIMEOUT " + e.getMessage());
                }
            }
            shutdown();
            log("EVENT: DISCONNECTED");
            log("OpenVPN Stop");
            deliver(EventMsg.disconnected(), null);
            engine = null;
            deliver(new EventMsg(0, R.string.core_thread_inactive, 0, ""), null);
        }
    }

    public static class Profile {
        private final String name;
        private final String text;
        final String host;
        final int port;

        private Profile(String name, String text, String host, int port) {
            this.name = name;
            this.text = text;
            this.host = host;
            this.port = port;
        }

        /** The profile's name is the host of its first "remote" line; null when it has none. */
        static Profile parse(String text) {
            for (String line : text.split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2 && parts[0].equals("remote")) {
                    int port = parts.length >= 3 ? Integer.parseInt(parts[2]) : 1194;
                    return new Profile(parts[1], text, parts[1], port);
                }
            }
            return null;
        }

        private boolean hasDirective(String directive) {
            for (String line : text.split("\n")) {
                if (line.trim().split("\\s+")[0].equals(directive)) {
                    return true;
                }
            }
            return false;
        }

        public String get_name() {
            return name;
        }

        /** Logs in without asking when the profile does not need a user name and password. */
        public boolean get_autologin() {
            return !hasDirective("auth-user-pass");
        }

        public boolean challenge_defined() {
            return hasDirective("static-challenge");
        }

        /** The stand-in never receives a dynamic challenge from a server, so there is none to reset. */
        public void reset_dynamic_challenge() {
        }
    }

    public static class ProfileList extends ArrayList<Profile> {
        public Profile get_profile_by_name(String name) {
            for (Profile p : this) {
                if (p.get_name().equals(name)) {
                    return p;
                }
            }
            return null;
        }
    }

    public static class EventMsg {
        static final int FLAG_UI_RESET = 8;

        public int flags;
        public int res_id;
        public int priority;
        public String info;
        public String profile_override;
        Context sender;

        EventMsg(int flags, int res_id, int priority, String info) {
            this.flags = flags;
            this.res_id = res_id;
            this.priority = priority;
            this.info = info;
        }

        /** True when a client's UI reset made the event, so that no client answers it with another. */
        public boolean is_reflected(Context context) {
            return sender != null;
        }

        public static EventMsg disconnected() {
            return new EventMsg(0, R.string.disconnected, 1, "");
        }
    }

    public static class LogMsg {
        public String line;

        LogMsg(String line) {
            this.line = line;
        }
    }

    public static class ConnectionStats {
        public long duration;
        public long bytes_in;
        public long bytes_out;
    }
}
