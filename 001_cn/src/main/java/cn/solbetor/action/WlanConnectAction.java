/*
 * Connects to the Wi-Fi network in the command's wlan config through a new WifiHelper and returns
 * its connect result unchanged.
 */
package cn.solbetor.action;

import cn.soldalix.groups.logic.transport.data.SocketMessage;
import cn.soldalix.groups.utils.WifiHelper;

/**
 * 外网接口连接
 */
public class WlanConnectAction extends BaseAction {

    @Override
    public Integer execute(SocketMessage.DeviceCommand command) {
        super.execute(command);
        WifiHelper wifiHelper = new WifiHelper(context);
        SocketMessage.WlanConfig wlan = command.info.wlan;
        return wifiHelper.connect(wlan.ssid, wlan.password);
    }
}
