// Stand-in for the Polar BLE SDK 5.x PolarBleApiDefaultImpl: a device that plays back the files named by the system properties polar.ecg, polar.hr and polar.battery.
package com.polar.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarEcgData;
import com.polar.sdk.api.model.PolarHrData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.processors.PublishProcessor;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PolarBleApiDefaultImpl {

    /**
     * The context is ignored, and the device plays back files instead of using Bluetooth.
     */
    public static PolarBleApi defaultImplementation(Context context, Set<PolarBleApi.PolarBleSdkFeature> features) {
        return new Device(features);
    }

    /**
     * Reports connection events on the main thread and streams ECG (130 Hz, 73 samples a frame) and HR
     * (one a second) on RxJava's computation scheduler, whose clock times the samples; a file that runs out starts
     * again, a missing one streams nothing.
     */
    private static final class Device extends PolarBleApi {
        private static final int ECG_RATE = 130;
        private static final int ECG_FRAME = 73;
        private static final long POLAR_EPOCH_MS = 946684800000L;
        private static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

        private final Set<PolarBleSdkFeature> features;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final PublishProcessor<String> stops = PublishProcessor.create();
        private PolarBleApiCallback callback;
        private boolean automaticReconnection;
        private String connectedId;

        Device(Set<PolarBleSdkFeature> features) {
            this.features = features;
        }

        @Override
        public void setApiCallback(PolarBleApiCallback callback) { this.callback = callback; }

        /**
         * The flag is stored but nothing here reads it, so no reconnection ever happens.
         */
        @Override
        public void setAutomaticReconnection(boolean enable) { automaticReconnection = enable; }

        @Override
        public void connectToDevice(String identifier) throws PolarInvalidArgument {
            if (identifier == null || identifier.isEmpty()) throw new PolarInvalidArgument("Invalid identifier");
            connectedId = identifier;
            PolarDeviceInfo info = new PolarDeviceInfo(identifier);
            // Events come at fixed delays after the call, in ms: connecting 100, connected 600,
            // features 800, device info 900, battery 1000.
            report(100, () -> callback.deviceConnecting(info));
            report(600, () -> callback.deviceConnected(info));
            for (PolarBleSdkFeature f : new PolarBleSdkFeature[]{PolarBleSdkFeature.FEATURE_HR, PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING})
                if (features.contains(f)) report(800, () -> callback.bleSdkFeatureReady(identifier, f));
            if (features.contains(PolarBleSdkFeature.FEATURE_DEVICE_INFO))
                report(900, () -> callback.disInformationReceived(identifier, SOFTWARE_REVISION, "3.1.1"));
            List<int[]> battery = readRows("polar.battery");
            // The battery level is the first integer of the file's first row.
            if (features.contains(PolarBleSdkFeature.FEATURE_BATTERY_INFO) && !battery.isEmpty())
                report(1000, () -> callback.batteryLevelReceived(identifier, battery.get(0)[0]));
        }

        @Override
        public void disconnectFromDevice(String identifier) throws PolarInvalidArgument {
            if (identifier == null || identifier.isEmpty()) throw new PolarInvalidArgument("Invalid identifier");
            // Drops any connection events still pending before the disconnect is reported.
            handler.removeCallbacksAndMessages(null);
            stops.onNext(identifier);
            connectedId = null;
            report(100, () -> callback.deviceDisconnected(new PolarDeviceInfo(identifier)));
        }

        private void report(long delayMs, Runnable event) {
            handler.postDelayed(() -> {
                if (callback != null) event.run();
            }, delayMs);
        }

        @Override
        public Single<PolarSensorSetting> requestStreamSettings(String identifier, PolarDeviceDataType feature) {
            Map<PolarSensorSetting.SettingType, Set<Integer>> settings = new EnumMap<>(PolarSensorSetting.SettingType.class);
            // Offers only 130 Hz, where the SDK asks the device for its settings.
            settings.put(PolarSensorSetting.SettingType.SAMPLE_RATE, Collections.singleton(ECG_RATE));
            return Single.just(new PolarSensorSetting(settings));
        }

        @Override
        public Flowable<PolarEcgData> startEcgStreaming(String identifier, PolarSensorSetting sensorSetting) {
            List<Integer> uv = new ArrayList<>();
            for (int[] row : readRows("polar.ecg")) for (int v : row) uv.add(v);
            if (uv.isEmpty()) return Flowable.never();
            int rate = Collections.max(sensorSetting.getSettings().get(PolarSensorSetting.SettingType.SAMPLE_RATE));
            long startNs = (Schedulers.computation().now(TimeUnit.MILLISECONDS) - POLAR_EPOCH_MS) * 1_000_000L;
            // A frame of 73 samples comes every 73e9/130 ns, about 561.5 ms; sample n is timed
            // n·1e9/130 ns after start, for example 561,538,461 ns for n = 73, and takes the
            // file's value at n modulo its length.
            return Flowable.interval(ECG_FRAME * 1_000_000_000L / rate, TimeUnit.NANOSECONDS)
                    .onBackpressureBuffer()
                    .map(frame -> {
                        List<PolarEcgData.PolarEcgDataSample> samples = new ArrayList<>(ECG_FRAME);
                        for (long n = frame * ECG_FRAME; n < (frame + 1) * ECG_FRAME; n++)
                            samples.add(new PolarEcgData.PolarEcgDataSample(startNs + n * 1_000_000_000L / rate, uv.get((int) (n % uv.size()))));
                        return new PolarEcgData(samples);
                    })
                    .takeUntil(stops.filter(identifier::equals));
        }

        @Override
        public Flowable<PolarHrData> startHrStreaming(String identifier) {
            List<int[]> rows = readRows("polar.hr");
            if (rows.isEmpty()) return Flowable.never();
            // Each second sends the next row, with heart rate first, then RR intervals in ms, and
            // contact always reported.
            return Flowable.interval(1, TimeUnit.SECONDS)
                    .onBackpressureBuffer()
                    .map(second -> {
                        int[] row = rows.get((int) (second % rows.size()));
                        List<Integer> rrs = new ArrayList<>();
                        for (int i = 1; i < row.length; i++) rrs.add(row[i]);
                        return new PolarHrData(Collections.singletonList(new PolarHrData.PolarHrSample(row[0], rrs, true, true)));
                    })
                    .takeUntil(stops.filter(identifier::equals));
        }

        /** The SDK drops its cache of disconnected devices here; this device keeps none. */
        @Override
        public void cleanup() { }

        @Override
        public void shutDown() {
            handler.removeCallbacksAndMessages(null);
            if (connectedId != null) stops.onNext(connectedId);
            callback = null;
        }

        /** The integers of each non-blank line of the file the property names; none when it is unset or unreadable. */
        private static List<int[]> readRows(String property) {
            List<int[]> rows = new ArrayList<>();
            String path = System.getProperty(property);
            if (path == null) return rows;
            try {
                for (String line : Files.readAllLines(Paths.get(path))) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts[0].isEmpty()) continue;
                    int[] row = new int[parts.length];
                    for (int i = 0; i < parts.length; i++) row[i] = Integer.parseInt(parts[i]);
                    rows.add(row);
                }
            } catch (IOException e) {
                rows.clear();
            }
            return rows;
        }
    }
}
