/*
 * Manages Bluetooth LE links to switch devices, keyed by device address. A single shared instance
 * opens every connection through one shared GATT callback, stores each link once services are
 * discovered, enables notifications, and routes each incoming frame by its first byte to the
 * listener registered for that address. A frame of at least 20 bytes starting with 0x0a stores a
 * session key. From then on that key selects the second opcode table in dispatchResponse, and it
 * is handed to CommandBuilder for every outgoing command. All commands go through writeData, which
 * needs a stored link. Per-address state is dropped together on disconnect or link loss.
 */
package com.dallarex.axablesdk.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.dallarex.axablesdk.beans.SwitchModel;
import com.dallarex.axablesdk.beans.TimingGroup;
import com.dallarex.axablesdk.utils.BleUuids;
import com.dallarex.axablesdk.utils.BluetoothAddressUtils;
import com.dallarex.axablesdk.utils.CommandBuilder;
import com.dallarex.axablesdk.utils.HexUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state lives in the maps below, keyed by the address string, and the shared gattCallback
 * reads and writes the same maps that the public methods use.
 */
public class AXABleConnectionImp implements AXABleConnection {
    /**
     * Marked volatile so that the double-checked getInstance publishes a fully constructed object.
     */
    private static volatile AXABleConnection instance = null;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that first builds
     * the singleton; it is used only to delay the second name chunk.
     */
    private Handler handler = new Handler();
    /**
     * Session key per address. An absent or empty key selects the plain opcode table in
     * dispatchResponse and enables the plain-mode checks in onCharacteristicWrite.
     */
    private ArrayMap<String, String> sessionKeys = new ArrayMap<>();
    /**
     * Filled only in onServicesDiscovered, so the duplicate check in connect and getConnectState
     * see a device only after discovery has finished.
     */
    private ArrayMap<String, BluetoothGatt> connectedGatts = new ArrayMap<>();
    private ArrayMap<String, ConnectionStateListener> connectionListeners = new ArrayMap<>();
    private ArrayMap<String, CharacteristicChangeListener> characteristicListeners = new ArrayMap<>();

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Collects timing-group frames across notifications until an end frame arrives. It lives
        // in the single shared callback, so the buffer is common to all devices.
        ArrayList<byte[]> timingFrames = new ArrayList<>();

        // Uses the FFF0 service, or FFE0 when FFF0 is absent, then turns on local notification for
        // FFF2 and writes the client config descriptor. If any piece is missing it returns
        // silently, and the link stays connected without notifications.
        private void enableNotifications(BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(BleUuids.SERVICE_FFF0_UUID);
            if (service == null) {
                service = gatt.getService(BleUuids.SERVICE_FFE0_UUID);
                if (service == null) {
                    return;
                }
            }
            BluetoothGattCharacteristic ch = service.getCharacteristic(BleUuids.CHARACTERISTIC_FFF2_UUID);
            if (ch == null) {
                return;
            }
            gatt.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor descriptor = ch.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
            if (descriptor == null) {
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // On success, a new connected state starts service discovery, connecting or
            // disconnecting states are ignored, and only a clean disconnect falls through.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                    return;
                }
                // 连接中或断开中的中间状态不处理
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
            }
            // Any non-success status, whatever the state, also ends up here and tears down the
            // link.
            handleGattClosed(gatt);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            String address = gatt.getDevice().getAddress();
            // 销毁先前的连接
            BluetoothGatt previousGatt = connectedGatts.remove(address);
            if (previousGatt != null) {
                previousGatt.close();
            }
            // 保存当前的连接
            connectedGatts.put(address, gatt);
            // 使能通知
            enableNotifications(gatt);
            // 通知设备已连接
            ConnectionStateListener connectionListener = connectionListeners.get(address);
            if (connectionListener != null) {
                connectionListener.onConnected(gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only successful writes are examined.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothDevice device = gatt.getDevice();
            CharacteristicChangeListener characteristicListener = characteristicListeners.get(device.getAddress());
            if (null != characteristicListener && characteristicListener.checkWeakReference()) {
                // The value is the command that was just written, so these branches match on what
                // was sent rather than on a reply.
                byte[] value = characteristic.getValue();
                if (value[0] == (byte) 0x15) {

                    // Applies only in plain mode and only with at least 3 bytes. Bytes 1 and 2 of
                    // the sent command are reported back as a success. In encrypted mode these
                    // results arrive instead as notifications 0x22 and 0x23.
                    if (value.length > 2 && TextUtils.isEmpty(sessionKeys.get(device.getAddress()))) {
                        // 删除时间组的响应
                        characteristicListener.onDeleteTimingGroup(device, value[1], value[2], true);
                    }
                } else if (value[0] == (byte) 0x14) {
                    if (value.length > 2 && TextUtils.isEmpty(sessionKeys.get(device.getAddress())))
                        // 添加时间组的响应
                        characteristicListener.onModifyOrAddTimingGroup(device, value[1], value[2], true);
                } else if (value[0] == (byte) 0x1b) {
                    // 修改设备名称的响应
                    characteristicListener.onModifyDeviceName(device, true);
                } else if (value[0] == (byte) 0x20) {
                    // A successful write starting with 0x20 empties the timing buffer, so a new
                    // listing request does not mix with frames left over from an earlier one.
                    timingFrames.clear();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String address = gatt.getDevice().getAddress();
            CharacteristicChangeListener characteristicListener = characteristicListeners.get(address);
            // The listener is used only while its Context is still reachable.
            if (null != characteristicListener && characteristicListener.checkWeakReference()) {
                byte[] value = characteristic.getValue();
                // 处理数据
                dispatchResponse(gatt.getDevice(), characteristicListener, value);
            }
        }

        private void dispatchResponse(BluetoothDevice device, CharacteristicChangeListener listener, byte[] value) {
            // These two opcodes are recognised only in frames of 20 bytes or more, and before the
            // session key is consulted. Shorter frames with the same first byte go to the tables
            // below.
            if (value.length >= 20) {
                if (value[0] == (byte) 0x0a) {
                    // If bytesToString returns null, the frame falls through to the opcode tables.
                    String sessionKey = HexUtils.bytesToString(value);
                    if (sessionKey != null) {
                        // 保存协商的密钥
                        sessionKeys.put(device.getAddress(), sessionKey);
                        // 通知版本号
                        listener.onGetVersion(device, sessionKey);
                        return;
                    }
                } else if (value[0] == (byte) 0x0b) {
                    // 获取产品类型
                    int productTypeLength = value[1];
                    if (productTypeLength < 0 || productTypeLength > value.length - 2) {
                        return;
                    }
                    byte[] bytes = new byte[productTypeLength];
                    System.arraycopy(value, 2, bytes, 0, bytes.length);
                    listener.onGetProductType(device, new String(bytes));
                    return;
                }
            }

            // 查找对应设备的密钥
            String address = device.getAddress();
            // This is null until a 0x0a frame has arrived for the address.
            String sessionKey = sessionKeys.get(address);

            if (TextUtils.isEmpty(sessionKey)) { // 未加密通信模式
                // Plain table. The encrypted table reuses 0x20, 0x22 and 0x23 with different
                // meanings, so the key check must come first.
                if (value[0] == (byte) 0x33) {
                    // 验证密码
                    listener.onValidateDevicePass(device, 1);
                } else if (value[0] == (byte) 0x34) {
                    // 验证密码
                    listener.onValidateDevicePass(device, 2);
                } else if (value[0] == (byte) 0x35) {
                    // 验证密码
                    listener.onValidateDevicePass(device, 3);
                } else if (value[0] == (byte) 0x41) {
                    // 获取开关状态
                    if (value.length <= 8) {
                        return;
                    }
                    parseSwitchList(sessionKey, device, listener, value);
                } else if (value[0] == (byte) 0x4b || value[0] == (byte) 0x42) {
                    // 解除绑定
                    listener.onRelieveDeviceAndPhone(device, value[1] == (byte) 1);
                } else if (value[0] == (byte) 0x4d) {
                    // 恢复出厂设置
                    listener.onReSetDevice(device, value[1] == (byte) 1);
                } else if (value[0] == (byte) 0x20) {
                    // 切换开关
                    listener.onSwitchStateChange(device, value[1], value[2] == (byte) 1);
                } else if (value[0] == (byte) 0x23) {
                    listener.onAutoInductionChange(device, value[1], value[2] == (byte) 1);
                } else if (value[0] == (byte) 0x21) {
                    if (value.length <= 8) {
                        return;
                    }
                    // Each frame is kept whole and is decoded only when the end frame 0x22
                    // arrives.
                    timingFrames.add(value);
                } else if (value[0] == (byte) 0x22) {
                    // The switch id comes from the first parsed group, or is 0 when no frames were
                    // collected. The buffer is cleared afterwards.
                    List<TimingGroup> parseTimingGroups = parseTimingGroups();
                    if (parseTimingGroups.size() > 0) {
                        listener.onGetTimingGroupList(device, parseTimingGroups.get(0).getSwitchId(), parseTimingGroups);
                    } else {
                        listener.onGetTimingGroupList(device, 0, parseTimingGroups);
                    }
                    timingFrames.clear();
                } else if (value[0] == (byte) 0x47) {
                    // 修改密码
                    listener.onModifyDevicePass(device, value[1] == (byte) 1);
                } else if (value[0] == (byte) 0x1d) {
                    // 获取时间组状态
                    listener.onGetTimingGroupState(device, value[1] == (byte) 1);
                }
            } else { // 加密通信模式
                // Encrypted table, used once a session key has been stored for the address.
                if (value[0] == (byte) 0x01) {
                    // 切换开关
                    listener.onSwitchStateChange(device, value[1], value[2] == (byte) 1);
                } else if (value[0] == (byte) 0x02) {
                    listener.onAutoInductionChange(device, value[1], value[2] == (byte) 1);
                } else if (value[0] == (byte) 0x05) {
                    listener.onModifyDeviceName(device, value[1] == (byte) 1);
                } else if (value[0] == (byte) 0x13) {
                    // 获取开关状态
                    if (value.length <= 8) {
                        return;
                    }
                    parseSwitchList(sessionKey, device, listener, value);
                } else if (value[0] == (byte) 0x2a) {
                    // 验证密码
                    listener.onValidateDevicePass(device, value[1]);
                } else if (value[0] == (byte) 0x2b) {
                    // A zero byte 1 means unbinding succeeded with no data. Otherwise the frame is
                    // shifted left by one in place, so the old byte 2 becomes the count at index
                    // 1, where parseSwitchList expects it. The last byte stays duplicated.
                    if (value[1] == (byte) 0x00) { // 无后续数据的
                        // 解绑设备和手机
                        listener.onRelieveDeviceAndPhone(device, true);
                    } else { // 有后续数据的
                        System.arraycopy(value, 1, value, 0, value.length - 1);
                        parseSwitchList(sessionKey, device, listener, value);
                    }
                } else if (value[0] == (byte) 0x2c) {
                    // 解绑设备和手机
                    listener.onRelieveDeviceAndPhone(device, value[1] == (byte) 1);
                } else if (value[0] == (byte) 0x2d) {
                    // 恢复出厂设置
                    listener.onReSetDevice(device, value[1] == (byte) 1);
                } else if (value[0] == (byte) 0x20) {// 获取时间组数据
                    // 第二个字节为 -1 时表示时间组数据接收完毕
                    if (value[1] == -1) {
                        List<TimingGroup> parseTimingGroups = parseTimingGroups();
                        if (parseTimingGroups.size() > 0) {
                            listener.onGetTimingGroupList(device, parseTimingGroups.get(0).getSwitchId(), parseTimingGroups);
                        } else {
                            listener.onGetTimingGroupList(device, 0, parseTimingGroups);
                        }
                        timingFrames.clear();
                        return;
                    }
                    // Data frames of 8 bytes or fewer are ignored.
                    if (value.length <= 8) {
                        return;
                    }
                    timingFrames.add(value);
                } else if (value[0] == (byte) 0x22) {
                    listener.onModifyOrAddTimingGroup(device, value[1], value[2], true);
                } else if (value[0] == (byte) 0x23) {
                    listener.onDeleteTimingGroup(device, value[1], value[2], true);
                } else if (value[0] == (byte) 0x06 || value[0] == (byte) 0x25) {
                    // 时间组状态
                    listener.onGetTimingGroupState(device, value[1] == (byte) 1);
                } else if (value[0] == (byte) 0x0c) {
                    // 修改设备密码
                    listener.onModifyDevicePass(device, value[1] == (byte) 1);
                }
            }
        }


        // Decodes every buffered frame into a TimingGroup. Byte 7 is a day mask: bit 0 becomes day
        // 1 and bit 6 becomes day 7. For example, 0x05 yields [1, 3]. Only 7 shifts are made, so
        // bit 7 is never read. Bytes 1 to 6 and 8 go straight to the constructor.
        private List<TimingGroup> parseTimingGroups() {
            List<TimingGroup> list = new ArrayList<>();
            for (byte[] temp : timingFrames) {
                byte repeatWeeks = temp[7];
                List<Integer> repeatWeekList = new ArrayList<>();
                for (int i = 1; i < 8; i++) {
                    if ((repeatWeeks & 0x01) == 0x01) {
                        repeatWeekList.add(i);
                    }
                    repeatWeeks >>= 1;
                }
                TimingGroup timingGroup = new TimingGroup(temp[3], temp[4], temp[5], temp[6], repeatWeekList, temp[2], temp[8], temp[1]);
                // Equality is decided by TimingGroup.equals. A later equal frame replaces the
                // earlier one and moves to the end of the list.
                if (list.contains(timingGroup)) {
                    list.remove(timingGroup);
                }

                list.add(timingGroup);
            }
            return list;
        }

        /**
         * 解析开关的状态
         */
        private void parseSwitchList(String sessionKey, BluetoothDevice device, CharacteristicChangeListener listener, byte[] value) {
            // Byte 1 is the switch count. A count above length minus 5 is rejected, which keeps
            // indexes 2+i and 5+i inside the array. For example, a 20-byte frame with count 3
            // reads state bytes 2 to 4 and flag bytes 5 to 7, giving ids 1 to 3. A negative count
            // yields an empty list.
            if (value[1] > value.length - 5) {
                return;
            }
            ArrayList<SwitchModel> switches = new ArrayList<>();
            for (int i = 0; i < value[1]; i++) {
                SwitchModel switchModel = new SwitchModel(device.getAddress(), i + 1, value[2 + i] == (byte) 1, value[i + 5] == (byte) 1);
                switches.add(switchModel);
            }
            // Before the listener is told, the current time is written back to the device. Through
            // writeData this also sleeps 100 ms on the callback thread.
            byte[] bytes = CommandBuilder.encodeCurrentTime(sessionKey);
            writeData(device.getAddress(), bytes);
            listener.onGetListSwitch(device, switches);
        }

        // Clears the key and characteristic listener first, so no further frames are dispatched.
        // It then closes the stored gatt if there is one, or else the gatt from the callback.
        // Finally it removes the connection listener and notifies it.
        private void handleGattClosed(@NonNull BluetoothGatt gatt) {
            String address = gatt.getDevice().getAddress();
            // 先清除保存的数据
            removeDeviceState(address);
            BluetoothGatt previousGatt = connectedGatts.remove(address);
            if (previousGatt == null) {
                gatt.close();
            } else {
                previousGatt.close();
            }
            ConnectionStateListener connectionListener = connectionListeners.remove(address);
            if (connectionListener != null) {
                connectionListener.onDisconnected(gatt.getDevice());
            }
        }


    };

    private AXABleConnectionImp() {
    }

    /**
     * The key and characteristic listener are always dropped. The connection listener is notified
     * and removed only when a link was stored, so a device still awaiting discovery is neither
     * closed nor reported here.
     */
    private void disconnectDevice(String address) {
        removeDeviceState(address);
        BluetoothGatt gatt = connectedGatts.remove(address);
        if (gatt != null) {
            ConnectionStateListener listener = connectionListeners.remove(address);
            if (listener != null) {
                listener.onDisconnected(gatt.getDevice());
            }
            gatt.close();
        }
    }

    /**
     * Sends to FFF1 in the FFF0 service, or in FFE0 when FFF0 is absent, as a no-response write.
     * It returns silently when there is no link, service or characteristic.
     */
    private void writeData(@NonNull String address, byte[] data) {
        BluetoothGatt gatt = connectedGatts.get(address);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(BleUuids.SERVICE_FFF0_UUID);
        if (service == null) {
            service = gatt.getService(BleUuids.SERVICE_FFE0_UUID);
            if (service == null) {
                return;
            }
        }
        BluetoothGattCharacteristic ch = service.getCharacteristic(BleUuids.CHARACTERISTIC_FFF1_UUID);
        if (ch == null) {
            return;
        }
        ch.setValue(data);
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // If writeCharacteristic refuses the write, the listener receives the same data array.
        // Nothing is retried.
        if (!gatt.writeCharacteristic(ch)) {
            CharacteristicChangeListener characteristicListener = characteristicListeners.get(address);
            if (null != characteristicListener && characteristicListener.checkWeakReference()) {
                characteristicListener.onWriteDataFailure(gatt.getDevice(), data);
            }
        }
        // Blocks the calling thread for 100 ms after every attempted write, which spaces out
        // consecutive commands. This sleep is skipped on the early returns above.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * 清除保存的对应设备的相关数据
     *
     * @param address 设备地址
     */
    private void removeDeviceState(String address) {
        // The connection listener is deliberately left in place, so callers can still remove and
        // notify it afterwards.
        sessionKeys.remove(address);
        characteristicListeners.remove(address);
    }

    /**
     * Double-checked creation locked on the interface class. Later calls return the same object.
     */
    public static AXABleConnection getInstance() {
        if (instance == null) {
            synchronized (AXABleConnection.class) {
                if (instance == null) {
                    instance = new AXABleConnectionImp();
                }
            }
        }
        return instance;
    }

    @Override
    public void connect(@NonNull BluetoothDevice device, ConnectionStateListener connectionListener) {
        // An address that already has a stored link is ignored, and the new listener is not stored
        // in that case.
        if (connectedGatts.containsKey(device.getAddress())) {
            return;
        }
        // Each call starts a fresh connector with the shared callback. The listener is stored
        // afterwards and replaces any earlier one for the address.
        BleGattConnector connector = new BleGattConnector(null);
        connector.connect(device, false, gattCallback);
        connectionListeners.put(device.getAddress(), connectionListener);
    }

    @Override
    public void deleteTimingGroup(@NonNull String mac, int timingGroupIndex, int type) {
        // Before negotiation the key is null, and it is passed to CommandBuilder unchanged. Every
        // command method below follows the same pattern.
        String sessionKey = sessionKeys.get(mac);
        byte[] bytes = CommandBuilder.encodeTwoBytes(sessionKey, timingGroupIndex, type);
        writeData(mac, bytes);
    }

    @Override
    public void disConnect(@NonNull String mac) {
        disconnectDevice(mac);
    }

    @Override
    public boolean getConnectState(@NonNull String mac) {
        // True from service discovery until disconnect or link loss, not while a connection is
        // still being set up.
        return connectedGatts.containsKey(mac);
    }

    @Override
    public void getTimingGroupList(@NonNull String mac, int switchId) {
        String sessionKey = sessionKeys.get(mac);
        byte[] command = CommandBuilder.encodeByteParamFour(sessionKey, switchId);
        writeData(mac, command);
    }

    @Override
    public void getTimingGroupState(@NonNull String mac) {
        String sessionKey = sessionKeys.get(mac);
        byte[] bytes = CommandBuilder.encodeShortFlag(sessionKey);
        writeData(mac, bytes);
    }

    @Override
    public void modifyDeviceName(@NonNull final String mac, String device) {
        String sessionKey = sessionKeys.get(mac);
        // The first chunk is written at once. A second chunk is written only when there are
        // exactly two, after 300 ms on the handler thread, on top of the 100 ms sleep inside
        // writeData.
        final ArrayList<byte[]> bytesList = CommandBuilder.encodeStringChunks(sessionKey, device);
        writeData(mac, bytesList.get(0));
        if (bytesList.size() == 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeData(mac, bytesList.get(1));
                }
            }, 300);
        }
    }

    @Override
    public void modifyDevicePass(@NonNull String mac, String password) {
        String sessionKey = sessionKeys.get(mac);
        byte[] command = CommandBuilder.encodeCharString(sessionKey, password);
        writeData(mac, command);
    }

    @Override
    public void modifyOrAddTimingGroup(@NonNull String mac, int type, TimingGroup timingGroup) {
        String sessionKey = sessionKeys.get(mac);
        // This is the inverse of parseTimingGroups: day n sets bit n-1. For example, [1, 3] gives
        // 0x05. Days outside 1 to 7 are ignored, and repeated days change nothing.
        byte repeatWeek = 0x00;
        List<Integer> repeatWeeks = timingGroup.getRepeatWeek();
        for (Integer temp : repeatWeeks) {
            switch (temp) {
                case 1:
                    repeatWeek = (byte) (repeatWeek | 0x01);
                    break;
                case 2:
                    repeatWeek = (byte) (repeatWeek | 0x02);
                    break;
                case 3:
                    repeatWeek = (byte) (repeatWeek | 0x04);
                    break;
                case 4:
                    repeatWeek = (byte) (repeatWeek | 0x08);
                    break;
                case 5:
                    repeatWeek = (byte) (repeatWeek | 0x10);
                    break;
                case 6:
                    repeatWeek = (byte) (repeatWeek | 0x20);
                    break;
                case 7:
                    repeatWeek = (byte) (repeatWeek | 0x40);
                    break;
            }
        }
        byte[] bytes = CommandBuilder.encodeNineBytes(sessionKey, type, timingGroup.getTimingGroupIndex(), timingGroup.getOpenTimeHour(), timingGroup.getOpenTimeMinutes(), timingGroup.getCloseTimeHour(), timingGroup.getCloseTimeMinutes(), repeatWeek, timingGroup.getTimeType());
        writeData(mac, bytes);
    }

    @Override
    public void reSetDevice(@NonNull String mac) {
        String sessionKey = sessionKeys.get(mac);
        byte[] command = CommandBuilder.encodeFlag(sessionKey);
        writeData(mac, command);
    }

    @Override
    public void relieveDeviceAndPhone(@NonNull String mac) {
        String sessionKey = sessionKeys.get(mac);
        // The command carries the local address returned by BluetoothAddressUtils.
        byte[] command = CommandBuilder.encodePrefixedStringAlt(sessionKey, BluetoothAddressUtils.getDeviceMacAddress());
        writeData(mac, command);
    }


    @Override
    public void removeCharacteristicChangeListener(CharacteristicChangeListener charactChangeListener) {
        // Compares by identity and removes every address entry that refers to this listener
        // instance.
        Iterator<Map.Entry<String, CharacteristicChangeListener>> entryIterator = characteristicListeners.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, CharacteristicChangeListener> nextEntry = entryIterator.next();
            if (nextEntry.getValue() == charactChangeListener) {
                entryIterator.remove();
            }
        }
    }

    @Override
    public void removeConnectionStateListener(ConnectionStateListener connectionListener) {
        Iterator<Map.Entry<String, ConnectionStateListener>> iterator = connectionListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConnectionStateListener> entry = iterator.next();
            if (entry.getValue() == connectionListener) {
                iterator.remove();
            }
        }
    }

    @Override
    public void setAutoInduction(@NonNull String mac, int switchId, boolean autoInduction) {
        String sessionKey = sessionKeys.get(mac);
        // Enabling and disabling use different encoders with the same switch id.
        if (autoInduction) {
            byte[] bytes = CommandBuilder.encodeByteParamTwo(sessionKey, switchId);
            writeData(mac, bytes);
        } else {
            byte[] bytes = CommandBuilder.encodeByteParamThree(sessionKey, switchId);
            writeData(mac, bytes);
        }
    }

    @Override
    public void setCharacteristicChangeListener(@NonNull String mac, CharacteristicChangeListener characteristicListener) {
        // Replaces any earlier listener for the address. Because disconnect and link loss remove
        // it, it must be set again after reconnecting.
        characteristicListeners.put(mac, characteristicListener);
    }

    @Override
    public void setTimingGroupState(@NonNull String mac, boolean openTimingGroup) {
        String sessionKey = sessionKeys.get(mac);
        byte[] bytes = CommandBuilder.encodeBooleanFlag(sessionKey, openTimingGroup);
        writeData(mac, bytes);
    }

    @Override
    public void turnOffTheSwitch(@NonNull String mac, int channelAddress) {
        String sessionKey = sessionKeys.get(mac);
        byte[] bytes = CommandBuilder.encodeByteParamAlt(sessionKey, channelAddress);
        writeData(mac, bytes);
    }

    @Override
    public void turnOnTheSwitch(@NonNull String mac, int channelAddress) {
        String sessionKey = sessionKeys.get(mac);
        byte[] bytes = CommandBuilder.encodeByteParam(sessionKey, channelAddress);
        writeData(mac, bytes);
    }

    @Override
    public void validateDevicePass(@NonNull String mac, String password) {
        String sessionKey = sessionKeys.get(mac);
        String deviceMacAddress = BluetoothAddressUtils.getDeviceMacAddress();
        // The command is sent only when the local address is a non-empty 12-character string.
        // Otherwise nothing is written and no callback fires.
        if (!TextUtils.isEmpty(deviceMacAddress) && deviceMacAddress.length() == 12) {
            byte[] command = CommandBuilder.encodeTwoStrings(sessionKey, password, deviceMacAddress);
            writeData(mac, command);
        }
    }

    @Override
    public void validateRelationPhone(@NonNull String mac) {
        String sessionKey = sessionKeys.get(mac);
        String deviceMacAddress = BluetoothAddressUtils.getDeviceMacAddress();
        if (!TextUtils.isEmpty(deviceMacAddress) && deviceMacAddress.length() == 12) {
            // Uses the same 12-character guard on the local address as validateDevicePass.
            byte[] command = CommandBuilder.encodePrefixedString(sessionKey, deviceMacAddress);
            writeData(mac, command);
        }
    }

}
