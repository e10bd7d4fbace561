/*
 * Wraps a single DeviceTestReport, which setDeviceTesting assigns or replaces.
 */
package cn.soldalix.vscreen.ui.device_test.model;

/**
 * 自测信息主信息类
 */
public class DeviceTestHolder {

    private DeviceTestReport vdeviceTesting;

    public void setDeviceTesting(DeviceTestReport vdeviceTesting) {
        this.vdeviceTesting = vdeviceTesting;
    }
}
