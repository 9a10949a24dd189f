// Thin type over the served SSH library (org.connectbot:sshlib): connection lost, plus server messages
// (101 = auth banner) where the library hands one on.
package ssh;

import com.trilead.ssh2.ConnectionMonitor;

public interface ConnectionCallback extends ConnectionMonitor {
    void onServerMessage(int type, String message);
}
