/*
 * Holds BLE connection settings: device address, delay, service and characteristic UUID strings.
 */
package cn.solbetor.model;

public class BleParams {

    /** 蓝牙地址地址 */
    public String address;
    /** 延迟时间 */
    public Integer delay;

    public String serviceUuid;

    public String characteristicUuid;
}
