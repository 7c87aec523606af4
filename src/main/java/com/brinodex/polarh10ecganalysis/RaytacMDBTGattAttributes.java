/*
 * Holds static strings for one BLE device type: a device name, a service UUID, receive and
 * transmit characteristic UUIDs, and the standard client characteristic configuration descriptor
 * UUID.
 */
package com.brinodex.polarh10ecganalysis;

import java.util.HashMap;

public class RaytacMDBTGattAttributes {
    private static HashMap<String, String> attributes = new HashMap();
    public static String deviceName = "MDBT42";
    public static String serviceUuid = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String rxCharUuid = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String txCharUuid = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String cccdUuid = "00002902-0000-1000-8000-00805f9b34fb";
}
