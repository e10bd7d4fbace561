/*
 * Bluetooth helpers: one gets the default adapter and notes in Logcat when none is available, the
 * other turns hex text into bytes.
 */
package cn.soldalix.groups.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import cn.solbetor.bluetooth.DeviceController;

public class BluetoothUtils {

    private static byte decode(char c) {
        // Returns the digit's value 0 to 15 for an uppercase hex character, or -1 for any other
        // character.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.i(DeviceController.class.getSimpleName(), "Unable to initialize BluetoothManager.");
            return null;
        }

        // Returns null when the service or the adapter is missing; the adapter comes from
        // getDefaultAdapter, not from the manager.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.i(DeviceController.class.getSimpleName(), "Unable to obtain a BluetoothAdapter.");
            return null;
        }

        return bluetoothAdapter;
    }

    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Two characters make one byte, high nibble first, and upper-casing lets lowercase digits
        // work. Example: "1aF" gives the single byte 0x1A, and the odd last character is ignored.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (decode(hexChars[pos]) << 4 | decode(hexChars[pos + 1]));
        }
        return d;
    }
}
