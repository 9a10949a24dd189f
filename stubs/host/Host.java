// The host's part of a run or test, done under Robolectric the way a phone does it for an installed app:
// starts the replacement servers on this machine, gives the package its signing certificate (the one in
// stubs/data/server.p12), mobile data and its manifest's content providers, delivers started services to live
// instances (destroying one that has stopped itself), and answers the VPN permission dialog with RESULT_OK.
// It is not part of the app.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import servers.ConfigServer;
import servers.HttpProxyServer;
import servers.SshTestServer;
import servers.TlsFrontServer;

public class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static void startServers() throws Exception {
        ConfigServer.start();
        SshTestServer.start();
        HttpProxyServer.start();
        TlsFrontServer.start();
    }

    public static byte[] signingCertificate() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/data/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks.getCertificate("server").getEncoded();
    }

    /**
     * What the phone gives the installed app: its signature, the notification permission, mobile data and the
     * content providers its manifest declares (androidx.startup's InitializationProvider).
     */
    public static void install(Application app) throws Exception {
        services.clear();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(signingCertificate())};
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** One turn of the device: main-looper work, started and stopped services, the VPN dialog. */
    @SuppressWarnings("unchecked")
    public static void pump(Activity activity) throws Exception {
        Application app = (Application) activity.getApplicationContext();
        shadowOf(Looper.getMainLooper()).idle();
        destroyStoppedBySelf();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName c = intent.getComponent();
            ServiceController<? extends Service> sc = services.get(c.getClassName());
            if (sc == null) {
                sc = Robolectric.buildService((Class<? extends Service>) Class.forName(c.getClassName()), intent).create();
                services.put(c.getClassName(), sc);
            }
            sc.withIntent(intent).startCommand(0, 1);
            destroyStoppedBySelf();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(intent.getComponent().getClassName());
            if (sc != null) sc.destroy();
        }
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null && request.intent.filterEquals(VpnService.prepare(activity))) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A service that has stopped itself is destroyed and dropped, so the next start creates a new one. */
    private static void destroyStoppedBySelf() {
        services.values().removeIf(sc -> {
            if (!shadowOf(sc.get()).isStoppedBySelf()) return false;
            sc.destroy();
            return true;
        });
    }

    /** Runs the device until the condition holds; false after the time is up. */
    public static boolean waitFor(Activity activity, BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump(activity);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The texts a user sees on a screen, in order. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
