/*
 * Holds static strings for one BLE device type: a device name, a service UUID, data, write and ack
 * characteristic UUIDs, and a client characteristic configuration descriptor value.
 */
package com.brinodex.polarh10ecganalysis;

import java.util.HashMap;

public class SimbleeGattAttributes {
    private static HashMap<String, String> attributes = new HashMap();
    public static String deviceName = "SIMBLEE";
    public static String serviceUuid = "fe84-0000-1000-8000-00805f9b34fb";
    public static String dataCharUuid = "2d30c082-f39f-4ce6-923f-3484ea480596";
    public static String writeCharUuid = "2d30c083-f39f-4ce6-923f-3484ea480596";
    public static String cccdUuid = "2902-0000-1000-8000-00805f9b34fb";
    public static String ackCharUuid = "2d30c084-f39f-4ce6-923f-3484ea480596";
}
