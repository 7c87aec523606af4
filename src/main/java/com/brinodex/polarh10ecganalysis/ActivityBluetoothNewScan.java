/*
 * Scans for Bluetooth LE devices whose advertised names match a fixed set, lists them, and reports
 * the tapped one over EventBus before leaving the screen. The toggle button drives scanning
 * through its listener: checking it calls startScanning and unchecking calls stopScanning, and
 * onResume checks it when Bluetooth can be enabled, which starts the first scan. A scan ends
 * through a delayed stopScanning on the main-thread handler, or on a tap, back or destroy. The
 * state field records the phase, and updateStatusText and updateResultBar turn it, with
 * deviceFound, into the status line and the colored result bar.
 */
package com.brinodex.polarh10ecganalysis;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ActivityBluetoothNewScan extends AppCompatActivity {
    public static final String className = ActivityBluetoothNewScan.class.getName();

    public enum ActivityMachineState {
        ERROR, BLUETOOTH_CHECKING, BLUETOOTH_NOTSUPPORTED, STOP, RUN, SCANNING, SCANNING_END, SCANNING_FAILED, BLUETOOTH_ENABLED, BLUETOOTH_DISABLED
    }

    /**
     * Current phase; each change is followed by updateStatusText, and updateResultBar reads it to
     * choose between the warning and the blank bar.
     */
    ActivityMachineState state = ActivityMachineState.STOP;

    public enum EnumBluetoothType {
        GENERIC, LOW_ENERGY
    }

    EnumBluetoothType bluetoothType = EnumBluetoothType.LOW_ENERGY;
    /**
     * Names used by the scan filter and in onItemClick: the four Artea names must match exactly,
     * while the three H10 names are matched as case-sensitive substrings.
     */
    String iArteaZeroName = "iArtea0";
    String iArteaName = "iArtea";
    String jArteaZeroName = "jArtea0";
    String jArteaName = "jArtea";
    String polarH10Name = "Polar H10";
    String polarH10LowerName = "polar h10";
    String h10Name = "h10";
    String polarH11Name = "Polar H11";
    String colorWhite = "#FFFFFF";
    String colorBlack = "#000000";

    String colorInfoText = "#00529B";
    String colorInfoBackground = "#BDE5F8";
    String colorSuccessText = "#4F8A10";
    String colorSuccessBackground = "#DFF2BF";
    String colorWarningText = "#9F6000";
    String colorWarningBackground = "#FEEFB3";
    String colorErrorText = "#D8000C";
    String colorErrorBackground = "#FFD2D2";

    private boolean scanning;
    private BluetoothPermissionHelper permissionHelper;
    private List<ScanResult> scanResults;
    private BluetoohDeviceAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private Handler handler;
    /**
     * Set when a matching device is added and recomputed from scanResults in stopScanning;
     * updateResultBar shows the success style whenever it is true.
     */
    Boolean deviceFound = false;

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device != null) {
                try {
                    // A result is added only if the name is known, the MAC address is not already
                    // listed, and the name passes the filter. For example "Polar H10 1A2B"
                    // contains "Polar H10" and is added, while "iArtea01" fails because the Artea
                    // names need an exact match.
                    if ((device.getName() != null)
                            && (!isDeviceInScanResults(device))
                            && (device.getName().equals(iArteaZeroName) || device.getName().equals(iArteaName)
                            || device.getName().equals(jArteaZeroName) || device.getName().equals(jArteaName)
                            || device.getName().contains(polarH10Name)
                            || device.getName().contains(polarH10LowerName)
                            || device.getName().contains(h10Name))) {
                        scanResults.add(result);
                        deviceAdapter.notifyDataSetChanged();
                        deviceFound = true;
                        updateResultBar();
                    }
                } catch (SecurityException e) {
                    // Reading the device name throws SecurityException when the Bluetooth
                    // permission is missing; the scan keeps running, but the status reports
                    // Bluetooth as disabled.
                    state = ActivityMachineState.BLUETOOTH_DISABLED;
                    updateStatusText();
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Applies the same filter to each result, notifying the adapter after each add; a
            // repeated address inside one batch is skipped because the earlier add is already in
            // scanResults.
            for (ScanResult result : results) {
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    try {
                        if ((device.getName() != null)
                                && (!isDeviceInScanResults(device))
                                && (device.getName().equals(iArteaZeroName) || device.getName().equals(iArteaName)
                                || device.getName().equals(jArteaZeroName) || device.getName().equals(jArteaName)
                                || device.getName().contains(polarH10Name)
                                || device.getName().contains(polarH10LowerName)
                                || device.getName().contains(h10Name))) {
                            scanResults.add(result);
                            deviceAdapter.notifyDataSetChanged();
                            deviceFound = true;
                            updateResultBar();
                        }
                    } catch (SecurityException e) {
                        state = ActivityMachineState.BLUETOOTH_DISABLED;
                        updateStatusText();
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Unchecks the toggle without its listener, so stopScanning is not called for a scan
            // that failed; matches listed earlier stay on screen.
            resetToggle();
            state = ActivityMachineState.SCANNING_FAILED;
            updateStatusText();
        }
    };

    TextView resultText;
    TextView statusText;
    ToggleButton scanToggle;

    private void sendCloseMessages() {
        // Posts two events tagged with this class name, DISCONNECT_ECG first and then CLOSE_ECG;
        // onCreate sends them before any device is chosen.
        MessageEventToMonitorService disconnectEvent = new MessageEventToMonitorService(className, "com.brinodex.polarh10ecganalysis.DISCONNECT_ECG");
        EventBus.getDefault().post(disconnectEvent);
        MessageEventToMonitorService closeEvent = new MessageEventToMonitorService(className, "com.brinodex.polarh10ecganalysis.CLOSE_ECG");
        EventBus.getDefault().post(closeEvent);
    }

    private boolean enableBluetooth() {
        return permissionHelper.enableBluetooth();
    }

    private boolean checkBluetoothPermissions() {
        return permissionHelper.checkPermissions();
    }

    private void clearToggleListener() {
        scanToggle.setOnCheckedChangeListener(null);
    }

    private void setToggleListener() {
        scanToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startScanning();
                } else {
                    stopScanning();
                }
            }
        });
    }

    private void resetToggle() {
        // The listener is removed while unchecking because stopScanning calls resetToggle itself;
        // with the listener attached, setChecked(false) would call stopScanning again from inside
        // it.
        clearToggleListener();
        scanToggle.setChecked(false);
        setToggleListener();
    }

    private void sendSelectedDevice(String address, String name, String type) {
        MessageEventToMonitorService selectEvent = new MessageEventToMonitorService(className, "com.brinodex.polarh10ecganalysis.SELECT_ECG_DEVICE");
        // The device goes out as address, name and type joined by semicolons, so a Polar H10
        // arrives as its address followed by ";Polar H10 1A2B;100".
        selectEvent.sessionId = address + ";" + name + ";" + type;
        EventBus.getDefault().post(selectEvent);
    }

    private void updateStatusText() {
        // Each check is a separate if, so the last match sets the text: SCANNING_FAILED matches
        // two branches and ends with the SCANNING_FAILED string. BLUETOOTH_NOTSUPPORTED and RUN
        // match none, so the previous text stays.
        if (state == ActivityMachineState.BLUETOOTH_CHECKING) {
            statusText.setText(getString(R.string.TELL_BLUETOOTH_CHECKING));
        }
        if (state == ActivityMachineState.ERROR) {
            statusText.setText(getString(R.string.ERROR_BLUETOOTH_NOTSUPPORTED));
        }
        if (state == ActivityMachineState.BLUETOOTH_ENABLED) {
            statusText.setText(getString(R.string.TELL_BLUETOOTH_ENABLED));
        }
        if (state == ActivityMachineState.BLUETOOTH_DISABLED) {
            statusText.setText(getString(R.string.TELL_BLUETOOTH_DISABLED));
        }
        if (state == ActivityMachineState.SCANNING) {
            statusText.setText(getString(R.string.TELL_BLUETOOTH_SCANNING));
        }
        if (state == ActivityMachineState.SCANNING_END) {
            statusText.setText(getString(R.string.TELL_BLUETOOTH_SCANNING_END));
        }
        if (state == ActivityMachineState.SCANNING_FAILED) {
            statusText.setText(getString(R.string.TELL_BLUETOOTH_SCANNING_ERROR));
        }
        if (state == ActivityMachineState.SCANNING_FAILED) {
            statusText.setText(getString(R.string.TELL_BLUETOOTH_SCANNING_FAILED));
        }
        if (state == ActivityMachineState.STOP) {
            statusText.setText(getString(R.string.TELL_BLUETOOTH_STOP));
        }
    }

    private void updateResultBar() {
        String message = "";
        String status = "";
        // A found device always gives S. Without one, SCANNING_END or SCANNING_FAILED gives W with
        // the no-device message, and any other state gives N with an empty message.
        if (deviceFound) {
            message = getString(R.string.TELL_SCANNED_SUCCESS);
            status = "S";
        } else {
            if ((state == ActivityMachineState.SCANNING_END ) || (state == ActivityMachineState.SCANNING_FAILED)) {
                message = getString(R.string.TELL_NO_BLUETOOTH_SCANNED_DEVICE);
                status = "W";
            } else {
                message = "";
                status = "N";
            }
        }

        resultText.setText(message);
        // N paints both text and background white, which hides the bar; S and W use the success
        // and warning color pairs parsed from the hex fields above.
        if (status.equals("N")) {
            resultText.setBackgroundColor(Color.parseColor(colorWhite));
            resultText.setTextColor(Color.parseColor(colorWhite));
        } else if (status.equals("I")) {
            resultText.setBackgroundColor(Color.parseColor(colorInfoBackground));
            resultText.setTextColor(Color.parseColor(colorInfoText));
        } else if (status.equals("S")) {
            resultText.setBackgroundColor(Color.parseColor(colorSuccessBackground));
            resultText.setTextColor(Color.parseColor(colorSuccessText));
        } else if (status.equals("W")) {
            resultText.setBackgroundColor(Color.parseColor(colorWarningBackground));
            resultText.setTextColor(Color.parseColor(colorWarningText));
        } else if (status.equals("E")) {
            resultText.setBackgroundColor(Color.parseColor(colorErrorBackground));
            resultText.setTextColor(Color.parseColor(colorErrorText));
        } else if (status.equals("E")) {
            resultText.setBackgroundColor(Color.DKGRAY);
            resultText.setTextColor(Color.BLACK);
        }
    }

    private boolean isDeviceInScanResults(BluetoothDevice targetDevice) {
        // Matches on MAC address against everything listed in this scan; scanResults is cleared at
        // the start of each scan.
        for (ScanResult result : scanResults) {
            BluetoothDevice device = result.getDevice();
            if (device.getAddress().equals(targetDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private void setupActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getString(R.string.LABEL_BLUETOOTH_SCAN));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.show();
        }
    }

    private void checkBluetoothState() {
        // A disabled adapter takes priority, so the missing-permission toast only appears while
        // Bluetooth is on.
        if (!permissionHelper.isBluetoothEnabled()) {
            Toast.makeText(this, getString(R.string.ERROR_NEED_TO_ENABLE_BLUETOOTH),
                    Toast.LENGTH_SHORT).show();
        } else if (!permissionHelper.isPermissionGranted()) {
            Toast.makeText(this, getString(R.string.TELL_BLUETOOTH_DISABLED),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void startScanning() {
        // When enableBluetooth fails, the scan is abandoned before the list is cleared, so the
        // previous results stay visible.
        if (!enableBluetooth()) {
            state = ActivityMachineState.BLUETOOTH_DISABLED;
            updateStatusText();
            return;
        }
        deviceFound = false;
        scanResults.clear();
        deviceAdapter.notifyDataSetChanged();
        scanning = true;
        // Each scan stops itself after 30000 ms, which is 30 s, through the main-thread handler. The
        // stop left from an earlier scan is dropped first, so it cannot end this one early.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> stopScanning(), 30000);
        state = ActivityMachineState.SCANNING;
        updateStatusText();
        // The scanner is looked up only while leScanner is null; once obtained, it is kept and
        // reused by every later scan.
        if (leScanner == null) {
            if (bluetoothType == EnumBluetoothType.LOW_ENERGY) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    state = ActivityMachineState.BLUETOOTH_NOTSUPPORTED;
                    updateStatusText();
                    new MyToast(ActivityBluetoothNewScan.this,
                            new Handler(getMainLooper()),
                            "BLE not suppported");
                }

                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                this.bluetoothAdapter = bluetoothManager.getAdapter();
            }
            if (this.bluetoothAdapter == null) {
                // Without an adapter, the dialog's button ends the whole process through
                // System.exit(0).
                new AlertDialog.Builder(this)
                        .setTitle("Error").setMessage(getString(R.string.ERROR_BLUETOOTH_NOTSUPPORTED))
                        .setPositiveButton(getString(R.string.LABEL_CLOSE), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                state = ActivityMachineState.BLUETOOTH_DISABLED;
                updateStatusText();
            } else {
                // getBluetoothLeScanner returns null while Bluetooth is off; leScanner then stays
                // null, the branch below reports SCANNING_FAILED, and the next call tries again.
                leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            }
        }
        if (leScanner != null) {
            state = ActivityMachineState.SCANNING;
            // deviceFound was reset above and the state is SCANNING, so this blanks the result bar
            // (status N) for the new scan.
            updateResultBar();
            updateStatusText();
            try {
                leScanner.startScan(scanCallback);
            } catch (SecurityException e) {
                state = ActivityMachineState.BLUETOOTH_DISABLED;
                updateStatusText();
            }
        } else {
            state = ActivityMachineState.SCANNING_FAILED;
            deviceFound = false;
            updateResultBar();
            updateStatusText();
        }
    }

    private void stopScanning() {
        scanning = false;
        try {
            // leScanner stays null until a scan has found one; then there is no scan to stop.
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
            // resetToggle unchecks the toggle without re-entering this method through the
            // listener.
            resetToggle();
            state = ActivityMachineState.SCANNING_END;
            updateStatusText();
        } catch (SecurityException e) {
            state = ActivityMachineState.BLUETOOTH_DISABLED;
            updateStatusText();
        }
        // The outcome comes from the list itself: with no results after SCANNING_END the bar shows
        // the warning, but after a SecurityException the state is BLUETOOTH_DISABLED, so the bar
        // goes blank instead.
        if (scanResults.isEmpty()) {
            deviceFound = false;
            updateResultBar();
        } else {
            deviceFound = true;
            updateResultBar();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving must proceed even if stopping the scan fails.
        try {
            stopScanning();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bluetooth_new_scan);
        setupActionBar();
        RecyclerView recyclerView = findViewById(R.id.device_list);
        resultText = findViewById(R.id.text_result);
        statusText = findViewById(R.id.text_status);
        scanToggle = findViewById(R.id.toggle_bluetooth_scan);
        sendCloseMessages();
        setToggleListener();
        // The helper must exist before onResume, which calls enableBluetooth through it.
        permissionHelper = new BluetoothPermissionHelper(this);
        checkBluetoothPermissions();

        handler = new Handler(Looper.getMainLooper());

        scanResults = new ArrayList<>();
        // The adapter gets the same scanResults list that the scan callback appends to, so each
        // add shows once notifyDataSetChanged runs; startScanning clears this list rather than
        // replacing it for the same reason.
        deviceAdapter = new BluetoohDeviceAdapter(scanResults, new BluetoohDeviceAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BluetoothDevice device) {
                if (device != null) {
                    if (scanning) {
                        // Stops the scan first, so scanning has ended before the selection is
                        // sent.
                        stopScanning();
                    }
                    try {
                        // Type "2" is given only for the exact names iArtea and jArtea, "100" for
                        // any name containing one of the three H10 markers, overriding the earlier
                        // choice, and "1" otherwise. So "jArtea" gives 2, "iArtea0" gives 1 and
                        // "Polar H10 ABC" gives 100.
                        String deviceType = "1";
                        if (! device.getName().equals(iArteaName) && ! device.getName().equals(jArteaName)) {
                            deviceType = "1";
                        } else {
                            deviceType = "2";
                        }
                        if (device.getName().contains(polarH10Name) || device.getName().contains(polarH10LowerName) || device.getName().contains(h10Name)) {
                            deviceType = "100";
                        }
                        sendSelectedDevice(device.getAddress(), device.getName(), deviceType);
                    } catch (SecurityException e) {
                        new MyToast(ActivityBluetoothNewScan.this,
                                new Handler(getMainLooper()),
                                getString(R.string.ERROR_BLUETOOTH_PROHIBITTED));
                    }
                    // The screen is left after every tap on a non-null device, whether sending
                    // worked or not; onBackPressed calls stopScanning once more, which resets the
                    // toggle and the state again.
                    onBackPressed();
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(deviceAdapter);
        state = ActivityMachineState.STOP;
        updateStatusText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Leaves as the back key does, so the scan is stopped on this path too.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking the toggle fires its listener, which runs startScanning; if the toggle is
        // already checked, no change event fires and no new scan starts.
        if (enableBluetooth()) {
            state = ActivityMachineState.SCANNING;
            updateStatusText();
            scanToggle.setChecked(true);
        } else {
            state = ActivityMachineState.BLUETOOTH_DISABLED;
            updateStatusText();
        }
        checkBluetoothState();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The scan and its pending stop must not outlive the screen.
        handler.removeCallbacksAndMessages(null);
        // Only a running scan is stopped, since stopScanning also updates the toggle and the
        // status views.
        if (scanning) {
            stopScanning();
        }
        super.onDestroy();
    }
}
