/*
 * Service and characteristic UUIDs, both 16-bit values on the standard Bluetooth base UUID.
 */
package cn.solbetor.ble;

import java.util.UUID;

/**
 * 蓝牙的uuid
 */
public interface BleUuids {
    UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    UUID characteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
}
