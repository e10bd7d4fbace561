/*
 * onConnected fires after service discovery, and onDisconnected fires when the link ends.
 */
package com.dallarex.axablesdk.operation;

import android.bluetooth.BluetoothDevice;

public interface ConnectionStateListener extends ReferenceCheckable {
	void onConnected(BluetoothDevice device);

	void onDisconnected(BluetoothDevice device);
}
