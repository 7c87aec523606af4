/*
 * Wraps the Polar BLE SDK in a bound Android service that connects to one device by id, subscribes
 * to its ECG and HR streams and hands each sample to MonitorService, which it binds to itself.
 * Connection and command states are written into a shared AppStatus, and every change is posted on
 * EventBus as an UPDATE_DEVICE_STATUS event. initialize must run before anything else, since it
 * creates the log, the handler, the MonitorService binding and the SDK instance. Streams start
 * from onStartAck, or again when the SDK reports a feature ready while capturing. onStopAck
 * disposes the streams, and recoverFromStreamFail tears the SDK down and rebuilds the whole chain.
 */
package com.brinodex.polarh10ecganalysis;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.brinodex.utils.MyLogApp;
import com.polar.sdk.api.PolarBleApi;
import com.polar.sdk.api.PolarBleApiCallback;
import com.polar.sdk.api.PolarBleApiDefaultImpl;
import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarEcgData;
import com.polar.sdk.api.model.PolarHrData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kotlin.collections.SetsKt;

import org.greenrobot.eventbus.EventBus;
import org.reactivestreams.Publisher;

public class PolarLeService extends Service {

    /**
     * Created in initialize on the calling thread's looper; connectToDevice posts its timeout
     * check here, so initialize has to come first, and onDestroy drops every pending check.
     */
    private Handler handler;
    /**
     * Replaced by initBleApi on each initialize and recoverFromStreamFail, and shut down in
     * onUnbind, onDestroy and recoverFromStreamFail.
     */
    private PolarBleApi polarApi;
    /**
     * Null or disposed means there is no live ECG subscription; streamEcg subscribes only in that
     * case, and the error handler, onStopAck and recoverFromStreamFail reset it to null.
     */
    private Disposable ecgDisposable = null;
    private Disposable hrDisposable = null;

    /**
     * Set only by connectToDevice with a non-empty id, then reused by both stream methods,
     * disconnectDevice and recoverFromStreamFail.
     */
    private String deviceId;

    Intent monitorIntent;
    MonitorService monitorService;

    MyLogApp mylog;
    /**
     * Filled from the device information callback and trimmed of surrounding whitespace; stays
     * empty until that characteristic arrives.
     */
    public String firmwareVersion = "";

    /**
     * initialize swaps in the caller's instance, so state changes made here are seen by whoever
     * passed it in.
     */
    public AppStatus appStatus = new AppStatus();

    private final IBinder binder = new LocalBinder();
    int counter = 0;

    /**
     * Last level from batteryLevelReceived, 0 until the first report; sent along with every ECG
     * frame.
     */
    int batteryLevel = 0;
    int ecgParam = 0;

    /**
     * Result of bindService; forwardHrData drops samples while false, and unbindMonitorService
     * only unbinds when true.
     */
    boolean isBound = false;

    /**
     * One permit, so only one streamEcg call at a time runs the check-and-subscribe step; onCreate
     * replaces it with a fresh one-permit semaphore.
     */
    Semaphore streamSemaphore = new Semaphore(1);

    /**
     * Runs once the MonitorService binding completes, asking over EventBus for the ECG connection
     * to start.
     */
    public void sendConnectRequest() {
        MessageEventToMonitorService event = new MessageEventToMonitorService("PolarLeDevice", "com.brinodex.polarh10ecganalysis.CONNECT_ECG");
        EventBus.getDefault().post(event);
        if (mylog != null) {
            mylog.log("EventBus->RequestAppToConnect");
        }
    }

    /**
     * Forwarding needs monitorService, which is set only here; onServiceDisconnected just logs and
     * leaves the reference as it was.
     */
    private ServiceConnection monitorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            MonitorService.MonitorServiceBinder binder = (MonitorService.MonitorServiceBinder) service;
            monitorService = binder.getService();

            sendConnectRequest();

            if (mylog != null) {
                mylog.log("onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mylog != null) {
                mylog.log("onServiceDisconnected");
            }
        }

    };

    private void bindMonitorService() {
        try {
            monitorIntent = new Intent(this, MonitorService.class);
            // Flags 0 means bindService does not create MonitorService, so onServiceConnected
            // fires only once that service is running by other means.
            isBound = bindService(monitorIntent, monitorConnection, 0);
        } catch (IllegalArgumentException iae) {
            if (mylog != null) {
                mylog.log(" Error initialize PolarBleApi" + iae.getMessage());
            }
        }
    }

    private void unbindMonitorService() {
        if (mylog != null) {
            mylog.log("UbindMonitorService");
        }
        try {
            if (isBound) {
                unbindService(monitorConnection);
                isBound = false;
            }
        } catch (IllegalArgumentException iae) {
            if (mylog != null) {
                mylog.log("Error initialize PolarBleApi" + iae.getMessage());
            }
        }
    }

    /**
     * ECG frames are dropped until MonitorService is connected; each frame goes out with the
     * current ecgParam and the latest batteryLevel.
     */
    private void forwardEcgData(PolarEcgData ecgData) {
        if (ecgData == null || monitorService == null) {
            return;
        }
        monitorService.processEcgData(ecgData, ecgParam, batteryLevel);
    }

    /**
     * HR samples need both a successful bind and a connected MonitorService, otherwise they are
     * discarded.
     */
    private void forwardHrData(PolarHrData hrData) {
        if (hrData == null || !isBound || monitorService == null) {
            return;
        }
        monitorService.processHrData(hrData);
    }

    /**
     * reason is the error's toString(); the three known SDK errors get an extra log line, but any
     * reason sets STATE_FRAME_FAIL and broadcasts it.
     */
    private void handleSdkError(String reason) {
        if (mylog != null) {
            mylog.log("MonitorServiceSendStreamFail");
            if (reason.equals("com.polar.sdk.api.errors.PolarDeviceDisconnected")) {
                mylog.log("com.polar.sdk.api.errors.PolarDeviceDisconnected");
            }
            if (reason.equals("com.polar.sdk.api.errors.PolarDeviceNotFound")) {
                mylog.log("com.polar.sdk.api.errors.PolarDeviceNotFound");
            }
            if (reason.equals("java.lang.Exception: Pmd response failed to receive in timeline")) {
                mylog.log("java.lang.Exception: Pmd response failed to receive in timeline");
            }
        }

        appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_FRAME_FAIL);
        broadcastStatus();
    }

    /**
     * Builds a fresh event for each broadcast, copying connection and machine state; operation
     * state is always sent as STATE_NO_OPERATION.
     */
    private void broadcastStatus() {
        MessageEventToMonitorService deviceEvent = new MessageEventToMonitorService("PolarLeDevice", "com.brinodex.polarh10ecganalysis.UPDATE_DEVICE_STATUS");
        deviceEvent.appStatus.setConnectionState(appStatus.connectionState);
        deviceEvent.appStatus.machineState = appStatus.machineState;
        deviceEvent.appStatus.operationState = AppStatus.OperationState.STATE_NO_OPERATION;
        EventBus.getDefault().post(deviceEvent);
    }

    /**
     * Opens the ECG stream with maxSettings(), the largest value of each setting the device
     * offered in requestStreamSettings.
     */
    private Publisher<PolarEcgData> createStreamPublisher(PolarSensorSetting sensorSetting) throws Throwable {
        return polarApi.startEcgStreaming(deviceId, sensorSetting.maxSettings());
    }

    /**
     * Only one ECG subscription is kept. A new one is built only when ecgDisposable is null or its
     * isDisposed() check passes.
     */
    private void streamEcg() {
        boolean acquired = false;
        try {
            if (mylog != null) {
                mylog.log("streamECG(): " + deviceId);
            }

            // Waits up to 2 seconds for the permit; if another call holds it, this call logs and
            // returns without subscribing. Because subscribing is asynchronous, the permit guards
            // only the check and assignment, not the stream's lifetime.
            if (streamSemaphore.tryAcquire(1, 2, TimeUnit.SECONDS)) {
                acquired = true;
                if (ecgDisposable == null || ecgDisposable.isDisposed()) {
                    // Chain: fetch the device's ECG settings, switch to the stream opened with
                    // them, and deliver on the main thread, so forwardEcgData and the error
                    // handler both run there.
                    ecgDisposable = polarApi.requestStreamSettings(deviceId, PolarBleApi.PolarDeviceDataType.ECG).toFlowable()
                            .flatMap((PolarSensorSetting sensorSetting) -> {
                                return createStreamPublisher(sensorSetting);
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    (PolarEcgData polarEcgData) -> {
                                        forwardEcgData(polarEcgData);
                                    },
                                    (Throwable error) -> {
                                        if (mylog != null) {
                                            mylog.log("Ecg stream failed reason: " + error.toString());
                                        }

                                        // An ECG failure marks the frame as failed for listeners,
                                        // then clears ecgDisposable so a later streamEcg can
                                        // subscribe again.
                                        handleSdkError(error.toString());

                                        if (ecgDisposable != null) {
                                            ecgDisposable.dispose();
                                        }
                                        ecgDisposable = null;
                                    }
                                    ,
                                    () -> {
                                    }
                            );
                } else {
                    if (mylog != null) {
                        mylog.log("streamECG not disposed");
                    }
                }
            } else {
                if (mylog != null) {
                    mylog.log("semaphore_streamECG not acquired");
                }
            }
        } catch (Exception e) {
            if (mylog != null) {
                mylog.log("Exception streamECG\r\n " + e.getMessage());
            }
        } finally {
            // Only a permit this call took goes back, so the count never passes one.
            if (acquired) {
                streamSemaphore.release();
            }
        }
    }

    private void streamHr() {
        try {
            if (mylog != null) {
                mylog.log("streamHR(): " + deviceId);
            }

            // Same one-subscription rule as streamEcg but without the semaphore; an HR failure
            // only logs and clears hrDisposable, leaving appStatus unchanged.
            if (hrDisposable == null || hrDisposable.isDisposed()) {
                hrDisposable = polarApi.startHrStreaming(deviceId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                (PolarHrData polarHrData) -> {
                                    forwardHrData(polarHrData);
                                },
                                (Throwable error) -> {
                                    if (mylog != null) {
                                        mylog.log("HR stream failed reason: " + error.toString());
                                    }
                                    if (hrDisposable != null) {
                                        hrDisposable.dispose();
                                    }
                                    hrDisposable = null;
                                }
                                ,
                                () -> {
                                }
                        );
            } else {
                if (mylog != null) {
                    mylog.log("streamHR: not disposed");
                }
            }
        } catch (Exception e) {
            if (mylog != null) {
                mylog.log("Exception streamECG\r\n " + e.getMessage());
            }
        }
    }

    /**
     * Arms a 45-second check, then starts an SDK connection with automatic reconnection on. Always
     * returns true; a null or empty id leaves the stored id and the SDK untouched.
     */
    public boolean connectToDevice(String deviceId, String inDeviceDescription, int tolerance, int hrupperbound, int hrlowerbound, boolean inFixHR, boolean reset) {

        // Posted before the id check, so every call arms its own timeout, even one with no id.
        // After 45000 ms, any state other than READY, DATA_AVAILABLE or WAITING_DATA shows a toast
        // and broadcasts DISCONNECTED.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_READY
                        || appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_DATA_AVAILABLE
                        || appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_WAITING_DATA) {

                } else {
                    if (mylog != null) {
                        mylog.log("TIMEOUT CONNECTING");
                    }

                    new MyToast(getApplicationContext(), new Handler(getMainLooper()), getString(R.string.ecg_device_timeout_err));
                    appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED);
                    broadcastStatus();
                }
            }
        }, 45000);

        try {
            if (deviceId != null) {
                if (!deviceId.equals("")) {
                    this.deviceId = deviceId;

                    if (mylog != null) {
                        mylog.log("connectToDevice: " + this.deviceId);
                    }

                    if (polarApi != null) {
                        polarApi.setAutomaticReconnection(true);
                        polarApi.connectToDevice(this.deviceId);
                    }
                }
            }
        } catch (PolarInvalidArgument invalidArgument) {
            if (mylog != null) {
                mylog.log("Exception\r\n " + invalidArgument.getMessage());
            }
        }

        return true;
    }

    public void closeConnection() {
        if (mylog != null) {
            mylog.log("closeConnection");
        }

        disconnectDevice();
    }

    /**
     * Broadcasts DISCONNECTING right away; DISCONNECTED comes later through the deviceDisconnected
     * callback.
     */
    public void disconnectDevice() {
        appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTING);
        broadcastStatus();

        if (polarApi != null && deviceId != null) {
            try {
                polarApi.disconnectFromDevice(deviceId);
            } catch (PolarInvalidArgument invalidArgument) {
                if (mylog != null) {
                    mylog.log("Exception\r\n " + invalidArgument.getMessage());
                }
            }
        }
    }

    /**
     * Order matters: the log is created first because the other methods check it for null, then
     * appStatus is shared, the handler is created and MonitorService bound. Returns false when
     * initBleApi leaves no SDK instance.
     */
    public boolean initialize(AppStatus appStatus) {
        mylog = new MyLogApp(this.getApplicationContext(), "PolarLeDevice");
        this.appStatus = appStatus;

        handler = new Handler();

        bindMonitorService();

        return initBleApi();
    }

    public void stopCapture() {
    }

    public int getCounter() {
        return this.counter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gives each new service instance a single free permit for streamEcg.
        streamSemaphore = new Semaphore(1);
    }

    /**
     * Shuts the SDK down, drops pending connection timeouts and releases the MonitorService
     * binding.
     */
    @Override
    public void onDestroy() {
        if (polarApi != null) {
            polarApi.cleanup();
            polarApi.shutDown();
        }

        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        handler = null;

        unbindMonitorService();

        stopSelf();
    }

    /**
     * A client unbinding shuts the SDK down, so streaming afterwards needs initialize or
     * recoverFromStreamFail to build a new instance.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (mylog != null) {
            mylog.log("onUnbind");
        }

        if (polarApi != null) {
            polarApi.cleanup();
            polarApi.shutDown();
        }

        return super.onUnbind(intent);
    }

    /**
     * Lets clients in the same process get this instance directly and call its public methods.
     */
    public class LocalBinder extends Binder {
        PolarLeService getService() {
            // Return this service instance so clients can call public methods
            return PolarLeService.this;
        }
    }

    /**
     * Order: shut down the old SDK and dispose both subscriptions, so the null checks in streamEcg
     * and streamHr allow new ones. Then build a new SDK, disconnect and reconnect with the stored
     * id (which arms another timeout), and start both streams right away.
     */
    public void recoverFromStreamFail() {
        if (mylog != null) {
            mylog.log("ECGDeviceRecoverFromStreamFail");
        }

        if (polarApi != null) {
            polarApi.cleanup();
            polarApi.shutDown();
        }

        if (ecgDisposable != null) {
            ecgDisposable.dispose();
        }
        ecgDisposable = null;

        if (hrDisposable != null) {
            hrDisposable.dispose();
        }
        hrDisposable = null;

        initBleApi();

        disconnectDevice();
        connectToDevice(this.deviceId, "", 0, 0, 0, true, true);

        streamEcg();
        streamHr();
    }

    /**
     * Asks for online streaming, HR, battery and device info features; returns false only when
     * polarApi is still null after the attempt.
     */
    private boolean initBleApi() {
        boolean init = true;

        try {
            polarApi = PolarBleApiDefaultImpl.defaultImplementation(this, SetsKt.setOf(new PolarBleApi.PolarBleSdkFeature[]{
                    PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING,
                    PolarBleApi.PolarBleSdkFeature.FEATURE_HR,
                    PolarBleApi.PolarBleSdkFeature.FEATURE_BATTERY_INFO,
                    PolarBleApi.PolarBleSdkFeature.FEATURE_DEVICE_INFO}));
        } catch (Exception ex) {
            if (mylog != null) {
                mylog.log("Exception initialize PolarBleApi" + ex.getMessage());
            }
        }

        if (polarApi != null) {
            polarApi.setApiCallback(new PolarBleApiCallback() {
                @Override
                public void deviceConnecting(@NonNull PolarDeviceInfo polarDeviceInfo) {
                    mylog.log("ApiCallback deviceConnecting " + polarDeviceInfo.getDeviceId());

                    appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_CONNECTING);
                    broadcastStatus();
                }

                @Override
                public void deviceDisconnected(@NonNull PolarDeviceInfo polarDeviceInfo) {
                    if (mylog != null) {
                        mylog.log("ApiCallback deviceDisconnected");
                    }

                    appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED);
                    broadcastStatus();
                }

                @Override
                public void deviceConnected(@NonNull PolarDeviceInfo polarDeviceInfo) {
                    appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_CONNECTED);

                    if (mylog != null) {
                        mylog.log("ApiCallback deviceConnected");
                    }

                    broadcastStatus();
                }

                // Called once per ready feature: streaming ready restarts ECG while capturing and
                // marks READY, HR ready restarts HR while capturing. Every feature, including
                // battery and device info, ends in a broadcast.
                @Override
                public void bleSdkFeatureReady(@NonNull String identifier, @NonNull PolarBleApi.PolarBleSdkFeature feature) {
                    if (feature == PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING) {
                        if (mylog != null) {
                            mylog.log("bleSdkFeatureReady ECG");
                        }

                        if (appStatus.deviceMachineState == AppStatus.ECGDeviceMachineState.STATE_CAPTURING_DATA) {
                            if (mylog != null) {
                                mylog.log("bleSdkFeatureReady restart streamECG");
                            }

                            streamEcg();
                        }

                        if (mylog != null) {
                            mylog.log("ECGDeviceConnectionState.STATE_READY");
                        }

                        appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_READY);
                    }

                    if (feature == PolarBleApi.PolarBleSdkFeature.FEATURE_HR) {
                        if (mylog != null) {
                            mylog.log("bleSdkFeatureReady HR");
                        }

                        if (appStatus.deviceMachineState == AppStatus.ECGDeviceMachineState.STATE_CAPTURING_DATA) {
                            if (mylog != null) {
                                mylog.log("bleSdkFeatureReady restart streamHR");
                            }

                            streamHr();
                        }
                    }

                    broadcastStatus();
                }

                @Override
                public void blePowerStateChanged(boolean powered) {
                    if (mylog != null) {
                        mylog.log("ApiCallback PowerStateChanged Power:" + powered);
                    }
                }

                @Override
                public void disInformationReceived(@NonNull String identifier, @NonNull UUID uuid, @NonNull String value) {
                    // 0x2A28: Software Revision String
                    if (uuid.equals(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))) {

                        // Trimmed so stray whitespace from the characteristic value is not kept.
                        firmwareVersion = value.trim();
                    }
                }

                @Override
                public void batteryLevelReceived(@NonNull String identifier, int level) {
                    // Read by forwardEcgData for the next ECG frame.
                    batteryLevel = level;
                }
            });
        } else {
            init = false;
        }

        return init;
    }

    /**
     * Records the setup acknowledgement as the machine state and broadcasts it.
     */
    public void onSetupAck() {
        if (mylog != null) {
            mylog.log("STATE_CMD_SETUP_ACK");
        }

        appStatus.setDeviceMachineState(AppStatus.ECGDeviceMachineState.STATE_CMD_SETUP_ACK);
        broadcastStatus();
    }

    public void onConfigured() {

    }

    /**
     * The start acknowledgement triggers both streams; streamEcg and streamHr each skip if their
     * subscription is still live.
     */
    public void onStartAck() {
        if (mylog != null) {
            mylog.log("STATE_CMD_START_ACK");
        }

        appStatus.setDeviceMachineState(AppStatus.ECGDeviceMachineState.STATE_CMD_START_ACK);
        broadcastStatus();

        streamEcg();
        streamHr();
    }

    /**
     * HR is always disposed; STOP_ACK is recorded only if an ECG subscription existed, and the
     * connection always returns to READY with a broadcast.
     */
    public void onStopAck() {
        if (hrDisposable != null) {
            hrDisposable.dispose();
        }
        hrDisposable = null;

        if (ecgDisposable != null) {

            if (mylog != null) {
                mylog.log("STATE_CMD_STOP_ACK");
            }

            appStatus.setDeviceMachineState(AppStatus.ECGDeviceMachineState.STATE_CMD_STOP_ACK);

            ecgDisposable.dispose();
        }
        ecgDisposable = null;

        appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_READY);
        broadcastStatus();
    }

    public void onReleased() {

    }
}
