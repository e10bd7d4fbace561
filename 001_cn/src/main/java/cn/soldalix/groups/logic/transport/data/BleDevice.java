/*
 * Holds one scanned Bluetooth LE device reading in public mutable fields for name, signal
 * strength, raw data, time, distance and heart-rate text.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.StringUtils;

public class BleDevice {
    public String deviceName;

    public int rssi;

    public String data;

    public long time;

    public String mac;

    public Double distance;

    public String heartRateData;

    public String recentHeartRateData;

    public int hitCount;

    public String lastRecentHeartRateData;

    public int type;

    /**
     * Two devices are equal when their mac strings match, so readings from the same device compare
     * equal whatever their rssi or time.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BleDevice) {
            BleDevice device = (BleDevice) o;
            return StringUtils.isEqual(mac, device.mac);
        }
        return false;
    }

    @Override
    public String toString() {
        return "BLEDevice{" +
                "deviceName='" + deviceName + ';' +
                "mac='" + mac + ';' +
                "rssi=" + rssi + ';' +
                "data='" + data + ';' +
                "time='" + time +
                "}";
    }
}
