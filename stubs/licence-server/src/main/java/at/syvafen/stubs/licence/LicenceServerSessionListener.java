package at.syvafen.stubs.licence;

import java.io.UncheckedIOException;
import java.net.SocketException;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Starts the licence server stand-in in every test JVM that has this module on its class path,
 * before the first test, and points the licence look-ups at it.
 */
public class LicenceServerSessionListener implements LauncherSessionListener {
    private LicenceServer server;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            server = LicenceServer.start(0).useForLicenceLookups();
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        server.close();
    }
}
