/*
 * Holds a command's Wi-Fi and BLE settings as two public fields.
 */
package cn.solbetor.model;

public class DeviceCommand {

    /** 配置LOCP */
    public WifiParams wifiParams;

    /** 配置BLE */
    public BleParams bleParams;
}
