/*
 * Runs an Android service that opens an SSH session, routed through an HTTP proxy, a TLS wrapper
 * or a direct socket depending on the stored mode, and then opens a SOCKS forward and a local
 * forward over it. A START command posts message 1 to serviceHandler, which starts a worker thread
 * that runs connect(): setupProxy, the SSH handshake, one round of authenticate and then
 * setupForwarding. The worker reports back through uiHandler codes 1, 2 and 3, which set the
 * static status flags, update listeners and refresh the notification. A dropped session reaches
 * SshEventCallback, which either shuts down or runs reconnectLoop to stop and restart the tunnel.
 * Several threads read and write the boolean flags and connection fields, and stopTunnel is the
 * single synchronized teardown they all share.
 */
package michael.code.dev.sshsslopenvpn.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import app.file.NetworkUtil;

import com.vpn.render.R;

import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;
import ssh.SshConnection;
import ssh.ConnectionCallback;
import com.trilead.ssh2.KnownHosts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import michael.code.dev.sshsslopenvpn.MainActivity;
import michael.code.dev.sshsslopenvpn.MainApplication;

import net.openvpn.openvpn.OpenVPNService;

import proxy.SslProxy;
import proxy.HttpProxy;

import app.config.ConfigSelector;
import app.config.StatusListener;

import app.core.ServiceLocator;

import app.logging.AppLogger;

import notification.NotificationBuilders;

/**
 * This is the service that we use to make our connection.
 * <p>
 * This service opens the SSH connection to the server and a dynamic (SOCKS)
 * port forward over it.
 */
public class SSHCoreService extends Service implements InteractiveCallback {

    /**
     * Used as a concurrent set of status listeners: only the keys matter, and every value is the
     * placeholder 1 written by addListener.
     */
    private static final ConcurrentHashMap<StatusListener, Object> listeners =
            new ConcurrentHashMap<StatusListener, Object>();
    final private String notifTitle = "SSH Notification";
    final private String notifDescription = "Notification showing if the SSH Protocol is running";
    final private int notificationId = 123;
    final private int notifPriority = Notification.PRIORITY_MAX;
    final private String passwordAuthMethod = "password";
    final private String keyboardAuthMethod = "keyboard-interactive";
    /**
     * These are the values compared with the "VPNMod" preference; 0, the HTTP proxy mode, is
     * written as a literal in the switches. tlsMode and directMode both hold 1, so a switch can
     * use only one of them as a case label.
     */
    final private int tlsMode = 1;
    final private int directMode = 1;
    final private int sslProxyMode = 3;
    final private int directSshMode = 2;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service. Worker threads send it codes: 1 means connected, 2 means
     * disconnected and 3 means connecting.
     */
    @SuppressLint("HandlerLeak")
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Connection ready
                    connected = true;
                    tunnelEstablished = true;
                    notifyListenersReset();
                    notifyListenersStatus(getString(R.string.connected));
                    MainActivity.refreshAds();
                    updateNotification(R.drawable.connect,
                            getString(R.string.connected));
                    break;
                case 2:
                    // Disconnected, set state and notify
                    if (vpnPrefs.getInt("VPNMod", 0) == sslProxyMode) MainActivity.stopTunnelThread();
                    connected = false;
                    tunnelEstablished = false;
                    notifyListenersReset();
                    notifyListenersStatus(getString(R.string.disconnected));
                    log("<b>Disconnected");
                    log("<b>[" + "START" + "] service requested");
                    // Reads the local address again after disconnect so the next "Local IP" log
                    // shows the address the device has now.
                    NetworkUtil.refreshLocalAddress(true);
                    hideNotification();
                    break;
                case 3:
                    connected = true;
                    notifyListenersReset();
                    notifyListenersStatus(getString(R.string.connecting));
                    updateNotification(R.drawable.ic_stat_vpn_outline,
                            getString(R.string.connecting));
                default:
                    break;
            }
            // Passes the message on to the base Handler after the switch; the base implementation
            // adds nothing for these codes.
            super.handleMessage(msg);
        }
    };
    final private String notifChannelId = "ssh_notif";
    /**
     * Default wait in seconds between reconnect attempts; reconnectLoop turns it into milliseconds
     * (5 becomes 5000).
     */
    final private int retryDelaySeconds = 5;
    private ConfigSelector profile;
    private SshConnection sshConnection;
    private boolean useProxy;
    private PowerManager.WakeLock wakeLock;
    private LocalPortForwarder localForward;
    private DynamicPortForwarder socksForward;
    /**
     * Handler on the service's creation looper, used only to deliver listener callbacks on that
     * thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Handler created in onCreate; requestReconnect and requestStop only post to it, so any caller
     * can start or stop the tunnel without blocking.
     */
    private Handler serviceHandler;
    /**
     * reconnectLoopActive, stopRequested and reconnecting together stop connectionLost and
     * reconnectLoop from starting a second reconnect while one is running or after a STOP.
     */
    private boolean reconnectLoopActive = false;
    private boolean stopRequested = false;
    private boolean reconnecting = false;

    private Thread pingerThread;
    /**
     * Stays at -1 until the first successful ping and keeps that first value for the life of this
     * service object; the latency logger in startConnection waits for it to become positive.
     */
    private long pingLatency = -1;
    /**
     * Boolean to remember the active status.
     */
    private boolean running = false;
    private SharedPreferences vpnPrefs;
    private SharedPreferences settingsPrefs;

    /**
     * Static so other classes can read the state without binding; uiHandler sets it, and
     * onStartCommand sets it to true as soon as START arrives, before any session exists.
     */
    public static boolean connected;

    /**
     * Set only by uiHandler codes 1 and 2, so unlike connected it turns true only after forwarding
     * has been set up.
     */
    public static boolean tunnelEstablished;


    /**
     * Writes the log lines for a new START request. The compression line is printed only while the
     * "data_compression" setting is on, which is also its default.
     */
    private void logConnectionInfo() {
        NetworkUtil.refreshLocalAddress(true);
        log(String.format("Local IP: %s",NetworkUtil.getLocalIpAddress()));
        log("<b>Tunnel Type </b>" + getTunnelType());
        log("<b>[" + "START" + "] service requested");
        log("Listening for incoming connection");
        log("Start tunnel service");
        if (settingsPrefs.getBoolean("data_compression", true))
            log("SSH Compression Enabled");
    }

    /**
     * Builds the label shown in the log, with a suffix added when the "Info" text contains "Custom
     * Payload". For example, mode 1 gives "TLS/SSL ➔ SSH (Custom Tweak)". Mode 3 has no case here
     * and gives an empty string.
     */
    private String getTunnelType() {
        String tunnelType;
        String payloadStatus = vpnPrefs.getString("Info", "").contains("Custom Payload") ?
                "(Custom Tweak)" : "";
        switch (vpnPrefs.getInt("VPNMod", 0)) {
            case 0:
                tunnelType = "HTTP Proxy ➔ SSH " + payloadStatus;
                break;
            case tlsMode:
                tunnelType = "TLS/SSL ➔ SSH " + payloadStatus;
                break;
            case directSshMode:
                tunnelType = "Direct SSH " + payloadStatus;
                break;
            default:
                tunnelType = "";
        }
        return tunnelType;
    }

    /**
     * Calls setPriority and setUsesChronometer through reflection so the builder's runtime class
     * is looked up when the method runs. A missing method is logged and the notification is posted
     * without it. The chronometer shows time counted from the setWhen value set in
     * showForegroundNotification.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applyNotificationPriority(int mPriority, Notification.Builder builder) {
        if (mPriority != Notification.PRIORITY_DEFAULT) {
            // set non-button priority
            try {
                Method setPriority = builder.getClass().getMethod("setPriority", int.class);
                setPriority.invoke(builder, mPriority);
                Method setUsesChronometer =
                        builder.getClass().getMethod("setUsesChronometer", boolean.class);
                setUsesChronometer.invoke(builder, true);
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException
                    | IllegalAccessException e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Sets the Category attribute and the local-only flag of the notification builder.
     *
     * @param builder  notification builder
     * @param category category (see {@link Notification} list of categories)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setNotificationCategory(Notification.Builder builder, String category) {
        builder.setCategory(category);
        builder.setLocalOnly(true);
    }

    /**
     * Called on shutdown of the service or network connection.
     */
    private synchronized void stopTunnel() {
        // Each forwarder is closed in its own try block, so a failure while closing one still lets
        // the other, the SSH connection and the pinger be released. Forwarders are closed before
        // the connection they run on.
        try {
            if (socksForward != null) {
                socksForward.close();
                socksForward = null;
            }
        } catch (Exception e) {
        }
        try {
            if (localForward != null) {
                localForward.close();
                localForward = null;
            }
        } catch (Exception e) {
        }
        // Clearing the field also makes a running pingOnce throw InterruptedException on its next
        // pass, which ends the pinger loop.
        if (sshConnection != null) {
            sshConnection.close();
            sshConnection = null;
        }
        // Interrupting wakes the pinger out of its sleep. The InterruptedException leaves run(),
        // which logs "Pinger Stopped".
        if (pingerThread != null) {
            log("Stopping Pinger");
            pingerThread.interrupt();
            pingerThread = null;
        }
    }

    /**
     * Runs on the thread that calls it and blocks that thread while it sleeps. It returns at once
     * when a reconnect or stop is already underway, so overlapping connection-lost events start
     * only one loop.
     */
    private void reconnectLoop() {
        if (reconnecting || stopRequested || reconnectLoopActive)
            return;
        reconnectLoopActive = true;
        // Posts a teardown first, so the old forwards and connection are closed on their own
        // thread during the one-second pause below.
        requestStop();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            reconnectLoopActive = false;
            return;
        }
        while (!stopRequested) {
            int delay = retryDelaySeconds;
            // Asks the VPN builder service to stop on every pass, so traffic is not sent into a
            // tunnel that is down while waiting.
            setVpnService(false);
            if (NetworkUtil.isNetworkAvailable(this)) {
                reconnecting = true;
                log("<b>Reconnecting...");
                notifyListenersStatus("Reconnecting");
                updateNotification(R.drawable.ic_connection_icon,
                        "Status: Reconnecting...");
                try {
                    // Only posts message 1, so the loop ends as soon as the network is available.
                    // Whether the new session succeeds is handled later by startConnection, not
                    // here.
                    requestReconnect();
                    reconnecting = false;
                    reconnectLoopActive = false;
                    return;
                } catch (Exception e) {
                    log("<b>Disconnected");
                    reconnecting = false;
                    // After a failed attempt the next try comes after 3 seconds instead of 5.
                    delay = 3;
                }
            } else {
                log("Waiting for network...");
                notifyListenersStatus("Waiting for network");
                updateNotification(
                        R.drawable.ic_stat_vpn_offline,
                        "Status: Waiting for network...");
            }
            try {
                // Example: with no network, each pass logs "Waiting for network..." and sleeps 5 ×
                // 1000 = 5000 ms before checking stopRequested again.
                Thread.sleep(delay * 1000);
            } catch (InterruptedException e) {
                reconnectLoopActive = false;
                return;
            }
        }
        reconnectLoopActive = false;
    }

    /**
     * Runs connect() off the caller's thread because the handshake and the authentication sleep
     * block. A failed connect calls shutdown, which stops the whole service rather than retrying.
     */
    private void startConnection() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.sendEmptyMessage(3);
                        if (connect()) {
                            log("<b>Connected");
                            uiHandler.sendEmptyMessage(1);
                            // The VPN builder is started only after forwarding exists, so the
                            // device route is opened after the SOCKS port is listening.
                            setVpnService(true);
                            try {
                                // Pings every 3 seconds. The exception thrown when running is
                                // false is ignored, so no pinger starts.
                                startPinger(3);
                            } catch (Exception e) {
                                // ignore
                            }
                            // Checks every 2 seconds and logs the first latency once, then exits.
                            // It also exits when running turns false or when it is interrupted.
                            new Thread(
                                    new Runnable() {
                                        public void run() {
                                            while (running) {
                                                try {
                                                    Thread.sleep(2000);
                                                } catch (InterruptedException ex) {
                                                    return;
                                                }
                                                if (pingLatency > 0) {
                                                    log(String.format("Ping Latency: %d ms", pingLatency));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                            ).start();

                        } else {
                            shutdown();
                            return;
                        }
                    }
                }
        ).start();

    }

    /**
     * Uses a partial wake lock, which keeps the CPU running while the screen is off. A failure to
     * get one is only logged, and the service keeps going without it.
     */
    private void acquireWakeLock() {
        try {
            this.wakeLock =
                    ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "SocksIP::Tag");
            this.wakeLock.acquire();
        } catch (Exception e) {
            Log.d("WAKELOCK", e.getMessage());
        }
    }

    /**
     * Start the pinger background thread.
     */
    private void startPinger(final int interval) throws Exception {
        // connect() sets running to true only after the handshake, so this check prevents a pinger
        // for a session that never came up.
        if (!running) {
            throw new Exception();
        }
        log("Starting Pinger");
        pingerThread = new Thread() {

            /**
             * Execute a single ping, throws an InterruptedException on error.
             */
            private synchronized void pingOnce() throws InterruptedException {
                try {
                    // The ping serves as a keepalive. Only the first latency is kept, so later
                    // pings do not change what gets logged.
                    if (sshConnection != null) {
                        // ping to get network keepalive
                        long latency = sshConnection.ping();
                        // just show the first time
                        if (pingLatency < 0)
                            pingLatency = latency;
                    } else {
                        // A missing connection is reported as InterruptedException so that run()
                        // leaves its loop the same way it does for a real interrupt.
                        throw new InterruptedException();
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    log("Ping error " + e);
                }
                // Interval 0 pings again immediately without sleeping. A positive value waits that
                // many seconds. A negative value logs and stops the pinger.
                if (interval == 0)
                    return;
                else if (interval > 0) {
                    Thread.sleep(interval * 1000);
                } else {
                    log("Ping Invalid");
                    throw new InterruptedException();
                }
            }

            @Override
            public void run() {
                // Ping errors other than interruption are logged and the loop goes on. Only an
                // interrupt, a cleared connection or running turning false ends it.
                while (running) {
                    try {
                        pingOnce();
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
                log("Pinger Stopped");
            }
        };
        pingerThread.start();
    }

    /**
     * Show the foreground notification of the service.
     */
    private void showForegroundNotification(String title) {
        // The builder is created only once per service object. Later START commands reuse it, and
        // with "show_notification" off the service never calls startForeground here.
        if (this.settingsPrefs.getBoolean("show_notification", true) && this.notificationBuilder == null) {
            PendingIntent launchIntent = getMainActivityIntent(this);

            notificationBuilder = NotificationBuilders.createBuilder(this,
                    notificationManager, false, false, notifPriority,
                    notifChannelId, notifTitle, notifDescription);

            // Marked ongoing so the user cannot swipe it away while the tunnel runs. The server
            // name comes from the stored "ServerName" preference.
            notificationBuilder.setContentIntent(launchIntent)
                    .setSmallIcon(R.drawable.main_icon)
                    .setContentTitle(getString(R.string.app_name) + " | " + vpnPrefs.getString("ServerName", ""))
                    .setContentText("Initialize SSH")
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setWhen(new Date().getTime());

            applyNotificationPriority(notifPriority, notificationBuilder);
            setNotificationCategory(notificationBuilder, Notification.CATEGORY_SERVICE);

            // Posting the notification and then calling startForeground with the same id keeps one
            // notification shown and makes the service a foreground service.
            notificationManager.notify(notificationId, this.notificationBuilder.getNotification());
            startForeground(notificationId, this.notificationBuilder.getNotification());
        }
    }

    /**
     * Hide the foreground notification when we shutdown.
     */
    private void hideNotification() {
        // The builder is not cleared here, so a later updateNotification posts it again and puts
        // the service back in the foreground.
        if (this.settingsPrefs.getBoolean("show_notification", true) && this.notificationBuilder != null) {
            new Thread(
                    new Runnable() {
                        public void run() {
                            // On API 24 and above STOP_FOREGROUND_DETACH keeps the notification
                            // apart from the service; the cancel call below then removes it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                stopForeground(STOP_FOREGROUND_DETACH);
                            else
                                stopForeground(false);
                            notificationManager.cancel(notificationId);
                        }
                    }
            ).start();
        }
    }

    private void releaseWakeLock() {
        // The isHeld check prevents release from being called on a lock that is not held, for
        // example after a STOP that follows an earlier release.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            Log.e("WAKELOCK", "is disabled");
            this.wakeLock.release();
        }
    }

    /**
     * Update the icon and text of the notification.
     *
     * @param title
     */
    private void updateNotification(int iconID, String title) {
        if (this.settingsPrefs.getBoolean("show_notification", true) && this.notificationBuilder != null) {
            // The ticker is set only for titles that contain "Connected", so only that status
            // change shows one.
            if (title.contains("Connected"))
                notificationBuilder.setTicker("Connected");
            notificationBuilder.setSmallIcon(iconID);
            notificationBuilder.setContentText(title);
            notificationManager.notify(notificationId, this.notificationBuilder.getNotification());
            // Calling startForeground on each update keeps the service in the foreground after
            // hideNotification has moved it out.
            startForeground(notificationId, this.notificationBuilder.getNotification());
        }
    }

    /**
     * Starts or stops the VPN builder by sending an action to OpenVPNService. A stop is sent only
     * while that service reports itself running, and any failure is logged.
     */
    private void setVpnService(boolean establish) {
        try {
            if (establish) {
                startService(new Intent(this, OpenVPNService.class).setAction("ESTABLISH_SERVICE_BUILDER"));
            } else {
                if (OpenVPNService.isRunning)
                    startService(new Intent(this, OpenVPNService.class).setAction("DESTROY_SERVICE_BUILDER"));
            }
        } catch (Exception e) {
            log("Something wen't wrong in vpn service.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences and the profile are read once here. Later changes are seen only through the
        // same objects that connect, setupProxy and authenticate read.
        vpnPrefs = MainApplication.getDataPrefs();
        settingsPrefs = MainApplication.getDefaultPrefs();
        profile = MainApplication.getSettings();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Message 1 starts the connection, any other message stops the tunnel.
        serviceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any code other than 1 tears the tunnel down on a new thread, because stopTunnel
                // closes sockets and must not block this handler's looper.
                if (msg.what != 1) {
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    stopTunnel();
                                }
                            }
                    ).start();
                } else {
                    uiHandler.sendEmptyMessage(3);
                    startConnection();
                }
            }
        };

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent and no tunnel to run.
        if (intent == null) {
            stopSelf(startId);
            return Service.START_STICKY;
        }
        // START and STOP are the only actions handled here. Any other action does nothing and
        // still returns START_STICKY.
        switch (intent.getAction()) {
            case "START":
                acquireWakeLock();
                notifyListenersReset();
                ServiceLocator.getInstance().getStats().start();
                connected = true;
                showForegroundNotification(getModeLabel());
                logConnectionInfo();
                // Only posts message 1; the connection itself is made on startConnection's worker
                // thread.
                requestReconnect();
                break;
            case "STOP":
                releaseWakeLock();
                shutdown();
                // Set after shutdown, so teardown has already been posted before the flag blocks
                // connectionLost and reconnectLoop.
                stopRequested = true;
        }
        return Service.START_STICKY;
    }

    /**
     * Stops the tunnel, the VPN builder and the service.
     */
    public void shutdown() {
        ServiceLocator.getInstance().getStats().stop();
        releaseWakeLock();

        // Code 2 clears the status flags, updates listeners and hides the notification on the
        // uiHandler thread, while the teardown itself runs on the thread that requestStop starts.
        uiHandler.sendEmptyMessage(2);
        requestStop();
        stopSelf();
        // Clearing running ends the pinger loop and the latency logger at their next check.
        running = false;
        setVpnService(false);
    }

    /**
     * Create the connection to the server.
     */
    public boolean connect() {
        String dest;
        // Create the ssh connection.
        try {
            dest = profile.getServerHost();
            // With proxy host "NO" in any mode except TLS, the SSH target becomes the loopback
            // address. The proxy data from setupProxy then decides where the socket really goes;
            // in mode 0, for example, it uses the server host as the proxy address.
            if (profile.getProxyHost().equals("NO") &&
                    vpnPrefs.getInt("VPNMod", 0) != tlsMode)
                dest = "127.0.0.1";
            // A server port that is not a number makes parseInt throw; the catch below logs it and
            // connect returns false.
            sshConnection = new SshConnection(dest, Integer.parseInt(profile.getServerPort()));

            // Must run before connect, because the proxy data has to be on the connection before
            // the handshake opens the socket.
            setupProxy();

            sshConnection.setCompression(settingsPrefs.getBoolean("data_compression", true));
            sshConnection.addConnectionMonitor(new SshEventCallback());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ProxyInfo proxyInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getDefaultProxy();
                if (proxyInfo != null)
                    log("<b>Network Proxy:</b> " + String.format("%s:%d", proxyInfo.getHost(), proxyInfo.getPort()));
            }
            // Connect with a host key verifier that logs the key and accepts it.
            sshConnection.connect(
                    new HostKeyVerifier(),
                    10000,
                    20000);
            // Set before authentication so that startPinger, which is called after a successful
            // connect, sees running as true.
            running = true;
            int i = 0;

            // Try to authenticate.
            while (!sshConnection.isAuthenticationComplete()) {
                // The counter allows exactly one call to authenticate. For example: i=0 calls
                // authenticate and becomes 1, then the loop sleeps 1 s; if authentication is still
                // incomplete, 1 < 1 fails and the loop ends.
                if (i++ < 1)
                    authenticate();
                else
                    break;

                Thread.sleep(1000);
            }

            // Might have failed more than once, check for authentication.
            if (this.sshConnection.isAuthenticationComplete()) {
                // Forwarding starts only after authentication, and its result becomes the result
                // of connect.
                return setupForwarding();
            }
        } catch (Exception e) {
            log(e.toString());
            return false;
        }
        // Did not authenticate.
        log("Cannot authenticate - invalid pin");
        notifyListenersStatus("Authentication failed");
        return false;
    }

    /**
     * Callback for when the server/network disconnects us.
     */
    class SshEventCallback implements ConnectionCallback {

        /**
         * Does nothing while a reconnect or stop is in progress, so teardown started by
         * reconnectLoop or shutdown does not trigger another reconnect.
         */
        @Override
        public void connectionLost(Throwable e) {
            // Catch if the ssh connection drops.
            if (reconnecting || stopRequested || reconnectLoopActive)
                return;
            // String.valueOf turns a null message into "null", so the contains checks below never
            // get null.
            String message = String.valueOf(e.getMessage());
            log("<b>Connection Lost: </>" + message);
            // Connect failures and closes the user asked for are logged but not retried. A connect
            // timeout stops the whole service. Every other loss falls through to reconnectLoop.
            if (message.contains("There was a problem during connect")) {
                return;
            } else if (message.contains("Closed due to user request")) {
                return;
            } else if (message.contains("The connect timeout expired")) {
                shutdown();
                return;
            }
            reconnectLoop();

        }

        @Override
        public void onServerMessage(int type, String message) {
            // Serve a server message.
            switch (type) {
                // Only type 101 is logged, with its newlines removed so it fits on one log line.
                // Other types are dropped.
                case 101: {
                    log("<b>Server Message:</b><br>" + message.replace("\n", ""));
                    return;
                }
                default:
                    return;

            }
        }

    }

    /**
     * Keyboard-interactive callback. Each prompt containing "password", in any case, gets the
     * profile password, and every other prompt is left null. The reply array always has numPrompts
     * entries.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public String[] replyToChallenge(String name, String instruction, int numPrompts,
                      String[] prompts, boolean[] echo) throws Exception {
        String[] ret = new String[numPrompts];

        for (int idx = 0; idx < numPrompts; idx++) {
            if (prompts[idx].toLowerCase().contains("password")) {
                ret[idx] = profile.getPassword();
            }
        }
        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles the ssh host key verification.
     * <p>
     * The key details are logged and every key is accepted.
     */
    public class HostKeyVerifier implements ServerHostKeyVerifier {

        /**
         * Log the host key fingerprints and accept the key.
         */
        @Override
        public boolean verifyServerHostKey(String host,
                         int port, String serverHostKeyAlgorithm, byte[] serverHostKey)
                throws Exception {
            // Builds the hex fingerprint, hashed hostname and bubble-babble fingerprint only to
            // write them to the log.
            String fingerprint =
                    KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
            String hashedHost = KnownHosts
                    .createHashedHostname(host);
            String bubblebabblefp =
                    KnownHosts.createBubblebabbleFingerprint(serverHostKeyAlgorithm, serverHostKey);
            log("Host Fingerprint: " + fingerprint);
            log("Using Algorithm: " + serverHostKeyAlgorithm);
            log("Hashed Hostname: " + hashedHost);
            log("Bubble Babble  Fingerprint: " + bubblebabblefp);
            // Returns true for every host and key, so the handshake always goes on after the log
            // lines.
            return true;
        }
    }


    /**
     * containsKey stops a second registration of the same listener, so each listener gets each
     * callback once.
     */
    public static void addListener(StatusListener l) {
        if (!listeners.containsKey(l))
            listeners.put(l, 1);
    }

    /**
     * Puts proxy data on the new connection according to "VPNMod". A proxy that cannot be built,
     * for example because of a bad port, is logged and the connection goes on without proxy data.
     */
    private void setupProxy() {
        useProxy = true;
        switch (vpnPrefs.getInt("VPNMod", 0)) {
            case 0:
                try {
                    String proxyAddress;
                    String dest = profile.getServerHost();
                    // "NO" means no separate proxy, and the server host itself is used as the HTTP
                    // proxy address.
                    if ((proxyAddress = profile.getProxyHost()).equals("NO"))
                        proxyAddress = dest;
                    // Mode 0 uses the proxy port and passes false as the sixth argument;
                    // directSshMode below passes true with the server host and port.
                    HttpProxy proxyInfo = new HttpProxy(proxyAddress, Integer.parseInt(profile.getProxyPort()),
                            null, null, profile.getPayload(), false, this);
                    sshConnection.setProxyData(proxyInfo);
                } catch (Exception e) {
                    log("Proxy Error: " + e.getMessage());
                }
                break;
            case tlsMode:
                try {
                    // TLS mode wraps the connection to the server host and port together with the
                    // payload.
                    SslProxy proxyInfo = new SslProxy(profile.getServerHost(),
                            Integer.parseInt(profile.getServerPort()),profile.getPayload());
                    sshConnection.setProxyData(proxyInfo);
                } catch (Exception e) {
                    log("Proxy Error: " + e.getMessage());
                }
                break;
            case directSshMode:
                // Direct SSH uses a proxy only when a payload is set. Without one, the socket goes
                // straight to the host chosen in connect.
                if (profile.getPayload() != null) {
                    try {
                        HttpProxy proxyInfo = new HttpProxy(profile.getServerHost(),
                                Integer.parseInt(profile.getServerPort()), null,
                                null, profile.getPayload(), true, this);
                        sshConnection.setProxyData(proxyInfo);
                    } catch (Exception e) {
                        log("Proxy Error: " + e.getMessage());
                    }
                } else useProxy = false;
                break;
            // Mode 3 adds no proxy here; its tunnel is stopped through MainActivity when uiHandler
            // gets code 2.
            case sslProxyMode:
                useProxy = false;
                break;
        }

    }

    private void authenticate() {
        try {
            // Tries "none" first, which succeeds only if the server needs no credentials for this
            // user.
            if (sshConnection
                    .authenticateWithNone(profile.getUsername())) {
                log("Authenticate with none");
                return;
            }
            // Password authentication is tried only when the server lists it, and the notification
            // shows the auth status before the attempt.
            if (sshConnection.isAuthMethodAvailable(profile.getUsername(), passwordAuthMethod)) {
                notifyListenersStatus(getString(R.string.auth));
                updateNotification(R.drawable.ic_stat_vpn_empty_halo, getString(R.string.auth));
                if (sshConnection.authenticateWithPassword(profile.getUsername(),
                        profile.getPassword())) {
                    log("Authenticate with password");
                    return;
                }
            }
            // Falls back to keyboard-interactive, with this service answering prompts through
            // replyToChallenge. connect checks afterwards whether authentication finished.
            if (sshConnection.isAuthMethodAvailable(profile.getUsername(), keyboardAuthMethod)) {
                sshConnection
                        .authenticateWithKeyboardInteractive(profile.getUsername(), this);
            }
        } catch (Exception e) {
            log("Something wen't wrong in authentication.");
        }
    }


    private boolean setupForwarding() {
        try {
            // Local port 8053 forwards to the "ping_server" setting on port 80. The SOCKS forward
            // on 1080 is only tried after this one has been created.
            localForward = sshConnection.createLocalPortForwarder(8053, settingsPrefs.getString("ping_server", "www.google.com"), 80);
            // Dynamic forward: port 1080 accepts SOCKS requests and opens each target through the
            // SSH session.
            socksForward = sshConnection.createDynamicPortForwarder(1080);
            log("Forward Successful");
        } catch (Exception e) {
            log(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Label passed to showForegroundNotification. Unlike getTunnelType it has a case for mode 3,
     * and it never adds the payload suffix.
     */
    private String getModeLabel() {
        String tunnelType = "";
        switch (vpnPrefs.getInt("VPNMod", 0)) {
            case sslProxyMode:
                tunnelType = "SSL/Proxy ➔ SSH";
                break;
            case directSshMode:
                tunnelType = "Direct SSH ";
                break;
            case tlsMode:
                tunnelType = "TLS/SSL ➔ SSH ";
                break;
            case 0:
                tunnelType = "HTTP Proxy ➔ SSH ";
        }
        return tunnelType;
    }

    private void notifyListenersReset() {
        // Posted to mainHandler so listeners always run on that looper. The ConcurrentHashMap
        // iterator does not throw if addListener runs during the loop.
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (Iterator<Map.Entry<StatusListener, Object>> ite =
                             listeners.entrySet().iterator(); ite.hasNext(); ) {
                            ite.next().getKey().onServiceStateChanged();
                        }
                    }

                }
        );
    }

    /**
     * Request code 0 with FLAG_IMMUTABLE; the intent only opens MainActivity and carries no
     * extras.
     */
    public static PendingIntent getMainActivityIntent(Context c) {
        return PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private void log(String status) {
        AppLogger.add(status);
    }

    /**
     * Code 1 makes serviceHandler start a new connection.
     */
    private void requestReconnect() {
        serviceHandler.sendEmptyMessage(1);
    }

    /**
     * Code 0, like any code other than 1, makes serviceHandler run stopTunnel on its own thread.
     */
    private void requestStop() {
        serviceHandler.sendEmptyMessage(0);
    }

    /**
     * Public, so other code can send a status line; the final parameter is captured by the posted
     * runnable and delivered on mainHandler's looper.
     */
    public void notifyListenersStatus(final String status) {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (Iterator<Map.Entry<StatusListener, Object>> ite =
                             listeners.entrySet().iterator(); ite.hasNext(); ) {
                            ite.next().getKey().onStatusMessage(status);
                        }
                    }

                }
        );
    }
}
