// Thin type over the served SSH library (org.connectbot:sshlib): keyboard-interactive prompts.
package ssh;

import com.trilead.ssh2.InteractiveCallback;

public interface AuthPromptHandler extends InteractiveCallback {
}
