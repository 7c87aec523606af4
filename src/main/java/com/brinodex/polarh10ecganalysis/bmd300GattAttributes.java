/*
 * Defines fixed identifiers for a BMD300 Bluetooth LE device: its name, plus UUID strings for a
 * service, two characteristics and a descriptor, all held in public static fields.
 */
package com.brinodex.polarh10ecganalysis;

import java.util.HashMap;

public class bmd300GattAttributes {
    private static HashMap<String, String> attributeMap = new HashMap();

    public static String deviceName = "BMD300";
    public static String uartServiceUuid = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String txCharacteristicUuid = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String rxCharacteristicUuid = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String clientConfigDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

}
