/*
 * Turns the device's Bluetooth on or off from the command's btn_switch: 0 enables and returns 5,
 * any other value disables and returns 6. init, run through super.execute, fetches the adapter
 * first; if none is available execute returns 0.
 */
package cn.solbetor.action;

import android.bluetooth.BluetoothAdapter;

import cn.soldalix.groups.logic.transport.data.SocketMessage;
import cn.soldalix.groups.utils.BluetoothUtils;

/**
 * 切换设备蓝牙状态
 */
public class BluetoothToggleAction extends BaseAction {

    private BluetoothAdapter adapter;

    @Override
    public Integer execute(SocketMessage.DeviceCommand command) {
        super.execute(command);
        SocketMessage.DeviceCommand.DeviceDetail info = command.info;
        Integer state = info.btn_switch;
        Integer result = 0;
        if (null == adapter) {
            return result;
        }
        if (state.intValue() == 0) {
            adapter.enable();
            result = 5;
        } else {
            adapter.disable();
            result = 6;
        }
        return result;
    }

    @Override
    protected void init() {
        if (null == adapter) {
            adapter = BluetoothUtils.getBluetoothAdapter(context);
        }
    }

}
