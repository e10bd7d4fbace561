/*
 * Process-wide BLE scanner built on the default Bluetooth adapter. getInstance creates one
 * instance lazily and keeps it. startScanBleDevices stores the caller's callback, then scans
 * through BluetoothLeScanner from API 21 or through the adapter's LeScan API below it. Both scan
 * callbacks apply the same byte checks to each advertisement record and forward only matching
 * records to the stored callback. stopScanBleDevices clears that callback and stops the scan,
 * passing the same callback object that started it, because each callback is created once and kept
 * in a field.
 */
package com.dallarex.axablesdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dallarex.axablesdk.BlePermissionHelper;

public class AXABleClientImp implements AXABleClient {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile AXABleClient instance = null;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanDeviceCallBack scanDeviceCallBack;
    private BlePermissionHelper gattConnector;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    private AXABleClientImp(Context context) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Location permission and location service checks for scanning go through this helper.
        gattConnector = new BlePermissionHelper(context);
    }

    public static AXABleClient getInstance(Context context) {
        if (instance == null) {
            synchronized (AXABleClient.class) {
                if (instance == null) {
                    // Only the first caller's context is used; later calls return the existing
                    // instance whatever context they pass.
                    instance = new AXABleClientImp(context);
                }
            }
        }
        return instance;
    }

    @Override
    public BluetoothDevice getBleDevice(@NonNull String address) {
        return bluetoothAdapter.getRemoteDevice(address);
    }

    @Override
    public boolean getBleState() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public boolean getScanBleState() {
        // On API 21 and later, a scan needs Bluetooth on plus location permission and location
        // service, all read at call time.
        return getBleState() && gattConnector.isLocationPermissionGranted() && gattConnector.isLocationServiceReady();
    }

    @Override
    public boolean startScanBleDevices(ScanDeviceCallBack scanDeviceCallBack) {
        // Stored before any check, so even a call that returns false replaces the previous
        // callback.
        this.scanDeviceCallBack = scanDeviceCallBack;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    //if sdk greater than or equal to 21
            if (getScanBleState()) {
                if (leScanner == null) {
                    // Fetched only while still null, so a null result is retried on the next call
                    // and makes this call return false.
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        // One five-byte buffer per callback object, overwritten by each result.
                        private byte[] scanBuffer = new byte[5];

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            if (result != null && result.getScanRecord() != null) {
                                byte[] scanRecord = result.getScanRecord().getBytes();
                                // Records longer than 25 bytes keep every index read below, the
                                // highest being 21, in range.
                                if (scanRecord != null && scanRecord.length > 25) {
                                    System.arraycopy(scanRecord, 17, scanBuffer, 0, scanBuffer.length);
                                    // A record passes when bytes 17 to 21, read as text, equal the
                                    // fixed name. Failing that, it passes when bytes 5 and 9 are
                                    // equal, bytes 6 and 10 are equal, byte 6 is 0xFF and byte 5
                                    // is 0xE0 or 0xF0.
                                    if (TextUtils.equals(new String(scanBuffer), "DALLAREX")) {
                                        // The field is read again here because stopScanBleDevices
                                        // may have cleared it.
                                        if (AXABleClientImp.this.scanDeviceCallBack != null) {
                                            AXABleClientImp.this.scanDeviceCallBack.onLeScan(result.getDevice(), result.getRssi(), scanRecord);
                                        }
                                    } else if (scanRecord[06] == scanRecord[10]
                                            && scanRecord[05] == scanRecord[9]
                                            && scanRecord[06] == (byte) 0xFF
                                            && (scanRecord[05] == (byte) 0xE0 || scanRecord[05] == (byte) 0xF0)) {
                                        if (AXABleClientImp.this.scanDeviceCallBack != null) {
                                            AXABleClientImp.this.scanDeviceCallBack.onLeScan(result.getDevice(), result.getRssi(), scanRecord);
                                        }
                                    }
                                }
                            }
                        }
                    };
                }
                if (leScanner != null) {
                    // The same scanCallback object must later be handed to stopScan, which is why
                    // it is kept in a field rather than rebuilt.
                    leScanner.startScan(scanCallback);
                    return true;
                }
            }
            return false;
        } else { //if sdk less than 21
            // Below API 21 no Bluetooth or location check runs before scanning; the callback is
            // still created only once, so stopLeScan receives the same instance.
            if (leScanCallback == null) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    private byte[] scanBuffer = new byte[5];

                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        if (scanRecord != null && scanRecord.length > 25) {
                            // Same filter as the API 21 callback, applied to the raw record the
                            // adapter delivers.
                            System.arraycopy(scanRecord, 17, scanBuffer, 0, scanBuffer.length);
                            if (TextUtils.equals(new String(scanBuffer), "DALLAREX")) {
                                if (AXABleClientImp.this.scanDeviceCallBack != null) {
                                    AXABleClientImp.this.scanDeviceCallBack.onLeScan(device, rssi, scanRecord);
                                }
                            } else if (scanRecord[06] == scanRecord[10]
                                    && scanRecord[05] == scanRecord[9]
                                    && scanRecord[06] == (byte) 0xFF
                                    && (scanRecord[05] == (byte) 0xE0 || scanRecord[05] == (byte) 0xF0)) {
                                if (AXABleClientImp.this.scanDeviceCallBack != null) {
                                    AXABleClientImp.this.scanDeviceCallBack.onLeScan(device, rssi, scanRecord);
                                }
                            }
                        }
                    }
                };
            }
            // Returns the adapter's own success flag.
            return bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    @Override
    public void stopScanBleDevices() {
        // Cleared first so that results still arriving after the stop are dropped by the null
        // checks in the scan callbacks.
        scanDeviceCallBack = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    //if sdk greater than or equal to 21
            // stopScan is skipped when Bluetooth is off or when no scanner was ever obtained.
            if (leScanner != null && getBleState()) {
                leScanner.stopScan(scanCallback);
            }
        } else {  //less than android 5
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
}
