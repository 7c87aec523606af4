// Stand-in for the Polar BLE SDK 5.x PolarBleApi: the calls the app makes on a Polar device.
package com.polar.sdk.api;

import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarEcgData;
import com.polar.sdk.api.model.PolarHrData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

public abstract class PolarBleApi {
    /**
     * Only four features are listed, while the SDK defines more.
     */
    public enum PolarBleSdkFeature { FEATURE_HR, FEATURE_DEVICE_INFO, FEATURE_BATTERY_INFO, FEATURE_POLAR_ONLINE_STREAMING }

    /**
     * Only ECG is listed, while the SDK also has types such as ACC and PPG.
     */
    public enum PolarDeviceDataType { ECG }

    public abstract void setApiCallback(PolarBleApiCallback callback);
    public abstract void setAutomaticReconnection(boolean enable);
    public abstract void connectToDevice(String identifier) throws PolarInvalidArgument;
    public abstract void disconnectFromDevice(String identifier) throws PolarInvalidArgument;
    public abstract Single<PolarSensorSetting> requestStreamSettings(String identifier, PolarDeviceDataType feature);
    public abstract Flowable<PolarEcgData> startEcgStreaming(String identifier, PolarSensorSetting sensorSetting);
    public abstract Flowable<PolarHrData> startHrStreaming(String identifier);
    public abstract void cleanup();
    public abstract void shutDown();
}
