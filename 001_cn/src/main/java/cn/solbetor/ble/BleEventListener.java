/*
 * Receives the results of Bluetooth device operations through the SDK listener base class and
 * mostly just logs them, each entry ending with the device's address and name. Only a failed write
 * reaches the rest of the app: it becomes an empty message with code 5 on the handler passed to
 * the constructor. Every callback reads from the device argument, so none of them expects a null
 * device.
 */
package cn.solbetor.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.dallarex.axablesdk.beans.SwitchModel;
import com.dallarex.axablesdk.beans.TimingGroup;
import com.dallarex.axablesdk.operation.AbstractCharacteristicChangeListener;
import com.dallarex.axablesdk.utils.AXALog;

import java.util.List;

/**
 * Ble相关操作的回调
 */
public class BleEventListener extends AbstractCharacteristicChangeListener {

    /**
     * Receives only the write-failure signal (what = 5). The other callbacks never touch it.
     */
    private Handler handler;

    /**
     * The context goes to the SDK base class. The handler is stored for onWriteDataFailure, so the
     * handler must be able to process what = 5.
     */
    public BleEventListener(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    public void onAutoInductionChange(BluetoothDevice device, int switchId, boolean inductionState) {
        AXALog.i("AutoInductionChange  switchId: " + switchId + "  inductionState: " + inductionState + "   "
                + device.getAddress() + "   " + device.getName());
    }

    @Override
    public void onDeleteTimingGroup(BluetoothDevice device, int switchId, int timingGroupIndex, boolean result) {
        AXALog.i("DeleteTimingGroup  switchId: " + switchId + "  timingGroupIndex: " + timingGroupIndex
                + "   result: " + result + "    " + device.getAddress() + "   " + device.getName());
    }

    @Override
    public void onGetListSwitch(BluetoothDevice device, List<SwitchModel> model) {
        // Logs the switch count first and then one line per SwitchModel. An empty list logs
        // "switch count: 0" and nothing more.
        AXALog.i("switch count: " + model.size() + "   " + device.getAddress() + "  " + device.getName());
        for (SwitchModel m : model) {
            AXALog.i(m.toString());
        }
    }

    @Override
    public void onGetProductType(BluetoothDevice device, String productType) {
        AXALog.i("productType: " + productType + "    " + device.getAddress() + "  " + device.getName());
    }

    @Override
    public void onGetTimingGroupList(BluetoothDevice device, int switchId, List<TimingGroup> groupList) {
        // Logs the group count first and then each TimingGroup's toString, so the groups can be
        // matched to the switch that was queried. The switchId argument itself is not logged.
        AXALog.i("TimingGroup count: " + groupList.size() + "    " + device.getAddress() + "    " + device.getName());
        for (TimingGroup group : groupList) {
            AXALog.i(group.toString());
        }
    }

    @Override
    public void onGetTimingGroupState(BluetoothDevice device, boolean state) {
        AXALog.i("GetTimingGroupStat  state: " + state + "    " + device.getAddress() + "   " + device.getName());
    }

    @Override
    public void onGetVersion(BluetoothDevice device, String version) {
        AXALog.i("version: " + version + "    " + device.getAddress() + "  " + device.getName());
    }

    @Override
    public void onModifyDeviceName(BluetoothDevice device, boolean result) {
        AXALog.i("ModifyDeviceName  result: " + result + "    " + device.getAddress() + "   " + device.getName());
    }

    /**
     * A password-change result is dropped without a log entry, unlike every other result callback
     * here.
     */
    @Override
    public void onModifyDevicePass(BluetoothDevice device, boolean status) {

    }

    @Override
    public void onModifyOrAddTimingGroup(BluetoothDevice device, int switchId, int timingGroupIndex, boolean result) {
        AXALog.i("ModifyOrAddTimingGroup  switchId: " + switchId + "  timingGroupIndex: " + timingGroupIndex
                + "   result: " + result + "    " + device.getAddress() + "   " + device.getName());
    }

    @Override
    public void onReSetDevice(BluetoothDevice device, boolean result) {
        AXALog.i("ReSetDevice  result: " + result + "    " + device.getAddress() + "   " + device.getName());
    }

    @Override
    public void onRelieveDeviceAndPhone(BluetoothDevice device, boolean result) {
        AXALog.i("RelieveDeviceAndPhone  result: " + result + "    " + device.getAddress() + "   "
                + device.getName());
    }

    @Override
    public void onSwitchStateChange(BluetoothDevice device, int switchId, boolean state) {
        AXALog.i("SwitchStateChange  switchId: " + switchId + "  state: " + state + "   "
                + device.getAddress() + "   " + device.getName());
    }

    @Override
    public void onValidateDevicePass(BluetoothDevice device, int validateType) {
        // The validateType argument is not logged, so the entry looks the same for every
        // validation type.
        AXALog.i("ValidateDevicePass: " + device.getAddress() + "  " + device.getName());
    }

    @Override
    public void onWriteDataFailure(BluetoothDevice device, byte[] bytes) {
        // The failed bytes are discarded. The receiver gets only code 5 and cannot tell which
        // device or which payload failed.
        handler.sendEmptyMessage(5);
    }
}
