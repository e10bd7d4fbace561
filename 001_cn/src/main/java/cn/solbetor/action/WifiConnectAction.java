/*
 * Adds a Wi-Fi network for the SSID named in a command: it starts a scan, takes the first scan
 * result whose SSID matches exactly, builds a configuration of type 3 with the given password and
 * adds it, returning 1. With no matching result it returns 0. A new WifiHelper is made on every
 * call.
 */
package cn.solbetor.action;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.List;

import cn.soldalix.groups.logic.transport.data.SocketMessage;
import cn.soldalix.groups.utils.WifiHelper;

/**
 * Wifi接口连接
 */
public class WifiConnectAction extends BaseAction {

    @Override
    public Integer execute(SocketMessage.DeviceCommand command) {
        super.execute(command);
        WifiHelper wifiHelper = new WifiHelper(context);
        int result = 0;
        SocketMessage.DeviceCommand.DeviceDetail info = command.info;
        String ssidStr = info.name;
        String pwdStr = info.password;

        wifiHelper.startScan();
        List<ScanResult> scanResults = wifiHelper.getScanResults();
        for (ScanResult scanResult : scanResults) {
            if (scanResult.SSID.equals(ssidStr)) {
                int type = 3;
                WifiConfiguration tempConfig = wifiHelper.createWifiInfo(scanResult.SSID, pwdStr, type);
                wifiHelper.addNetwork(tempConfig);

                String ipStr = info.IP;

                if (ipStr == null) {
                    result = 1;
                } else {
                    result = 1;
                }
                break;
            }
        }

        return result;
    }
}
