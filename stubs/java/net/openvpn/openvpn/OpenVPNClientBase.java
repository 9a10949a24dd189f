// Plain stand-in for the OpenVPN engine's client base (net.openvpn.openvpn, another maker's engine that no
// registry serves). The client and OpenVPNService meet in-process: doBindService registers this activity with
// the service's static client list and posts post_bind() on the main looper; events and log lines come back
// through event() and log() on the main looper; connect and disconnect are started service intents.
package net.openvpn.openvpn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.vpn.render.R;

public abstract class OpenVPNClientBase extends AppCompatActivity {
    public static boolean themeSet = false;
    public static int themeResId = R.style.AppTheme;

    private boolean bound = false;

    public interface EpkiPost {
        void post_dispatch(String alias);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(themeResId);
        themeSet = true;
        super.onCreate(savedInstanceState);
    }

    protected abstract void post_bind();

    public abstract void event(OpenVPNService.EventMsg evt);

    public abstract void log(OpenVPNService.LogMsg msg);

    protected void doBindService() {
        if (bound) {
            return;
        }
        bound = true;
        OpenVPNService.addClient(this);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bound) {
                post_bind();
            }
        });
    }

    protected void doUnbindService() {
        bound = false;
        OpenVPNService.removeClient(this);
    }

    public boolean is_active() {
        return OpenVPNService.isActive();
    }

    public OpenVPNService.ProfileList profile_list() {
        return OpenVPNService.getProfiles();
    }

    public OpenVPNService.Profile current_profile() {
        return OpenVPNService.currentProfile();
    }

    public OpenVPNService.ConnectionStats get_connection_stats() {
        return OpenVPNService.connectionStats();
    }

    public static String render_duration(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public OpenVPNService.EventMsg get_last_event() {
        return OpenVPNService.lastEvent();
    }

    public OpenVPNService.EventMsg get_last_event_prof_manage() {
        return OpenVPNService.lastEventProfManage();
    }

    /** Tells the other bound clients (all of them unless excludeSelf) to refresh their connection view. */
    public void gen_ui_reset_event(boolean excludeSelf) {
        OpenVPNService.EventMsg ev = new OpenVPNService.EventMsg(OpenVPNService.EventMsg.FLAG_UI_RESET, 0, 0, "");
        ev.sender = this;
        OpenVPNService.deliver(ev, excludeSelf ? this : null);
    }

    public void ok_dialog(String title, String text) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public String resString(int id) {
        return getResources().getString(id);
    }

    /** Only the profile name is used: the stand-in engine takes everything else from the profile text. */
    public void submitConnectIntent(String profileName, String server, String proto, String connTimeout,
                                    String username, String password, boolean cachePassword, String pkPassword,
                                    String response, String epkiAlias, String compressionMode, String proxyName,
                                    String proxyUsername, String proxyPassword, boolean proxyAllowCredsDialog,
                                    String guiVersion) {
        startService(new Intent(this, OpenVPNService.class)
                .setAction(OpenVPNService.ACTION_CONNECT)
                .putExtra(OpenVPNService.EXTRA_PROFILE, profileName));
    }

    public void submitDisconnectIntent(boolean stopService) {
        startService(new Intent(this, OpenVPNService.class)
                .setAction(OpenVPNService.ACTION_DISCONNECT));
    }

    /** Profiles of this engine carry no external-PKI certificate, so the alias is always none. */
    public void resolveExternalPkiAlias(OpenVPNService.Profile profile, EpkiPost post) {
        post.post_dispatch(null);
    }

    public String get_gui_version(String name) {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return name + " " + version;
    }
}
