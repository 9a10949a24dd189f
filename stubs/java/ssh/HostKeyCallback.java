// Thin type over the served SSH library (org.connectbot:sshlib): server host key check.
package ssh;

import com.trilead.ssh2.ServerHostKeyVerifier;

public interface HostKeyCallback extends ServerHostKeyVerifier {
}
