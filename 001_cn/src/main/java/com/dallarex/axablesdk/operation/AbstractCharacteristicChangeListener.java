/*
 * Base class for characteristic listeners. It holds the caller's Context only weakly and gives
 * every callback an empty body, so subclasses override just the events they need. The connection
 * calls checkWeakReference before each dispatch, so once the Context has been collected no further
 * callbacks reach the subclass.
 */
package com.dallarex.axablesdk.operation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dallarex.axablesdk.beans.SwitchModel;
import com.dallarex.axablesdk.beans.TimingGroup;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AbstractCharacteristicChangeListener implements CharacteristicChangeListener {
    /**
     * A weak reference, so a registered listener does not keep an Activity or other Context alive.
     */
    private WeakReference<Context> contextRef;
    public AbstractCharacteristicChangeListener(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public final boolean checkWeakReference() {
        return contextRef != null && contextRef.get() != null;
    }

    public final Context getContext() {
        // May return null once the Context is gone, so callers must check the result before using
        // it.
        return 	contextRef != null ? contextRef.get() : null;
    }

    @Override
    public void onSwitchStateChange(BluetoothDevice device, int channelAddress, boolean isOpen) {

    }

    @Override
    public void onAutoInductionChange(BluetoothDevice device, int channelAddress, boolean autoInduction) {

    }

    @Override
    public void onModifyOrAddTimingGroup(BluetoothDevice device, int timingGroupIndex, int type, boolean result) {

    }

    @Override
    public void onGetVersion(BluetoothDevice device, String version) {

    }

    @Override
    public void onGetProductType(BluetoothDevice device, String version) {

    }

    @Override
    public void onValidateDevicePass(BluetoothDevice device, int resultCode) {

    }

    @Override
    public void onRelieveDeviceAndPhone(BluetoothDevice device, boolean resultCode) {

    }


    @Override
    public void onModifyDeviceName(BluetoothDevice device, boolean resultCode) {

    }

    @Override
    public void onModifyDevicePass(BluetoothDevice device, boolean resultCode) {

    }

    @Override
    public void onDeleteTimingGroup(BluetoothDevice device, int timingGroupIndex, int type, boolean resultCode) {

    }

    @Override
    public void onReSetDevice(BluetoothDevice device, boolean resultCode) {

    }

    @Override
    public void onGetTimingGroupList(BluetoothDevice device, int channelAddress, List<TimingGroup> timingGroupList) {

    }

    @Override
    public void onGetTimingGroupState(BluetoothDevice device, boolean resultCode) {

    }

    /**
     * data is the exact array that writeCharacteristic refused.
     */
    @Override
    public void onWriteDataFailure(BluetoothDevice device, byte[] data) {

    }

    @Override
    public void onGetListSwitch(BluetoothDevice device, List<SwitchModel> switchModels) {

    }

}
