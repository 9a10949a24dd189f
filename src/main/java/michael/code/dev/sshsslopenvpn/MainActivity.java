/*
 * Drives the main VPN screen. It loads server and network lists from locally stored JSON config,
 * lets the user pick one of each, and connects in one of two ways: through the OpenVPN service
 * inherited from OpenVPNClientBase, or, when the VPNTunMod preference is non-zero, through
 * SSHCoreService started by intent. Service events arrive in event() and log() and pass through
 * handleEvent into setConnectState, which chooses the profile and switches the start/stop buttons
 * and spinners. fetchConfig requests remote config, and applyConfigUpdate and applyRemoteConfig
 * store the lists, ad unit ids and usage quotas it returns. Static fields share the context,
 * spinners, timer and tunnel thread with the static helpers, so those helpers work only after
 * onCreate has run.
 */
package michael.code.dev.sshsslopenvpn;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.android.ump.FormError;
import com.vpn.render.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import app.ads.AppLinks;
import app.ads.ConsentManager;
import app.ads.InterstitialAdManager;
import app.ads.RewardAdManager;
import app.config.ConfigSelector;
import app.config.StatusListener;
import app.core.ServiceLocator;
import app.core.TweakEditor;
import app.file.InitHelper;
import app.file.NetworkUtil;
import app.logging.AppLogger;
import app.spinner.NetworkSpinnerAdapter;
import app.spinner.ServerSpinnerAdapter;
import app.storage.ConfigStore;
import app.timer.TimeSettings;
import app.timer.UsageTimer;
import app.toast.Notifier;
import app.tunnel.TunnelThread;
import app.update.ConfigFetcher;
import michael.code.dev.sshsslopenvpn.service.SSHCoreService;
import michael.code.dev.sshsslopenvpn.ui.ProxySettings;
import michael.code.dev.sshsslopenvpn.view.MaterialEditText;

import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.OpenVPNService;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends OpenVPNClientBase implements StatusListener, View.OnClickListener, UsageTimer.TimeListener, RewardAdManager.RewardCallback {

    /**
     * Public static mirror of the shown connection state. showConnectedState and
     * showDisconnectedState set it, and so does log() when an OpenVPN start or stop line arrives.
     */
    public static boolean isConnected = false;
    private static TextView timerText;
    private static final String[] tabTitles = {"Home", "Log"};
    /**
     * handleEvent sets this true on a connected event and false on a disconnected event.
     */
    private static Boolean connectedFlag = false;
    /**
     * Static so that refreshNetworks can rebuild it. Entries keep the stored Network array order,
     * so a network spinner position is also an index into the stored array.
     */
    private static ArrayList<JSONObject> networkList = new ArrayList<>();
    Spinner serverSpinner;
    static Context appContext;
    private final String appLink = "";
    private final String statusMessage = "";
    /**
     * Position 0 is the synthetic Auto Select entry that loadServerList adds, so stored server i
     * sits at spinner position i + 1.
     */
    ArrayList<JSONObject> serverList = new ArrayList<>();
    private SharedPreferences sharedPrefs;
    private static UsageTimer timerManager;
    ProgressDialog progressDialog;
    private RewardAdManager rewardAdManager;
    Button addTimerButton;
    private static InterstitialAdManager adManager;
    private SharedPreferences.Editor prefEditor;
    ServerSpinnerAdapter serverAdapter;
    /**
     * The next stored server that checkServerLimits tries while walking the list in Auto Select
     * mode. It is reset to 0 after a free server is found or the list runs out.
     */
    int serverIndex = 0;
    private static Spinner networkSpinner;
    /**
     * Guards fetchConfig. It is false while a request is outstanding, so repeat calls only toast
     * and return.
     */
    Boolean fetchIdle = true;
    private static NetworkSpinnerAdapter networkAdapter;
    private TextView statusText;
    private TextView detailText;
    private Button startButton;
    private Button stopButton;
    private TextView configVersionText;

    private EditText usernameEdit;
    private MaterialEditText passwordEdit;

    private TextView durationText, uptimeText;
    private boolean connectedState = false;
    /**
     * Autostart progress. It becomes ENABLED when a queued profile starts a connect, and onStart
     * promotes it to ENABLED_ACROSS_ONSTART so that one cancelled permission dialog is retried.
     * DISABLED turns off finish-on-connect.
     */
    private StartState startState = StartState.DISABLED;
    /**
     * post_bind sets bit 1 when the service is bound, and onStart sets bit 2. handleAutostart acts
     * only when both are set, which is the value 3.
     */
    private int serviceFlags = 0;
    private enum StartState {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART,
    }
    /**
     * Records which step of setConnectState found the profile. Afterwards only PREFERENCES
     * matters: a profile taken from preferences is not written back.
     */
    private enum ProfileSource {
        UNDEF,
        SERVICE,
        PRIORITY,
        PREFERENCES,
        SPINNER,
        LIST0,
    }


    private TextView bytesInText;
    private TextView bytesOutText;
    private Handler handler = new Handler();
    /**
     * Refreshes stats, then reposts itself through startStatsUpdater. This gives a one-second loop
     * until stopStatsUpdater removes the pending post.
     */
    private Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            refreshConnectionStats();
            // schedule next run
            startStatsUpdater();
        }
    };

    private LinearLayout connStatsGroup;

    /**
     * Profile name queued by handleAutostart. The next disconnected setConnectState call consumes
     * it and then starts that profile.
     */
    private String pendingProfile;
    private PrefUtil prefUtil;
    private SharedPreferences defaultPrefs;
    private boolean cliStopRequested = false;
    static SharedPreferences prefs;
    private static ConfigSelector configSelector;
    /**
     * startTunnelThread creates this when VPNMod is 3. It is interrupted on auth failure, on a
     * disconnect event or by stopTunnelThread.
     */
    private static TunnelThread tunnelThread;
    private Handler stateHandler = new Handler();
    /**
     * When posted, forces a refresh to the disconnected state if the service is no longer active.
     * cancel_ui_reset removes any pending post of it.
     */
    private final Runnable stateCheckRunnable = () -> {
        if (!is_active()) {
            setConnectState(false, 0x10000, null);
        }
    };
    private Handler uiHandler = new Handler();
    Handler uptimeHandler = new Handler();
    long startTime;
    long elapsedMillis;
    /**
     * Writes the time elapsed since startTime as HH:mm:ss. It runs once for each post made by
     * startUptimeTimer.
     */
    private Runnable uptimeRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedMillis = SystemClock.uptimeMillis() - startTime;
            uptimeText.setText(formatUptime(elapsedMillis));
        }
    };
    /**
     * One Timer per resume: startStatsTimer creates it from onResume and onPause cancels it.
     */
    private Timer statsTimer;
    private Toolbar toolbar;
    /**
     * getAndSet lets the body of initAds run at most once per activity instance, even though
     * several consent paths call it.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    private ConsentManager consentManager;
    private LinearLayout layout_Profile;
    private FrameLayout adContainer;
    private AdView adView;
    private LinearLayout layout_home;
    private Button load_server;
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installListener;


    /**
     * Returns the saved value when the "install" store has an entry, otherwise the literal "date".
     * buildRequestJson sends the result as the date field of the fetch request.
     */
    private String getCreatedAt() {
        ConfigStore configStore = new ConfigStore(appContext, "install");
        if (configStore.exists("1")) {
            return configStore.read();
        } else {
            return "date";
        }
    }

    /**
     * Runs when the reward ad has loaded. It restores the add-time button label (Thai text) and
     * re-enables the button. It writes 200 to the remaining_time store only when that store has no
     * entry yet, so an existing value is kept.
     */
    private void resetRemainingTime() {
        addTimerButton.setText("เพิ่มเวลา");
        addTimerButton.setEnabled(true);
        ConfigStore timer = new ConfigStore(appContext, "remaining_time");
        if (!timer.exists("1")) {
            timer.save(Long.toString(200));
        }
    }

    /**
     * Formats a duration as a clock time in GMT so no time-zone offset is added. For example,
     * 3,725,000 ms gives 01:02:05. HH is the hour of the day, so 25 hours (90,000,000 ms) wraps to
     * 01:00:00.
     */
    public static String formatUptime(long elapsedMillis) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(elapsedMillis);
    }

    /**
     * Central UI state switch. Flag 0x10000 forces the work even when connected equals
     * connectedState, 0x20000 stops the chosen profile from being saved, and 0x40000 looks the
     * profile up by current server name instead of the saved one. Lookup order: the service's
     * current profile when connected, then userPatch, then the spinner or preference name, then
     * the first list entry.
     */
    private void setConnectState(boolean connected, int flags, String userPatch) {
        cancel_ui_reset();
        OpenVPNService.Profile vpnp;
        ProfileSource pstr = ProfileSource.UNDEF;
        boolean auto_start_intent = false;

        // 0x10000 forces the UI to be refreshed even if the state did not change
        if ((flags & 0x10000) != 0 || connected != connectedState) {
            // A queued autostart profile is consumed only on a disconnected update. It becomes the
            // override name, and auto_start_intent makes the end of this method call
            // requestVpnPermission.
            if (!connected && pendingProfile != null) {
                vpnp = null;
                userPatch = pendingProfile;
                pendingProfile = null;
                auto_start_intent = true;
            } else {
                vpnp = null;
            }

            OpenVPNService.ProfileList pl = profile_list();
            if (pl != null && pl.size() > 0) {
                if (connected) {
                    vpnp = current_profile();
                    pstr = ProfileSource.SERVICE;
                }
                // If the override names no existing profile, the autostart is cancelled. The
                // fallback lookups below still pick a profile for display, but nothing is started
                // with it.
                if (vpnp == null && userPatch != null) {
                    pstr = ProfileSource.PRIORITY;
                    vpnp = pl.get_profile_by_name(userPatch);
                    if (vpnp == null) {
                        Log.d("MainActivity", "CLI: profile override not found");
                        auto_start_intent = false;
                    }
                }
                // The 0x40000 bit uses getCurrentServerName; otherwise the name saved under
                // "profile" is used.
                if (vpnp == null) {
                    // 0x40000: take the profile from the current server selection
                    if ((flags & 0x40000) != 0) {
                        pstr = ProfileSource.SPINNER;
                        String spinnerProfileName = MainActivity.this.getCurrentServerName();
                        vpnp = pl.get_profile_by_name(spinnerProfileName);
                    } else {
                        pstr = ProfileSource.PREFERENCES;
                        String prefProfileName = prefUtil.get_string("profile");
                        vpnp = pl.get_profile_by_name(prefProfileName);
                    }
                }
                // Last resort. The list is non-empty in this branch, so pl.get(0) yields a
                // profile.
                if (vpnp == null) {
                    pstr = ProfileSource.LIST0;
                    vpnp = pl.get(0);
                }

                // For example, a profile found via SERVICE on an event without 0x20000 is saved as
                // "profile" and a UI reset is requested. A PREFERENCES hit is already saved, so
                // nothing is written.
                if (pstr != ProfileSource.PREFERENCES && (flags & 0x20000) == 0) {
                    prefUtil.set_string("profile", vpnp.get_name());
                    gen_ui_reset_event(true);
                }

                // In OpenVPN mode (VPNTunMod 0) the spinners lock while connected. In other modes
                // they follow SSHCoreService.connected, and below Android N they keep their
                // current state.
                if (prefs.getInt("VPNTunMod", 0) == 0) {
                    serverSpinner.setEnabled(!connected);
                    networkSpinner.setEnabled(!connected);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        serverSpinner.setEnabled(!SSHCoreService.connected);
                        networkSpinner.setEnabled(!SSHCoreService.connected);
                    }
                }
            } else {
                vpnp = null;
            }

            // The buttons and stats UI change only when a profile was resolved. With an empty
            // profile list, the previous button state stays.
            if (vpnp != null) {
                // A forced refresh clears any dynamic challenge held by the profile.
                if ((flags & 0x10000) != 0) {
                    vpnp.reset_dynamic_challenge();
                }
                if (!connected && !vpnp.get_autologin()) {
                    vpnp.challenge_defined();
                }
                if (prefs.getInt("VPNTunMod", 0) == 0) {
                    if (connected) {
                        startStatsUpdater();
                        showConnectedState(); // Show Stop button
                    } else {
                        stopStatsUpdater();
                        showDisconnectedState(); // Show Connect button
                    }
                } else {
                    // SSH mode shows "Connected" only once the tunnel is established. The Stop
                    // button appears as soon as the service reports it is connected.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (SSHCoreService.connected) {
                            if (SSHCoreService.tunnelEstablished) {
                                statusText.setText("Connected");
                            }
                            showConnectedState();
                        } else {
                            showDisconnectedState();
                        }
                    }
                }
            }
        }

        // Stored even when no refresh ran, so the next call compares against this value.
        connectedState = connected;

        // Setting ENABLED first means a cancelled permission dialog finishes the activity; see
        // onActivityResult.
        if (auto_start_intent && !connected) {
            startState = StartState.ENABLED;
            requestVpnPermission();
        }
    }

    /**
     * With one profile, its name is used whatever the spinner shows. With several profiles, the
     * ServerName preference is used. With no list or an empty list, the result is
     * "UNDEFINED_PROFILE".
     */
    private String getCurrentServerName() {
        OpenVPNService.ProfileList pl = profile_list();
        String spinnerProfileName = null;

        if (pl != null && pl.size() > 0) {
            if (pl.size() == 1) {
                spinnerProfileName = pl.get(0).get_name();
            } else {
                spinnerProfileName = prefs.getString("ServerName", "");
            }
        }

        return spinnerProfileName == null ? "UNDEFINED_PROFILE" : spinnerProfileName;
    }

    /**
     * Returns null when there is no profile list or no profile has the current server name.
     */
    private OpenVPNService.Profile getCurrentProfile() {
        OpenVPNService.ProfileList pl = profile_list();
        if (pl != null) {
            String profileName = getCurrentServerName();
            return pl.get_profile_by_name(profileName);
        }
        return null;
    }

    /**
     * Returns the index of the stored network whose Name equals value, which is also its
     * networkSpinner position. No match gives 0, and so does a parse failure, which also toasts
     * the message.
     */
    private int findNetworkIndex(String value) {
        try {
            ConfigStore configStore = new ConfigStore(this, "Network");
            JSONArray networks = new JSONArray(configStore.read());
            for (int i = 0; i < networks.length(); i++) {
                JSONObject network = networks.getJSONObject(i);
                if (value.equals(network.getString("Name"))) {
                    return i;
                }
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
        return 0;
    }

    /**
     * Returns i + 1 to skip the Auto Select entry at spinner position 0, so no match gives 0,
     * which selects Auto Select. For example, the third stored server (i = 2) maps to position 3.
     */
    final int findServerIndex(String value) {
        try {
            ConfigStore configStore = new ConfigStore(this, "Server");
            JSONArray servers = new JSONArray(configStore.read());
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                if (value.equals(server.getString("Name"))) {
                    return i + 1;
                }
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
        return 0;
    }

    /**
     * Applies a full config message. The steps run in order: Online counts, cert and release
     * notes, the raw message plus its Servers and Networks arrays, version, spinner rebuild, then
     * profile registration. A missing key or parse error stops the remaining steps and, unless
     * silent, toasts the failure.
     */
    final void applyConfigUpdate(String message, Boolean silent) {
        JSONObject obj;
        try {
            obj = new JSONObject(message);
            JSONObject onlineObj = obj.getJSONObject("Online");
            // The first time, each ConfigStore here is created with save; afterwards update
            // changes it.
            Boolean haveOnline = new ConfigStore(this, "Online").exists("1");
            if (!haveOnline) {
                new ConfigStore(this, "Online").save(onlineObj.toString());
            } else {
                new ConfigStore(this, "Online").update(onlineObj.toString());
            }


            // commit rather than apply, so the cert is on disk before addProfileToService runs at
            // the end.
            prefs.edit().putString("ConfigCertOvpn", obj.getString("ConfigCertOvpn")).commit();

            prefs.edit().putString("ReleaseNotes", obj.getString("ReleaseNotes")).apply();

            Boolean haveJson = new ConfigStore(this, "ConfigsData").exists("1");

            // First successful fetch: shows the profile group, start button and status that
            // onCreate hid when no server config existed.
            if (!haveJson) {
                new ConfigStore(this, "ConfigsData").save(message);
                new ConfigStore(this, "Server").save((new JSONObject(message).getJSONArray("Servers")).toString());
                new ConfigStore(this, "Network").save((new JSONObject(message).getJSONArray("Networks")).toString());
                startButton.setEnabled(true);
                layout_Profile.setVisibility(View.VISIBLE);
                layout_home.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
            } else {
                new ConfigStore(this, "ConfigsData").update(message);
                new ConfigStore(this, "Server").update((new JSONObject(message).getJSONArray("Servers")).toString());
                new ConfigStore(this, "Network").update((new JSONObject(message).getJSONArray("Networks")).toString());
            }

            // The stored version feeds the label that onCreate shows on the next launch.
            prefs.edit().putInt("CurrentConfigVersion", obj.getInt("ConfigVersion")).commit();

            serverList.clear();
            loadServerList();
            serverAdapter = new ServerSpinnerAdapter(this, serverList);
            serverSpinner.setAdapter(serverAdapter);
            // A non-zero ServerSpin means a specific server was chosen. Its position is recomputed
            // by name because the new list order can differ. Zero keeps Auto Select.
            if (prefs.getInt("ServerSpin", 0) != 0) {
                serverSpinner.setSelection(findServerIndex(prefs.getString("ServerName", "")));
            } else {
                serverSpinner.setSelection(prefs.getInt("ServerSpin", 0));
            }

            networkList.clear();
            loadNetworkList();
            networkAdapter = new NetworkSpinnerAdapter(this, networkList);
            networkSpinner.setAdapter(networkAdapter);
            // The network selection is always restored by NetworkName, and an unknown name falls
            // back to position 0.
            networkSpinner.setSelection(findNetworkIndex(prefs.getString("NetworkName", "")));

            configVersionText.setText("Config Version: " + obj.getInt("ConfigVersion"));
            // Asks OpenVPNService to add profiles now that the new config is stored.
            addProfileToService();
            if (!silent) {
                showToast("");
            }
        } catch (Exception e) {
            if (!silent) {
                Toast.makeText(this, "Update Fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns this app's package name from PackageManager, or null if the lookup throws.
     */
    private String getAppPackageName() {
        String str = null;
        try {
            str = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return str;
    }

    /**
     * Consent gathering runs on every fetch, so ads start as soon as consent allows. silent
     * suppresses the progress dialog and the "checking" toast (Thai text).
     */
    private void fetchConfig(Boolean silent) {
        setupConsent();
        if (!fetchIdle) {
            if (!silent) {
                showToast("กำลังตรวจสอบ...");
            }
            return;
        }
        // Cleared before the request is sent, so overlapping calls return early.
        fetchIdle = false;
        if (!silent) {
            showProgress("กำลังตรวจสอบ...");
        }
        String json = buildRequestJson();
        new ConfigFetcher(this, new UpdateCheckCallback(this, silent), json);
    }

    /**
     * Packs timer settings, the install value, installer package, APK size, entry size and digest
     * into one JSON object. A JSONException is rethrown unchecked and leaves fetchConfig.
     */
    private String buildRequestJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("limitTime", new TimeSettings(appContext).getLimitTime());
            jsonObject.put("Bonus", new TimeSettings(appContext).getBonus());
            jsonObject.put("date", getCreatedAt());
            jsonObject.put("time", new TimeSettings(appContext).getTime());
            jsonObject.put("install", getInstallerPackage());
            jsonObject.put("size", getApkSize());
            jsonObject.put("sizecls", getApkEntrySize());
            jsonObject.put("", computeApkHash());
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gate before connecting. UserPin must be non-empty. A server flagged WarnMsg shows the
     * warning dialog first. Otherwise the Online store's limit and online counts for ServerName
     * decide whether to connect or move to another server.
     */
    private void checkServerLimits() {
        if (prefs.getString("UserPin", "").isEmpty()) {
            showToast("Userpin is empty!");
        } else {
            if (prefs.getBoolean("WarnMsg", false)) {

                showWarningDialog();
            } else {
                Boolean serverFull = false;
                try {
                    JSONObject online = new JSONObject(new ConfigStore(MainApplication.getAppContext(),
                            "Online").read());
                    JSONObject onlineObj = online.getJSONObject(prefs.getString("ServerName", ""));
                    // The server is full once online reaches the limit, for example limit 50 with
                    // online 50. A missing entry leaves serverFull false, so the connect goes
                    // ahead.
                    serverFull = onlineObj.getInt("limit") <= onlineObj.getInt("online");
                } catch (JSONException e) {
                }
                if (serverFull) {
                    // Auto Select mode copies the next stored server into the preferences and
                    // recurses, and each step advances serverIndex. Example with three servers
                    // where the first two are full: the index goes 0, 1, 2, the third server is
                    // free, so the connect proceeds and the index resets to 0.
                    if (prefs.getInt("ServerSpin", 0) == 0) {
                        try {
                            JSONArray servers = new JSONArray(new ConfigStore(this, "Server").read());
                            if (servers.length() > serverIndex) {
                                JSONObject autoObj = servers.getJSONObject(serverIndex);
                                prefs.edit().putString("ServerName", autoObj.getString("Name")).commit();
                                prefs.edit().putBoolean("WarnMsg", autoObj.getBoolean("WarnMsg")).commit();
                                prefs.edit().putBoolean("Torrent", autoObj.getBoolean("Torrent")).commit();
                                prefs.edit().putString("ServerHost", autoObj.getString("ServerHost")).commit();
                                serverIndex++;
                                checkServerLimits();
                            } else {
                                // Every stored server was full, so the walk restarts from the
                                // first server next time.
                                showToast("");
                                serverIndex = 0;
                            }
                        } catch (JSONException e) {
                            showToast("");
                            serverIndex = 0;
                        }
                    } else {
                        showToast("");
                    }
                } else {
                    // A free server resets the walk and continues to the VPN permission step.
                    serverIndex = 0;
                    requestVpnPermission();

                }

            }
        }

    }
    /**
     * The banner unit id comes from the remote "Banner" preference, with the resource id as
     * fallback. The banner view is added back to an emptied container at adaptive size, and the
     * interstitial and reward ads are preloaded with their loading UI off.
     */
    private void initAds() {

        if (adsInitialized.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        String adUnitId = prefs.getString("Banner", getString(R.string.admobBanner));
        adView.setAdUnitId(adUnitId);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adManager.loadAd(false);
        rewardAdManager.loadAd(this, false, this);
    }

    /**
     * Posts a tick to the UI thread every second. It shows OpenVPN stats while the OpenVPN core is
     * active, and otherwise (Android N and later) SSH tunnel stats once the tunnel is established.
     * When SSH is not connected, the stats group is hidden and cleared.
     */
    private void startStatsTimer() {
        statsTimer = new Timer();
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (is_active()) {
                            OpenVPNService.ConnectionStats stats = get_connection_stats();
                            connStatsGroup.setVisibility(View.VISIBLE);
                            durationText.setText(OpenVPNClientBase.render_duration(stats.duration));
                            bytesInText.setText(formatBytes(stats.bytes_in));
                            bytesOutText.setText(formatBytes(stats.bytes_out));
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                if (SSHCoreService.connected) {
                                    if (SSHCoreService.tunnelEstablished) {
                                        connStatsGroup.setVisibility(View.VISIBLE);
                                        ServiceLocator.TunnelStats stats = ServiceLocator.getInstance().getStats();
                                        String duration = "";

                                        // The duration stays empty until the shared tunnel stats
                                        // report running, which log() starts on the OpenVPN start
                                        // line.
                                        if (stats.isRunning()) {
                                            long elapsedMs = stats.getElapsedTime();
                                            duration = stats.formatDuration(elapsedMs);
                                        }

                                        durationText.setText(duration);
                                        bytesInText.setText(formatBytes(stats.getBytesIn()));
                                        bytesOutText.setText(formatBytes(stats.getBytesOut()));
                                    }
                                } else {
                                    connStatsGroup.setVisibility(View.GONE);
                                    durationText.setText("");
                                    bytesInText.setText("");
                                    bytesOutText.setText("");
                                }

                            }

                        }
                    }
                });
            }
        }, 0, 1000); // update every 1 second
    }

    /**
     * Called when consent gathering finishes. Ads start if now allowed, and the options menu is
     * rebuilt when a privacy options entry is required. A form error is only logged.
     */
    private void onConsentResult(FormError formError) {
        if (formError != null) {
            Log.w("MainActivity", String.format("", formError.getErrorCode(), formError.getMessage()));
        }
        if (consentManager.canRequestAds()) {
            initAds();
        }
        if (consentManager.isPrivacyOptionsRequired()) {
            invalidateOptionsMenu();
        }
    }

    /**
     * The install listener is needed only until the flexible download completes.
     */
    private void onInstallState(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            unregisterInstallListener();
        }
    }
    private void unregisterInstallListener() {
        if (appUpdateManager != null && installListener != null) {
            appUpdateManager.unregisterListener(installListener);
        }
    }

    /**
     * Prefers a flexible update and registers the install listener first so download progress is
     * observed. It falls back to an immediate update when only that type is allowed.
     */
    private void handleUpdateInfo(AppUpdateInfo info) {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            return;
        }
        if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            appUpdateManager.registerListener(installListener);
            startFlexibleUpdate(info);
            return;
        }
        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            startImmediateUpdate(info);
        }
    }

    /**
     * Called on every resume. A finished flexible download removes the listener, and an immediate
     * update reported as in progress is launched again.
     */
    private void handleInstallUpdate(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            unregisterInstallListener();
        }
        if (info.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return;
        }
        startImmediateUpdate(info);
    }

    /**
     * Opens the installed APK as a zip, streams one entry through a MessageDigest in 1024-byte
     * chunks, then appends each digest byte, formatted, to a string. Any failure is caught,
     * including a null zip when opening failed, and returns the string as built so far.
     */
    private String computeApkHash() {
        PackageManager pm = getPackageManager();
        ZipFile zipFile = null;
        try {
            String sourceDir = pm.getApplicationInfo(getPackageName(), 0).sourceDir;
            File apkFile = new File(sourceDir);
            zipFile = new ZipFile(apkFile);
        } catch (PackageManager.NameNotFoundException | IOException e) {
        }
        String str = "";
        try {
            InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(new String(new byte[]{})));
            MessageDigest messageDigest = MessageDigest.getInstance("");
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read != -1) {
                    messageDigest.update(buffer, 0, read);
                } else {
                    for (byte b : messageDigest.digest()) {
                        str = str + String.format("", b);
                    }
                    return str;
                }
            }
        } catch (IOException | NoSuchAlgorithmException | NullPointerException e) {
        }
        return str;
    }

    /**
     * Returns 0 while the service has no profile list.
     */
    private int getProfileCount() {
        OpenVPNService.ProfileList vpnList = profile_list();
        return vpnList != null ? vpnList.size() : 0;
    }

    /**
     * Appends to networkList without clearing it, so callers clear it first. A parse failure
     * toasts the message and can leave the list partly filled.
     */
    private static void loadNetworkList() {
        try {
            ConfigStore configStore = new ConfigStore(appContext, "Network");
            JSONArray networks = new JSONArray(configStore.read());
            for (int i = 0; i < networks.length(); i++) {
                JSONObject network = networks.getJSONObject(i);

                networkList.add(network);
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Adds the synthetic Auto Select entry (ServerHost "auto") ahead of the stored servers, and
     * callers clear serverList first. A failure toasts the message and leaves whatever was added
     * up to that point.
     */
    private void loadServerList() {
        try {
            ConfigStore configStore = new ConfigStore(this, "Server");
            JSONArray servers = new JSONArray(configStore.read());
            JSONObject autoSelect = new JSONObject();
            autoSelect.put("Name", "Auto Select");
            autoSelect.put("ServerHost", "auto");
            autoSelect.put("ServerType", "Random");
            autoSelect.put("Flag", "AA");
            autoSelect.put("Torrent", false);
            autoSelect.put("WarnMsg", false);
            this.serverList.add(autoSelect);
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);

                this.serverList.add(server);
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Acts on the AUTOSTART_PROFILE_NAME extra only when the service is bound and the activity
     * started. It removes the extra so later onStart or post_bind calls don't repeat it. Returns
     * true only when idle and the profile exists, telling onStart to force a refresh so
     * setConnectState starts it.
     */
    private boolean handleAutostart(boolean active) {
        if ((serviceFlags & 3) == 3) {
            Intent me_intent = getIntent();
            String autostart_profile_name = me_intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
            if (autostart_profile_name != null) {
                pendingProfile = null;
                Log.d("MainActivity", String.format("CLI: autostart: %s", autostart_profile_name));

                // Without this removal, every later onStart would queue the same profile again.
                me_intent.removeExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");

                if (!active) {
                    // not connected: remember the profile for the next connect
                    OpenVPNService.ProfileList pl = profile_list();
                    // When idle, a known profile is queued, and an unknown one shows the
                    // profile-not-found dialog.
                    OpenVPNService.Profile p = (pl == null ? null : pl.get_profile_by_name(autostart_profile_name));
                    if (p != null) {
                        pendingProfile = autostart_profile_name;
                        return true;
                    } else {
                        // profile not found
                        ok_dialog(resString(R.string.profile_not_found), autostart_profile_name);
                    }
                } else {
                    // already connected: switch if a different profile was requested
                    if (!current_profile().get_name().equals(autostart_profile_name)) {
                        // Connected to a different profile: queue it and disconnect. The resulting
                        // disconnected update in setConnectState starts the queued profile.
                        pendingProfile = autostart_profile_name;
                        submitDisconnectIntent(false);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the whole content URI as text, adding '\n' after each line. Read errors are printed,
     * and whatever was read so far is returned.
     */
    private String readUriText(Uri uri) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    /**
     * Static, so it runs without an activity reference. It rebuilds networkList in place so the
     * existing adapter sees the change, then reapplies the config at the current spinner position.
     * It needs networkAdapter and networkSpinner from onCreate.
     */
    public static void refreshNetworks() {
        networkList.clear();
        loadNetworkList();
        networkAdapter.notifyDataSetChanged();
        try {
            configSelector.selectNetwork(networkSpinner.getSelectedItemPosition(),
                    new ConfigStore(MainApplication.getAppContext(), "Network").read());
        } catch (Exception e) {
        }
    }

    /**
     * Thresholds are decimal but divisors are binary (1024^2, 1024^3, 1024^4). For example,
     * 1,500,000 bytes passes the 1.0E6 test and shows "1.43 MB", 1000 bytes shows "0.98 KB", and
     * 999 bytes shows "999 B".
     */
    private static String formatBytes(long bytes) {
        float value = (float) bytes;
        String unit;
        float result;
        if (value >= 1.0E12f) {
            unit = "TB";
            result = value / 1.0995116E12f;
        } else if (value >= 1.0E9f) {
            unit = "GB";
            result = value / 1.0737418E9f;
        } else if (value >= 1.0E6f) {
            unit = "MB";
            result = value / 1048576.0f;
        } else if (value >= 1000) {
            unit = "KB";
            result = value / 1024.0f;
        } else {
            return String.format("%.0f B", value);
        }
        return String.format("%.2f %s", result, unit);
    }

    /**
     * Routes a service event. Quiet replays, events with flag bit 8 set and events carrying a
     * profile override force a refresh with 0x10000; core thread active/inactive events set the
     * connected state directly. It then shows driver error dialogs unless profmgt, updates the
     * status text and handles finish-on-connect for an autostart.
     */
    private void handleEvent(OpenVPNService.EventMsg e, final boolean quiet, final boolean connected, final boolean profmgt) {
        int flags = e.flags;
        // A reflected event adds 0x20000, so setConnectState does not save its profile.
        if (e.is_reflected(this)) {
            flags |= 0x20000;
        }

        if (quiet || (flags & 8) != 0 || e.profile_override != null) {
            setConnectState(connected, flags | 0x10000, e.profile_override);
        } else if (e.res_id == R.string.core_thread_active) {
            setConnectState(true, flags, null);
        } else if (e.res_id == R.string.core_thread_inactive) {
            setConnectState(false, flags, null);
        }

        // TAP and tun errors get a dialog only for live events, not for profile-management
        // replays.
        if (e.res_id == R.string.tap_not_supported) {
            if (!profmgt) {
                ok_dialog(resString(R.string.tap_unsupported_title),
                        resString(R.string.tap_unsupported_error));
            }
        } else if (e.res_id == R.string.tun_iface_create) {
            if (!profmgt) {
                ok_dialog(resString(R.string.tun_ko_title),
                        resString(R.string.tun_ko_error));
            }
        }

        // Only events of priority 1 or higher change the status text. Auth failure and disconnect
        // also interrupt any running tunnel thread.
        if (e.priority >= 1) {
            if (e.res_id == R.string.auth_failed) {
                if (tunnelThread != null) {
                    tunnelThread.interrupt();
                }
                setStatusResId(e.res_id);
            } else if (e.res_id == R.string.connected) {
                connectedFlag = true;
                setStatusResId(e.res_id);
            } else if (e.res_id == R.string.disconnected) {
                setStatusResId(e.res_id);
                connectedFlag = false;
                if (tunnelThread != null) {
                    tunnelThread.interrupt();
                }
            } else if (e.res_id == R.string.wait) {
                setStatusResId(e.res_id);
            } else if (e.info.length() > 0) {
                setStatusText(resString(e.res_id));
            } else {
                setStatusResId(e.res_id);
            }
        }

        refreshConnectionStats();

        // Continues only for a connected event during an autostart.
        if (e.res_id != R.string.connected || startState == StartState.DISABLED) {
            // not connected or not during an autostart
            return;
        }

        // With autostart_finish_on_connect off, the autostart is complete, so startState is reset.
        boolean finishOnConnect = prefUtil.get_boolean("autostart_finish_on_connect", false);
        if (!finishOnConnect) {
            // finishing after a successful connect is not selected
            startState = StartState.DISABLED;
            return;
        }

        // finish the activity one second after connecting
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rechecked after the one-second delay, because a click in between sets startState
                // to DISABLED and keeps the activity open.
                if (startState != StartState.DISABLED) {
                    finish();
                }
            }
        }, 1000);
    }

    /**
     * Rebuilds the UI after binding by replaying the last service event quietly. With no event but
     * existing profiles, a synthetic disconnected event is used; with no profiles, the status is
     * hidden and a forced refresh runs. A pending profile-management event is replayed afterwards.
     */
    private void restoreState() {
        boolean active = is_active();
        OpenVPNService.EventMsg event = get_last_event();
        if (event != null) {
            handleEvent(event, true, active, true);
        } else if (getProfileCount() > 0) {
            handleEvent(OpenVPNService.EventMsg.disconnected(), true, active, true);
        } else {
            hideStatus();
            setConnectState(active, 0x10000, null);
        }
        OpenVPNService.EventMsg profMgtMsg = get_last_event_prof_manage();
        if (profMgtMsg != null) {
            handleEvent(profMgtMsg, true, active, true);
        }
    }

    /**
     * Removes any pending run first, so repeated calls never stack two loops.
     */
    private void startStatsUpdater() {
        stopStatsUpdater(); // ensure no duplicates
        handler.postDelayed(statsRunnable, 1000);
    }

    /**
     * Static entry that restarts the usage timer in the connected state and shows an interstitial.
     * timerManager and adManager come from onCreate.
     */
    public static void refreshAds() {
        timerManager.start2(timerText, true);
        adManager.showAd();
    }

    /**
     * Queries stats only while the OpenVPN core is active.
     */
    private void refreshConnectionStats() {
        if (is_active()) {
            get_connection_stats();
        }
    }

    /**
     * Maps "success", "warning" and "error" to Notifier levels 1, 2 and 3. Any other type shows
     * nothing.
     */
    public static void showStatusToast(Context context, String message, String type) {
        if (type.equals("success")) {
            Notifier.show(context, message, 1, 1);
        } else if (type.equals("warning")) {
            Notifier.show(context, message, 1, 2);
        } else if (type.equals("error")) {
            Notifier.show(context, message, 1, 3);
        }
    }


    /**
     * Writes only in OpenVPN mode (VPNTunMod 0); in SSH mode, status comes through
     * onStatusMessage.
     */
    private void setStatusResId(int resId) {
        if (prefs.getInt("VPNTunMod", 0) == 0) {
            if (resId==R.string.proxy_error) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Proxy Error");
            } else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(resId);
            }
        }

    }

    /**
     * Any text containing "Proxy error" is shown as the short label "Proxy Error".
     */
    private void setStatusText(String text) {
        if (prefs.getInt("VPNTunMod", 0) == 0) {
            if(text.contains("Proxy error")) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Proxy Error");
            } else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(text);
            }

        }
    }

    /**
     * Each ad unit id is read in its own try, so a missing key skips only that value. If the
     * remote VersionCode exceeds the installed versionCode, a non-cancellable dialog offers the
     * link, and cancelButton adds a dismiss button.
     */
    final void applyRemoteConfig(JSONObject config) {
        try {
            prefs.edit().putString("Banner", config.getString("Banner")).apply();
        } catch (Exception ignored) {

        }
        try {
            prefs.edit().putString("Inter", config.getString("Inter")).apply();
        } catch (Exception ignored) {

        }
        try {
            prefs.edit().putString("Reward", config.getString("Reward")).apply();
        } catch (Exception ignored) {

        }
        try {
            prefs.edit().putString("OpenApp", config.getString("OpenApp")).apply();
        } catch (Exception ignored) {

        }

        try {
            // bonusTime feeds setQuotaHours and limitTime feeds setUsedHours. If bonusTime is
            // missing, neither is set.
            timerManager.setQuotaHours(config.getInt("bonusTime"));
            timerManager.setUsedHours(config.getInt("limitTime"));
        } catch (Exception ignored) {

        }

        // Stays 0 if the package lookup fails, so any positive VersionCode then shows the dialog.
        int currentVersion = 0;
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            if (currentVersion < config.getInt("VersionCode")) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this,
                        R.style.AlertDialogTheme);
                dialog.setTitle(config.getString("title"));

                dialog.setMessage(config.getString("message"));

                dialog.setCancelable(false);

                dialog.setPositiveButton(config.getString("textButton"), (dialogInterface, i) -> {
                    Intent openUrl = null;
                    try {
                        openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getString("link")));
                    } catch (JSONException e) {

                    }
                    startActivity(Intent.createChooser(openUrl, ""));
                });

                if (config.getBoolean("cancelButton")) {
                    dialog.setNegativeButton("", null);
                }
                AlertDialog customDialog = dialog.create();
                customDialog.show();
            }
        } catch (Exception e) {
            System.out.println(e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Uses request code 530, shared with startImmediateUpdate. A launch failure also removes the
     * install listener.
     */
    private void startFlexibleUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    this,
                    // request code of this update request
                    530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            unregisterInstallListener();
        }
    }

    /**
     * Non-cancellable dialog built from the update_dialog layout. Its OK button (Thai label) only
     * closes it.
     */
    final void showUpdateDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.update_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton("ตกลง", null);
        TextView titleText = dialogView.findViewById(R.id.title);
        TextView messageText = dialogView.findViewById(R.id.message);
        titleText.setText(title);
        messageText.setText(message);
        builder.create();
        builder.show();
    }
    /**
     * Creates the manager and listener before the async lookup, so handleUpdateInfo can register
     * installListener when the result arrives. It runs at the end of onCreate, before onResume
     * calls registerInstallListener, which needs appUpdateManager.
     */
    private void checkAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        installListener = state -> onInstallState(state);

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            handleUpdateInfo(appUpdateInfo);
        });
    }
    private void startImmediateUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    // request code of this update request
                    530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }
    /**
     * Teardown from onDestroy. It stops the stats loop and unbinds, and disconnects only when
     * cliStopRequested is set.
     */
    private void stop() {
        stopStatsUpdater();
        doUnbindService();
        if (cliStopRequested) {
            Log.d("MainActivity", "CLI: stopping service");
            disconnectVpn();
        }
    }

    /**
     * Starts consent gathering. If ads are already allowed from earlier consent, they start at
     * once without waiting for the callback.
     */
    private void setupConsent() {
        consentManager.gatherConsent(this, formError -> onConsentResult(formError));
        if (consentManager.canRequestAds()) {
            initAds();
        }
    }

    /**
     * Called from onResume. The update state is queried each time so an in-progress update can
     * continue.
     */
    private void registerInstallListener() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            handleInstallUpdate(appUpdateInfo);
        });
    }

    /**
     * Static. Builds a TunnelThread on appContext and starts it only if it reports no error;
     * otherwise it shows an error notice and returns false.
     */
    public static Boolean startTunnelThread() {
        tunnelThread = new TunnelThread(appContext);
        if (tunnelThread.hasError()) {
            showStatusToast(appContext, "",
                    "error");
            return false;
        } else {
            tunnelThread.start();
            return true;
        }
    }

    /**
     * Posts the remote announcement once per Version. The stored Notify_version must be lower, and
     * it is raised before posting. The notification id is Version + 4130, so Version 7 uses 4137
     * and each version gets its own slot.
     */
    final void showAnnouncement(JSONObject config) {
        try {
            if (prefs.getInt("Notify_version", 0) < config.getInt("Version")) {
                prefs.edit().putInt("Notify_version", config.getInt("Version")).apply();
            } else {
                return;
            }
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext());

            // Android O and later require a channel, so the channel id is set and the channel is
            // created before posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(getPackageName() + ".Icode");
                createNotificationChannel(mNotificationManager, getPackageName() + ".Icode");
            }

            builder.setContentTitle(config.getString("Title"))
                    .setContentText(config.getString("Text"))
                    .setStyle(new Notification.BigTextStyle(builder).bigText(config.getString("Text")).setBigContentTitle(config.getString("Title")).setSummaryText("Announcements"))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.notification))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setShowWhen(true)
                    .setSmallIcon(R.drawable.main_icon);


            mNotificationManager.notify(config.getInt("Version") + 4110 + 20, builder.getNotification());
        } catch (JSONException e) {
            throw new RuntimeException(e);

        }
    }

    /**
     * The channel id is the package name plus ".Icode", and it shows a badge at high importance.
     */
    private void createNotificationChannel(
            NotificationManager mNotificationManager, String channelId
    ) {
        String channelName = "Developer";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setShowBadge(true);
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Connect step after the server check. VPNMod 3 needs a running tunnel thread first, or
     * nothing else happens. VpnService.prepare returns an intent only while the user has not yet
     * granted VPN rights.
     */
    private void requestVpnPermission() {
        if (prefs.getInt("VPNMod", 0) == 3 && !startTunnelThread()) {
            return;
        }
        cancel_ui_reset();
        Intent request = VpnService.prepare(this);
        if (request != null) {
            try {
                Log.d("MainActivity", "CLI: requesting VPN actor rights");
                // The request code is the VPNTunMod value, so case 0 of onActivityResult continues
                // OpenVPN and case 1 continues SSH.
                startActivityForResult(request, prefs.getInt("VPNTunMod", 0));
            } catch (ActivityNotFoundException e) {
                Log.e("MainActivity", "CLI: requesting VPN actor rights failed", e);
                ok_dialog(resString(R.string.vpn_permission_dialog_missing_title), resString(R.string.vpn_permission_dialog_missing_text));
            }
        } else {
            Log.d("MainActivity", "CLI: app is already authorized as VPN actor");
            // Already authorised: OpenVPN mode resolves the key alias and connects; other modes
            // start the usage timer and send START to the SSH service.
            if (prefs.getInt("VPNTunMod", 0) == 0) {
                resolveAndConnect();
            } else {
                timerManager.start2(timerText, true);
                sendServiceAction(true);
            }

        }
    }

    /**
     * Refills the account fields from the default preferences. usernameEdit and passwordEdit must
     * already be set by accountmike.
     */
    private void loadAccountFields() {
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userPin = defaultPrefs.getString("UserPin", "");
        String password = defaultPrefs.getString("Password", "");
        usernameEdit.setText(userPin);
        passwordEdit.setText(password);

    }
    public static void stopTunnelThread() {
        TunnelThread thread = tunnelThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Connects the profile named by getCurrentServerName with protocol, timeout and compression
     * from preferences, and passes null for the other connect options.
     */
    private void connectProfile(String epki_cert_alias) {
        String profileName = getCurrentServerName();
        String vpnProto = prefUtil.get_string("vpn_proto");
        String connTimeout = prefUtil.get_string("conn_timeout");
        String compMode = prefUtil.get_string("compression_mode");

        prepareConnect();

        submitConnectIntent(profileName,
                null,
                vpnProto,
                connTimeout,
                null,
                null,
                false,
                null,
                null,
                epki_cert_alias,
                compMode,
                null,
                null,
                null,
                true,
                get_gui_version("net.openvpn.connect.android"));
    }

    /**
     * Adaptive banner width in dp: the container's pixel width, or the screen width before layout,
     * divided by density. For example, 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;

        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Also runs when usage time is up. It marks the usage timer as disconnected, then stops
     * OpenVPN or the SSH service depending on VPNTunMod.
     */
    private void disconnectVpn() {
        timerManager.start2(timerText, false);
        if (prefs.getInt("VPNTunMod", 0) == 0) {
            submitDisconnectIntent(true);
        } else {
            // stop
            sendServiceAction(false);
        }

    }
    /**
     * Builds the non-cancellable menu dialog with link, share, battery, network, proxy and privacy
     * entries. Each handler cancels the dialog before it acts.
     */
    public void showMenuDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.menu);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        Button fb_group = dialog.findViewById(R.id.fb_group);

        fb_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                openUrl(AppLinks.lineUrl);
            }
        });

        ImageView line_group = dialog.findViewById(R.id.line_group);

        line_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                openUrl(AppLinks.bitlyUrl);
            }
        });
        ImageView vip = dialog.findViewById(R.id.vip);

        vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                openUrl(AppLinks.lineUrl2);
            }
        });
        ImageView share = dialog.findViewById(R.id.share);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                String text = AppLinks.playStoreUrl;
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Render VPN");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(Intent.createChooser(shareIntent, ""));
            }
        });

        ImageView cancel = dialog.findViewById(R.id.close);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        LinearLayout background = dialog.findViewById(R.id.baterry);

        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // On Android M and later, asks for an exemption from battery optimisation, or
                // confirms it when it already exists.
                PowerManager powerManager = (PowerManager) getApplicationContext()
                        .getSystemService(POWER_SERVICE);

                String name = getAppPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    if (!powerManager.isIgnoringBatteryOptimizations(name)) {
                        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + name));
                        startActivity(intent);
                    } else {
                        TextView textView = dialog.findViewById(R.id.textbk);
                        textView.setText("");
                        showStatusToast(MainActivity.this,
                                "", "success");
                    }
                }

            }
        });

        // The same check when the dialog opens clears the battery row text if the exemption
        // already exists.
        PowerManager powerManager = (PowerManager) getApplicationContext()
                .getSystemService(POWER_SERVICE);

        String name = getAppPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (powerManager.isIgnoringBatteryOptimizations(name)) {
                TextView textView = dialog.findViewById(R.id.textbk);
                textView.setText("");

            }
        }


        LinearLayout network = dialog.findViewById(R.id.network);

        network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                openRadioInfo();
            }
        });

        LinearLayout wifi = dialog.findViewById(R.id.wifi);

        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Proxy settings open only while the OpenVPN core is active. If an interstitial is
                // loaded, it is shown first and the screen opens when the ad is dismissed or fails
                // to show.
                if (is_active()) {
                    InterstitialAd ad = adManager.getInterstitialAd();
                    if (ad == null) {
                        boolean showLoading = false;
                        adManager.loadAd(showLoading);
                        Intent wifi = new Intent(getApplicationContext(), ProxySettings.class);
                        startActivity(wifi);
                    } else {
                        ad.show(MainActivity.this);
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {

                            //Method called on Ad close
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Intent wifi = new Intent(getApplicationContext(), ProxySettings.class);
                                startActivity(wifi);
                                boolean showLoading = false;
                                adManager.loadAd(showLoading);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Intent wifi = new Intent(getApplicationContext(), ProxySettings.class);
                                startActivity(wifi);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Clears the held ad once shown so it is not shown twice; a fresh
                                // one is loaded on dismiss.
                                adManager.setInterstitialAd(null);

                            }
                        });
                    }
                } else {
                    showStatusToast(MainActivity.this,
                            "",
                            "error");
                }
            }
        });
        // When no privacy options form is required, the entry's title and text are replaced.
        if (!consentManager.isPrivacyOptionsRequired()) {
            TextView privacy = dialog.findViewById(R.id.privacy_title);
            privacy.setText("Privacy");
            TextView privacyDescript = dialog.findViewById(R.id.privacy_text);
            privacyDescript.setText("");
        }
        LinearLayout privacy_button = dialog.findViewById(R.id.privacy);
        privacy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                consentManager.showPrivacyOptionsForm(MainActivity.this, formError -> onPrivacyFormResult(formError));

            }

            // If the consent form fails, the Privacy activity opens instead.
            private void onPrivacyFormResult(FormError formError) {
                if (formError != null) {
                    Intent intent = new Intent(getApplicationContext(), Privacy.class);
                    startActivity(intent);
                }
            }
        });


        dialog.show();
    }
    /**
     * Installer package name of this app, which can be null when no installer is recorded.
     */
    public String getInstallerPackage() {
        return getPackageManager().getInstallerPackageName(getPackageName());
    }

    /**
     * Opens the radio info screen, which lives in the phone app on Android R and later and in
     * settings before that. If the activity is missing, an error notice is shown.
     */
    public void openRadioInfo() {
        try {
            Intent intent = new Intent();
            if (Build.VERSION_CODES.R <= android.os.Build.VERSION.SDK_INT) {
                intent.setClassName("com.android.phone", "com.android.phone.settings.RadioInfo");
            } else {
                intent.setClassName("com.android.settings", "com.android.settings.RadioInfo");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Notifier.show(getApplicationContext(),
                    "",
                    1,
                    3);
        }
    }

    /**
     * Lets the user choose an app to view the URL; the chooser title is the ok string.
     */
    public void openUrl(String url) {
        startActivity(
                Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                        getText(R.string.ok)));
    }

    /**
     * Reward callback. It adds the earned hours, restarts the countdown, and toasts the amount in
     * Thai.
     */
    @Override
    public void onRewardEarned(int hoursAdded) {
        timerManager.addHours(hoursAdded, timerText);
        timerManager.startCountdown(timerText);
        showToast("เพิ่มเวลา " + hoursAdded + " ชั่วโมง");
    }

    /**
     * Account dialog opened from a layout click. The fields load from prefs, and Save writes
     * UserPin and Password back before reloading the fields and closing.
     */
    public void accountmike(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View v = getLayoutInflater().inflate(R.layout.activity_account, null);
        builder.setView(v);
        builder.setCancelable(true);

        usernameEdit = v.findViewById(R.id.username);
        passwordEdit = v.findViewById(R.id.password);
        prefEditor = prefs.edit();
        usernameEdit.setText(prefs.getString("UserPin", ""));
        passwordEdit.setText(prefs.getString("Password", ""));

        Button saveAccount = v.findViewById(R.id.saveaccount);


        AlertDialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.show();
        saveAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prefs.edit().putString("UserPin", usernameEdit.getText().toString()).apply();
                prefs.edit().putString("Password", passwordEdit.getText().toString()).apply();
                loadAccountFields();
                dialog.dismiss();
            }
        });
    }


    /**
     * While a reward ad loads, the button shows a wait label (Thai) and is disabled until
     * onAdLoaded or onLoadFailed.
     */
    @Override
    public void onLoadStart() {
        addTimerButton.setText("รอสักครู่...");
        addTimerButton.setEnabled(false);
    }

    /**
     * Empty messages are not toasted; the button is re-enabled in both cases.
     */
    @Override
    public void onLoadFailed(String errorMessage) {
        if (!errorMessage.equals("")) {
            showToast(errorMessage);
        }
        addTimerButton.setText("เพิ่มเวลา");
        addTimerButton.setEnabled(true);
    }

    @Override
    public void onStatusMessage(String data) {
        statusText.setText(data);
    }

    /**
     * SSH service listener. The spinners lock and the Stop button shows while connected; below
     * Android N nothing changes.
     */
    @Override
    public void onServiceStateChanged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if (SSHCoreService.connected) {
                serverSpinner.setEnabled(false);
                networkSpinner.setEnabled(false);
                showConnectedState(); // Show Stop button
            } else {
                serverSpinner.setEnabled(true);
                networkSpinner.setEnabled(true);
                showDisconnectedState(); // Show Connect button
            }
        }
    }

    /**
     * Also restarts the uptime clock from now.
     */
    public void showConnectedState() {
        isConnected = true;
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        startUptimeTimer();
    }

    public void showDisconnectedState() {
        isConnected = false;
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        stopUptimeTimer();
    }

    public void stopUptimeTimer() {
        uptimeHandler.removeCallbacks(uptimeRunnable);
    }

    /**
     * startTime is reset on each call, and the runnable is posted with no delay.
     */
    public void startUptimeTimer() {
        startTime = SystemClock.uptimeMillis();
        uptimeHandler.postDelayed(uptimeRunnable, 0);
    }


    /**
     * Rewrites only multi-line service log messages, one short entry per matching line, and skips
     * single-line messages. Checks run in order and the first matching keyword wins, so WAIT_PROXY
     * is tested before "EVENT: WAIT".
     */
    @Override
    public void log(OpenVPNService.LogMsg logMsg) {
        if (logMsg.line.contains("\n")) {
            String[] lines = logMsg.line.split("\n");
            for (String line : lines) {
                String payload = "";
                // Start line: marks the state connected and starts the shared tunnel stats clock
                // that startStatsTimer reads in its SSH branch.
                if (line.contains("OpenVPN Start")) {
                    isConnected = true;
                    ServiceLocator serviceLocator = ServiceLocator.getInstance();
                    ServiceLocator.TunnelStats tunnelStats = serviceLocator.getStats();
                    tunnelStats.start();
                    if (prefs.getBoolean("custom_payload_key", false)) {
                        payload = "(Custom Payload)";
                    }
                    appendLog("<b>[START] Service requested</b>");
                    appendLog("<b>Tunnel Type ➔ OpenVPN " + payload);
                    appendLog("Connecting to server");
                } else if (line.contains("RESOLVE")) {

                    appendLog("Resolving server host");
                } else if (line.contains("SSL Handshake")) {

                    appendLog("<b><font color=#49C53C>SSL Handshake: TLS-ECDHE-RSA-WITH-AES-256-GCM-SHA384</font></b>");
                } else if (line.contains("WAIT_PROXY")) {

                    appendLog("Waiting for proxy");
                } else if (line.contains("EVENT: WAIT")) {

                    appendLog("Waiting for server reply");
                } else if (line.contains("TO PROXY:")) {

                    appendLog("Injecting");
                } else if (line.contains("FROM PROXY:")) {
                    // Proxy replies: 200 and 400 status lines get fixed text. Any other reply logs
                    // the text after the first "--" with the "FROM PROXY:" tag removed.
                    if (line.contains("HTTP/1.0 200 Connection established") || line.contains("HTTP/1.1 200 Connection established")) {
                        appendLog("<b>Status: 200 (Connection established)</b> Successful - The action requested by the client was successful.");
                    } else {
                        if (line.contains("HTTP/1.0 400 Bad Request") || line.contains("HTTP/1.1 400 Bad Request")) {
                            appendLog("<b>Status: 400 (Bad Request)</b> Successful - The action requested by the client was successful.");
                        } else {
                            appendLog("" + line.split("--")[1].replace("FROM PROXY:", "") + "");
                        }
                    }

                } else if (line.contains("EVENT: RECONNECTING")) {

                    appendLog("<b>Reconnecting..</b>");
                } else if (line.contains("GET_CONFIG")) {

                    appendLog("Getting server configuration");
                } else if (line.contains("PUSH_REQUEST")) {

                    appendLog("Pushing request to server");
                } else if (line.contains("EVENT: AUTH_FAILED")) {

                    appendLog("Cannot authenticate - invalid pin");
                } else if (line.contains("ASSIGN_IP")) {

                    appendLog("Assigning ip address");
                } else if (line.contains("CONNECTION_TIMEOUT")) {

                    appendLog("Connection timeout");
                } else if (line.contains("EVENT: CONNECTED")) {

                    appendLog("<b><font color=#49C53C>Connected</font></b>");
                    appendLog("Tunnel core started");

                } else if (line.contains("DISCONNECTED")) {

                    appendLog("<b><font color=#49C53C>Disconnected</font></b>");

                } else if (line.contains("OpenVPN Stop")) {
                    // Stop line: marks the state disconnected and stops the shared tunnel stats
                    // clock.
                    isConnected = false;
                    appendLog("<b>[STOP] Service requested</b>");
                    ServiceLocator serviceLocator = ServiceLocator.getInstance();
                    ServiceLocator.TunnelStats tunnelStats = serviceLocator.getStats();
                    tunnelStats.stop();

                }
            }
        }

    }

    /**
     * Shows the server's WarningMsg text. Continue goes on to the VPN permission step, and Cancel
     * does nothing.
     */
    public void showWarningDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this,
                R.style.AlertDialogTheme);
        dialog.setTitle("Warning Message");

        dialog.setMessage(prefs.getString("WarningMsg", ""));


        dialog.setCancelable(false);

        dialog.setPositiveButton("Continue", (dialogInterface, i) -> {
            requestVpnPermission();
        });

        dialog.setNegativeButton("Cancel", (dialogInterface, i) -> {

        });
        AlertDialog customDialog = dialog.create();
        customDialog.show();
    }


    /**
     * Request codes 0 and 1 come from requestVpnPermission (the VPNTunMod value). Other codes,
     * such as 530 from the update flows, go to the superclass.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Log.d("MainActivity", String.format("CLI: onActivityResult request=%d result=%d", request, result));
        switch (request) {
            case 0:
                // Returned from VPN-permission request
                if (result == RESULT_OK) {
                    resolveAndConnect();
                } else if (result == RESULT_CANCELED) {
                    // Cancelled: a plain autostart finishes the activity. One that crossed onStart
                    // is retried once as ENABLED, so a second cancel finishes.
                    if (startState == StartState.ENABLED) {
                        finish();
                    } else if (startState == StartState.ENABLED_ACROSS_ONSTART) {
                        startState = StartState.ENABLED;
                        requestVpnPermission();
                    }
                }
                break;
            case 1:
                // Returned from VPN-permission request
                if (result == RESULT_OK) {
                    // SSH mode: permission granted, so send START to the service.
                    sendServiceAction(true);
                } else if (result == RESULT_CANCELED && startState == StartState.ENABLED_ACROSS_ONSTART) {
                    startState = StartState.ENABLED;
                    requestVpnPermission();
                }
                break;

            case 2: {
                if (result == RESULT_OK) {
                    // Reads the text of the returned document.
                    readUriText(data.getData());
                }
                break;
            }
            default:
                super.onActivityResult(request, result, data);
                break;
        }
    }

    /**
     * Back opens the home screen instead of closing the activity, so this activity stays alive.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Any click cancels a pending UI reset and autostart. Start applies the saved server choice
     * and runs checkServerLimits only when mobile data is on (Thai toast otherwise). Stop uses the
     * disconnect that matches the mode.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        cancel_ui_reset();
        pendingProfile = null;
        startState = StartState.DISABLED;
        if (viewId == R.id.starts) {
            if (NetworkUtil.isMobileDataEnabled(this)) {
                try {
                    configSelector.selectServer(
                            prefs.getInt("ServerSpin", 0),
                            new ConfigStore(this, "Server").read());

                } catch (Exception e) {
                    System.out.println(e);
                }
                checkServerLimits();

            } else {
                showToast("กรุณาเปิดใช้งานข้อมูลมือถือ! 🚫");
            }

        } else if (viewId == R.id.stops) {
            if (prefs.getInt("VPNTunMod", 0) == 0) {
                submitDisconnectIntent(true);
            } else {
                // stop
                sendServiceAction(false);

            }

        }


    }

    /**
     * Delete removes the selected network from the stored array and reloads the list. Edit opens
     * TweakEditor on the selected position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.string.delete_tweaks) {
            new AlertDialog.Builder(this,
                    R.style.AlertDialogTheme).setTitle(prefs.getString("NetworkName", ""))
                    .setMessage("Are you sure, you want to delete this item?").setPositiveButton(
                            "Yes", (dialog, which) -> {
                                try {
                                    ConfigStore configStore = new ConfigStore(this, "Network");
                                    JSONArray networks = new JSONArray(configStore.read());
                                    networks.remove(networkSpinner.getSelectedItemPosition());
                                    configStore.update(networks.toString());
                                    refreshNetworks();
                                } catch (Exception e) {
                                    showToast("Error: " + e.getMessage());
                                }
                            }
                    ).setNegativeButton("", null).create().show();
        } else if (itemId == R.string.edit_tweaks) {
            try {
                new TweakEditor(this, (networkSpinner.getSelectedItemPosition()), 1).show();
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the shared static state first (prefs, config selector, appContext) because the static
     * helpers rely on it. It then binds the service, finds views and builds the spinners from
     * stored config, or shows the empty home layout. checkAppUpdate runs last.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", String.format("CLI: onCreate intent=%s", getIntent().toString()));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSHCoreService.addListener(this);
        }
        prefs = MainApplication.getDataPrefs();
        sharedPrefs = MainApplication.getDefaultPrefs();
        configSelector = MainApplication.getSettings();
        prefUtil = new PrefUtil(sharedPrefs);
        appContext = this;
        setContentView(R.layout.form);
        doBindService();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        detailText = findViewById(R.id.detail);
        bytesInText = findViewById(R.id.bytes_in);
        bytesOutText = findViewById(R.id.bytes_out);
        connStatsGroup = findViewById(R.id.conn_details_group);


        layout_Profile = findViewById(R.id.profile_group);
        layout_home = findViewById(R.id.layout_home);
        load_server = findViewById(R.id.load_server);
        // InitHelper runs once per process, guarded by its own flag.
        if (!InitHelper.initialized) {
            InitHelper.init();

        }

        durationText = findViewById(R.id.durations);
        uptimeText = findViewById(R.id.durations);
        statusText = findViewById(R.id.statuss);
        configVersionText = findViewById(R.id.configVersions);
        configVersionText.setText("Config: " + prefs.getInt("CurrentConfigVersion", 0));

        serverSpinner = findViewById(R.id.serverSpins);
        networkSpinner = findViewById(R.id.networkSpins);
        registerForContextMenu(networkSpinner);
        ServiceLocator.getInstance().setActive(true);
        startButton = findViewById(R.id.starts);
        stopButton = findViewById(R.id.stops);

        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        load_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchConfig(false);
            }
        });

        timerManager = new UsageTimer(this, this);
        adManager = new InterstitialAdManager(this);
        rewardAdManager = new RewardAdManager();
        adContainer = findViewById(R.id.adView);
        adView = new AdView(this);
        consentManager = ConsentManager.getInstance(getApplicationContext());

        timerText = findViewById(R.id.tv_timer);
        addTimerButton = findViewById(R.id.add_timer);

        // Add-time button: needs ad consent. A ready reward ad offers the configured reward hours
        // (default 12) behind a Thai confirmation; otherwise an ad load is started.
        addTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (consentManager.canRequestAds()) {
                    if (rewardAdManager.isRewardReady()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("");
                        builder.setMessage("" + prefs.getInt("reward", 12) + " ชั่วโมง");
                        builder.setCancelable(true);
                        builder.setNeutralButton("ยกเลิก", (dialogInterface, i) -> {

                        });
                        builder.setNegativeButton("ดูโฆษณา", (dialogInterface, i) -> {
                            rewardAdManager.showAd(MainActivity.this, MainActivity.this);
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        rewardAdManager.loadAd(MainActivity.this, true,
                                MainActivity.this);
                    }
                } else {
                    showToast("");
                }
            }
        });

        // With stored server config, the spinners are restored by saved position. Without it, only
        // the home layout with its load button shows until a fetch succeeds.
        if (new ConfigStore(this, "Server").exists("1")) {
            serverList.clear();
            loadServerList();
            serverAdapter = new ServerSpinnerAdapter(this, serverList);
            serverSpinner.setAdapter(serverAdapter);
            serverSpinner.setSelection(prefs.getInt("ServerSpin", 0));

            networkList.clear();
            loadNetworkList();
            networkAdapter = new NetworkSpinnerAdapter(this, networkList);
            networkSpinner.setAdapter(networkAdapter);
            networkSpinner.setSelection(prefs.getInt("NetworkSpin", 0));
        } else {
            startButton.setEnabled(false);
            layout_Profile.setVisibility(View.GONE);
            layout_home.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
        }

        // The Privacy screen opens until the privacy preference is true, and onStart fetches
        // config only after that.
        if (!sharedPrefs.getBoolean("privacy", false)) {
            Intent intent = new Intent(getApplicationContext(), Privacy.class);
            startActivity(intent);

        }


        // Android 13 and later need runtime permission to post notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // Each server selection is saved with commit and applied to the config selector with the
        // stored Server JSON.
        serverSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                try {
                    prefs.edit().putInt("ServerSpin", position).commit();
                    configSelector.selectServer(
                            position,
                            new ConfigStore(MainActivity.this, "Server").read());

                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                // Do nothing here
            }
        });

        // Each network selection is saved and applied, and the entry's detail HTML is shown with
        // clickable links.
        networkSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                try {
                    prefs.edit().putInt("NetworkSpin", position).commit();
                    configSelector.selectNetwork(
                            position,
                            new ConfigStore(MainActivity.this, "Network").read());
                    detailText.setText(Html.fromHtml(networkAdapter.getItem(position).getString("detail")));
                    detailText.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        checkAppUpdate();
    }




    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Sends ADD_PROFILE to OpenVPNService.
     */
    protected void addProfileToService() {
        Intent service = new Intent(this, OpenVPNService.class);
        service.setAction("net.openvpn.openvpn.ADD_PROFILE");
        startService(service);
    }

    /**
     * Edit and delete are enabled only when the Info preference mentions Custom Payload; cancel is
     * always enabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Boolean isCustom = prefs.getString("Info", "").contains("Custom Payload");
        SpannableString spanString = new SpannableString(prefs.getString("NetworkName", ""));
        int black = Color.BLACK;

        spanString.setSpan(new ForegroundColorSpan(black), 0, spanString.length(), 0); // header text in black
        menu.setHeaderTitle(spanString);
        menu.add(0, R.string.edit_tweaks, 0, R.string.edit_tweaks).setEnabled(isCustom);
        menu.add(0, R.string.delete_tweaks, 0, R.string.delete_tweaks).setEnabled(isCustom);
        menu.add(0, R.string.cancel_tweaks, 0, R.string.cancel_tweaks);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Also removes the update install listener.
     */
    @Override
    protected void onDestroy() {
        stop();
        unregisterInstallListener();
        Log.d("MainActivity", "CLI: onDestroy called");
        super.onDestroy();
    }

    /**
     * Usage time ran out, so the connection is stopped.
     */
    @Override
    public void onTimeUp() {

        disconnectVpn();
    }

    /**
     * The back key also opens the home screen, then still passes the key to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Live service events are handled as neither quiet nor profile-management.
     */
    @Override
    public void event(OpenVPNService.EventMsg evt) {
        handleEvent(evt, false, is_active(), false);
    }

    /**
     * Keeps the new intent so handleAutostart reads its autostart extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("MainActivity", String.format("CLI: onNewIntent intent=%s", intent.toString()));
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu) {
            showMenuDialog();
            return true;
        } else if (id == R.id.updateConfig) {
            fetchConfig(false);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Reward ad loaded: restores the add-time button.
     */
    @Override
    public void onAdLoaded() {
        resetRemainingTime();

    }

    /**
     * Starts a new stats timer on each resume; onPause cancels it.
     */
    @Override
    public void onResume() {
        startStatsTimer();
        super.onResume();
        registerInstallListener();

    }

    /**
     * Marks the activity started (bit 2). It syncs the usage timer with either connection, resumes
     * the stats loop when OpenVPN is active and forces a refresh for a pending autostart. The
     * config fetch is silent when server config already exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity", "");
        serviceFlags |= 2;

        // Promoted so that a permission dialog cancelled after this restart is retried once.
        if (startState == StartState.ENABLED) {
            startState = StartState.ENABLED_ACROSS_ONSTART;
        }

        Boolean isConnected = false;
        boolean active = is_active();
        if (active) {
            isConnected = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && SSHCoreService.connected && SSHCoreService.tunnelEstablished) {
            isConnected = true;
        }
        timerManager.start2(timerText, isConnected);
        if (consentManager.canRequestAds()) {
            initAds();

        }
        if (active) {
            startStatsUpdater();
        }
        if (handleAutostart(active)) {
            setConnectState(active, 0x10000, null);
        }
        if (sharedPrefs.getBoolean("privacy", false)) {
            fetchConfig(new ConfigStore(this, "Server").exists("1"));
        }


    }

    /**
     * The stats loop stops while the activity is hidden; onStart restarts it when OpenVPN is
     * active.
     */
    @Override
    protected void onStop() {
        Log.d("MainActivity", "");
        stopStatsUpdater();
        super.onStop();
    }

    /**
     * Marks the service bound (bit 1), then handles autostart and replays the last state.
     */
    @Override
    protected void post_bind() {
        Log.d("MainActivity", "CLI: post bind");
        serviceFlags |= 1;
        handleAutostart(is_active());
        restoreState();
    }

    /**
     * Byte length of the installed APK file.
     */
    public long getApkSize() {

        PackageManager pm = getPackageManager();
        String sourceDir = null;
        try {
            sourceDir = pm.getApplicationInfo(getPackageName(), 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
        }

        File apkFile = new File(sourceDir);
        long apkSize = apkFile.length();
        return apkSize;

    }

    /**
     * Uncompressed size of one APK entry, or -1 when the entry is absent.
     */
    public long getApkEntrySize() {

        PackageManager pm = getPackageManager();
        String sourceDir = null;
        ZipFile zipFile = null;
        try {
            sourceDir = pm.getApplicationInfo(getPackageName(), 0).sourceDir;
            File apkFile = new File(sourceDir);
            zipFile = new ZipFile(apkFile);
        } catch (PackageManager.NameNotFoundException | IOException e) {
        }

        java.util.zip.ZipEntry entry = zipFile.getEntry(new String(new byte[]{}));
        return entry == null ? -1 : entry.getSize();

    }

    /**
     * true sends START and false sends STOP to SSHCoreService; the intent is built only on Android
     * N and later.
     */
    public void sendServiceAction(boolean exit) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(this, SSHCoreService.class);
        }

        // start or stop
        if (exit) {
            startService(intent.setAction("START"));
        } else {
            startService(intent.setAction("STOP"));
        }
    }

    public void showstat(View view) {
        fetchServerStatus();

    }


    /**
     * Fetches server statuses and lists each as "name | Status - status" in a non-cancellable
     * dialog. Parse errors and request errors show nothing.
     */
    void fetchServerStatus() {
        new HttpTask(this, "https://status-host.example/duration/server.php", new HttpTask.HttpTaskCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray servers = new JSONObject(response).getJSONArray("Server Status");
                    List<String> elements = new ArrayList<>();
                    for (int i = 0; i < servers.length(); i++) {
                        JSONObject server = servers.getJSONObject(i);

                        String name = server.getString("Server");
                        String stat = server.getString("Status");
                        elements.add(name + " | Status - " + stat);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, elements);
                    new AlertDialog.Builder(MainActivity.this)
                            .setCancelable(false)
                            .setTitle("Server Status")
                            .setAdapter(adapter, null)
                            .setPositiveButton("OK", null)

                            .create().show();
                } catch (Exception e) {

                }

            }

            @Override
            public void onError(String str) {
            }
        }).execute(new String[0]);
    }

    private void hideStatus() {
        statusText.setVisibility(View.GONE);
    }

    /**
     * Stores the tag under listIP.
     */
    final void saveListIp(String tag) {
        prefs.edit().putString("listIP", tag).apply();

    }

    private void appendLog(String msg) {
        AppLogger.add(msg);
    }



    /**
     * Removes any pending stateCheckRunnable. It is called before each state change and click.
     */
    private void cancel_ui_reset() {
        stateHandler.removeCallbacks(stateCheckRunnable);
    }

    /**
     * Resolves the external PKI alias for the current profile, then connects with that alias.
     */
    private void resolveAndConnect() {
        resolveExternalPkiAlias(getCurrentProfile(), new OpenVPNClientBase.EpkiPost() {
            @Override
            public void post_dispatch(String alias) {
                connectProfile(alias);
            }
        });
    }

    /**
     * Static toast on appContext, so it works only after onCreate.
     */
    static void showToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    private void stopStatsUpdater() {
        handler.removeCallbacks(statsRunnable);
    }

    private void prepareConnect() {
    }

    /**
     * Cancels the timer that onResume created.
     */
    @Override
    public void onPause() {
        super.onPause();
        statsTimer.cancel();


    }

}
