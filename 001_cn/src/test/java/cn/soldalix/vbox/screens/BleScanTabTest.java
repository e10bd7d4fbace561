/*
 * Drives tab 2 of VBoxActivity, the BLE scan list, under Robolectric. setUp builds the activity,
 * takes the tab and waits for the app's BLEServices instance. Each test then prepares shadow
 * devices with band, feeds them to the service with scan, and presses the tab's buttons. Toasts
 * and the shadow GATT objects show what the tab did. band must come before scan, because a device
 * gets its name and its connection behaviour only there. connecting and gatt are the sync points:
 * a toast marks a connect call, and a device's first shadow GATT stands for that connection.
 */
package cn.soldalix.vbox.screens;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.utils.BleConnector;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.main.BleScanFragment;
import cn.soldalix.vbox.main.VBoxActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.soldalix.vbox.host.BoxRunner;

/** Tab 2 (BleScanFragment): the scanned bands, sorted; connecting to each in turn; clearing. */
@RunWith(BoxRunner.class)
public class BleScanTabTest {
    /**
     * The two addresses differ only in the last byte. band names a device after mac.substring(15),
     * the last two hex digits, so these become "VBand-01" and "VBand-02".
     */
    private static final String FIRST = "AA:00:00:00:00:01";
    private static final String SECOND = "AA:00:00:00:00:02";

    private VBoxActivity activity;
    private BleScanFragment tab;
    private BLEServices ble;

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
        activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        tab = Screens.tab(activity, 2);
        // The service may still be null right after setup, so runUntil polls until it exists.
        // Otherwise ble would be null for every test.
        Screens.runUntil(() -> MGApp.getInstance().bleService != null);
        ble = MGApp.getInstance().bleService;
    }

    /** A band nearby: it advertises its name, and offers the write characteristic once connected. */
    private BluetoothDevice band(String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("VBand-" + mac.substring(15));
        // The interceptor runs whenever the app opens a GATT on this device. It adds
        // BleConnector's service with a writable characteristic, so service discovery on that
        // connection finds a place to write.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BleConnector.SERVICE_UUID, 0);
            service.addCharacteristic(new BluetoothGattCharacteristic(BleConnector.WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
        });
        return device;
    }

    /** The scan sees the bands, one after the other, and BLEServices' next pass refreshes the tab. */
    private void scan(BluetoothDevice... devices) throws Exception {
        for (BluetoothDevice device : devices) {
            // Each device is reported with RSSI -50 and an empty scan record. The 20 ms sleep
            // keeps the sightings apart in time, so the newest-first order asserted later is well
            // defined.
            ble.onLeScan(device, -50, new byte[0]);
            Thread.sleep(20);
        }
        // First waits until BLEServices holds every device. Calling onStartCommand then runs the
        // service's next pass, which pushes the list to the tab. The label "总:" plus the count
        // (for two devices, "总:2") confirms the tab received it. The last 200 ms lets the
        // RecyclerView lay out its rows.
        Screens.runUntil(() -> ble.getDeviceList().size() == devices.length);
        ble.onStartCommand(new Intent(), 0, 1);
        TextView total = tab.getView().findViewById(R.id.total);
        Screens.runUntil(() -> total.getText().toString().equals("总:" + devices.length));
        Screens.run(200);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out. So this only
     * works after scan's final wait.
     */
    private String row(int position) {
        RecyclerView list = tab.getView().findViewById(R.id.recycle_view);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.device_name)).getText().toString();
    }

    /** Waits for the tab's note that it is connecting to the device (its connect call returned). */
    private static void connecting(String mac) throws InterruptedException {
        // The assertion after the wait repeats the check, so a wait that ends without a match
        // still reports the toast that was actually shown.
        Screens.runUntil(() -> ("连接蓝牙：" + mac).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("连接蓝牙：" + mac, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns null when the app never connected to the device. Tests use that, and the size of the
     * GATT list, to count connect attempts.
     */
    private static BluetoothGatt gatt(BluetoothDevice device) {
        return shadowOf(device).getBluetoothGatts().isEmpty() ? null : shadowOf(device).getBluetoothGatts().get(0);
    }

    @Test
    public void startConnectsToEachInTurnWritesOneAndCountsTheConnections() throws Exception {
        BluetoothDevice first = band(FIRST);
        BluetoothDevice second = band(SECOND);
        scan(first, second);
        // Newest first.
        assertTrue(row(0), row(0).startsWith("手环        " + SECOND));
        assertTrue(row(1), row(1).startsWith("手环        " + FIRST));

        // The run takes devices in list order, so the newest, SECOND, comes first.
        tab.getView().findViewById(R.id.start).performClick();
        // The second band answers; the first one cannot be reached.
        connecting(SECOND);
        // Completing the second band's connection is what lets the run move on to FIRST. By then
        // it has written the single byte 0x01 to that band.
        gatt(second).connect();
        connecting(FIRST);
        assertArrayEquals(new byte[]{0x01}, shadowOf(gatt(second)).getLatestWrittenBytes());
        // Status 133 with STATE_DISCONNECTED makes the first band's attempt fail. After that the
        // run ends with its summary toast, which starts with "总时间".
        shadowOf(first).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        Screens.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("总时间"));

        // The summary ends with the number of bands reached, here 1. The failed band must have had
        // nothing written.
        String totals = ShadowToast.getTextOfLatestToast();
        assertTrue(totals, totals.endsWith("连接设备的总数量：1"));
        assertNull(shadowOf(gatt(first)).getLatestWrittenBytes());
    }

    @Test
    public void startPressedAgainDuringARunConnectsToEachBandOnce() throws Exception {
        BluetoothDevice first = band(FIRST);
        BluetoothDevice second = band(SECOND);
        scan(first, second);

        tab.getView().findViewById(R.id.start).performClick();
        connecting(SECOND);
        // A second press while a run is under way must not start a parallel run. After both bands
        // fail, each has exactly one GATT.
        tab.getView().findViewById(R.id.start).performClick();
        Screens.run(1500);
        shadowOf(second).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        connecting(FIRST);
        shadowOf(first).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        Screens.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("总时间"));

        assertEquals(1, shadowOf(second).getBluetoothGatts().size());
        assertEquals(1, shadowOf(first).getBluetoothGatts().size());
    }

    @Test
    public void clearEmptiesTheListAndStartThenConnectsToNothing() throws Exception {
        BluetoothDevice first = band(FIRST);
        scan(first);

        // Clear empties both the total label and the adapter. After that, start must open no GATT
        // even on the device that had been scanned.
        tab.getView().findViewById(R.id.clear_btn).performClick();
        TextView total = tab.getView().findViewById(R.id.total);
        Screens.runUntil(() -> total.getText().toString().equals("总:0"));
        assertEquals("总:0", total.getText().toString());
        assertEquals(0, ((RecyclerView) tab.getView().findViewById(R.id.recycle_view)).getAdapter().getItemCount());

        tab.getView().findViewById(R.id.start).performClick();
        Screens.run(1500);
        assertTrue(shadowOf(first).getBluetoothGatts().isEmpty());
    }
}
