/*
 * Receives each accepted advertisement with its device, signal strength and raw record.
 */
package com.dallarex.axablesdk.scan;

import android.bluetooth.BluetoothDevice;

public interface ScanDeviceCallBack {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
