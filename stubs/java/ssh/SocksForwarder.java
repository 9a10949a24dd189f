// Thin type over the served SSH library (org.connectbot:sshlib): a dynamic (SOCKS) port forward.
package ssh;

import com.trilead.ssh2.DynamicPortForwarder;

public class SocksForwarder {
    private final DynamicPortForwarder forwarder;

    SocksForwarder(DynamicPortForwarder forwarder) {
        this.forwarder = forwarder;
    }

    public void close() {
        forwarder.close();
    }
}
