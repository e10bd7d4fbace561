/*
 * Empty type; BleManager stores one per connected device address.
 */
package cn.solbetor.model;

public class DeviceState {
}
