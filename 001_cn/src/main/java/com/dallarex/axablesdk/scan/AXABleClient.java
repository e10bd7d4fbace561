/*
 * Defines the BLE client: whether the adapter is on, device lookup by address, scan readiness, and
 * starting and stopping scans.
 */
package com.dallarex.axablesdk.scan;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

public interface AXABleClient {
    boolean getBleState();

    BluetoothDevice getBleDevice(@NonNull String address);

    boolean getScanBleState();

    boolean startScanBleDevices(ScanDeviceCallBack scanDeviceCallBack);

    void stopScanBleDevices();
}
