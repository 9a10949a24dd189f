/*
 * Shows the app's privacy notice and records the user's consent as the boolean "privacy" in the
 * default preferences from MainApplication. The notice text and the button labels are chosen from
 * that flag when the activity is created. Before consent, the active button grants consent, opens
 * MainActivity and, on Android 6.0 and later, may ask for an exemption from battery optimizations.
 * After consent, the active button only reopens MainActivity. The close button clears the flag,
 * opens MainActivity, shows the home screen and then ends the process.
 */
package michael.code.dev.sshsslopenvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vpn.render.R;

import net.openvpn.openvpn.OpenVPNClientBase;

public class Privacy extends AppCompatActivity {
    private SharedPreferences themePrefs;
    private SharedPreferences appPrefs;
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private Button activeButton;
    private Button closeButton;
    @Override
    public void onBackPressed() {
        // Back leaves this activity in place and brings up the launcher, so the notice is never
        // dismissed into the app without pressing a button.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (OpenVPNClientBase.themeSet) {
            setTheme(OpenVPNClientBase.themeResId);
        }

        appPrefs = MainApplication.getDefaultPrefs();
        themePrefs = getSharedPreferences("theme", MODE_PRIVATE);
        // The theme stored in the "theme" preferences file replaces any theme set just above; when
        // no "themeId" is stored it falls back to OpenVPNClientBase.themeResId. Both setTheme
        // calls come before super.onCreate and setContentView so the inflated views use that
        // theme.
        int userTheme = themePrefs.getInt("themeId", OpenVPNClientBase.themeResId);
        setTheme(userTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
        TextView privacyText = findViewById(R.id.text);
        // The notice is parsed as HTML, and the bold closing line is appended only when consent is
        // already stored.
        privacyText.setText(Html.fromHtml("เราให้ความสำคัญในการได้รับความไว้วางใจจากผู้ใช้งาน" +
                " เราตระหนักถึงความเป็นส่วนตัวของข้อมูลส่วนบุคคล" +
                "และจะรักษาข้อมูลที่ได้รับจากผู้ใช้ไว้อย่างปลอดภัย" +
                " เราจึงขอแจ้งให้ทราบถึงนโยบายของแอปเกี่ยวกับการรักษาข้อมูลส่วนบุคคลของผู้ใช้งานหรือบุคคลใดที่ได้เข้ามาใช้บริการแอปดังนี้" +
                "<br><br><b>การจัดเก็บรักษาข้อมูล</b><br>" +
                "ทางเราได้มีการใช้ความสำคัญแก่ข้อมูลของผู้ใช้ และเราจะไม่นำข้อมูลส่วนตัวของผู้ใช้งานไปใช้ในวัตถุประสงค์อื่นใดนอกจากการให้บริการภายใต้ชื่อแอพ RenderVPN โดยเราได้มีการออกแบบและการจัดเก็บรักษาข้อมูลตามมาตรฐานความปลอดภัยเท่าที่จะเป็นไปได้เพื่อปกป้องข้อมูลของผู้ใช้งาน" +
                "<br><br><b>วัตถุประสงค์ในการใช้ข้อมูล</b><br>" +
                "ทางเราได้มีการนำข้อมูลมาใช้งานเพื่อให้เกิดการบริการแก่ผู้ใช้งาน " +
                "และนำไปพัฒนาระบบให้มีประสิทธิภาพและให้เกิดการบริการแก่ผู้ใช้งานอย่างเต็มรูปแบบ" +
                (appPrefs.getBoolean("privacy", false) ? "<br><br><b>คุณได้ยินยอมนโยบายของเราแล้ว</b>" : "")));

        // Makes links inside the parsed HTML respond to taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        activeButton = findViewById(R.id.active);
        closeButton = findViewById(R.id.close);
        // Once consent is stored, the labels change so that the close button withdraws consent and
        // the active button just closes the notice.
        if (appPrefs.getBoolean("privacy", false)) {
            closeButton.setText("ถอนการยินยอม");
            activeButton.setText("ปิด");
        }

        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again at click time rather than taken from onCreate, so the
                // click follows the current stored value.
                if (!appPrefs.getBoolean("privacy", false)) {
                    appPrefs.edit().putBoolean("privacy", true).apply();
                    startMainActivity(Privacy.this);
                    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    // This can be null when the package lookup fails.
                    String packageName = readPackageName();
                    // Ask to be exempted from battery optimizations so the VPN keeps running
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent battery = new Intent();
                        // The settings prompt opens only when the app is not already exempt, so a
                        // second grant does not show it again.
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            battery.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            battery.setData(Uri.parse("package:" + packageName));
                            startActivity(battery);
                        }
                    }
                } else {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes the preference in the background, and the process is ended by
                // System.exit below. The sleep blocks the thread that runs this click listener for
                // one second.
                appPrefs.edit().putBoolean("privacy", false).apply();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                startMainActivity(Privacy.this);
                final Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                System.exit(0);
            }
        });
    }

    /**
     * Takes any Context, not just this activity, and starts MainActivity from it.
     */
    public void startMainActivity(Context activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    /**
     * Returns the package name that PackageManager reports for this app, or null if the lookup
     * throws NameNotFoundException.
     */
    private String readPackageName() {
        String packageName = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageName = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return packageName;
    }
}
