/*
 * Checks BLEServices, the service MGApp binds, through its scan and its link to a PC tool. The
 * first test advertises two devices the service keeps and one it ignores, then reads the service's
 * public lists and the BLE tab's total label. The second points the service's serverPort at a
 * local ServerSocket and watches readerRunning as that link is reset. setUp waits for the scan
 * before any test runs, so no advertisement is dropped.
 */
package cn.soldalix.vbox.attendance;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BleDevice;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vbox.main.BleScanFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** BLEServices (bound by MGApp) keeps the bands and badges its scan sees. */
@RunWith(BoxRunner.class)
public class BleScanTest {
    private SchoolBox box;

    @Before
    public void setUp() throws Exception {
        box = new SchoolBox("1").launch();
        box.until("the scan", () -> !Bands.scanCallbacks().isEmpty());
    }

    @After
    public void tearDown() {
        box.stop();
    }

    @Test
    public void bandsAndBadgesTheScanSeesReachTheServicesAndTheBleTab() throws Exception {
        // The device named Phone is expected to be ignored: only the band and the badge end up in
        // the device list.
        Bands.advertise(Arrays.asList(
                Bands.scanResult("VBand01", "C0:00:00:00:00:01", 1234, 72),
                Bands.scanResult("VBadge02", "C0:00:00:00:00:02", 0, 0),
                Bands.scanResult("Phone", "C0:00:00:00:00:03", 0, 0)));
        BLEServices ble = MGApp.getInstance().bleService;
        // getDeviceList can be null before the first result is kept, hence the null check.
        box.until("the scanned devices", () -> ble.getDeviceList() != null && ble.getDeviceList().size() == 2);

        List<BleDevice> devices = ble.getDeviceList();
        // The band is expected first and the badge second.
        assertEquals("C0:00:00:00:00:01", devices.get(0).mac);
        assertEquals(0, devices.get(0).type);
        // data is the band's 9-byte frame in hex. Steps 1234 = 0x04D2 sit little-endian at frame
        // bytes 2 and 3, hence d204; heart rate 72 lies in byte 16, outside the frame.
        assertEquals("0000d2040000000000", devices.get(0).data);
        assertEquals(2, devices.get(1).type);
        assertEquals(2, ble.getScanResults().size());
        assertTrue(ble.bandMacs.contains("C0:00:00:00:00:01"));
        assertTrue(ble.badgeMacs.contains("C0:00:00:00:00:02"));
        // Only the band is in recentDeviceMap, not the badge.
        assertEquals(Collections.singleton("C0:00:00:00:00:01"), ble.recentDeviceMap.keySet());

        // The BLE tab refreshes its list on the service's next start (every 7 s).
        TextView total = bleTab().getView().findViewById(R.id.total);
        box.until("the BLE tab's list", () -> "总:2".contentEquals(total.getText()));
    }

    @Test
    public void aReaderWhoseLinkWasResetEnds() throws Exception {
        // BLEServices' link to the PC tool (127.0.0.1:1234), here on a free loopback port.
        BLEServices ble = MGApp.getInstance().bleService;
        // Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback only.
        try (ServerSocket pcTool = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // serverPort is set by reflection before the service's next start, which connects to
            // it.
            ReflectionHelpers.setField(ble, "serverPort", pcTool.getLocalPort());
            // The 100 ms accept timeout lets the accept loop move the box's clock between tries.
            pcTool.setSoTimeout(100);
            Socket link = accept(pcTool);
            assertTrue("the link", link != null);
            box.until("the reader", () -> ble.readerRunning.get());

            // The tool goes away at once (the connection is reset): the reader ends.
            link.setSoLinger(true, 0);
            // With SO_LINGER set to 0 just before, close sends a reset instead of ending the
            // stream normally, so the reader sees a connection error rather than end of stream.
            link.close();
            box.until("the reader's end", () -> !ble.readerRunning.get());
        }
    }

    private Socket accept(ServerSocket pcTool) throws Exception {
        // A 10 s real-time budget. Each pass moves the clock 1 s for about 50 ms of sleep plus up
        // to 100 ms in accept, so many 7-second service starts fall inside it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            box.advance(Duration.ofSeconds(1));
            try {
                return pcTool.accept();
            } catch (SocketTimeoutException e) {
                // the service's next start (every 7 s) connects
            }
        }
        // null after the budget, so the caller's assertTrue fails with "the link".
        return null;
    }

    private BleScanFragment bleTab() {
        // Looks only at fragments attached to the activity's support fragment manager.
        for (Fragment f : box.activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BleScanFragment) {
                return (BleScanFragment) f;
            }
        }
        throw new AssertionError("no BLE tab");
    }
}
