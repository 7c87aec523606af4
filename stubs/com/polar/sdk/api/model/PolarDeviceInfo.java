// Stand-in for the Polar BLE SDK 5.x PolarDeviceInfo: the identity of a device.
package com.polar.sdk.api.model;

public class PolarDeviceInfo {
    private final String deviceId;

    public PolarDeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() { return deviceId; }
}
