/*
 * Gets the local adapter's Bluetooth address by reading the adapter's private mService field and
 * calling getAddress on it through ReflectionAccessor.
 */
package com.dallarex.axablesdk.utils;

import android.bluetooth.BluetoothAdapter;

import reflection.helper.core.access.ReflectionAccessor;

public class BluetoothAddressUtils {

    public static String getDeviceMacAddress() {
        //BluetoothMac
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Object bluetoothManagerObj = new ReflectionAccessor().on(bluetoothAdapter).get().field("mService");
        // A null service object gives an empty string.
        if (bluetoothManagerObj == null) {
            return "";
        }
        Object addressObj = new ReflectionAccessor().on(bluetoothManagerObj).method().named("getAddress").invoke();
        // Only a String result is used, with every colon removed; any other result also gives an
        // empty string.
        return addressObj != null && addressObj instanceof String ? String.valueOf(addressObj).replace(":", "") : "";
    }
}
