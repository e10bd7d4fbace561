/*
 * Holds one device's test report: serial number, device type, upload flag and the list of per-item
 * results. Of these, only the item list and the upload flag can be read back.
 */
package cn.soldalix.vscreen.ui.device_test.model;

import java.util.List;

public class DeviceTestReport {

    private String serialNumber;

    private String deviceType;

    private boolean isUploadFlag;

    private List<DeviceTestItem> details;

    public List<DeviceTestItem> getDetails() {
        return details;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDetails(List<DeviceTestItem> details) {
        this.details = details;
    }

    public void setUploadFlag(boolean uploadFlag) {
        isUploadFlag = uploadFlag;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isUploadFlag() {
        return isUploadFlag;
    }
}
