/*
 * Runs the version update against a local VBoxServer. setUp starts the server on a free port,
 * points the app at it and signs the installed app with a fresh key. offer then publishes an APK
 * with build 2, an announced size and a download name. The app's own start checks for the update,
 * so each test only waits. A good update ends in an APK-type ACTION_VIEW intent; a refused one
 * ends in a reDownload job. The server's request log shows how often the check and the download
 * ran.
 */
package cn.soldalix.vbox.maintenance;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vbox.host.UpdateApk;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The version update: the check asks the server, the APK is downloaded and checked (size, build,
 * certificate) and handed to the installer; one that fails a check is refused and downloaded again.
 */
@RunWith(BoxRunner.class)
public class VersionUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VBoxServer server;
    private Upkeep box;
    private File key;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, read back through getBaseUrl.
        server = VBoxServer.start(0);
        server.clearCommands();
        box = new Upkeep();
        AndroidHost.pointAt(server.getBaseUrl());
        key = UpdateApk.key(tmp.getRoot(), "box");
        // The installed app's certificate becomes this key, so an update signed with it matches
        // and one signed with another key does not.
        UpdateApk.signInstalledApp(key);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private void offer(File apk, long announcedSize) throws Exception {
        server.putFile("vbox-update.apk", Files.readAllBytes(apk.toPath()));
        // Edits the server's version record in place: build 2, the size the app will compare with
        // the file, and the file to fetch.
        Map<String, Object> version = (Map<String, Object>) server.data().get("version");
        version.put("buildCount", 2L);
        version.put("fileSize", announcedSize);
        version.put("downLoadUrl", "vbox-update.apk");
    }

    /** The installer starts the app asked for (the host's record). */
    private static List<Intent> installs() {
        List<Intent> found = new java.util.ArrayList<>();
        // startedActivities drains the queue, so installs sees only starts since its last call;
        // the wait below therefore keeps what each pass found.
        for (Intent intent : Upkeep.startedActivities()) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())
                    && "application/vnd.android.package-archive".equals(intent.getType())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<VBoxServer.Recorded> downloads() {
        return server.requests("/commons/file/vbox-update.apk");
    }

    @Test
    public void aNewerBuildIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        File apk = UpdateApk.make(tmp.getRoot(), "update.apk", "cn.soldalix.vbox", 2, key);
        offer(apk, apk.length());

        // MGApp's start of the update service checks at once (and arms the daily check)
        final List<Intent> started = new java.util.ArrayList<>();
        box.until("the installer", Duration.ofSeconds(10), () -> {
            started.addAll(installs());
            return !started.isEmpty();
        });

        Intent install = started.get(0);
        // The install intent's data is the path of the downloaded copy.
        File downloaded = new File(install.getData().getPath());
        assertEquals("auto_update.apk", downloaded.getName());
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath())));
        assertEquals(1, server.requests("/base/version/check.json").size());
        // Exactly one check and one download for a good update.
        assertEquals(1, downloads().size());
    }

    @Test
    public void aDownloadOfTheWrongSizeIsRefusedAndDownloadedAgain() throws Exception {
        File apk = UpdateApk.make(tmp.getRoot(), "update.apk", "cn.soldalix.vbox", 2, key);
        // Announces one byte more than the file holds, so the size check fails.
        offer(apk, apk.length() + 1);

        // A reDownload job recorded by the host marks the refusal.
        box.until("the refusal", Duration.ofSeconds(5), () -> !AndroidHost.jobs("reDownload").isEmpty());
        // the install would follow the checks by 3 s; the new download comes 30 s (real time) later
        box.advance(Duration.ofSeconds(4));

        assertTrue(installs().isEmpty());
        // Still one download: the second one is not due within these 4 s.
        assertEquals(1, downloads().size());
        assertFalse(AndroidHost.jobs("reDownload").isEmpty());
    }

    @Test
    public void anApkSignedWithAnotherKeyIsRefused() throws Exception {
        File other = UpdateApk.key(tmp.getRoot(), "other");
        // The APK is signed with a key other than the installed app's.
        File apk = UpdateApk.make(tmp.getRoot(), "update.apk", "cn.soldalix.vbox", 2, other);
        offer(apk, apk.length());

        box.until("the refusal", Duration.ofSeconds(5), () -> !AndroidHost.jobs("reDownload").isEmpty());
        box.advance(Duration.ofSeconds(4));

        assertTrue(installs().isEmpty());
    }
}
