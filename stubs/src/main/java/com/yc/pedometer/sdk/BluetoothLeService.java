/*
 * Stand-in for the wearable SDK's BluetoothLeService (vendor jar com.yc.pedometer, not served):
 * only the static field z that cn.solbetor.MainActivity uses to share its BluetoothGatt connection.
 */
package com.yc.pedometer.sdk;

import android.bluetooth.BluetoothGatt;

public class BluetoothLeService {
    public static BluetoothGatt z;
}
