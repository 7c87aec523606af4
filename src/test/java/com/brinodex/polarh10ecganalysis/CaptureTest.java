/*
 * Drives the whole app under Robolectric, with each test building its world through start or a
 * bare Host. start writes the sensor's ECG, HR and battery files into a temporary folder and
 * publishes their paths as system properties. It also stores preferences that take the app past
 * the licence and first-run screens, grants the Bluetooth permissions and routes RxJava's
 * computation scheduler to sensorClock. run then moves that clock and the main looper forward
 * together, while Host.waitFor polls for states the app reaches on its own threads. stopSensor
 * undoes the scheduler hook and the properties after every test, so no test inherits another's
 * sensor.
 */
package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.brinodex.utils.CustomImageView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.navigation.NavigationView;
import com.zalletia.Annotation;
import com.zalletia.ECGAnnotations;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Find and pick the sensor, live capture, event mark, service-to-screen messages and
 * notifications, with the Polar SDK stand-in playing back the files the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Gives each test an empty folder, removed afterwards, which holds the files that write
     * creates.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();
    /** The sensor's clock: its ECG and HR streams tick and are timed on RxJava's computation scheduler. */
    final TestScheduler sensorClock = new TestScheduler(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    /**
     * Set by start or directly by a test; stopSensor reads it and skips the monitor teardown while
     * it is still null.
     */
    Host host;
    /**
     * Only start sets this, so tests that build a bare Host must not use text or press.
     */
    ActivityMain main;

    /**
     * Starts the app after the licence with the sensor's files and a stored sensor, which the app
     * connects on start.
     */
    void start(String storedSensor) throws Exception {
        // The capture test expects these three values on the chart as 1.234, -0.567 and 0.089, so
        // each one is read back divided by 1000.
        System.setProperty("polar.ecg", write("1234 -567 89"));
        // Each line starts with 72, which the capture test later expects as the bpm text.
        System.setProperty("polar.hr", write("72 830 790 850\n72 800 900 810"));
        // Read back on the battery view as "77%".
        System.setProperty("polar.battery", write("77"));
        // commit writes synchronously, so the values are on disk before the activity launches;
        // keep-screen-on true is what the window-flag test checks.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("eula_version", 20230515).putBoolean("pref_first_execution", false).putBoolean("pref_ecg_app_keepscreenon", true)
                .putString("pref_ecg_device_name", storedSensor).putString("pref_ecg_MAC", "A0:9E:1A:00:00:01").commit();
        // Granted up front so the app finds both Bluetooth permissions and opens no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Must be set before the Host is built: every computation scheduler the app asks for
        // becomes sensorClock, so sensor streams move only when run advances it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> sensorClock);
        // Built after the properties and preferences, because the services created here start from
        // them.
        host = new Host();
        main = host.launch();
    }

    /**
     * Each call makes a new uniquely named file, so the three sensor files never overwrite each
     * other.
     */
    String write(String text) throws Exception {
        File file = files.newFile();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    /**
     * Only STATE_READY counts, not STATE_CONNECTED, so waitFor on this returns once the link is
     * fully set up.
     */
    boolean connected() {
        return host.monitor.get().appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_READY;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The idle runs the work the click posts to the main looper before the caller asserts on it.
     */
    void press(int id) {
        main.findViewById(id).performClick();
        host.idle();
    }

    /** The app and the sensor run side by side for the given time. */
    void run(int seconds) {
        // Ten 100 ms steps per second, e.g. run(6) is 60 steps; interleaving the two clocks lets
        // the main looper handle each sensor tick before the next one.
        for (int i = 0; i < seconds * 10; i++) {
            sensorClock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Destroying the monitor stops its work before the next test's Host exists.
     */
    @After
    public void stopSensor() {
        if (host != null) host.monitor.get().destroy();
        // Without the reset, the sensorClock handler would stay installed for later tests.
        RxJavaPlugins.reset();
        System.clearProperty("polar.ecg");
        System.clearProperty("polar.hr");
        System.clearProperty("polar.battery");
    }

    /**
     * Connects to the stored sensor, opens the scan screen from the drawer and checks that only a
     * kept name is listed and that tapping it stores and connects that sensor.
     */
    @Test
    public void scanListsOnlyKeptNamesAndTheTappedRowConnectsThatSensor() throws Exception {
        start("Polar H10 OLD1");
        assertTrue(host.waitFor(this::connected));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reconnect_polar, 0);
        // Robolectric records the intent the drawer started but does not launch it, so the test
        // builds the scan activity from it below.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityBluetoothNewScan.class.getName(), opened.getComponent().getClassName());
        // Pauses and stops the main screen as the system would while the scan screen covers it.
        host.main.pause().stop();
        ActivityController<ActivityBluetoothNewScan> scan = Robolectric.buildActivity(ActivityBluetoothNewScan.class, opened).setup();
        // Opening the scan screen drops the current link, and the test waits for the monitor to
        // report it.
        assertTrue(host.waitFor(() -> host.monitor.get().appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        // Exactly one callback is registered, the scan screen's own, so the results below go to
        // it.
        assertEquals(1, callbacks.size());
        // One foreign name and one kept name are fed in; only the second may reach the list.
        for (String[] seen : new String[][]{{"C0:00:00:00:00:01", "Fitbit Charge"}, {"A0:9E:1A:00:00:02", "Polar H10 ABCD"}}) {
            BluetoothDevice device = adapter.getRemoteDevice(seen[0]);
            shadowOf(device).setName(seen[1]);
            // The result has no scan record, an RSSI of -60 and timestamp 0; only device and name
            // matter here.
            callbacks.iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        }
        // Lets the list adapter take in the posted results before its rows are counted.
        host.idle();
        RecyclerView rows = scan.get().findViewById(R.id.device_list);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Polar H10 ABCD", ((TextView) rows.getChildAt(0).findViewById(R.id.nameText)).getText().toString());
        // The scan ends itself after 30 s.
        run(30);
        // With no callbacks left, the scan screen has stopped the scan on its own.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        rows.getChildAt(0).performClick();
        host.idle();
        // Tapping the row closes the scan screen.
        assertTrue(scan.get().isFinishing());
        // Brings the main screen back the way the system does when the scan screen finishes.
        host.main.restart().resume();
        // The monitor reconnects, now to the sensor chosen in the list.
        assertTrue(host.waitFor(this::connected));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals("Polar H10 ABCD", preferences.getString("pref_ecg_device_name", ""));
        assertEquals("A0:9E:1A:00:00:02", preferences.getString("pref_ecg_MAC", ""));
        // The status bar prefixes the stored name to the connection text.
        assertEquals("Polar H10 ABCD: Sensor connected", text(R.id.statusBarText));
        TextView icon = main.findViewById(R.id.connectionStatusIcon);
        // The connection icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_bluetooth_black_24dp, shadowOf(icon.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    /**
     * Checks that a restarted scan gets a new 30 s timer: begun at 0 and restarted at 20 s, it
     * still runs at 35 s and has stopped at 50 s.
     */
    @Test
    public void aScanStoppedAndStartedAgainRunsItsFullTimeAndAScanWithoutAScannerStopsQuietly() throws Exception {
        start("Polar H10 OLD1");
        // Built without an intent and only to reach its toggle; setup starts the scan.
        ToggleButton toggle = Robolectric.buildActivity(ActivityBluetoothNewScan.class).setup().get().findViewById(R.id.toggle_bluetooth_scan);
        BluetoothLeScanner radio = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        run(20);
        toggle.performClick();
        toggle.performClick();
        run(15);
        // 35 s after the first start, 15 after the restart: still scanning, so the first timer was
        // dropped.
        assertEquals(1, shadowOf(radio).getScanCallbacks().size());
        run(15);
        // 30 s after the restart the scan has ended.
        assertTrue(shadowOf(radio).getScanCallbacks().isEmpty());

        // In airplane mode the radio gives no LE scanner; the user stops the search that found none.
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Created after airplane mode is set, so this screen gets no LE scanner.
        ActivityBluetoothNewScan offline = Robolectric.buildActivity(ActivityBluetoothNewScan.class).setup().get();
        offline.<ToggleButton>findViewById(R.id.toggle_bluetooth_scan).performClick();
        // Toggling off a search that never started still ends in SCANNING_END.
        assertEquals(ActivityBluetoothNewScan.ActivityMachineState.SCANNING_END, offline.state);
    }

    /**
     * Starts a capture and checks chart, readings, battery, timer, the drawer entries blocked
     * during capture and the save question on stop.
     */
    @Test
    public void startPlotsTheSensorFilesShowsTheReadingsAndStopAsksToSave() throws Exception {
        start("Polar H10 ABCD");
        assertTrue(host.waitFor(this::connected));
        press(R.id.startStopButton);
        assertEquals("STOP", text(R.id.startStopButton));
        // The default of 0 makes the check prove the flag was written as 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("pref_app_flag_capturing_ecg", 0));
        run(6);
        ILineDataSet chart = ((LineChart) main.findViewById(R.id.chart1)).getData().getDataSetByIndex(0);
        Set<Float> trace = new HashSet<>();
        // Collects the distinct Y values of the first data set.
        for (int i = 0; i < chart.getEntryCount(); i++) trace.add(chart.getEntryForIndex(i).getY());
        // Zero values are dropped so only the file's samples are compared.
        trace.remove(0f);
        assertEquals(Set.of(1.234f, -0.567f, 0.089f), trace);
        assertEquals("72", text(R.id.bpmText));
        assertEquals("Recovery", text(R.id.zoneText));
        assertNotEquals("-", text(R.id.pnn50Text));
        assertNotEquals("-", text(R.id.rmssdText));
        assertEquals("77%", text(R.id.batteryIcon));
        assertEquals("00:00:04", text(R.id.elapsedTimeText));
        assertFalse(text(R.id.statusBarText).startsWith("Lost sensordata"));
        assertTrue(host.monitor.get().signal.sampleCount > 0);

        // Each blocked entry is tried in turn and must leave a toast instead of opening its
        // screen.
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int[] blocked = {R.id.nav_local_historic, R.id.nav_reconnect_polar, R.id.nav_settings, R.id.nav_about};
        // Paired with blocked by index; 0 marks the reconnect entry, whose toast is a literal text
        // rather than a string resource.
        int[] toasts = {R.string.cannot_do_while_capture, 0, R.string.cannot_open_settings_while_capture, R.string.cannot_open_subscriptions_while_capture};
        for (int i = 0; i < blocked.length; i++) {
            drawer.performIdentifierAction(blocked[i], 0);
            host.idle();
            assertEquals(toasts[i] == 0 ? "Stop capture data, to reconnect device" : main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // The ECG screen those entries leave in place goes on with the capture.
        run(1);
        // One more second of capture runs first, so the screen was still capturing after the
        // blocked entries.
        press(R.id.startStopButton);
        assertEquals("START", text(R.id.startStopButton));
        // The default of 1 makes the check prove the flag was written as 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("pref_app_flag_capturing_ecg", 1));
        // The save question is an androidx dialog, while the event note below is a platform
        // AlertDialog.
        androidx.appcompat.app.AlertDialog save = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        assertEquals("Do you want save ECG record?", ((TextView) save.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Writes an event note during capture and checks its stored text, feeling level, XML round
     * trip and ids.
     */
    @Test
    public void eventNoteIsKeptWithTheCapture() throws Exception {
        start("Polar H10 ABCD");
        assertTrue(host.waitFor(this::connected));
        press(R.id.startStopButton);
        // Pressing the event button during a capture opens the note dialog.
        press(R.id.eventButton);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.eventEditText)).setText("chest pain & <dizzy>");
        RadioGroup feeling = note.findViewById(R.id.radioGroup);
        // Checking the second radio button gives a wellbeing level of 1, its index in the group.
        feeling.check(feeling.getChildAt(1).getId());
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        ECGAnnotations marks = host.monitor.get().annotations;
        assertEquals(1, marks.annotation.size());
        Annotation event = marks.annotation.get(0);
        assertEquals("chest pain & <dizzy>", event.note);
        assertEquals(1, event.wellbeinglevel);
        // The annotation file kept beside the recording reads back the same note.
        ECGAnnotations read = new ECGAnnotations();
        // The note's ampersand and angle brackets must survive the trip through GetXMLEDFFormat
        // and LoadUserAnnotations.
        assertTrue(read.LoadUserAnnotations(marks.GetXMLEDFFormat()));
        assertEquals("chest pain & <dizzy>", read.get(0).note);
        // Ids stay distinct after a mark is removed.
        marks.add("UserEvent", "");
        marks.add("UserEvent", "");
        marks.remove(0);
        marks.add("UserEvent", "");
        // After the event is removed three marks are left, and the third add still gets 3 rather
        // than the list size of 2.
        assertEquals(List.of(1L, 2L, 3L), marks.annotation.stream().map(mark -> mark.id).collect(Collectors.toList()));
    }

    /**
     * Checks the toast without a link, the keep-screen-on flag following capture start and stop,
     * and a service message shown as a dialog.
     */
    @Test
    public void serviceMessagesSetTheScreenFlagToastStatusBarAndDialog() throws Exception {
        start("Polar H10 ABCD");
        // Pressed before the link is ready, start only raises a toast.
        press(R.id.startStopButton);
        assertEquals("Sensor not connected", ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(this::connected));
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        press(R.id.startStopButton);
        press(R.id.startStopButton);
        // After start then stop the keep-screen-on flag is cleared.
        assertEquals(0, main.getWindow().getAttributes().flags & keepScreenOn);
        press(R.id.startStopButton);
        // A new capture sets the flag again, as the stored keep-screen-on preference asks.
        assertEquals(keepScreenOn, main.getWindow().getAttributes().flags & keepScreenOn);

        MessageEventFromMonitorService message = new MessageEventFromMonitorService();
        // This action makes the ECG screen show the message in a dialog, with the text carried in
        // sessionId.
        message.action = "com.brinodex.polarh10ecganalysis.SEND_MESSAGE_DIALOG_TO_FRAGMENTECG";
        message.sessionId = "Your plan ends in 3 days";
        message.appStatus = host.monitor.get().appStatus;
        // Posted on the default bus, which the Host reset for this test.
        EventBus.getDefault().post(message);
        host.idle();
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView);
        assertEquals("Your plan ends in 3 days", shown.getText().toString());
    }

    /**
     * Drops the sensor during a capture and checks the warning notification and the lost-data text
     * after reconnecting.
     */
    @Test
    public void aLostSensorWarnsWhileCapturingAndTheSecondsItMissedAreShownWhenItComesBack() throws Exception {
        start("Polar H10 ABCD");
        assertTrue(host.waitFor(this::connected));
        press(R.id.startStopButton);
        // Three frames arrive, the last of them ends 1.68 s into the capture; then the sensor's link drops.
        run(2);
        // Drops the link from the service side, as a lost sensor would.
        host.polar.get().disconnectDevice();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // Waits until notification 1 is on the warning channel, since the warning is raised on the
        // app's own threads.
        assertTrue(host.waitFor(() -> "jArtea_channel_1".equals(shadowOf(notifications).getNotification(1).getChannelId())));
        Notification warning = shadowOf(notifications).getNotification(1);
        assertEquals("Polar H10 ABCD: Sensor not connected", warning.extras.getString(Notification.EXTRA_TITLE));

        // 3 s later the app comes back to the front and reconnects; the streams start again 0.8 s after.
        run(3);
        host.main.pause().resume();
        run(2);
        // From the last frame at 1.68 s to about 5.8 s is 4.12 s, shown as 4.
        assertEquals("Lost sensordata:4sec", text(R.id.statusBarText));
    }

    /**
     * The first argument is what the notification shows as its title.
     */
    @Test
    public void aWarningNotificationShowsTheTextItIsPostedWith() {
        // Only the monitor is needed, so no sensor files or preferences are set.
        host = new Host();
        host.monitor.get().notificationHelper.postWarningNotification("Sensor battery low, please replace it", MonitorService.TITLE, "W");
        Notification warning = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Sensor battery low, please replace it", warning.extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Checks that centring the same bitmap again gives the same matrix rather than building on the
     * previous one.
     */
    @Test
    public void theECGScreensImageViewCentresTheSameBitmapAtTheSamePlaceEachTime() {
        CustomImageView view = new CustomImageView(RuntimeEnvironment.getApplication(), null);
        view.setScaleType(ImageView.ScaleType.MATRIX);
        // A 400 by 400 view holding a 100 by 100 bitmap.
        view.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.setBitmapLeft(bitmap);
        view.setBitmapCentered(bitmap);
        view.setBitmapCentered(bitmap);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        assertEquals(1f, values[Matrix.MSCALE_Y], 0);
        // Unscaled and centred vertically: (400 - 100) / 2 = 150.
        assertEquals(150f, values[Matrix.MTRANS_Y], 0);
    }

    /**
     * Builds the jArtea service, connects its GATT callback by hand and checks the MTU payload and
     * that notified data reaches the monitor's signal.
     */
    @Test
    public void aJArteaSensorsServiceBindsTheMonitorSetsUpTheLinkAndForwardsItsData() throws Exception {
        host = new Host();
        jArteaLeService jartea = Robolectric.buildService(jArteaLeService.class).create().get();
        // Lets the service's bind to the monitor complete.
        host.idle();
        // Before any link there is nothing to enable.
        assertFalse(jartea.enableNotifications());

        // The callback is private, so it is read through reflection.
        java.lang.reflect.Field field = jArteaLeService.class.getDeclaredField("gattCallback");
        field.setAccessible(true);
        BluetoothGattCallback callback = (BluetoothGattCallback) field.get(jartea);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:03"));
        // Registers the callback with the shadow GATT so calls the service makes on it report back
        // to that callback.
        shadowOf(gatt).setGattCallback(callback);
        // Reports a successful connection, which sets up the link and runs the MTU exchange.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The MTU exchange ran: 71 bytes leave a payload of 68.
        assertEquals(68, jartea.mtuPayload);

        // Forced into capture so the incoming data is counted.
        host.monitor.get().appStatus.machineState = AppStatus.MachineState.CAPTURING_DATA;
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(RaytacMDBTGattAttributes.txCharUuid), 0, 0);
        // Four bytes give a sample count of 2.
        data.setValue(new byte[]{1, 0, 2, 0});
        callback.onCharacteristicChanged(gatt, data);
        assertEquals(2, host.monitor.get().signal.sampleCount);
    }
}
