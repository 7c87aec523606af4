// Stand-in for the Polar BLE SDK 5.x PolarHrData: heart rate and RR intervals.
package com.polar.sdk.api.model;

import java.util.List;

public class PolarHrData {
    private final List<PolarHrSample> samples;

    public PolarHrData(List<PolarHrSample> samples) {
        this.samples = samples;
    }

    public List<PolarHrSample> getSamples() { return samples; }

    public static class PolarHrSample {
        private final int hr;
        private final List<Integer> rrsMs;
        private final boolean contactStatus;
        private final boolean contactStatusSupported;

        public PolarHrSample(int hr, List<Integer> rrsMs, boolean contactStatus, boolean contactStatusSupported) {
            this.hr = hr;
            this.rrsMs = rrsMs;
            this.contactStatus = contactStatus;
            this.contactStatusSupported = contactStatusSupported;
        }

        public int getHr() { return hr; }
        public List<Integer> getRrsMs() { return rrsMs; }
        public boolean getContactStatus() { return contactStatus; }
        public boolean getContactStatusSupported() { return contactStatusSupported; }
    }
}
