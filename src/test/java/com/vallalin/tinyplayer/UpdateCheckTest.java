/*
 * Checks the update notice shown at start. Each test has the host's directory server publish a
 * version number (or nothing), launches the app, waits until the server has seen the version file
 * requested and runs one more second. It then inspects the notification message log. Only a
 * published version above the installed versionCode is expected to produce the "now available"
 * message.
 */
package com.vallalin.tinyplayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** J03: the update check at start reads the version number from the maker's host. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    private int installedVersion() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Reads versionCode from the package manager, so the tests follow whatever version the
        // manifest declares and not a fixed number.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    /** Starts the app while the maker's server announces this version (null: no version file) and lets the check run. */
    private List<String> startWithPublished(Integer version) {
        AppHost.Directory server = host.startDirectory();
        server.publishVersion(version);
        tinyPlayer player = host.launch();
        // Blocks until the recorded server requests include the version file, and only then gives
        // the app a second to handle the answer before the log is read.
        host.await(() -> server.requests.stream().anyMatch(r -> r.endsWith("/maker.example/apps/tinyplayer/version.txt")), 0, 20000);
        host.runFor(1000);
        return player.notifications.messageLog;
    }

    @Test
    public void higherVersionShowsTheWarning() throws Exception {
        int newer = installedVersion() + 1;
        List<String> messages = startWithPublished(newer);
        // With installed + 1 published, the expected message names that number, for example RC8
        // when the installed code is 7.
        assertTrue(messages.toString(), messages.contains("tinyPlayer RC" + newer + " is now available! Please update asap."));
    }

    @Test
    public void lowerVersionShowsNothing() throws Exception {
        List<String> messages = startWithPublished(installedVersion() - 1);
        assertTrue(messages.toString(), messages.stream().noneMatch(m -> m.contains("is now available")));
    }

    @Test
    public void missingVersionFileIsOnlyLogged() {
        // null publishes no version file at all; the app must then show no update message.
        List<String> messages = startWithPublished(null);
        assertTrue(messages.toString(), messages.stream().noneMatch(m -> m.contains("is now available")));
    }
}
