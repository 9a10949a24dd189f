package michael.code.dev.sshsslopenvpn.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.file.NetworkUtil;

import com.vpn.render.R;

/**
 * Shows the address and SOCKS port of the running tunnel for another device on the same Wi-Fi.
 */
public class ProxySettings extends AppCompatActivity {

    private static final int SOCKS_PORT = 1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy_settings);

        NetworkUtil.refreshLocalAddress(true);
        String address = NetworkUtil.getLocalIpAddress();
        TextView ipText = findViewById(R.id.proxy_ip);
        TextView portText = findViewById(R.id.proxy_port);
        ipText.setText(address == null ? "-" : address);
        portText.setText(String.valueOf(SOCKS_PORT));
    }
}
