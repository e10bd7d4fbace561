/*
 * Pairs one test item result with a Class value. The class is fixed at construction, while the
 * result can be replaced through setDeviceTestResult.
 */
package cn.soldalix.vscreen.ui.device_test.model;

/**
 * 单条测试数据实体封装
 */
public class DeviceTestEntry {

    private Class clz;

    private DeviceTestItem deviceTestResult;

    public DeviceTestEntry(DeviceTestItem deviceTestResult, Class clz) {
        this.deviceTestResult = deviceTestResult;
        this.clz = clz;
    }

    public Class getClz() {
        return clz;
    }

    public void setDeviceTestResult(DeviceTestItem deviceTestResult) {
        this.deviceTestResult = deviceTestResult;
    }

    public DeviceTestItem getDeviceTestResult() {
        return deviceTestResult;
    }
}
