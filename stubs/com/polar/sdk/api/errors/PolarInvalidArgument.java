// Stand-in for the Polar BLE SDK 5.x PolarInvalidArgument: thrown for an unusable device identifier.
package com.polar.sdk.api.errors;

public class PolarInvalidArgument extends Exception {
    public PolarInvalidArgument(String detailMessage) {
        super(detailMessage);
    }
}
