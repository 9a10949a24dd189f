// README's start command: runs the app in its host (Robolectric) from the launcher intent, as a phone would,
// and prints the texts of the screen it shows. Not part of the app.
package host;

import android.app.Activity;
import android.content.Intent;

import michael.code.dev.sshsslopenvpn.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Host.startServers();
        Host.install(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.vpn.render");
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Activity screen = main;
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("=== " + screen.getClass().getSimpleName());
        System.out.println(Host.screenText(screen.getWindow().getDecorView()));
    }
}
