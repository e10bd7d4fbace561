/*
 * Fakes the wristbands and badges around the box on top of Robolectric's Bluetooth shadows.
 * scanResult builds a raw advertisement and wraps it in a ScanResult; advertise feeds such results
 * straight into the callbacks the app registered with the shadow LE scanner, so the app must have
 * started its scan first. acceptConnections installs a GATT interceptor on one device. written and
 * connecting then inspect the shadow BluetoothGatt objects that the app's connectGatt calls
 * created for that device.
 */
package cn.soldalix.vbox.attendance;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The wristbands and badges around the box, through Robolectric's Bluetooth shadows: their
 * advertisements are handed to the scan callbacks that the app registered with the LE scanner, as
 * the platform hands them over, and a band accepts a GATT connection with its message service
 * (ffe0, write characteristic ffe6), keeping what is written to it.
 */
public final class Bands {
    /**
     * The 16-bit ids ffe0 and ffe6 expanded into the Bluetooth base UUID.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");

    private Bands() {
    }

    /**
     * getRemoteDevice on this adapter gives the device objects for an address; the app's scan
     * results and connections refer to those same devices.
     */
    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A band's or badge's advertisement as the scanner reports it (62 bytes, advertisement and
     * scan response): flags, a short name and the manufacturer data, whose bytes 7..15 after the
     * 0xff type are the band's frame (steps little-endian in its bytes 2..3) and byte 16 its heart
     * rate.
     */
    public static ScanResult scanResult(String name, String mac, int steps, int heartRate) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // 62 bytes covers an advertisement and a scan response of 31 bytes each. Bytes left at
        // zero read as a zero-length field, where ScanRecord.parseFromBytes stops.
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x06, 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        // Only the first five ASCII characters are copied, matching the name field's length byte 6
        // (type plus five bytes). For example, "VBand01" becomes "VBand"; a shorter name leaves
        // zeros after it.
        System.arraycopy(name.substring(0, Math.min(5, name.length())).getBytes(StandardCharsets.US_ASCII), 0,
                record, 5, Math.min(5, name.length()));
        // A length of 20 covers the 0xff type at index 11 and the 19 data bytes at indexes 12 to
        // 30.
        record[10] = 20;
        record[11] = (byte) 0xff;
        record[12] = 0x59;
        record[13] = 0x00;
        // The steps sit little-endian at indexes 20 and 21, frame bytes 2 and 3. For example, 1234
        // = 0x04D2 is stored as d2 then 04; steps above 65535 lose their high bits.
        record[20] = (byte) (steps & 0xff);
        record[21] = (byte) ((steps >> 8) & 0xff);
        // Frame byte 16, at index 27; the cast keeps only the low eight bits.
        record[27] = (byte) heartRate;
        // The signal strength is fixed at -60, and the timestamp is the current elapsed-realtime
        // clock.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60,
                SystemClock.elapsedRealtimeNanos());
    }

    /** The scan callbacks the app has registered with the LE scanner. */
    public static List<ScanCallback> scanCallbacks() {
        // The scanner is null when the adapter offers no LE scanner, and the result is then empty.
        // The callbacks are copied so callers iterate a snapshot even while the app registers or
        // unregisters callbacks.
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        return scanner == null ? new ArrayList<ScanCallback>()
                : new ArrayList<ScanCallback>(shadowOf(scanner).getScanCallbacks());
    }

    /** Hands the advertisements to every running scan; false when no scan runs. */
    public static boolean advertise(List<ScanResult> results) {
        List<ScanCallback> callbacks = scanCallbacks();
        for (ScanCallback callback : callbacks) {
            for (ScanResult result : results) {
                // Delivered synchronously on the caller's thread, each result to each callback in
                // turn.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        return !callbacks.isEmpty();
    }

    /**
     * Makes the band with this address accept GATT connections: it offers its message service
     * and reports the connection a moment after connectGatt returns, as a band does.
     */
    public static void acceptConnections(String mac) {
        final BluetoothDevice device = adapter().getRemoteDevice(mac);
        // The interceptor runs when the app calls connectGatt on this device. The service is added
        // before the connection is reported, so a later service discovery finds it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            // The connection is reported from its own thread after 100 ms, so connectGatt has
            // returned before the app's callback fires. An interrupt during the wait means no
            // connection is reported; as a daemon the thread never keeps the JVM alive.
            Thread connect = new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                shadowOf(gatt).notifyConnection(device.getAddress());
            }, "band-" + device.getAddress());
            connect.setDaemon(true);
            connect.start();
        });
    }

    /** What was last written to the band, or null. */
    public static byte[] written(String mac) {
        // Walks every connection made to the device; the last one in the shadow's list that has
        // any written bytes gives the result.
        byte[] last = null;
        for (BluetoothGatt gatt : shadowOf(adapter().getRemoteDevice(mac)).getBluetoothGatts()) {
            if (shadowOf(gatt).getLatestWrittenBytes() != null) {
                last = shadowOf(gatt).getLatestWrittenBytes();
            }
        }
        return last;
    }

    /** Whether the app is connecting to the band: a connection not closed whose services are not yet found. */
    public static boolean connecting(String mac) {
        for (BluetoothGatt gatt : shadowOf(adapter().getRemoteDevice(mac)).getBluetoothGatts()) {
            // A connection counts while it is neither closed nor has its services found; once
            // discovery fills its services, it no longer counts.
            if (!shadowOf(gatt).isClosed() && gatt.getServices().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
