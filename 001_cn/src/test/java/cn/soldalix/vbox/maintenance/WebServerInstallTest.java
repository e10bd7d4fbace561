/*
 * Runs Upkeep on a model box against a local VBoxServer and follows the web-server install through
 * three records: installer starts, starts of the web-server app, and the server's download log.
 * setUp starts the server, creates the Upkeep box and points AndroidHost at the server's base URL,
 * and tearDown stops the server. installs() filters the activities Upkeep recorded by the APK MIME
 * type. webServerStarts() filters the host's other-app starts by package. downloads() reads the
 * server's requests for the APK path. Each test runs the box with until or advance and then
 * asserts on how many entries each record holds.
 */
package cn.soldalix.vbox.maintenance;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.ModelRunner;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web-server install that MGApp starts on the box models: with the companion web-server app
 * missing, its APK is downloaded, checked for its size and handed to the installer; once the app
 * is there, the check that follows the install starts its service. One of another size is not
 * installed.
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("VX-3288K")
public class WebServerInstallTest {
    /**
     * The same name filters the recorded starts and is given to the shadow package manager as the
     * installed app. If the two differed, the post-install check would never find the app and
     * webServerStarts would stay empty.
     */
    private static final String PACKAGE = "cn.soldalix.terminal.webserver";
    /** The APK's resource key, its name on the server's file server. */
    private static final String KEY = "afigfum0asqd5y152jdy3x2p";
    private VBoxServer server;
    private Upkeep box;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which is why getBaseUrl, not a fixed address,
        // is handed to AndroidHost below.
        server = VBoxServer.start(0);
        server.clearCommands();
        box = new Upkeep();
        // the stand-in serves the web-server APK under its resource key (a generated file of its size)
        AndroidHost.pointAt(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The installer starts the app asked for (the host's record). */
    private static List<Intent> installs() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : Upkeep.startedActivities()) {
            // This is the MIME type Android's package installer opens, so a match marks an install
            // request; other activity starts are ignored.
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The starts of the web-server app's service (the host's record). */
    private List<Intent> webServerStarts() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : box.host.otherAppStarts()) {
            // Matches on the component's package alone, so a start of any component of the
            // web-server app counts.
            if (PACKAGE.equals(intent.getComponent().getPackageName())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<VBoxServer.Recorded> downloads() {
        // The file server's path plus the resource key, so only fetches of this one APK are
        // counted.
        return server.requests("/commons/file/" + KEY);
    }

    @Test
    public void theMissingAppIsDownloadedAndInstalledThenItsServiceStarted() throws Exception {
        // The lambda fills this list because until returns only once the condition holds; the
        // first recorded install is then read back from it.
        final List<Intent> started = new ArrayList<>();
        box.until("the installer", Duration.ofSeconds(10), () -> {
            started.addAll(installs());
            return !started.isEmpty();
        });
        // The installer intent's data is a file path on the box. Its name and length show that the
        // whole download was saved before the installer was asked.
        File apk = new File(started.get(0).getData().getPath());
        assertEquals("web_server.apk", apk.getName());
        assertEquals(3051884L, apk.length());

        // while the installer works, the app neither downloads again nor starts the service
        box.advance(Duration.ofSeconds(10));
        // Ten more seconds still show one request, no further installer start and no service
        // start, because the pending install holds everything back.
        assertEquals(1, downloads().size());
        assertTrue(installs().isEmpty());
        assertTrue(webServerStarts().isEmpty());

        // the installer installs it; the check that follows the install starts its service
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 5;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(Upkeep.app().getPackageManager()).installPackage(info);
        // Allows up to 30 s for the post-install check to see the package and start the service.
        box.until("the web server's start", Duration.ofSeconds(30), () -> !webServerStarts().isEmpty());
        assertEquals(PACKAGE + ".CoreService", webServerStarts().get(0).getComponent().getClassName());
        // Still one download: finishing the install never fetches the APK again.
        assertEquals(1, downloads().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDownloadOfAnotherSizeIsNotInstalled() throws Exception {
        ((Map<String, Object>) server.data().get("generatedFiles")).put(KEY, 3051883L);

        box.until("the download", Duration.ofSeconds(10), () -> !downloads().isEmpty());
        // Three more seconds after the download gives a would-be installer start time to be
        // recorded before the test asserts that none was.
        box.advance(Duration.ofSeconds(3));

        assertTrue(installs().isEmpty());
    }
}
