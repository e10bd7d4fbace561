/*
 * Opens a GATT connection to a BLE device. Below API 24, when auto-connect is requested, connect
 * first tries a reflective path. It fetches the adapter's internal Bluetooth manager and that
 * manager's GATT service object, builds a BluetoothGatt through a hidden constructor, sets its
 * private mAutoConnect field and calls a hidden connect method. Otherwise, or when any of those
 * steps yields null or throws a reflection error, it uses the public connectGatt call.
 */
package com.dallarex.axablesdk.operation;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BleGattConnector {
    /**
     * Passed to every connectGatt call and to the hidden BluetoothGatt constructor.
     */
    private final Context context;

    public BleGattConnector(Context context) {
        this.context = context;
    }

    /**
     * From API 23 the four-argument overload is used with transport 2, the value of
     * BluetoothDevice.TRANSPORT_LE; older versions have no transport parameter.
     */
    private BluetoothGatt connectGatt(BluetoothGattCallback callback, BluetoothDevice device, boolean preference) {
        return Build.VERSION.SDK_INT >= 23 ? device.connectGatt(this.context, preference, callback, 2) : device.connectGatt(this.context, preference, callback);
    }

    @TargetApi(23)
    private BluetoothGatt createGattViaConstructor(Object device, BluetoothDevice bluetoothDevice) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Takes whichever constructor is listed first, and passes transport 2 only when that
        // constructor has four parameters; otherwise three arguments are used.
        Constructor ctor = BluetoothGatt.class.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        BluetoothGatt gatt = ctor.getParameterTypes().length == 4 ? (BluetoothGatt) ctor.newInstance(this.context, device, bluetoothDevice, 2) : (BluetoothGatt) ctor.newInstance(this.context, device, bluetoothDevice);
        return gatt;
    }

    private Object getBluetoothManager() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        // getDeclaredMethod searches only the adapter's own class, so a missing method raises
        // NoSuchMethodException, which connect turns into the public fallback.
        return this.getAccessibleMethod(adapter.getClass(), "getBluetoothManager").invoke(adapter);
    }

    private Object getBluetoothGatt(Object bluetoothManager) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A null manager, as from a missing adapter, is passed on as null so that connect falls
        // back to the public call.
        if (bluetoothManager == null) {
            return null;
        }
        return this.getAccessibleMethod(bluetoothManager.getClass(), "getBluetoothGatt").invoke(bluetoothManager);
    }

    private Method getAccessibleMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method;
    }

    private void setAutoConnect(BluetoothGatt gatt, boolean autoConnect) throws IllegalAccessException, NoSuchFieldException {
        // The field is looked up on the object's exact runtime class; a NoSuchFieldException here
        // also sends connect to the fallback.
        Field field = gatt.getClass().getDeclaredField("mAutoConnect");
        field.setAccessible(true);
        field.setBoolean(gatt, autoConnect);
    }

    private boolean connectViaReflection(BluetoothGatt gatt, BluetoothGattCallback callback, boolean autoConnect) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        this.setAutoConnect(gatt, autoConnect);
        Method method = gatt.getClass().getDeclaredMethod("connect", Boolean.class, BluetoothGattCallback.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(gatt, true, callback);
    }

    public BluetoothGatt connect(BluetoothDevice device, boolean preference, BluetoothGattCallback callback) {
        if (device == null) {
            return null;
        }
        // The reflective path runs only below API 24 and only for auto-connect; every other call
        // goes straight to the public call at the end.
        if (Build.VERSION.SDK_INT < 24 && preference) {
            try {
                Object manager = this.getBluetoothManager();
                Object bluetoothGatt = this.getBluetoothGatt(manager);
                if (bluetoothGatt == null) {
                    return this.connectGatt(callback, device, true);
                }
                BluetoothGatt gatt = this.createGattViaConstructor(bluetoothGatt, device);
                if (gatt == null) {
                    return this.connectGatt(callback, device, true);
                }
                if (!this.connectViaReflection(gatt, callback, true)) {
                    gatt.close();
                }
                return gatt;
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException | NoSuchFieldException e) {
                // Any reflection failure, including a mismatched argument list, ends in an
                // ordinary auto-connect request.
                return this.connectGatt(callback, device, true);
            }
        }
        return this.connectGatt(callback, device, preference);
    }
}
