/*
 * Base class for connection listeners that holds a weak Context and provides empty connect and
 * disconnect callbacks. Its final liveness check becomes false once the Context has been
 * collected.
 */
package com.dallarex.axablesdk.operation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class AbstractConnectionStateListener implements ConnectionStateListener {
    private WeakReference<Context> contextRef;
    public AbstractConnectionStateListener(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public final boolean checkWeakReference() {
        return contextRef != null && contextRef.get() != null;
    }

    public final Context getContext() {
        return 	contextRef != null ? contextRef.get() : null;
    }

    @Override
    public void onConnected(BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {

    }


}
