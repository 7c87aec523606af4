// Stand-in for the Polar BLE SDK 5.x PolarEcgData: one frame of ECG samples.
package com.polar.sdk.api.model;

import java.util.List;

public class PolarEcgData {
    private final List<PolarEcgDataSample> samples;

    public PolarEcgData(List<PolarEcgDataSample> samples) {
        this.samples = samples;
    }

    public List<PolarEcgDataSample> getSamples() { return samples; }

    public static class PolarEcgDataSample {
        private final long timeStamp;
        private final int voltage;

        /** timeStamp in ns since 2000-01-01, voltage in µV. */
        public PolarEcgDataSample(long timeStamp, int voltage) {
            this.timeStamp = timeStamp;
            this.voltage = voltage;
        }

        public long getTimeStamp() { return timeStamp; }
        public int getVoltage() { return voltage; }
    }
}
