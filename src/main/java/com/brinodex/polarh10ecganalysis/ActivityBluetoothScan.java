/*
 * Scans for nearby Bluetooth LE devices whose names match a fixed set, lists them with their
 * signal strength, and posts the one the user picks to a monitor service over EventBus. onCreate
 * checks the adapter and permissions and builds the scanner. onStart then turns the scan toggle
 * on, which calls onScanToggledOn and scanForDevices(true) to start a scan that stops itself after
 * 15 seconds. scanCallback records each new address in scannedDevices on the UI thread, and
 * populateDeviceList rebuilds the visible labels from that map. The shared scanState field drives
 * the text that updateStatusMessage shows, and a list click maps a label back to a device by its
 * address before closing the screen.
 */
package com.brinodex.polarh10ecganalysis;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("deprecation")
public class ActivityBluetoothScan extends AppCompatActivity implements View.OnClickListener {

    public ActivityBluetoothScan() {
    }
    /**
     * Holds one scan result per address. rssi starts at -100 and connectable at true, so on
     * Android versions before O, where isConnectable is not read, every device counts as
     * connectable.
     */
    public class ScannedDevice {
        final String key = "c7ef59916a2011d7cd8c7543ecdd2acb";
        BluetoothDevice device = null;
        int rssi = -100;
        boolean connectable = true;

        ScannedDevice() {
        }
    }
    public enum ScanMode {
        GENERIC,
        LOW_ENERGY
    }
    /**
     * State values shared by the scan, the Bluetooth check and updateStatusMessage, which maps
     * some of them to status text.
     */
    public enum ScanState {
        ERROR,
        BLUETOOTH_CHECKING,
        BLUETOOTH_NOTSUPPORTED,
        STOP,
        RUN,
        SCANNING,
        SCANNING_END,
        SCANNING_FAILED,
        BLUETOOTH_ENABLED,
        BLUETOOTH_DISABLED,
        FOUND,
        NOTFOUND,
        END
    }

    /**
     * Request code passed to requestPermissions when missing permissions are asked for.
     */
    private final int permissionRequestCode = 124;

    /**
     * Devices whose names matched, in the order found; the list click searches it to turn a label
     * back into a device.
     */
    ArrayList<BluetoothDevice> foundDevices;
    ArrayList<String> deviceLabels;
    /**
     * Keyed by device address, so each address is stored once, from its first scan result.
     */
    HashMap<String, ScannedDevice> scannedDevices = new HashMap<>();
    /**
     * Shallow copy of scannedDevices that populateDeviceList iterates instead of the live map.
     */
    HashMap<String, ScannedDevice> scannedDevicesSnapshot = new HashMap<>();
    ArrayAdapter<String> listAdapter;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    BluetoothAdapter bluetoothAdapter;
    private ScanSettings scanSettings;
    private BluetoothLeScanner leScanner = null;
    BluetoothDevice selectedDevice;
    String iArteaZeroName = "iArtea0";
    String iArteaName = "iArtea";
    String jArteaZeroName = "jArtea0";
    String jArteaName = "jArtea";
    String polarH10Name = "Polar H10";
    String polarLowerName = "polar h10";
    String h10Name = "h10";

    Boolean devicesFound = false;
    Boolean bluetoothEnabled = false;
    private Handler handler;

    /**
     * Hex colour strings that showMessage parses with Color.parseColor for each message style.
     */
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
    TextView statusText;
    TextView messageText;
    ListView deviceListView;
    ToggleButton scanToggle;

    private CoordinatorLayout coordinatorLayout;
    LinearLayout contentLayout;

    /**
     * Shared scan state: written by the callbacks, the toggle, the Bluetooth check and the
     * activity result, and read by updateStatusMessage.
     */
    ScanState scanState = ScanState.BLUETOOTH_DISABLED;
    ScanMode scanMode = ScanMode.LOW_ENERGY;

    /**
     * Receiver for classic discovery broadcasts; it keeps foundDevices free of duplicates and
     * marks the scan ended when discovery finishes.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action from incoming intent
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                // all found devices prevent duplicate entries
                if (!foundDevices.contains(device)) {
                    foundDevices.add(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                scanState = ScanState.SCANNING_END;
            }
            Log.v("BluetoothScanActivity","All Bluetooth Devices : " +foundDevices.size());

            // Refreshes only when the LE map holds entries, because the list is always rebuilt
            // from scannedDevices.
            if (!scannedDevices.isEmpty()) {
                refreshDeviceList();
            }
        }
    };

    /**
     * LE scan callback; each result is handed to the UI thread, so scannedDevices, deviceLabels,
     * foundDevices and the views are changed from one thread only.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.v("BluetoothScanActivity", "onBatchScanResults");
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.v("BluetoothScanActivity", "onScanFailed errorCode:" + errorCode);
            // A failed start marks the search failed; updateStatusMessage then clears devicesFound
            // and unchecks the toggle.
            scanState = ScanState.SCANNING_FAILED;
            updateStatusMessage();
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first result for an address is stored, so the RSSI kept is the
                    // first reading and later, stronger readings are ignored.
                    if (!scannedDevices.containsKey(result.getDevice().getAddress())) {
                        ScannedDevice foundDevice = new ScannedDevice();

                        foundDevice.device = result.getDevice();
                        foundDevice.rssi = result.getRssi();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            foundDevice.connectable = result.isConnectable();
                        }

                        scannedDevices.put(result.getDevice().getAddress(), foundDevice);

                        if (foundDevice.device != null) {

                            try {
                                // Equality is required for the four Artea name fields, while the
                                // three h10 name fields only need to appear in the name. For
                                // example, a name with extra text after polarH10Name still
                                // matches, but iArteaName with a suffix added does not.
                                if (foundDevice.device.getName() != null && (foundDevice.device.getName().equals(iArteaZeroName) || foundDevice.device.getName().equals(iArteaName) || foundDevice.device.getName().equals(jArteaZeroName) || foundDevice.device.getName().equals(jArteaName) || foundDevice.device.getName().contains(polarH10Name) || foundDevice.device.getName().contains(polarLowerName) || foundDevice.device.getName().contains(h10Name))) {
                                    String deviceName = foundDevice.device.getName();
                                    String bondStatus = getString(R.string.paired);

                                    if (foundDevice.device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                        bondStatus = getString(R.string.notpaired);

                                    }
                                    String signalString = "";

                                    // Three bands: -85 gives Weak, -60 gives Good (above -80 and
                                    // at most -50), and -45 gives Excellent.
                                    if (foundDevice.rssi <= -80) {
                                        signalString = "Weak signal";
                                    } else if (foundDevice.rssi > -80 && foundDevice.rssi <= -50) {
                                        signalString = "Good signal";
                                    } else if (foundDevice.rssi > -50) {
                                        signalString = "Excellent signal";
                                    }

                                    String rssiString = "\nRSSI:" + foundDevice.rssi + "dB    " + signalString + "\n" + foundDevice.device.getAddress();
                                    String deviceLabel = deviceName + rssiString;
                                    deviceLabels.add(deviceLabel);
                                    // foundDevices gets the device only when its name matches, so
                                    // the list click can only resolve matching devices.
                                    foundDevices.add(foundDevice.device);
                                    devicesFound = true;
                                }
                            } catch (SecurityException e) {
                                new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Check Bluetooth or nearby permissions.");
                            }
                        }
                    }
                    // Rebuilding the list runs for every callback, including repeat results for an
                    // address already stored.
                    if (!scannedDevices.isEmpty()) {
                        refreshDeviceList();
                    }
                }
            });
            super.onScanResult(callbackType, result);
        }
    };

    /**
     * Checks that Bluetooth is present and switched on, and returns the result; it also asks for
     * missing permissions every time it runs. When the adapter is off, it starts the system enable
     * request with request code 0, returns false, and leaves the outcome to onActivityResult.
     */
    private boolean checkBluetoothEnabled() {
        bluetoothEnabled = false;
        if (scanMode == ScanMode.LOW_ENERGY) {

            // Use this check to determine whether BLE is supported on the device.  Then you can
            // selectively disable BLE-related features.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                scanState = ScanState.BLUETOOTH_NOTSUPPORTED;
                new MyToast(getApplicationContext(), new Handler(getMainLooper()), "BLE not suppported");
            }
            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is taken from BluetoothManager only in LOW_ENERGY mode; in GENERIC mode
            // the field keeps its earlier value.
            bluetoothAdapter = bluetoothManager.getAdapter();

        }
        // Check if bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            new AlertDialog.Builder(this)
                    .setTitle("Not compatible")
                    .setMessage("Your device does not support Bluetooth")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Exits the whole process, because this screen cannot work without an
                            // adapter.
                            System.exit(0);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            scanState = ScanState.BLUETOOTH_NOTSUPPORTED;
        }
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                scanState = ScanState.BLUETOOTH_CHECKING;
                // Make sure bluetooth has been enabled
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                try {
                    startActivityForResult(enableBtIntent, 0);
                } catch (SecurityException e) {
                    new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Check Bluetooth or nearby permissions");
                }
            }
        }
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothEnabled = true;
            }
        }

        this.requestBluetoothPermissions();


        return bluetoothEnabled;
    }

    /**
     * Builds a list of the permissions this API level needs that are not yet granted, and requests
     * them in a single call. Below API 30 it adds the storage permissions. From API 31 it adds
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and below that the location permissions. From API 29
     * it adds background location.
     */
    private void requestBluetoothPermissions() {

        List<String> permissionsFailed = new ArrayList<>();
        List<String> permissionsList = new ArrayList<>();

        // Creating a list of needed permissions
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        int currentAPIVersion = Build.VERSION.SDK_INT;

        if (currentAPIVersion < 30) {
            if(!addMissingPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionsFailed.add("WRITE_EXTERNAL_STORAGE");
            }
            if(!addMissingPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionsFailed.add("READ_EXTERNAL_STORAGE");
            }
        }
        if(!addMissingPermission(permissionsList, Manifest.permission.BLUETOOTH)) {
            permissionsFailed.add("BLUETOOTH");
        }
        if(!addMissingPermission(permissionsList, Manifest.permission.BLUETOOTH_ADMIN)) {
            permissionsFailed.add("BLUETOOTH_ADMIN");
        }
        if (currentAPIVersion>=31) {
            if(!addMissingPermission(permissionsList, Manifest.permission.BLUETOOTH_SCAN)) {
                permissionsFailed.add("BLUETOOTH_SCAN");
            }
            if(!addMissingPermission(permissionsList, Manifest.permission.BLUETOOTH_CONNECT)) {
                permissionsFailed.add("BLUETOOTH_CONNECT");
            }
        } else {
            if(!addMissingPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionsFailed.add("ACCESS_FINE_LOCATION");
            }
            if(!addMissingPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionsFailed.add("ACCESS_COARSE_LOCATION");
            }
        }

        if (currentAPIVersion>=29) {
            if(!addMissingPermission(permissionsList, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                permissionsFailed.add("ACCESS_BACKGROUND_LOCATION");
            }
        }
        // Asking for all needed permissions
        if (permissionsList.size() > 0) {
            String[] stringArray = permissionsList.toArray(new String[permissionsList.size()]);
            requestPermissions(stringArray, permissionRequestCode);
        }

    }
    private void resetViews() {
        statusText.setText("");
        messageText.setText("");
        messageText.setVisibility(View.INVISIBLE);
        devicesFound = false;
    }

    /**
     * Empties the three result collections, creating any that are null, and detaches the adapter.
     * The next populateDeviceList then creates a fresh ArrayAdapter instead of notifying a stale
     * one.
     */
    private void resetDeviceList() {
        if (foundDevices==null) {
            foundDevices = new ArrayList<>();
        } else {
            foundDevices.clear();
        }

        if (scannedDevices == null) {
            scannedDevices = new HashMap<>();
        } else {
            scannedDevices.clear();
        }

        if (deviceLabels==null) {
            deviceLabels = new ArrayList<>();
        } else {
            deviceLabels.clear();
        }
        listAdapter = null;
        deviceListView.setAdapter(listAdapter);

    }

    private void stopDiscovery() {
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Check Bluetooth");
        }
        // State becomes STOP even if cancelDiscovery threw.
        scanState = ScanState.STOP;
    }

    private void unregisterDiscoveryReceiver() {
        if (discoveryReceiver != null)
            unregisterReceiver(discoveryReceiver);
    }

    /**
     * Sets up the LE scanner only when the adapter exists and is on; otherwise leScanner stays
     * null, and scanForDevices reports BLUETOOTH_NOTSUPPORTED.
     */
    private void initScanner() {
        if (scanMode == ScanMode.LOW_ENERGY) {
            if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
                // Asks the monitor service to disconnect and close its current device before a new
                // scanner is taken.
                requestDisconnectAndClose();
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            }
        }
    }
    /**
     * Starts or stops the LE scan. Starting clears old results, arms a 15000 ms stop, resets the
     * views, sets SCANNING, and only then calls startScan. Stopping sets SCANNING_END before
     * stopScan. A null scanner only sets BLUETOOTH_NOTSUPPORTED.
     */
    private void scanForDevices(final boolean enable) {
        try {
            if (leScanner != null) {
                if (enable) {

                    resetDeviceList();
                    // Stops scanning after a pre-defined scan period. The stop left from an earlier
                    // scan is dropped first, so it cannot end this one early.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // When the timer fires, the state becomes SCANNING_END before the
                            // status update. The update unchecks the toggle, and because the state
                            // is no longer SCANNING, the toggle listener does not call
                            // stopScanning a second time.
                            scanState = ScanState.SCANNING_END;
                            try {
                                leScanner.stopScan(scanCallback);
                            } catch (SecurityException e) {
                                new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Check Bluetooth or nearby permissions.");
                            }
                            updateStatusMessage();
                        }
                    }, 15000);
                    // resetViews clears devicesFound, so the message from the previous scan is not
                    // shown during the new one.
                    resetViews();
                    scanState = ScanState.SCANNING;
                    updateStatusMessage();
                    leScanner.startScan(scanCallback);
                } else {
                    scanState = ScanState.SCANNING_END;
                    updateStatusMessage();
                    leScanner.stopScan(scanCallback);
                }
            } else {
                scanState = ScanState.BLUETOOTH_NOTSUPPORTED;
                updateStatusMessage();
            }
        } catch (SecurityException e) {
            new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Check Bluetooth or nearby permissions.");
            e.printStackTrace();
        }
    }

    /** Adds the permission to the list if it is not granted; returns true if granted, else whether a rationale should be shown */
    private boolean addMissingPermission(List<String> permissionsList, String permission) {
        boolean permissionOk=false;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // For a permission that is not granted, the result is whatever
            // shouldShowRequestPermissionRationale returns, not false. A permission the user has
            // not yet been asked about usually gives false here.
            permissionOk=shouldShowRequestPermissionRationale(permission);
        } else {
            permissionOk = true;
        }
        return permissionOk;
    }

    /**
     * Posts two EventBus messages in order, disconnect and then close, each carrying this
     * activity's tag as sender.
     */
    private void requestDisconnectAndClose() {
        Log.v("BluetoothScanActivity","BluetoothDisconnectDevice and Close");
        MessageEventToMonitorService eventDisconnect = new MessageEventToMonitorService("BluetoothScanActivity", "com.brinodex.polarh10ecganalysis.DISCONNECT_ECG");
        EventBus.getDefault().post(eventDisconnect);

        MessageEventToMonitorService eventClose = new MessageEventToMonitorService("BluetoothScanActivity", "com.brinodex.polarh10ecganalysis.CLOSE_ECG");
        EventBus.getDefault().post(eventClose);
    }
    /**
     * Shows the chosen name, then posts a selection event whose sessionId packs three fields
     * separated by semicolons, for example "<address>;<name>;100".
     */
    private void broadcastDeviceSelection(String address, String deviceName, String priority) {
        String statusStr = "Device Selected: "+deviceName;
        onSelectionStatus(statusStr);
        statusText.setText(statusStr);
        Log.v("BluetoothScanActivity","Selecting Device");
        MessageEventToMonitorService eventSelect = new MessageEventToMonitorService("BluetoothScanActivity", "com.brinodex.polarh10ecganalysis.SELECT_ECG_DEVICE");
        eventSelect.sessionId = address+";"+deviceName+";"+priority;
        EventBus.getDefault().post(eventSelect);

    }
    // Custom status messages handler
    private void updateStatusMessage() {
        if (scanState == ScanState.BLUETOOTH_CHECKING) {
            statusText.setText("Checking Bluetooth enabled.");
        }
        if (scanState == ScanState.ERROR) {
            statusText.setText("Bluetooth NOT supported.");
        }
        if (scanState == ScanState.BLUETOOTH_ENABLED) {
            statusText.setText("Bluetooth is enabled.");
        }
        if (scanState == ScanState.BLUETOOTH_DISABLED) {
            statusText.setText("Bluetooth is disabled.");
        }
        if (scanState == ScanState.SCANNING) {
            statusText.setText("Searching device...\n(can take up to 1 minute)");
        }
        if (scanState == ScanState.SCANNING_END) {
            statusText.setText("Search finished.");
            // Unchecking the toggle here fires its listener with isChecked false.
            scanToggle.setChecked(false);
        }
        if (scanState == ScanState.SCANNING_FAILED) {
            statusText.setText("Search failed.");
            devicesFound = false;
            scanToggle.setChecked(false);
        }
        if (scanState == ScanState.STOP) {
            statusText.setText("Click button to search.");
            devicesFound = false;
        }
        if (scanState == ScanState.END) {
            statusText.setText("");
            // Style "N" gives white text on black, used here with an empty message.
            showMessage("","N");
        }
        if (scanState == ScanState.SCANNING_END && !devicesFound) {
            showMessage(" Devices not found. \n Click button to search again.","W");
            messageText.setVisibility(View.VISIBLE);
        }
        if (devicesFound) {
            showMessage(" Devices found. \n Click on list item to select: ","S");
            messageText.setVisibility(View.VISIBLE);
        }
    }
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Select device");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.show();

        }
    }

    /**
     * Checking an already checked toggle fires no change event, so a scan starts here only when
     * the toggle was off.
     */
    public void setScanToggleOn() {
        if (scanToggle != null) {
            scanToggle.setChecked(true);
        }
    }

    /**
     * Starts a scan only if checkBluetoothEnabled reports the adapter on. Otherwise it unchecks
     * the toggle so the user can try again after enabling Bluetooth.
     */
    public void onScanToggledOn() {

        checkBluetoothEnabled();
        if (bluetoothEnabled) {
            scanForDevices(true);

            updateStatusMessage();
        } else  {
            statusText.setText("Bluetooth is disabled.\n Enabled it first");
            scanToggle.setChecked(false);
        }
    }

    /**
     * Empty hook that broadcastDeviceSelection calls with the status text; a subclass can override
     * it.
     */
    public void onSelectionStatus(String status) {}

    public void stopScanning() {
        scanForDevices(false);

        updateStatusMessage();
    }

    public void setupToggleListener() {
        scanToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onScanToggledOn();
                } else {
                    // Stops only an active scan. This keeps the unchecking done by
                    // updateStatusMessage after the scan ends or fails from stopping the scanner
                    // again.
                    if (scanState == ScanState.SCANNING)
                        stopScanning();
                }
            }
        });
    }

    public void refreshDeviceList() {
        populateDeviceList();
    }

    /**
     * Rebuilds deviceLabels from a snapshot of scannedDevices, adding at most 20 devices whose
     * names match, then attaches or refreshes the list adapter and updates the status text.
     * HashMap order is unspecified, so the list order is not the order in which devices were
     * found.
     */
    public void populateDeviceList() {

        try {
            if (deviceLabels == null)
                deviceLabels = new ArrayList<String>();
            else
                deviceLabels.clear();

            int maxDevices = 20;
            int counter = 0;
            scannedDevicesSnapshot = (HashMap<String, ScannedDevice>) scannedDevices.clone();

            for (Map.Entry<String, ScannedDevice> entry : scannedDevicesSnapshot.entrySet()) {
                String bondStatus = getString(R.string.paired);
                try {
                    if (entry.getValue().device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        bondStatus = getString(R.string.notpaired);
                    }
                    if (entry.getValue().device != null && entry.getValue().device.getName() != null && (entry.getValue().device.getName().equals(iArteaZeroName) || entry.getValue().device.getName().equals(iArteaName) || entry.getValue().device.getName().equals(jArteaZeroName) || entry.getValue().device.getName().equals(jArteaName) || entry.getValue().device.getName().contains(polarH10Name) || entry.getValue().device.getName().contains(polarLowerName) || entry.getValue().device.getName().contains(h10Name))) {
                        String signalString = "";
                        // Four bands: -45 gives Excellent, -60 gives Good, -67 gives Fair (above
                        // -70 and at most -65), and -70 or lower gives Weak.
                        if (entry.getValue().rssi > -50)
                            signalString = "Excellent signal";
                        if (entry.getValue().rssi > -65 && entry .getValue().rssi <= -50)
                            signalString = "Good signal";
                        if (entry.getValue().rssi > -70 && entry.getValue().rssi <= -65)
                            signalString = "Fair signal";
                        if (entry.getValue().rssi <= -70)
                            signalString = "Weak signal";


                        if (entry.getValue().connectable) {
                            // The address goes at the end of the label, and the list click finds
                            // the device by that text. A device that is not connectable gets a
                            // label without the address, so clicking it selects nothing.
                            deviceLabels.add(entry.getValue().device.getName() + "\nRSSI:" + entry.getValue().rssi + "dB   " + signalString + "\n" + entry.getValue().device.getAddress());
                        } else {
                            deviceLabels.add(entry.getValue().device.getName() + "\nDevice is already connected, maybe by another App. Please disconnect first.");
                        }

                        counter++;
                    }
                } catch (SecurityException e) {

                    new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Check Bluetooth permissions");
                }
                // The count includes only matching devices, so entries that do not match do not
                // use up the 20 slots.
                if (counter >= maxDevices) {
                    break;
                }
            }

            // After resetDeviceList or a click sets listAdapter to null, a new adapter is built
            // over the same deviceLabels list; otherwise the existing adapter is notified of the
            // in-place changes.
            if (listAdapter == null) {
                listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, deviceLabels);
                deviceListView.setAdapter(listAdapter);
            } else {
                listAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        updateStatusMessage();
    }



    /**
     * Sets the message text and colours it by a one-letter style code: N, I, S, W or E. Any other
     * code changes the text but leaves the colours as they were.
     */
    private void showMessage(String message, String messageStyle) {

        messageText.setText(message);
        if (messageStyle.equals("N")) {
            messageText.setBackgroundColor(Color.parseColor(colorBlack));
            messageText.setTextColor(Color.parseColor(colorWhite));
        } else if (messageStyle.equals("I")) {
            messageText.setBackgroundColor(Color.parseColor(colorInfoBackground));
            messageText.setTextColor(Color.parseColor(colorInfoText));
        } else if (messageStyle.equals("S")) {
            messageText.setBackgroundColor(Color.parseColor(colorSuccessBackground));
            messageText.setTextColor(Color.parseColor(colorSuccessText));
        } else if (messageStyle.equals("W")) {
            messageText.setBackgroundColor(Color.parseColor(colorWarningBackground));
            messageText.setTextColor(Color.parseColor(colorWarningText));
        } else if (messageStyle.equals("E")) {
            messageText.setBackgroundColor(Color.parseColor(colorErrorBackground));
            messageText.setTextColor(Color.parseColor(colorErrorText));
        } else if (messageStyle.equals("E")) {
            messageText.setBackgroundColor(Color.DKGRAY);
            messageText.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0 matches the enable request started in checkBluetoothEnabled.
        if (requestCode == 0) { //REQUEST_ENABLE_BT

            if (resultCode == RESULT_OK) {
                new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Bluetooth enabled");
                scanState = ScanState.STOP;
                bluetoothEnabled = true;
                // leScanner stays null while Bluetooth is off, so it is built here once the user
                // has switched the adapter on.
                initScanner();
                resetDeviceList();
                updateStatusMessage();

            } else {
                scanState = ScanState.BLUETOOTH_DISABLED;
                bluetoothEnabled = false;
                updateStatusMessage();
                statusText.setText(R.string.ble_enable_msg_fail);

            }
        }
        // Request code 1 shows a confirmation only when the GPS provider is on after returning.
        if (requestCode == 1) {

            LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

            if(locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Location enabled");

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        try {
            // Stops any scan and sets END, which blanks the status and the message before the
            // activity closes.
            stopScanning();
            scanState = ScanState.END;
            updateStatusMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_scan);
        setupActionBar();

        statusText = findViewById(R.id.TextViewBluetoothstate);
        messageText = findViewById(R.id.devicesfound_txt);
        messageText.setVisibility(View.INVISIBLE);
        deviceListView = findViewById(R.id.devicesfound_list);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        contentLayout = findViewById(R.id.l1);
        scanToggle = findViewById(R.id.tbtnScanDevices);

        setupToggleListener();

        // The handler must exist before the first scan, which posts the delayed stop to it.
        handler = new Handler();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // STOP is set before the Bluetooth check, so that check can replace it with
        // BLUETOOTH_CHECKING or BLUETOOTH_NOTSUPPORTED.
        scanState = ScanState.STOP;
        checkBluetoothEnabled();
        if (bluetoothEnabled) {
            initScanner();
        }
        // resetDeviceList needs deviceListView, so it runs only after the views are looked up.
        resetDeviceList();
        updateStatusMessage();

        Log.v("BluetoothScanActivity","onCreate");

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                // The position indexes deviceLabels, which is the list the adapter shows.
                String clickedLabel = deviceLabels.get(position);
                int deviceFound = 0;
                selectedDevice = null;

                // Takes the first found device whose address appears in the clicked label.
                for (int i = 0; i < foundDevices.size() && deviceFound == 0; i++) {
                    // The label contains the device address
                    if (clickedLabel.contains(foundDevices.get(i).getAddress())) {
                        selectedDevice = foundDevices.get(i);
                        deviceFound=1;
                    }
                }

                // Clearing the adapter reference makes the next list rebuild create a new adapter.
                listAdapter = null;
                if (deviceFound == 1) {
                    if (selectedDevice != null) {
                        stopScanning();
                        try {
                            // Priority depends on the name: "2" for an exact iArteaName or
                            // jArteaName, "100" when any h10 name field appears in it, and "1"
                            // otherwise, so iArteaZeroName gets "1". The h10 check runs last, so
                            // it wins if both apply.
                            String devicePriority = "1";
                            if (selectedDevice.getName().equals(iArteaName) || selectedDevice.getName().equals(jArteaName)) {
                                devicePriority = "2";
                            }
                            if (selectedDevice.getName().contains(polarH10Name) || selectedDevice.getName().contains(polarLowerName) || selectedDevice.getName().contains(h10Name)) {
                                devicePriority = "100";
                            }
                            broadcastDeviceSelection(selectedDevice.getAddress(), selectedDevice.getName(), devicePriority);
                        } catch (SecurityException e) {
                            new MyToast(getApplicationContext(), new Handler(getMainLooper()), "Check Bluetooth or nearby permissions.");
                        }
                        // Closing through onBackPressed also stops the scan and sets the END
                        // state.
                        onBackPressed();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        Log.v("BluetoothScanActivity","Destroy");
        // In GENERIC mode the discovery receiver is unregistered and discovery cancelled; in
        // LOW_ENERGY mode the LE scan is stopped.
        if (scanMode == ScanMode.GENERIC) {
            unregisterDiscoveryReceiver();
            stopDiscovery();
        }
        if (scanMode == ScanMode.LOW_ENERGY) {
            stopScanning();
        }
        super.onDestroy();
        if (handler != null)    {
            // Removes the pending 15-second stop so it cannot run after the activity is gone.
            handler.removeCallbacksAndMessages(null);

        }
        handler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Calls the base onBackPressed directly, skipping this class's override, so stopping
            // the scan is left to onDestroy.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen with the toggle off starts a new scan.
        setScanToggleOn();
    }
}
