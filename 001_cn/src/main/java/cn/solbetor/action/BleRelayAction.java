package cn.solbetor.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.util.Log;

import cn.soldalix.groups.logic.transport.data.SocketMessage;
import cn.soldalix.groups.utils.BluetoothUtils;
import cn.solbetor.ble.BleUuids;

/**
 * 通过中继器连接外部设备
 */
public class BleRelayAction extends BaseAction {

    /**
     * Public so callers may supply an adapter; init only fetches one when this is null.
     */
    public BluetoothAdapter adapter;

    /**
     * Current GATT connection; the callback replaces it after each disconnect, so a reference held
     * elsewhere can go stale.
     */
    public BluetoothGatt gatt;

    /**
     * Cached lookup results for the current connection; null means not yet found, and both are
     * reset before reconnecting.
     */
    private BluetoothGattService gattService;

    private BluetoothGattCharacteristic gattCharacteristic;

    @Override
    public Integer execute(SocketMessage.DeviceCommand command) {
        super.execute(command);
        SocketMessage.DeviceCommand.DeviceDetail info = command.info;
        // result is 1 when the write was requested and 0 when the service or characteristic is
        // missing.
        Integer result = writeValue(buildCommand(info));
        // 线路2、3在延迟后通知处理
        if (info.line.intValue() == 2 || info.line.intValue() == 3) {
            Message message = Message.obtain();
            message.obj = info;
            message.what = 9;
            Integer time = info.time;
            // A null or zero time falls back to 5000 ms; for example time 2000 delays the message
            // by 2000 ms.
            Integer delay = time == null || time.intValue() == 0 ? Integer.valueOf(5000) : time;
            // The handler must have been set through setHandler before execute, since it is
            // dereferenced here.
            handler.sendMessageDelayed(message, delay.intValue());
        }
        return result;
    }

    @Override
    protected void init() {
        // The adapter must exist before connectGatt runs, because that method uses it.
        if (null == adapter) {
            adapter = BluetoothUtils.getBluetoothAdapter(context);
        }

        if (null == gatt) {
            gatt = connectGatt();
        }
    }

    private Integer writeValue(String value) {
        int result = 0;
        // The service lookup is retried on every call until it succeeds, then kept for later
        // writes on this connection.
        if (gattService == null) {
            gattService = gatt.getService(BleUuids.serviceUuid);
        }

        if (gattService == null) {
            Log.d("BLERelayAction", "Service not found");
            return result;
        }

        if (gattCharacteristic == null) {
            gattCharacteristic = gattService.getCharacteristic(BleUuids.characteristicUuid);
        }

        // hexStringToBytes turns the command string into raw bytes before the write.
        if (gattCharacteristic != null) {
            gattCharacteristic.setValue(BluetoothUtils.hexStringToBytes(value));
            gatt.writeCharacteristic(gattCharacteristic);
            result = 1;
        } else {
            Log.d("BLERelayAction", "Characteristic not found");
        }
        return result;
    }

    private String buildCommand(SocketMessage.DeviceCommand.DeviceDetail info) {
        String value = null;
        Integer line = info.line;
        Integer btn_switch = info.btn_switch;
        // Switching on the Integer unboxes it, so a null line throws before any case is tried.
        switch (line) {
            case 1:
                value = btn_switch.intValue() == 1 ? "c5043132333435363738aa" : "c5063132333435363738aa";
                break;
            case 2:
                value = "c5053132333435363738aa";
                break;
            case 3:
                value = "c5313132333435363738aa";
                break;
            case 4:
                value = btn_switch.intValue() == 1 ? "c5333132333435363738aa" : "c5343132333435363738aa";
                break;
        }
        return value;
    }

    /** 连接BLE */
    private BluetoothGatt connectGatt() {
        // Targets a fixed device address; autoConnect false asks for a direct connection attempt
        // rather than waiting in the background.
        BluetoothDevice mDevice = adapter.getRemoteDevice("BB:A0:56:0E:1D:2C");
        return mDevice.connectGatt(context, false, new GattCallback());
    }

    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d("BLERelayAction", "onConnectionStateChange(" + gatt + "," + status + "," + newState + ")");
            // Service discovery starts only after the link is reported connected; writeValue
            // depends on it because getService finds no services before discovery completes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("BLERelayAction", "Connected to GATT server.");

                // Attempts to discover services after successful connection.
                Log.d("BLERelayAction", "Attempting to start service discovery:" +
                        BleRelayAction.this.gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Log.d("BLERelayAction", "Disconnected from GATT server.");

                // Closing the old connection releases it before a new one replaces it.
                if (null != BleRelayAction.this.gatt) {
                    BleRelayAction.this.gatt.disconnect();
                    BleRelayAction.this.gatt.close();
                }
                // The reconnect runs on the handler thread; the caches are cleared first so
                // writeValue looks up the service and characteristic on the new connection.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gattService = null;
                        gattCharacteristic = null;
                        BleRelayAction.this.gatt = connectGatt();
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("BLERelayAction", "onDescriptorWrite(" + gatt + "," + descriptor + "," + status + ")");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d("BLERelayAction", "onReliableWriteCompleted(" + gatt + "," + status + ")");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only logs; discovered services are picked up lazily by writeValue on the next
            // command.
            super.onServicesDiscovered(gatt, status);
            Log.d("BLERelayAction", "onServicesDiscovered(" + gatt + "," + status + ")");
        }
    }
}
