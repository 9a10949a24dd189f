// Thin type over the served SSH library (org.connectbot:sshlib): a local port forward.
package ssh;

import com.trilead.ssh2.LocalPortForwarder;

public class PortForwarder {
    private final LocalPortForwarder forwarder;

    PortForwarder(LocalPortForwarder forwarder) {
        this.forwarder = forwarder;
    }

    public void close() {
        forwarder.close();
    }
}
