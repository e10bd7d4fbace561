/*
 * Receives decoded device frames and write failures for the address the listener was registered
 * under. Dispatch from notifications and writes happens only while checkWeakReference returns
 * true.
 */
package com.dallarex.axablesdk.operation;

import android.bluetooth.BluetoothDevice;

import com.dallarex.axablesdk.beans.SwitchModel;
import com.dallarex.axablesdk.beans.TimingGroup;

import java.util.List;

public interface CharacteristicChangeListener extends ReferenceCheckable {

    void onSwitchStateChange(BluetoothDevice device, int channelAddr, boolean isOpen);

    void onAutoInductionChange(BluetoothDevice device, int channelAddr, boolean autoInduction);

    void onModifyOrAddTimingGroup(BluetoothDevice device, int channelAddr, int timingGroupIndex, boolean result);

    /**
     * version is the negotiated session key string stored for the device.
     */
    void onGetVersion(BluetoothDevice device, String version);

    void onGetProductType(BluetoothDevice device, String version);

    /**
     * resultCode is 1 to 3 in plain mode, or byte 1 of the frame unchanged in encrypted mode.
     */
    void onValidateDevicePass(BluetoothDevice device, int resultCode);

    void onRelieveDeviceAndPhone(BluetoothDevice device, boolean resultCode);

    void onModifyDeviceName(BluetoothDevice device, boolean resultCode);

    void onModifyDevicePass(BluetoothDevice device, boolean resultCode);

    void onDeleteTimingGroup(BluetoothDevice device, int channelAddr, int timingGroupIndex, boolean b);

    void onReSetDevice(BluetoothDevice device, boolean resultCode);

    /**
     * switchId comes from the first group, or is 0 when the list is empty.
     */
    void onGetTimingGroupList(BluetoothDevice device, int switchId, List<TimingGroup> timingGroupList);

    void onGetTimingGroupState(BluetoothDevice device, boolean result);

    void onWriteDataFailure(BluetoothDevice device, byte[] data);

    void onGetListSwitch(BluetoothDevice device, List<SwitchModel> switchModels);
}
