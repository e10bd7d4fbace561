package com.dallarex.axablesdk.operation;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.dallarex.axablesdk.beans.TimingGroup;

/**
 * Connection operations interface.
 */

public interface AXABleConnection {

    /**
     * 获取蓝牙的连接状态
     *
     * @param deviceMac MAC地址
     * @return 连接状态
     */
    boolean getConnectState(@NonNull String deviceMac);

    /**
     * 连接蓝牙。
     *
     * @param device   {@link BluetoothDevice}。bluetooth device.
     * @param listener 连接状态监听器。connect listener.
     */
    void connect(@NonNull BluetoothDevice device, ConnectionStateListener listener);

    /**
     * 断开链接。
     *
     * @param deviceMac MAC地址。bluetooth mac address.
     */
    void disConnect(@NonNull String deviceMac);

    /**
     * 设置蓝牙数据变化监听器。
     *
     * @param deviceMac MAC地址。bluetooth mac address.
     * @param listener  数据变化监听器。characteristic change listener.
     */
    void setCharacteristicChangeListener(@NonNull String deviceMac, CharacteristicChangeListener listener);

    /**
     * 修改密码
     *
     * @param deviceMac MAC地址
     * @param pass      密码
     */
    void modifyDevicePass(@NonNull String deviceMac, String pass);

    /**
     * 验证设备的密码
     *
     * @param deviceMac 设备的MAC地址
     * @param pass      密码
     */
    void validateDevicePass(@NonNull String deviceMac, String pass);

    /**
     * 验证设备与手机的绑定关系
     *
     * @param deviceMac 设备的MAC地址
     */
    void validateRelationPhone(@NonNull String deviceMac);

    /**
     * 打开设备中的开关
     *
     * @param deviceMac      设备的MAC地址
     * @param openSwitchType 开关的ID
     */
    void turnOnTheSwitch(@NonNull String deviceMac, int openSwitchType);

    /**
     * 关闭设备中的开关
     *
     * @param deviceMac      设备的MAC地址
     * @param closeSwitchType 开关的ID
     */
    void turnOffTheSwitch(@NonNull String deviceMac, int closeSwitchType);

    /**
     * 解除设备与手机的绑定
     *
     * @param deviceMac 设备的MAC地址
     */
    void relieveDeviceAndPhone(@NonNull String deviceMac);

    /**
     * 将设备恢复出厂设置
     *
     * @param deviceMac 设备的MAC地址
     */
    void reSetDevice(@NonNull String deviceMac);

    /**
     * 修改设备的名称
     *
     * @param deviceMac 设备的MAC地址
     * @param name      设备的新名称
     */
    void modifyDeviceName(@NonNull String deviceMac, String name);

    /**
     * 获取设备的定时器状态
     *
     * @param deviceMac 设备的MAC地址
     */
    void getTimingGroupState(@NonNull String deviceMac);

    /**
     * 设置设备的定时器状态
     *
     * @param deviceMac 设备的MAC地址
     * @param state     定时器状态
     */
    void setTimingGroupState(@NonNull String deviceMac, boolean state);

    /**
     * 删除设备中的定时器
     *
     * @param deviceMac       设备的MAC地址
     * @param timeGroupId     定时器的ID
     * @param timeGroupIdType 定时器的类型
     */
    void deleteTimingGroup(@NonNull String deviceMac, int timeGroupId, int timeGroupIdType);

    /**
     * 添加或修改定时器
     *
     * @param deviceMac       设备的MAC地址
     * @param timeGroupIdType 定时器的类型
     * @param timingGroup     定时器的实体类
     */
    void modifyOrAddTimingGroup(@NonNull String deviceMac, int timeGroupIdType,
                                TimingGroup timingGroup);

    /**
     * 获取设备的定时器列表
     *
     * @param deviceMac  设备的MAC地址
     * @param timeGrooup 定时器的类型
     */
    void getTimingGroupList(@NonNull String deviceMac, int timeGrooup);

    /**
     * 设置设备开关的自动感应
     *
     * @param deviceMac       设备的MAC地址
     * @param timeGroupIdType 设备开关类型
     * @param ctrl            开启为true，关闭为false
     */
    void setAutoInduction(@NonNull String deviceMac, int timeGroupIdType, boolean ctrl);

    /**
     * 删除设备连接监听器。
     *
     * @param listener 连接状态监听器。connection state listener.
     */
    void removeConnectionStateListener(ConnectionStateListener listener);

    /**
     * 删除蓝牙数据变化监听器。
     *
     * @param listener 数据变化监听器。characteristic change listener.
     */
    void removeCharacteristicChangeListener(CharacteristicChangeListener listener);

}
