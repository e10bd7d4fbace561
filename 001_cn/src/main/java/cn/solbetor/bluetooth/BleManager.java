/*
 * Connects to a BLE peripheral named by a command's MAC address through the imported BLE SDK's
 * connection object, and keeps a shared map of connected devices keyed by upper-case address.
 * connect enables Bluetooth, skips the connection when the map already has the address, and
 * otherwise registers a characteristic listener and a ConnectionListener. Either way the caller's
 * handler later receives message code 3 with the command details, 500 ms after connect or after
 * the connected event. disconnect detaches both listeners and disconnects the last address passed
 * to connect, so only one address and one listener pair are tracked at a time.
 */
package cn.solbetor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.SocketMessage;
import cn.soldalix.groups.utils.BluetoothUtils;
import cn.solbetor.ble.BleEventListener;
import cn.solbetor.model.DeviceState;

import com.dallarex.axablesdk.operation.AXABleConnection;
import com.dallarex.axablesdk.operation.AXABleConnectionImp;
import com.dallarex.axablesdk.operation.AbstractConnectionStateListener;
import com.dallarex.axablesdk.scan.AXABleClient;
import com.dallarex.axablesdk.scan.AXABleClientImp;
import com.dallarex.axablesdk.utils.AXALog;

import java.util.Map;

/**
 * 高级蓝牙操作接口
 */
public class BleManager {

    private Handler handler;

    private BluetoothAdapter bluetoothAdapter;

    private Context context;

    /**
     * Shared with the owner; entries are added on a device's first connection and removed on
     * disconnect, and connect reads them to skip reconnecting.
     */
    private Map<String, DeviceState> deviceStates;

    /**
     * Set inside the constructor's runnable, possibly later on the main thread, so each use checks
     * it for null.
     */
    private AXABleConnection connection;

    private final AXABleClient client;

    /** 蓝牙连接的设备地址 */
    private String mac;

    private ConnectionListener connectionListener;

    private BleEventListener characteristicListener;

    public BleManager(final Context context, Map<String, DeviceState> deviceStates, Handler handler) {
        super();
        this.context = context;
        this.deviceStates = deviceStates;
        this.handler = handler;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                connection = AXABleConnectionImp.getInstance();
            }
        };

        // When the context's main looper differs from the process main looper, the SDK instance is
        // fetched through MGApp.postToMain instead of here.
        if(context.getMainLooper() != Looper.getMainLooper()) {
            MGApp.postToMain(runnable);
        } else {
            runnable.run();
        }
        client = AXABleClientImp.getInstance(context.getApplicationContext());
    }

    /** 启用蓝牙 */
    private void enableBluetooth() {
        if (null == bluetoothAdapter) {
            bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context);
        }

        // Only turns Bluetooth on; an adapter that is already enabled is left as is.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /** 断开连接 */
    public void disconnect() {
        if (null != connection) {
            // Listeners are detached first, so this disconnect is not reported through
            // ConnectionListener.
            connection.removeConnectionStateListener(connectionListener);
            connection.removeCharacteristicChangeListener(characteristicListener);
            connection.disConnect(mac);
        }
    }

    public void connect(SocketMessage.DeviceCommand command) {
        enableBluetooth();
        SocketMessage.DeviceCommand.DeviceDetail info = command.info;
        // Upper-casing makes a lower-case MAC in the command match the keys stored by onConnected.
        mac = info.mac.toUpperCase();
        DeviceState state = deviceStates.get(mac);
        if (null == state) {
            BluetoothDevice device = client.getBleDevice(mac);
            connectionListener = new ConnectionListener(context, info);
            characteristicListener = new BleEventListener(context, handler);
            // If the SDK connection has not been created yet, nothing is connected and no message
            // is sent.
            if (null != connection) {
                connection.setCharacteristicChangeListener(device.getAddress(), characteristicListener);
                connection.connect(device, connectionListener);
            }
        } else {
            // Known device: no new connection, just the same delayed message 3 that onConnected
            // sends.
            Message message = Message.obtain();
            message.obj = info;
            message.what = 3;
            handler.sendMessageDelayed(message, 500);
        }
    }

    /** 蓝牙状态监听 */
    public class ConnectionListener extends AbstractConnectionStateListener {
        private SocketMessage.DeviceCommand.DeviceDetail info;

        public ConnectionListener(Context context, SocketMessage.DeviceCommand.DeviceDetail opt) {
            super(context);
            this.info = opt;
        }

        /**
         * 已连接事件
         */
        @Override
        public void onConnected(final BluetoothDevice device) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "链接成功", Toast.LENGTH_SHORT).show();
                }
            });
            AXALog.i("Connection success: " + device.getAddress() + "   " + device.getName());
            // Only a device absent from the map gets password validation and the close timer; a
            // repeat connected event goes straight to message 3.
            DeviceState state = deviceStates.get(device.getAddress().toUpperCase());
            if (null == state) {
                state = new DeviceState();
                // Validation runs 300 ms after the connected event and is skipped if the SDK
                // connection is null by then.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (null != connection) {
                            connection.validateDevicePass(device.getAddress(), "123456");
                        }
                    }
                }, 300);
                String address = device.getAddress();
                String name = device.getName();
                ConnectionListener currentConnectionListener = BleManager.this.connectionListener;
                BleEventListener currentCharacteristicListener = BleManager.this.characteristicListener;
                deviceStates.put(device.getAddress().toUpperCase(), state);
                // 连接后定时发送关闭消息
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Removing any pending message 1000 before sending keeps at most one
                        // queued; the timer fires 300000 ms, five minutes, after the device's
                        // first connection.
                        handler.removeMessages(1000);
                        handler.sendEmptyMessage(1000);
                    }
                }, 300000L);
            }

            // Sent for every connected event, new or repeat, with the command details from the
            // connect call that created this listener.
            Message message = Message.obtain();
            message.obj = info;
            message.what = 3;
            handler.sendMessageDelayed(message, 500);
        }

        /**
         * 已断开连接事件
         */
        @Override
        public void onDisconnected(final BluetoothDevice device) {
            MGApp.postToMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "链接失败", Toast.LENGTH_SHORT).show();
                }
            });
            AXALog.i("connection failed: " + device.getAddress() + "   " + device.getName());
            if (null != deviceStates) {
                // Removes the entry under the address exactly as the device reports it.
                deviceStates.remove(device.getAddress());
            }
        }

    }
}
