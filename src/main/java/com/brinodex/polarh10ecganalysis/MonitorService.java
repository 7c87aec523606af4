/*
 * Commands arrive on the main thread in `onMessageEvent` and are dispatched to the connection,
 * capture, save and analysis steps. Sensor callbacks feed `processEcgData`, `processHrData` and
 * `handleDeviceData`, and `addSamples` appends to the shared `signal` only while `appStatus` says
 * `CAPTURING_DATA`. `startCapture` builds a fresh signal, annotations and counters, and
 * `stopCapture` only changes the state. A later `SAVE_ECG_RECORD` writes that signal on the worker
 * and chains to `analyseFile`, which blocks while the upload runs. `sessionParameters` is reloaded
 * from the settings at creation and whenever the settings change.
 */
package com.brinodex.polarh10ecganalysis;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.brinodex.InstantDataDashboard;
import com.brinodex.polarh10ecganalysis.MessagesEventBus.MessageToFragmentECGPreferences;
import com.brinodex.utils.CustomTranslator;
import com.brinodex.utils.FileUtils;
import com.brinodex.utils.MyLogApp;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.polar.sdk.api.model.PolarEcgData;
import com.polar.sdk.api.model.PolarHrData;
import com.zalletia.Annotation;
import com.zalletia.BioSignal;
import com.zalletia.ECGAnnotations;
import com.zalletia.EDFParser;
import com.zalletia.SessionParameters;
import com.zalletia.SessionResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Foreground service that owns the sensor connection, the live capture, the recordings and their
 * analysis. The screens send it MessageEventToMonitorService commands over EventBus and it answers
 * the same way. Files are written and analysed on one worker thread; what it posts from there goes
 * through the main thread.
 */
public class MonitorService extends Service {
    /**
     * Used as the logger's tag and as the tag on the preferences message.
     */
    public static String TAG = MonitorService.class.getName();
    /**
     * Stripped from incoming actions and prepended to those sent to the screens; `MAIN_ACTION`
     * prefixes the messages sent to the main activity.
     */
    static final String ACTION = "com.brinodex.polarh10ecganalysis.";
    static final String MAIN_ACTION = "com.brinodex.iartea.";
    /**
     * Joined to the documents folder, both for the recordings and for the calendar import.
     */
    static final String APP_FOLDER = "/PolarH10ECGAnalysis";
    static final String TITLE = "ECG Analysis for Polar H10";
    // The Polar H10 streams its ECG at 130 Hz.
    static final int ECG_SAMPLE_RATE = 130;

    /**
     * Lets bound screens call `setActivityVisible` and `destroy` directly.
     */
    private final IBinder binder = new MonitorServiceBinder();
    MyLogApp logger;
    SharedPreferences preferences;
    Handler handler;
    /**
     * A single thread, so saves and analyses run one at a time in the order they are queued. While
     * `analyseFile` waits for an upload, the jobs behind it wait too.
     */
    ExecutorService worker;
    CustomTranslator translator;
    FileUtils fileUtils;
    GlobalNotificationHelper notificationHelper;

    /**
     * The same instance is handed to `controlDevice` and attached to every outgoing message, so
     * receivers hold the live state rather than a copy.
     */
    AppStatus appStatus = new AppStatus();
    BluetoothECGControlDevice controlDevice;
    SessionParameters sessionParameters = new SessionParameters();
    ArteaClient arteaClient;

    /**
     * Created by `loadSessionParameters` in `onCreate`, and replaced by a new signal at each
     * capture start.
     */
    BioSignal signal;
    ECGAnnotations annotations = new ECGAnnotations();
    InstantDataDashboard dashboard = new InstantDataDashboard();
    /**
     * The last heart rate from the HR stream, copied into each ECG frame message.
     */
    int heartRate = 0;
    long lastEventTime = 0;
    /**
     * Recording length at the last notification update; notifications advance in 10-second steps.
     */
    long notifiedSeconds = 0;
    // The sensor's time of the capture's last ECG sample, in ns, and the ECG time lost in gaps.
    long lastSampleTime = 0;
    long lostNanos = 0;
    boolean activityVisible = true;

    /**
     * The path this process last saved. `analyseFile` uses the in-memory annotations for this path
     * instead of reading the side XML file.
     */
    String capturedFile = "";
    /**
     * `lastFile`, `lastResult` and `lastSignal` describe the last analysis:
     * `LOAD_LAST_EDF_ANALYZED_ECG` resends them and `removeRecording` clears them.
     */
    String lastFile = "";
    String lastResult = "";
    BioSignal lastSignal = null;

    public class MonitorServiceBinder extends Binder {
        public MonitorService getService() {
            return MonitorService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new MyLogApp(getApplicationContext(), TAG);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new Handler(Looper.getMainLooper());
        worker = Executors.newSingleThreadExecutor();
        translator = new CustomTranslator();
        fileUtils = new FileUtils(getApplicationContext());
        notificationHelper = new GlobalNotificationHelper(this);
        // A new service is not capturing, whatever an earlier process left stored.
        preferences.edit().putInt("pref_app_flag_capturing_ecg", 0).apply();
        // Runs before `controlDevice` exists, so `newSignal` takes the device version from the
        // settings. It needs `translator` for the language. Registration on EventBus comes after
        // all the fields the handlers use have been set.
        loadSessionParameters();
        arteaClient = new ArteaClient();
        controlDevice = new BluetoothECGControlDevice(this, appStatus);
        EventBus.getDefault().register(this);
        scheduleWorkers();
        logger.log("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A notification must be posted before `startForeground`. `START_STICKY` asks the system
        // to restart the service after it is killed.
        notificationHelper.updateNotifications(translator.translate("sensornotconnected"), TITLE);
        startForeground(notificationHelper.notificationId, notificationHelper.normalNotification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no command arrives after the worker is shut down. `shutdown` lets
        // queued jobs finish but refuses new ones.
        EventBus.getDefault().unregister(this);
        worker.shutdown();
        super.onDestroy();
    }

    public void setActivityVisible(boolean visible) {
        activityVisible = visible;
    }

    /**
     * Stops a capture without asking to save it, lets the sensor go and stops the service.
     */
    public void destroy() {
        logger.log("destroy");
        if (isCapturing()) {
            // Passes false, so no save dialog is shown and the capture held in memory is not
            // written.
            stopCapture(false);
        }
        controlDevice.disconnectDevice();
        controlDevice.destroyServices();
        notificationHelper.cancelNotifications();
        stopForeground(true);
        stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventToMonitorService event) {
        // Actions that arrive without the prefix are matched as they are.
        String action = event.action.replace(ACTION, "");
        switch (action) {
            case "CONNECT_ECG": connectStoredDevice(); break;
            // `event.sessionId` carries each command's payload: "address;name;type" here,
            // annotation JSON for events, and a file path for loading and removal.
            case "SELECT_ECG_DEVICE": selectDevice(event.sessionId); break;
            case "DISCONNECT_ECG": controlDevice.disconnectDevice(); break;
            case "CLOSE_ECG": controlDevice.closeDevice(); break;
            case "UPDATE_DEVICE_STATUS": updateDeviceStatus(event.appStatus); break;
            case "ECG_DEVICE_SETUP": controlDevice.setup(0, signal); break;
            case "START_CAPTURE_ECG": startCapture(); break;
            case "STOP_CAPTURE_ECG": stopCapture(true); break;
            case "SAVE_ECG_RECORD": saveRecord(); break;
            case "SAVE_EVENT_ECG": addEvent(event.sessionId); break;
            case "LOAD_EDF_ANALYZED_ECG": loadAndAnalyse(event.sessionId); break;
            // Analyses the last file again, even if it already has a result.
            case "LOAD_EDF_FORCE_ANALYZE_ECG": loadAndAnalyse(lastFile); break;
            case "LOAD_LAST_EDF_ANALYZED_ECG":
                // Sends nothing when no analysis has finished yet.
                if (!lastResult.equals("")) postToScreens("RESULT_ECG_ANALIZED", lastResult, lastSignal);
                break;
            case "SEND_PREFERECES_TOACTIVITY": sendPreferences(); break;
            case "SEND_RESULTS_BY_EMAIL": sendResultsByEmail(); break;
            case "SHOW_INFO_DEBUG": postToScreens("SHOW_INFO_DEBUG", debugPage(), null); break;
            case "HISTORIC_FILE_TO_REMOVE": removeRecording(event.sessionId); break;
            case "DESTROY_MONITOR_SERVICE": destroy(); break;
            // Both actions fall through to the same step: reload the settings, then send them
            // back.
            case "ACTIVITY_PREFERENCES_SAVED":
            case "ACTIVITY_SUBSCRIPTIONS_SAVED":
                loadSessionParameters();
                sendPreferences();
                break;
            default: break;
        }
    }

    public void processEcgData(PolarEcgData ecgData, int ecgParam, int batteryLevel) {
        List<PolarEcgData.PolarEcgDataSample> samples = ecgData.getSamples();
        float[] values = new float[samples.size()];
        int n = 0;
        for (PolarEcgData.PolarEcgDataSample sample : samples) {
            values[n++] = sample.getVoltage();
        }
        if (isCapturing() && n > 0) {
            // A frame that starts more than a sample period after the last one left a gap of lost data.
            long gap = samples.get(0).getTimeStamp() - lastSampleTime - 1000000000L / ECG_SAMPLE_RATE;
            if (signal.sampleCount > 0 && gap > 0) lostNanos += gap;
            lastSampleTime = samples.get(n - 1).getTimeStamp();
        }
        addSamples(values, batteryLevel);
    }

    public void processHrData(PolarHrData hrData) {
        for (PolarHrData.PolarHrSample sample : hrData.getSamples()) {
            // Overwritten for each sample, so the last sample of the batch wins.
            heartRate = sample.getHr();
            for (Integer rrInterval : sample.getRrsMs()) {
                // Every RR interval goes to the dashboard in order; the pNN50 and RMSSD below are
                // read after this batch has been fed in.
                dashboard.onRrInterval(rrInterval);
            }
            MessageEventHRDataFromMonitorService message = new MessageEventHRDataFromMonitorService();
            message.appStatus = appStatus;
            message.bpm = heartRate;
            // Reads the zones of the current `signal`, which exists even outside a capture.
            message.thresholdLow = signal.thresholdLow;
            message.thresholdMid = signal.thresholdMid;
            message.thresholdHigh = signal.thresholdHigh;
            message.thresholdUpper = signal.thresholdUpper;
            message.maxValue = signal.thresholdMax;
            message.pnn50 = dashboard.lastPnn50;
            message.rmssd = dashboard.lastRmssd;
            // Valid when the sensor reports skin contact, or when it cannot report contact at all.
            message.isValid = sample.getContactStatus() || !sample.getContactStatusSupported();
            // Posted directly from the calling thread, unlike `postToScreens`, which goes through
            // the handler.
            EventBus.getDefault().post(message);
        }
    }

    /**
     * Payloads from the other sensors: little-endian 16-bit samples in microvolts.
     */
    public void handleDeviceData(byte[] payload) {
        // An odd trailing byte is dropped: 5 bytes give 2 values.
        float[] values = new float[payload.length / 2];
        for (int i = 0; i < values.length; i++) {
            // The low byte is masked to unsigned and the high byte keeps its sign. For example,
            // bytes 0x18, 0xFC give 0xFC18 = -1000.
            values[i] = (short) ((payload[2 * i] & 0xff) | (payload[2 * i + 1] << 8));
        }
        addSamples(values, 0);
    }

    private void addSamples(float[] values, int batteryLevel) {
        // Frames that arrive outside a capture are dropped and produce no message.
        if (!isCapturing()) return;
        signal.append(values, values.length);
        // Every appended frame marks the link as delivering data, which `isConnected` counts as
        // connected.
        appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_DATA_AVAILABLE);
        MessageEventECGDataFromMonitorService message = new MessageEventECGDataFromMonitorService();
        message.appStatus = appStatus;
        // Integer division: 2.9 s lost shows as 2.
        message.lostSeconds = lostNanos / 1000000000L;
        message.samples = values;
        message.sampleCount = values.length;
        message.sampleRate = signal.pageLength;
        message.chunkFactor = sessionParameters.NumSecondsToPlot;
        message.batteryLevel = batteryLevel;
        message.heartRate = heartRate;
        message.elapsedSeconds = signal.durationSeconds;
        message.isNoSignal = values.length == 0;
        message.eventCount = annotations.size();
        message.showEvents = message.eventCount > 0;
        message.eventTime = lastEventTime;
        EventBus.getDefault().post(message);
        // While the screen is hidden the notification tells how long the recording is.
        if (!activityVisible && signal.durationSeconds >= notifiedSeconds + 10) {
            notifiedSeconds = signal.durationSeconds;
            notificationHelper.updateNotifications(translator.translate("Recording") + signal.durationSeconds + " s", TITLE);
            notificationHelper.postWarningNotification("", TITLE, "N");
        }
    }

    boolean isCapturing() {
        return appStatus.machineState == AppStatus.MachineState.CAPTURING_DATA;
    }

    private boolean isConnected() {
        AppStatus.ECGDeviceConnectionState state = appStatus.connectionState;
        // `CONNECTING`, `DISCONNECTED`, `DEAD`, `FRAME_FAIL` and any other state count as not
        // connected.
        return state == AppStatus.ECGDeviceConnectionState.STATE_CONNECTED
                || state == AppStatus.ECGDeviceConnectionState.STATE_SERVICES_DISCOVERED
                || state == AppStatus.ECGDeviceConnectionState.STATE_READY
                || state == AppStatus.ECGDeviceConnectionState.STATE_DATA_AVAILABLE
                || state == AppStatus.ECGDeviceConnectionState.STATE_WAITING_DATA;
    }

    private void connectStoredDevice() {
        String name = preferences.getString("pref_ecg_device_name", "");
        String address = preferences.getString("pref_ecg_MAC", "");
        // Connects only when a device name is stored and the link is neither connected nor
        // connecting. The status is sent in every case.
        if (!name.equals("") && !isConnected()
                && appStatus.connectionState != AppStatus.ECGDeviceConnectionState.STATE_CONNECTING) {
            // Names containing "H10" pass 100 instead of the stored device version.
            controlDevice.connectDevice(name, address, name.contains("H10") ? 100 : sessionParameters.pref_ecg_device_version, 0, 0, true);
        }
        sendStatus("");
    }

    /**
     * The scan screens send "address;name;type".
     */
    private void selectDevice(String selection) {
        String[] parts = selection.split(";");
        // Fewer than three parts are ignored. A third part that is not a number makes `parseInt`
        // throw out of the command handler.
        if (parts.length < 3) return;
        // Stored so that `CONNECT_ECG` and later settings reloads find the same device.
        preferences.edit().putString("pref_ecg_MAC", parts[0]).putString("pref_ecg_device_name", parts[1]).apply();
        sessionParameters.pref_ecg_device_mac = parts[0];
        sessionParameters.pref_ecg_device_id = parts[1];
        controlDevice.connectDevice(parts[1], parts[0], Integer.parseInt(parts[2]), 0, 0, true);
    }

    private void updateDeviceStatus(AppStatus reported) {
        if (reported != null) {
            // A null report re-evaluates the state already held.
            appStatus.setConnectionState(reported.connectionState);
        }
        AppStatus.ECGDeviceConnectionState state = appStatus.connectionState;
        String name = preferences.getString("pref_ecg_device_name", "");
        boolean lost = state == AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED
                || state == AppStatus.ECGDeviceConnectionState.STATE_DEAD;
        // Warns about a lost link only while capturing.
        if (isCapturing() && lost) {
            notificationHelper.showNotification(name + ": " + translator.translate("sensornotconnected"), TITLE, "W");
        }
        // During a capture, a frame failure resets the device.
        if (isCapturing() && state == AppStatus.ECGDeviceConnectionState.STATE_FRAME_FAIL) {
            controlDevice.reset();
        }
        // Stays empty when the state is not connected, connecting or lost; the empty status is
        // still sent.
        String xml = "";
        if (isConnected()) {
            xml = statusXml("UpdateSuccessMainStatusBar", name + ": " + translator.translate("sensorconnected"));
        } else if (state == AppStatus.ECGDeviceConnectionState.STATE_CONNECTING) {
            xml = statusXml("UpdateMainStatusBar", name + ": " + translator.translate("connecting"));
        } else if (lost) {
            xml = statusXml("UpdateWarningMainStatusBar", name + ": " + translator.translate("sensornotconnected"));
        }
        sendStatus(xml);
    }

    /**
     * A new signal at the sensor's rate, with the heart-rate zones from the user's age, sex and
     * maximum heart rate.
     */
    private BioSignal newSignal() {
        BioSignal newSignal = new BioSignal();
        // `controlDevice` is null during the first load in `onCreate`, so the stored device
        // version is used then.
        newSignal.setSensorType(controlDevice == null ? sessionParameters.pref_ecg_device_version : controlDevice.deviceMode);
        newSignal.pageLength = ECG_SAMPLE_RATE;
        newSignal.sampleRate = ECG_SAMPLE_RATE;
        newSignal.deviceId = preferences.getString("pref_ecg_device_name", "unknown");
        newSignal.gender = sessionParameters.pref_user_BiologicalSex;
        try {
            // Builds 1 January of the stored birth year. A year that does not parse is logged, and
            // `startDate` keeps its earlier value for `computeAge`.
            newSignal.startDate = new SimpleDateFormat("dd-MM-yyyy").parse("1-1-" + sessionParameters.pref_user_YearBorndate);
        } catch (Exception e) {
            logger.log("Birth year " + e.getMessage());
        }
        newSignal.computeAge();
        newSignal.setHeartRateZones(sessionParameters.pref_user_MaxHeartRate, sessionParameters.pref_ecg_usr_custommaxhr);
        return newSignal;
    }

    private void startCapture() {
        // A second start during a capture is ignored.
        if (isCapturing()) return;
        // When the sensor is not connected, only a toast is shown and the state is unchanged.
        if (!isConnected()) {
            postToMainActivity("SHOW_TOAST", translator.translate("sensornotconnected"));
            return;
        }
        signal = newSignal();
        annotations = new ECGAnnotations();
        annotations.clearAnnotations(signal.createdDate);
        dashboard.reset();
        heartRate = 0;
        notifiedSeconds = 0;
        lostNanos = 0;
        controlDevice.startCapture();
        appStatus.machineState = AppStatus.MachineState.CAPTURING_DATA;
        appStatus.setDeviceMachineState(AppStatus.ECGDeviceMachineState.STATE_CAPTURING_DATA);
        // Stored as 1 for the length of the capture; `onCreate` and `stopCapture` put it back to
        // 0.
        preferences.edit().putInt("pref_app_flag_capturing_ecg", 1).apply();
        if (preferences.getBoolean("pref_ecg_app_keepscreenon", false)) {
            postToMainActivity("ENABLE_KEEP_SCREEN_ON", "");
        }
        sendStatus(statusXml("UpdateMainStatusBar", translator.translate("capturingsingal") + ". " + translator.translate("fewseconds")));
    }

    private void stopCapture(boolean askToSave) {
        // Does nothing outside a capture, so a repeated stop or a `destroy` after a stop is
        // harmless.
        if (!isCapturing()) return;
        controlDevice.stopCapture();
        appStatus.machineState = AppStatus.MachineState.STOP;
        appStatus.setDeviceMachineState(AppStatus.ECGDeviceMachineState.STATE_STOP);
        preferences.edit().putInt("pref_app_flag_capturing_ecg", 0).apply();
        postToMainActivity("DISABLE_KEEP_SCREEN_ON", "");
        sendStatus("");
        if (askToSave) {
            // The signal stays in memory until the next start; `saveRecord` writes that signal.
            postToMainActivity("DIALOG_SAVE_ECG_RECORD", "");
        }
    }

    private void addEvent(String annotationJson) {
        try {
            // Malformed JSON is logged and no event is marked.
            Annotation event = new ObjectMapper().readValue(annotationJson, Annotation.class);
            annotations.add(event);
            // An annotation without an onset time is stamped with the current time.
            lastEventTime = event.onsetDate == null ? System.currentTimeMillis() : event.onsetDate.getTime();
            postToMainActivity("SHOW_TOAST", translator.translate("eventmarked"));
        } catch (Exception e) {
            logger.log("Event " + e.getMessage());
        }
    }

    /**
     * Writes the capture as EDF under the app folder with its annotations beside it, registers the
     * session and analyses the file.
     */
    private void saveRecord() {
        // Taken before the worker runs, so a capture started meanwhile, which replaces `signal`
        // and `annotations`, does not change what gets written.
        final BioSignal record = signal;
        final ECGAnnotations events = annotations;
        appStatus.machineState = AppStatus.MachineState.SAVE_SIGNAL_ECG;
        sendStatus(statusXml("UpdateMainStatusBar", translator.translate("waitprocessing")));
        worker.execute(() -> {
            String device = record.deviceId.replace(" ", "");
            String path = fileUtils.getDocumentsDir().getAbsolutePath()
                    + fileUtils.buildFilePath(record.pageLength, true, APP_FOLDER, device, record.createdDate, ".edf");
            // If the write fails, no side file, database row or analysis follows.
            if (!new EDFParser().saveToFile(record, new File(path))) {
                appStatus.machineState = AppStatus.MachineState.ANALYZE_SIGNAL_FAIL;
                sendStatus(statusXml("UpdateWarningMainStatusBar", translator.translate("datanotprocessed")));
                return;
            }
            SessionResult saved = new SessionResult();
            saved.setUserECGAnnotations(events);
            // The annotations go to an XML file next to the recording, with the same base name.
            arteaClient.arteaMain.saveXml(saved, false, true, new File(arteaClient.arteaMain.replaceExtension(path, ".xml")));
            ConfigDBHelper database = new ConfigDBHelper(getApplicationContext());
            database.insertSession(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(record.createdDate), path, device, -1, -1, -1, -1, -1, -1);
            database.close();
            // Set before the analysis, so `analyseFile` recognises the file and uses the in-memory
            // annotations.
            capturedFile = path;
            analyseFile(path);
        });
    }

    private void loadAndAnalyse(String path) {
        // A null or empty path is ignored.
        if (path == null || path.equals("")) return;
        appStatus.machineState = AppStatus.MachineState.PROCESSING_ECG_SIGNAL;
        sendStatus(statusXml("UpdateMainStatusBar", translator.translate("loading")));
        // Queued behind any save or analysis already on the worker.
        worker.execute(() -> analyseFile(path));
    }

    /**
     * Runs on the worker: loads the file, shows its signal, uploads it and shows the report. A
     * report that came back is kept beside the file as HTML and shown from there.
     */
    private void analyseFile(String path) {
        // Set even when the load fails, so `LOAD_EDF_FORCE_ANALYZE_ECG` retries the same file.
        lastFile = path;
        // A count of zero or less from `loadFile` means nothing was loaded.
        if (arteaClient.loadFile(path, -1, -1) <= 0) {
            appStatus.machineState = AppStatus.MachineState.ANALYZE_SIGNAL_FAIL;
            sendStatus(statusXml("UpdateWarningMainStatusBar", translator.translate("unabletoloaddata")));
            return;
        }
        lastSignal = arteaClient.getBioSignal();
        appStatus.machineState = AppStatus.MachineState.PROCESSING_ECG_SIGNAL;
        // The loaded trace reaches the screens before the upload, so it is visible while the
        // report is awaited.
        postToScreens("RESULT_ECG_LOADED", page(translator.translate("loaded") + ": " + new File(path).getName()
                + ". " + translator.translate("waitprocessing")), lastSignal);
        ECGAnnotations events = annotations;
        // For any file other than the one this process just saved, the annotations come from the
        // side XML file.
        if (!path.equals(capturedFile)) {
            events = new ECGAnnotations();
            events.LoadUserAnnotations(fileUtils.readFile(arteaClient.arteaMain.replaceExtension(path, ".xml")));
        }
        arteaClient.applyParameters(sessionParameters);
        arteaClient.uploadInBackground(true, path, events, sessionParameters,
                preferences.getString("pref_app_alternate_cloudserver", "").replaceAll("\\s", ""));
        try {
            // Waits at most 10 minutes. After that, or after an interrupt, it reads whatever
            // result exists.
            arteaClient.executor.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            logger.log("Upload interrupted");
        }
        SessionResult result = arteaClient.getSessionResult();
        boolean success = result != null && result.success > 0;
        if (success) {
            result.setUserECGAnnotations(events);
            arteaClient.processResult(result, path);
            lastResult = "file://" + arteaClient.arteaMain.replaceExtension(path, ".html");
            appStatus.machineState = AppStatus.MachineState.PROCESSING_ECG_SIGNAL_DONE;
        } else {
            // With no result, a "try later" page; otherwise the returned `ResultString`.
            lastResult = result == null ? page(translator.translate("trylater")) : result.ResultString;
            appStatus.machineState = AppStatus.MachineState.ANALYZE_SIGNAL_FAIL;
        }
        if (result != null && result.MessageToShow != null && !result.MessageToShow.equals("")) {
            // The message dialog is sent whether or not the analysis succeeded.
            postToScreens("SEND_MESSAGE_DIALOG_TO_FRAGMENTECG", result.MessageToShow, null);
        }
        postToScreens("RESULT_ECG_ANALIZED", lastResult, lastSignal);
        sendStatus(success ? statusXml("UpdateSuccessMainStatusBar", translator.translate("successprocessed"))
                : statusXml("UpdateWarningMainStatusBar", translator.translate("failprocessed")));
    }

    private void removeRecording(String path) {
        if (path == null || path.equals("")) return;
        arteaClient.deleteSessionFiles(null, path);
        // The cached result is dropped only when the removed file is the one last analysed.
        if (path.equals(lastFile)) {
            lastFile = "";
            lastResult = "";
            lastSignal = null;
        }
    }

    private void sendResultsByEmail() {
        String report = lastResult.startsWith("file://") ? fileUtils.readFile(lastResult.substring(7)) : lastResult;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sessionParameters.email_send_results});
        intent.putExtra(Intent.EXTRA_SUBJECT, translator.translate("emailsubject") + new File(lastFile).getName());
        // Sends a plain-text form as well, for mail apps that ignore the HTML extra.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(report, Html.FROM_HTML_MODE_LEGACY));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, report);
        // Required to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            postToMainActivity("SHOW_TOAST", e.getMessage());
        }
    }

    private void sendPreferences() {
        MessageToFragmentECGPreferences message = new MessageToFragmentECGPreferences();
        message.tag = TAG;
        message.label = ACTION + "SEND_PREFERECES_TOACTIVITY";
        // Sends references to the live signal, parameters and status.
        message.signal = signal;
        message.sessionParameters = sessionParameters;
        message.status = appStatus;
        EventBus.getDefault().post(message);
    }

    private String debugPage() {
        return page("Connection: " + appStatus.connectionState + "<br/>Machine: " + appStatus.machineState
                + "<br/>Device: " + appStatus.deviceMachineState + " " + preferences.getString("pref_ecg_device_name", "")
                + "<br/>Samples: " + signal.sampleCount + "<br/>File: " + lastFile);
    }

    private String page(String text) {
        return "<!DOCTYPE html><html><body><h3>" + text + "</h3></body></html>";
    }

    private String statusXml(String element, String text) {
        // Replaces `&` first: "a<b" becomes "a&lt;b". The reverse order would turn that into
        // "a&amp;lt;b".
        return "<AppStatus><" + element + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + element + "></AppStatus>";
    }

    private void sendStatus(String xml) {
        postToScreens("SEND_APP_STATUS_TOACTIVITIES", xml, null);
    }

    private void postToScreens(String action, String sessionId, BioSignal bioSignal) {
        MessageEventFromMonitorService event = new MessageEventFromMonitorService();
        event.action = ACTION + action;
        event.sessionId = sessionId;
        event.bioSignal = bioSignal;
        event.appStatus = appStatus;
        // Hands the post to the main thread, so calls made from the worker are delivered there in
        // the order they were made.
        handler.post(() -> EventBus.getDefault().post(event));
    }

    private void postToMainActivity(String action, String text) {
        MessageEventToMainActivity event = new MessageEventToMainActivity();
        event.action = MAIN_ACTION + action;
        event.sessionId = text;
        event.appStatus = appStatus;
        handler.post(() -> EventBus.getDefault().post(event));
    }

    private void scheduleWorkers() {
        try {
            WorkManager workManager = WorkManager.getInstance(getApplicationContext());
            // Queued while `DoneImportFilesToCalendar` is 0. `KEEP` leaves a pending job of the
            // same name in place.
            if (preferences.getInt("DoneImportFilesToCalendar", 0) == 0) {
                String folder = new File(fileUtils.getDocumentsDir(), APP_FOLDER).getAbsolutePath();
                workManager.enqueueUniqueWork("ImportFileToCalendar", ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(ImportFileToCalendarWorker.class)
                                .setInputData(new Data.Builder().putString("filepath", folder).build()).build());
            }
            // `KEEP` stops each service start from resetting the 15-minute schedule.
            workManager.enqueueUniquePeriodicWork("AppResurrect", ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(AppResurrectWorker.class, 15, TimeUnit.MINUTES).build());
        } catch (Exception e) {
            // A scheduling failure is logged and the service carries on.
            logger.log("Workers " + e.getMessage());
        }
    }

    private String readString(String key, String value) {
        try {
            // Any exception, such as a value stored under another type, returns the default.
            return preferences.getString(key, value);
        } catch (Exception e) {
            return value;
        }
    }

    private int readInt(String key, int value) {
        try {
            // Reads a text setting and parses it: " 30 " gives 30. "abc", or a value stored as an
            // int, gives the default.
            return Integer.parseInt(preferences.getString(key, "" + value).trim());
        } catch (Exception e) {
            return value;
        }
    }

    private boolean readBoolean(String key, boolean value) {
        try {
            return preferences.getBoolean(key, value);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The session parameters come from the settings, each from the key named like its field.
     */
    private void loadSessionParameters() {
        // Filled completely and swapped in at the end, so readers never see a half-filled object.
        SessionParameters p = new SessionParameters();
        p.DeviceLanguage = translator.language;
        p.appversion = "2.71";
        p.UserID = readString("pref_general_UserID", p.UserID);
        p.pref_user_UUI = readString("pref_user_UUI", p.pref_user_UUI);
        p.pref_general_organisation = readString("pref_general_organisation", p.pref_general_organisation);
        p.pref_general_cloudserver = readString("pref_app_cloudserver", p.pref_general_cloudserver);
        p.email_send_results = readString("pref_ecg_email_send_results", p.email_send_results);
        p.pref_ecg_device_id = readString("pref_ecg_device_name", p.pref_ecg_device_id);
        p.pref_ecg_device_mac = readString("pref_ecg_MAC", p.pref_ecg_device_mac);
        p.pref_ecg_device_version = readInt("pref_ecg_device_version", p.pref_ecg_device_version);
        p.pref_ecg_where_compute_signal = readInt("pref_ecg_where_compute_signal", p.pref_ecg_where_compute_signal);
        p.NumSecondsToAnalizeHolter = readInt("pref_ecg_NumSecondsToAnalizeHolter", p.NumSecondsToAnalizeHolter);
        p.NumSecondsToAnalizeSnapShoot = readInt("pref_ecg_NumSecondsToAnalizeSnapShoot", p.NumSecondsToAnalizeSnapShoot);
        p.NumSecondsToPlot = readInt("pref_ecg_secondstoplot", p.NumSecondsToPlot);
        // Float fields are read through `int`, so fractional defaults lose their fraction.
        p.MiliVoltsToPlot = readInt("pref_ecg_MiliVoltsToPlot", (int) p.MiliVoltsToPlot);
        p.FirstNumSecondsToSkip = readInt("pref_ecg_skipfirstseconds", p.FirstNumSecondsToSkip);
        p.whenleadsoff_to_maxvalue = readBoolean("pref_ecg_whenleadsoff_to_maxvalue", p.whenleadsoff_to_maxvalue);
        // One setting drives both correlation plots.
        p.PlotCorrel1 = p.PlotCorrel2 = readBoolean("pref_ecg_show_correlation", p.PlotCorrel1);
        p.ScaleCorr1 = readInt("pref_ecg_WaveletScaleCorr1", (int) p.ScaleCorr1);
        p.ScaleCorr2 = readInt("pref_ecg_WaveletScaleCorr2", (int) p.ScaleCorr2);
        p.pref_ecg_app_dialog_event_note = readBoolean("pref_ecg_app_dialog_event_note", p.pref_ecg_app_dialog_event_note);
        p.pref_user_YearBorndate = readString("pref_user_YearBorndate", p.pref_user_YearBorndate);
        p.pref_user_BiologicalSex = readString("pref_user_BiologicalSex", p.pref_user_BiologicalSex);
        p.pref_user_MaxHeartRate = readInt("pref_user_MaxHeartRate", p.pref_user_MaxHeartRate);
        p.pref_user_RestingHeartRate = readInt("pref_user_RestingHeartRate", p.pref_user_RestingHeartRate);
        p.pref_ecg_usr_custommaxhr = readBoolean("pref_ecg_usr_custommaxhr", p.pref_ecg_usr_custommaxhr);
        p.MinHR = readInt("pref_user_MinHR", p.MinHR);
        p.MaxHR = readInt("pref_user_MaxHR", p.MaxHR);
        p.MinpNN50 = readInt("pref_user_MinpNN50", p.MinpNN50);
        p.MaxpNN50 = readInt("pref_user_MaxpNN50", p.MaxpNN50);
        p.MinpNN200 = readInt("pref_user_MinpNN200", p.MinpNN200);
        p.MaxpNN200 = readInt("pref_user_MaxpNN200", p.MaxpNN200);
        p.MinQRS = readInt("pref_user_MinQRS", p.MinQRS);
        p.MaxQRS = readInt("pref_user_MaxQRS", p.MaxQRS);
        p.MinQTc = readInt("pref_user_MinQTc", p.MinQTc);
        p.MaxQTc = readInt("pref_user_MaxQTc", p.MaxQTc);
        p.MinTPositive = readInt("pref_user_MinTPositive", p.MinTPositive);
        p.MaxTPositive = readInt("pref_user_MaxTPositive", p.MaxTPositive);
        p.MinJPoint_uV = readInt("pref_user_MinJPoint", p.MinJPoint_uV);
        p.MaxJPoint_uV = readInt("pref_user_MaxJPoint", p.MaxJPoint_uV);
        p.MinVT_VF_Power = readInt("pref_user_MinVTVF", p.MinVT_VF_Power);
        p.MaxVT_VF_Power = readInt("pref_user_MaxVTVF", p.MaxVT_VF_Power);
        p.MinSystole_Power = readInt("pref_user_MinSystole_Power", p.MinSystole_Power);
        p.ppi = readString("ppi", p.ppi);
        p.ptkn = readString("ptkn", p.ptkn);
        try {
            // Stored as an int, unlike the settings that `readInt` parses from text.
            p.subscriptionlevel = preferences.getInt("subscriptionlevel", 0);
        } catch (Exception e) {
            p.subscriptionlevel = 0;
        }
        sessionParameters = p;
        // During a capture the live signal keeps its zones; the new values apply from the next
        // capture.
        if (!isCapturing()) {
            signal = newSignal();
        }
    }
}
