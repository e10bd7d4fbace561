/*
 * Fixed GATT UUIDs on the Bluetooth base UUID: the standard client characteristic configuration
 * descriptor 0x2902, services FFF0 and FFE0, and characteristics FFF1 and FFF2.
 */
package com.dallarex.axablesdk.utils;

import java.util.UUID;

public class BleUuids {
    public final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID SERVICE_FFF0_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public final static UUID SERVICE_FFE0_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID CHARACTERISTIC_FFF1_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final static UUID CHARACTERISTIC_FFF2_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
}
