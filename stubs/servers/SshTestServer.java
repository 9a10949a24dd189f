// Replacement server for tests and runs: an SSH server (Apache MINA sshd) on 127.0.0.1:2222 with password and
// keyboard-interactive login for user1/pass1, a welcome banner and TCP/IP forwarding allowed.
package servers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public final class SshTestServer {

    public static final int PORT = 2222;
    public static final String USER = "user1";
    public static final String PASSWORD = "pass1";
    public static final String BANNER = "Welcome to the test SSH server";

    private static SshServer server;

    private SshTestServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        Path keyFile = Files.createTempFile("hostkey", ".ser");
        Files.delete(keyFile);
        keyFile.toFile().deleteOnExit();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(PORT);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keyFile));
        sshd.setPasswordAuthenticator((user, password, session) ->
                USER.equals(user) && PASSWORD.equals(password));
        sshd.setKeyboardInteractiveAuthenticator(DefaultKeyboardInteractiveAuthenticator.INSTANCE);
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        CoreModuleProperties.WELCOME_BANNER.set(sshd, BANNER);
        sshd.start();
        server = sshd;
    }

    public static synchronized void stop() throws IOException {
        if (server == null) return;
        server.stop(true);
        server = null;
    }
}
