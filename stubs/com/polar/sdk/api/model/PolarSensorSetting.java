// Stand-in for the Polar BLE SDK 5.x PolarSensorSetting: the values a stream setting may take.
package com.polar.sdk.api.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class PolarSensorSetting {
    public enum SettingType { SAMPLE_RATE }

    private final Map<SettingType, Set<Integer>> settings;

    public PolarSensorSetting(Map<SettingType, Set<Integer>> settings) {
        this.settings = settings;
    }

    public Map<SettingType, Set<Integer>> getSettings() { return settings; }

    /** The setting with each type at its largest value. */
    public PolarSensorSetting maxSettings() {
        Map<SettingType, Set<Integer>> max = new EnumMap<>(SettingType.class);
        for (Map.Entry<SettingType, Set<Integer>> e : settings.entrySet())
            max.put(e.getKey(), Collections.singleton(Collections.max(e.getValue())));
        return new PolarSensorSetting(max);
    }
}
