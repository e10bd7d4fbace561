package cn.soldalix.vbox.maintenance;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cn.soldalix.groups.logic.UpdateAndLogUploader;
import cn.soldalix.groups.logic.services.UploadLogFileService;
import cn.soldalix.groups.utils.CrashHandler;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.BoxRunner;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The log uploads: UploadLogFileService (the server's upload_log command, the debug tab) zips the
 * device information and logs and uploads them; a crash that CrashHandler wrote down is uploaded at
 * the next start and then removed.
 */
@RunWith(BoxRunner.class)
public class LogUploadTest {
    private VBoxServer server;
    private Upkeep box;
    private File store;

    @Before
    public void setUp() throws Exception {
        store = Files.createTempDirectory("vbox-server").toFile();
        server = VBoxServer.start(0, null, store);
        server.clearCommands();
        box = new Upkeep();
        AndroidHost.pointAt(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File[] uploads() {
        File[] files = new File(store, "uploads").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void theLogsAreZippedAndUploaded() throws Exception {
        Upkeep.app().startService(new Intent(Upkeep.app(), UploadLogFileService.class));

        box.until("the upload", Duration.ofSeconds(5), () -> uploads().length == 1);
        String upload = new String(Files.readAllBytes(uploads()[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(upload.contains(".log.zip"));
        // a zip archive (local file header) of one .log.txt entry
        assertTrue(upload.contains("PK\u0003\u0004") && upload.contains(".log.txt"));
    }

    @Test
    public void aCrashWrittenDownIsUploadedAtTheNextStartAndRemoved() throws Exception {
        File crashLog = CrashHandler.getCrashLogFile("Soldalix.Vbox");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        // MGApp installs CrashHandler as the default handler
        crashing.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        crashing.start();
        crashing.join();
        assertTrue(new String(Files.readAllBytes(crashLog.toPath()), StandardCharsets.UTF_8).contains("crash for the log"));

        // what MGApp.onCreate does at the next start
        new UpdateAndLogUploader(Upkeep.app()).uploadCrashLog(crashLog);

        box.until("the crash log removed", Duration.ofSeconds(5), () -> !crashLog.exists());
        assertEquals(1, uploads().length);
        assertTrue(uploads()[0].getName().endsWith("-crash.log"));
        assertFalse(crashLog.exists());
    }
}
