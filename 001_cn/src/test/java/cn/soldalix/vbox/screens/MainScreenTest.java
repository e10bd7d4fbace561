/*
 * Checks that launching the main activity writes the client id to the id file and a non-empty PNG
 * to the QR file in external storage, and that the latest toast is the controller message. setUp
 * first calls Screens.prepare, then resets a_2's static instance field and calls
 * setDevicePresent(false), and only then does the test launch the activity.
 */
package cn.soldalix.vbox.screens;

import android.os.Environment;

import com.ftdi.j2xx.d2xx.a_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.soldalix.groups.MGApp;
import cn.soldalix.vbox.main.VBoxActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import cn.soldalix.vbox.host.BoxRunner;

/** The main screen (VBoxActivity): what it writes at start, and the air-conditioner controller's toasts. */
@RunWith(BoxRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
        // A fresh controller (the stand-in keeps one per process), with no USB device attached.
        ReflectionHelpers.setStaticField(a_2.class, "instance", null);
        a_2.setDevicePresent(false);
    }

    @Test
    public void startWritesTheClientIdAndItsQrImageAndToastsTheController() throws Exception {
        File idFile = new File(Environment.getExternalStorageDirectory(), "VBOX设备编号.txt");
        File qrFile = new File(Environment.getExternalStorageDirectory(), "VBOX二维码.png");
        // Both files are deleted first, so the wait and the assertions below can only pass on what
        // this launch writes.
        idFile.delete();
        qrFile.delete();
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();

        // The QR file is the signal to stop waiting, and the id file is read after it. If the QR
        // file never appears, runUntil returns after its bound and the length check fails.
        Screens.runUntil(() -> qrFile.length() > 0);
        assertEquals(MGApp.getClientId(activity),
                new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8));
        assertTrue(qrFile.length() > 0);
        // The toast text is compared exactly, and only the most recent toast counts.
        assertEquals("空调控制器Not Found", ShadowToast.getTextOfLatestToast());
    }
}
