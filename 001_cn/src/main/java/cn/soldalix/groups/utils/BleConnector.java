/*
 * Wraps one BLE GATT client per instance. It scans, connects by MAC address, writes to
 * characteristics of the SERVICE_UUID service, and passes GATT events to a BleCallback and a
 * BleServiceListener. writeText and writeValue use the client made by a connect call, so a connect
 * must come first. A connect only starts the link, and the outcome arrives through
 * BraceletGattCallback, which also keeps a static connection counter shared by all instances.
 * Static helpers turn notification bytes into hex text, cut fixed slices after the first "ff" in
 * that text, and convert text to full-width form.
 */
package cn.soldalix.groups.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BleConnector {

    public final static UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final static UUID notifyUUID3 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private final static UUID SERVICE_UUID3 = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private final static UUID write2Type = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    public final static UUID NOTIFY_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public final static UUID WRITE_UUID = UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");
    private final static UUID CheckNotify = UUID
            .fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID Notify = UUID
            .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID uuid_write2B = UUID
            .fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_THREE = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private String tag = BleConnector.class.getSimpleName();
    /**
     * Last state the GATT callback recorded for this connector. It starts at 0, the value of
     * BluetoothProfile.STATE_DISCONNECTED, and each event is compared with it so the shared
     * counter changes only on real transitions.
     */
    public int connectionState;
    /**
     * How many connectors currently hold a GATT connection; see {@link #isConnected()}.
     */
    private static final AtomicInteger connectedCount = new AtomicInteger();
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BleCallback connectionListener;
    private BleServiceListener servicesListener;
    private BluetoothManager bluetoothManager;
    /**
     * Current GATT client, null until the first connect. Each connect closes the old client before
     * replacing it.
     */
    private BluetoothGatt gatt;
    private BraceletGattCallback gattCallback;
    /**
     * Set by startScan and cleared by stopScan; both are synchronized, so each check-then-set runs
     * as one step.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Platform callback used on API 21 and above, kept so stopScan can stop and flush the same
     * object.
     */
    private ScanCallback scanCallback;

    public BleConnector(Context context) {
        init(context);
    }

    public BleConnector(Context context, BleCallback listener) {
        this.connectionListener = listener;
        init(context);
    }

    /**
     * indexOf gives 0–15 for a hex digit. Only uppercase digits are listed, which is why
     * hexStringToBytes uppercases its input first.
     */
    private byte hexCharToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }


    // 取帧头 ff 之后第 7 个字节起的 9 个字节（十六进制）
    public static String extractFrameSegment(byte[] bytes) {
        // The search for "ff" runs on the hex text, so its position counts hex digits, not bytes.
        // With ff at index 0 the result is substring(14, 32), so at least 16 bytes are needed.
        // Null or empty input gives null; no ff or too little data gives an empty string.
        StringBuilder builder = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xFF;
                String hex = Integer.toHexString(value);
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            int length = builder.length();
            if (length == 0) {
                return "";
            }
            int index_ff = builder.indexOf("ff");
            if (index_ff == -1) {
                return "";
            } else {
                index_ff += 14;
            }
            int end = index_ff + 18;
            if (length < end) {
                return "";
            }
            return builder.substring(index_ff, end);
        }
        return null;
    }

    /**
     * Each byte becomes two uppercase digits with a leading zero, e.g. {0x0A, 0xFF} gives "0AFF".
     * Null or empty input gives null.
     */
    public static final String bytesToHex(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            StringBuffer sb = new StringBuffer(bytes.length);
            String sTmp;
            for (int i = 0; i < bytes.length; i++) {
                sTmp = Integer.toHexString(0xFF & bytes[i]);
                if (sTmp.length() < 2)
                    sb.append(0);
                sb.append(sTmp.toUpperCase());
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Fetches the adapter now, because connectByAddress and startScan do not fetch it themselves.
     * A failure is only logged and leaves the adapter null.
     */
    private void init(Context context) {
        this.context = context;
        initialize(context);
        gattCallback = new BraceletGattCallback();
    }

    /**
     * Starts 14 digits after the first "ff" and always ends at absolute digit 56, and it needs
     * more than index+70 digits. With ff at 0 that means at least 36 bytes, and the result is 42
     * digits (21 bytes). With ff at 10 the result is substring(24, 56), 32 digits.
     */
    public static String extractShortFrame(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xFF;
                String hex = Integer.toHexString(value);
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            int index_ff = builder.indexOf("ff");
            int length = builder.length();
            if (index_ff == -1 || length < index_ff) {
                return "";
            } else {
                if (length > index_ff + 70) {
                    index_ff += 14;
                    if (index_ff > 56) {
                        return "";
                    }
                    return builder.substring(index_ff, 56);
                }
                return "";
            }
        }
        return null;
    }

    /**
     * Reads the adapter through the application singleton, so no connector instance is needed. A
     * missing manager or adapter counts as off.
     */
    public static boolean isBluetoothEnabled() {
        MGApp app = MGApp.getInstance();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null) {
                return adapter.isEnabled();
            }
        }
        return false;
    }

    /**
     * Space (32) becomes U+3000, and every other char below 127, control chars included, moves up
     * by 65248 into the fullwidth block, e.g. 'A' (65) becomes 65313. Chars from 127 up stay
     * unchanged.
     */
    public static String toFullWidth(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; ++i) {
            if (cs[i] == 32) {
                cs[i] = 12288;
            } else if (cs[i] < 127) {
                cs[i] += 65248;
            }
        }
        return new String(cs);
    }

    /**
     * Needs more than index+76 hex digits, so at least 39 bytes when ff is at 0. It returns digits
     * from index+14 up to absolute position 62, which is 48 digits (24 bytes) in that case. A
     * start past 62 gives an empty string.
     */
    public static String extractLongFrame(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xFF;
                String hex = Integer.toHexString(value);
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            int index_ff = builder.indexOf("ff");
            int length = builder.length();
            if (index_ff == -1 || length < index_ff) {
                return "";
            } else {
                if (length > index_ff + 76) {
                    index_ff += 14;
                    if (index_ff > 62) {
                        return "";
                    }
                    return builder.substring(index_ff, 62);
                }
                return "";
            }
        }
        return null;
    }

    /**
     * Only asks for a disconnect. Closing the client and updating the counter happen when
     * onConnectionStateChange reports STATE_DISCONNECTED.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            Log.i(tag, "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
    }

    /**
     * True while any connector holds a GATT connection to a device.
     */
    public static boolean isConnected() {
        return connectedCount.get() > 0;
    }

    public void setServicesListener(BleServiceListener listener) {
        this.servicesListener = listener;
    }

    /**
     * The manager is cached, but the adapter is read again on every call. Returns false when
     * either one is unavailable.
     */
    public boolean initialize(Context context) {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.i(tag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.i(tag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Refreshes the adapter first and closes any previous client, so one connector never holds two
     * links. autoConnect is false, so this is a direct attempt. True only means the attempt
     * started.
     */
    public boolean connectDevice(BleDevice device) {
        initialize(context);
        if (bluetoothAdapter == null || device == null) {
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC.
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(device.mac);
        if (remoteDevice == null) {
            return false;
        }
        if (gattCallback == null) {
            gattCallback = new BraceletGattCallback();
        }

        if (gatt != null) {
            gatt.close();
        }
        gatt = remoteDevice.connectGatt(context, false, gattCallback);
        return true;
    }

    /**
     * Same as connectDevice, but it does not refresh the adapter and relies on the one fetched at
     * construction.
     */
    public boolean connectByAddress(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        if (remoteDevice == null) {
            return false;
        }
        if (gattCallback == null) {
            gattCallback = new BraceletGattCallback();
        }
        if (gatt != null) {
            gatt.close();
        }
        gatt = remoteDevice.connectGatt(context, false, gattCallback);
        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Clears the flag first, so a repeat call returns at once. On API 21 and above the stored
     * callback is stopped, its pending results flushed and the reference dropped, so the next
     * startScan builds a new one. onScanFailed passes null, which skips the legacy stopLeScan
     * calls.
     */
    public synchronized void stopScan(final BluetoothAdapter.LeScanCallback callback) {
        if (!scanning.get()) {
            return;
        }
        scanning.set(false);
        AppLogger.debug("BLUETOOTH_EVENT", "==========> stopScan");
        if (callback != null) {
            bluetoothAdapter.stopLeScan(callback);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                if (scanCallback != null) {
                    scanner.stopScan(scanCallback);
                    scanner.flushPendingScanResults(scanCallback);
                    scanCallback = null;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (callback != null) {
                bluetoothAdapter.stopLeScan(callback);
            }
        }
    }


    /**
     * Decodes two digits per byte after uppercasing, so "0aff" gives {0x0A, 0xFF}. A trailing odd
     * digit is ignored because the length is halved, and null or empty input gives null.
     */
    public byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Text goes to full width, then to GB2312 bytes written to WRITE_UUID. True means the write
     * was queued, not received. A missing service or characteristic, blank text or an encoding
     * error gives false.
     */
    public boolean writeText(String text) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            AppLogger.writeInfo("BraceletMsgSyncService", "No Find BluetoothGattService");
            return false;
        } else {
            AppLogger.writeInfo("BraceletMsgSyncService", "BluetoothGattService:" + service);
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
        if (characteristic == null) {
            return false;
        }
        if (StringUtils.isBlank(text)) {
            return false;
        }

        try {
            String str = toFullWidth(text);
            byte[] bytes = str.getBytes("gb2312");
            String gbk = bytesToHex(bytes);
            AppLogger.writeInfo("BraceletMsgSyncService", "data:" + text + "gbk:" + gbk);
            byte[] data = hexStringToBytes(gbk);
            characteristic.setValue(data);
            return gatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * serviceUUID picks the characteristic, and the service is always SERVICE_UUID. The value is a
     * hex string, and the write result is discarded.
     */
    public void writeValue(UUID serviceUUID, String value) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(serviceUUID);
        if (characteristic == null) {
            return;
        }
        byte[] data = hexStringToBytes(value);
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns true at once if a scan is already running. A disabled adapter is switched on, and
     * the calling thread then sleeps 3 seconds before checking again. An interrupt is ignored, and
     * false comes only if the adapter is still off.
     */
    public synchronized boolean startScan(final BluetoothAdapter.LeScanCallback callback) {
        if (scanning.get()) {
            return true;
        }
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            AppLogger.debug("BLUETOOTH_EVENT", "==========> enable");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            if (!bluetoothAdapter.isEnabled()) {
                AppLogger.debug("BLUETOOTH_EVENT", "==========> enable ble err");
                return false;
            }
        }
        scanning.set(true);
        AppLogger.debug("BLUETOOTH_EVENT", "==========> startScan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                // A zero report delay delivers each result immediately; aggressive matching is set
                // only on API 23 and above, where the setter exists.
                ScanSettings.Builder builder = new ScanSettings.Builder();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                }
                builder.setReportDelay(0);
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                // Adapts platform results to the legacy LeScanCallback, so callers get device,
                // RSSI and raw record bytes on both API paths. A missing record is passed as null.
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                        AppLogger.debug(tag, String.format("onScanFailed errorCode=%s ", errorCode));
                        // Only a registration failure ends the scan state; other codes are logged
                        // and the flag stays set.
                        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                            stopScan(null);
                            scanning.set(false);
                        }
                    }

                    @TargetApi(21)
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (callback != null) {
                            ScanRecord scanRecord = result.getScanRecord();
                            callback.onLeScan(result.getDevice(), result.getRssi(),
                                    scanRecord == null ? null : scanRecord.getBytes());
                        }
                    }
                };

                // 添加设备过滤
                List<ScanFilter> filters = new ArrayList<>();
                // An empty filter matches every advertiser.
                filters.add(new ScanFilter.Builder().build());
                // 开始扫描
                scanner.startScan(filters, builder.build(), scanCallback);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter.startLeScan(callback);
        }
        return true;
    }

    /**
     * Completed reads and notifications both arrive through onCharacteristicReceived.
     */
    public interface BleCallback {
        void onConnectionStateChanged(BluetoothGatt gatt, int newState);

        void onCharacteristicReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface BleServiceListener {
        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }

    /**
     * Forwards events to the enclosing connector's listeners, either of which may be null.
     */
    private class BraceletGattCallback extends BluetoothGattCallback {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (connectionListener != null) {
                connectionListener.onCharacteristicReceived(gatt, characteristic);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (servicesListener != null) {
                servicesListener.onServicesDiscovered(gatt, status);
            }
        }

        /**
         * Counts up only on a change into CONNECTED and down only on CONNECTED to DISCONNECTED, so
         * repeated events leave connectedCount correct. A connection triggers service discovery on
         * the current client, and its result reaches servicesListener. A disconnect closes the
         * client. Other states are only forwarded, always after the state update.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            AppLogger.writeInfo("BraceletMsgSyncService", "status:" + status + " newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                    connectedCount.incrementAndGet();
                }
                connectionState = BluetoothProfile.STATE_CONNECTED;
                BleConnector.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    connectedCount.decrementAndGet();
                }
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                gatt.close();
            }
            if (connectionListener != null) {
                connectionListener.onConnectionStateChanged(gatt, newState);
            }
        }

        /**
         * Write completions reach no listener.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (connectionListener != null) {
                connectionListener.onCharacteristicReceived(gatt, characteristic);
            }
        }
    }

}
