/*
 * Defines device command messages for the socket at SOCKET_IP_ADDRESS and SOCKET_PORT: a list of
 * DeviceCommand, each with a type, an optional time and a DeviceDetail holding WLAN, relay, light
 * and air conditioner settings. Result codes come back in ResultInfo.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class SocketMessage {

    /**
     * A loopback address, so the socket peer runs on the same machine.
     */
    public final static String SOCKET_IP_ADDRESS = "127.0.0.1";

    public final static int SOCKET_PORT = 1234;

    /**
     * REULT_* values go in ResultInfo.code and TYPE_* values match DeviceCommand.type.
     * REULT_BLE_ENABLE and TYPE_BLE_CONTROLLER are both 5, so only the field a value is read from
     * tells them apart.
     */
    public final static int REULT_FAILUE = 0; //失败

    public final static int REULT_SUCC = 1; //成功

    public final static int REULT_OTHER = 2; // 其他错误

    public final static int REULT_BLE_ENABLE = 5; // 蓝牙打开

    public final static int REULT_BLE_DISABLE = 6; // 蓝牙关闭

    public final static int TYPE_WIFI = 1; //wlan

    public final static int TYPE_HOT_DOT = 2;

    public final static int TYPE_BLE_SWITCH = 3;

    public final static int TYPE_KEY_EVENT = 4;

    public final static int TYPE_BLE_CONTROLLER = 5;

    public final static int TYPE_RELAY = 6;

    public final static int TYPE_CHANG_SEND_TIME = 7; // 改变传送时间

    public final static int TYPE_AC = 8;

    public List<DeviceCommand> obj;

    public static class DeviceCommand {

        public int type;

        public Integer time;

        public DeviceDetail info;

        public static class DeviceDetail {
            public String name;
            public String mac;
            public String IP;
            public Integer time;

            public WlanConfig wlan;

            public String password;
            public Integer port;
            public Integer line;
            public Integer lightness;
            public Integer color_temperature;
            public Integer btn_switch;
            public Integer ac_temperature;
            public Integer ac_off_hour;
            public Integer ac_wind_mode;
            public Integer ac_mode;
            public Integer ac_num;

        }
    }

    public static class WlanConfig {
        public String ssid;
        public String password;
    }

    public static class ResultInfo {
        public Integer type; // 消息类型
        /** 成功 1， 失败 0 其他错误 2  蓝牙打开 5， 蓝牙关闭 6**/
        public Integer code;
    }


}
