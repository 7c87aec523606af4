/*
 * Hosts the app's main screen: a navigation drawer whose items swap fragments in the flContent
 * frame, open other activities or post requests to MonitorService. The activity starts and binds
 * MonitorService, and talks to it mostly through EventBus: MessageEventToMonitorService goes out,
 * while MessageEventFromMonitorService and MessageEventToMainActivity come back on the main
 * thread. onCreate reads preferences, picks the first fragment, asks for Bluetooth and app
 * permissions and may start a Play in-app update check. onStart binds the service, onResume
 * registers on the bus and posts CONNECT_ECG, and onPause and onStop unregister. The appStatus
 * copy received from the service blocks several drawer actions while data is being captured.
 */
package com.brinodex.polarh10ecganalysis;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brinodex.filechooser.ChooserDialog;
import com.brinodex.utils.FileUtils;
import com.brinodex.utils.MyLogApp;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.common.IntentSenderForResultStarter;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives drawer selections through onNavigationItemSelected and acts as the interaction listener
 * for FragmentECG and FragmentLocalHistoric.
 */
public class ActivityMain extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener, FragmentECG.OnFragmentInteractionListener, FragmentLocalHistoric.OnFragmentInteractionListener {

    /**
     * Used both as the logger tag and as the sender name in every MessageEventToMonitorService
     * this activity posts.
     */
    public static final String CLASS_NAME = ActivityMain.class.getName();

    private MyLogApp logger;

    /**
     * Assigned only by monitorConnection, so it is null until the service connects and again after
     * a disconnect; callers check isServiceBound before using it.
     */
    MonitorService monitorService = null;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    /**
     * Set to true in onServiceConnected and false in onServiceDisconnected; onStop, onPause,
     * onResume, onDestroy and the exit dialog test it before touching monitorService.
     */
    boolean isServiceBound = false;
    Intent serviceIntent = null;
    public String lastMessage = "";
    /**
     * Holds the executor from the latest createDirectoryInBackground call so that onDestroy can
     * stop it through shutdownExecutor.
     */
    ExecutorService executor;

    private BluetoothPermissionHelper bluetoothPermissionHelper;
    private boolean permissionDialogShown = false;

    boolean isActive = true;
    /**
     * Read from pref_first_execution in onCreate; while true, the help fragment opens first and a
     * battery-optimization exemption is requested.
     */
    boolean isFirstExecution = true;

    /**
     * Raw preference text; onResume parses it into historicShowModeVersion, and the value 2 lets
     * the historic drawer item open the calendar fragment.
     */
    String historicShowMode = "1";
    Integer historicShowModeVersion = 1;

    private int retryCount = 0;
    Fragment currentFragment = null;

    /**
     * Request code for the batch sent by requestAppPermissions, and matched by the first case in
     * onRequestPermissionsResult.
     */
    private  final int  PERMISSION_REQUEST_CODE = 124;
    /**
     * onRequestPermissionsResult treats this code by looking only at the first grant result.
     */
    private  final int  REQUEST_CODE_ALT        = 224;

    boolean keepScreenOn = false;
    /**
     * Replaced by each service status event that carries a non-null connectionState; its
     * machineState blocks drawer actions during capture, and its deviceMachineState changes the
     * exit message.
     */
    AppStatus appStatus = new AppStatus();

    MessageEventToMonitorService monitorMessage;

    /**
     * capturingFlag is refreshed from pref_app_flag_capturing_ecg by getCapturingFlag, and the
     * update check runs only when it equals defaultFlag (0).
     */
    int capturingFlag = 0,
        defaultFlag = 0,
        initialFlag = 1
        ;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; intentSenderStarter launches Play update flows through it.
     */
    private final ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    ActivityMain::onIntentSenderResult
            );

    /**
     * Created in onCreate only when the stored capturing flag equals the default; otherwise it
     * stays null and checkForAppUpdate does nothing.
     */
    private AppUpdateManager appUpdateManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = new MyLogApp(getApplicationContext(), CLASS_NAME);
        setTitle("ECG Analysis for Polar H10");

        setContentView(R.layout.activity_main_navigation_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The editor made here is reused later by commitPreferences and by the fallback in
        // onResume.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();

        // A preference stored with a different type makes getBoolean throw; the catch then leaves
        // keepScreenOn false and the window flag unchanged.
        try {
            keepScreenOn = preferences.getBoolean("pref_ecg_app_keepscreenon", false);
            setKeepScreenOn(keepScreenOn);
        } catch (Exception e) { e.printStackTrace(); }

        // The first-run flag is turned off right away and written with apply, so the next launch
        // reads false and opens FragmentECG.
        isFirstExecution = preferences.getBoolean("pref_first_execution", true);
        if(isFirstExecution) {
            preferencesEditor.putBoolean("pref_first_execution", false);
            commitPreferences();
        }
        // For example, a fresh install shows FragmentHelp once, and every later launch starts on
        // FragmentECG.
        Class fragmentClass = isFirstExecution? FragmentHelp.class : FragmentECG.class;
        try {
            // Reflection needs a public no-argument constructor on the chosen fragment class; a
            // failure here is only printed.
            currentFragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {e.printStackTrace();  }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.flContent, currentFragment);
        ft.commit();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the DrawerLayout, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps each menu icon's own colours rather than tinting them all alike.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        logger.log(" Main Activity PID:"+android.os.Process.myPid()+"; ThreadID: "+new Long(Thread.currentThread().getId()).toString() );

         SimpleEula eula = new SimpleEula(this);
         eula.showEula(false);

        // The helper must exist before checkBluetoothPermissions, before enableBluetooth in
        // onResume, and before request code 302 in onRequestPermissionsResult, all of which use
        // it.
        bluetoothPermissionHelper = new BluetoothPermissionHelper(this);
        // Bluetooth permissions are checked first and the app permission batch is requested next,
        // so each may bring up its own system dialog.
        checkBluetoothPermissions();
        requestAppPermissions();
        if(isFirstExecution) {
            requestBatteryOptimizationExemption();
        }

        // When the stored capture flag is nonzero, for example 1, no update manager is created and
        // no update check runs.
        if(getCapturingFlag()==defaultFlag) {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            checkForAppUpdate();
        }

        if(logger!=null) {
            logger.log("***** onCreate MainActivity");
        }
    }

    /**
     * Adapts Play Core's starter interface to the Activity Result API: the fill-in intent and
     * flags are copied into an IntentSenderRequest, and the request code argument is dropped
     * because the launcher has its own callback.
     */
    private final IntentSenderForResultStarter intentSenderStarter = new IntentSenderForResultStarter() {
        @Override
        public void startIntentSenderForResult(IntentSender intentSender, int requestCode,
                      @Nullable Intent fillIntent, int flagsMask, int flagsValues,
                      int extraFlags, @Nullable Bundle options) {
            IntentSenderRequest request = new IntentSenderRequest.Builder(intentSender)
                    .setFillInIntent(fillIntent)
                    .setFlags(flagsValues, flagsMask)
                    .build();
            intentSenderLauncher.launch(request);
        }
    };

    private static void onIntentSenderResult(@NonNull ActivityResult result) {
        if (result.getData() == null) {
            return;
        }

        result.getResultCode();
    }

    /**
     * Request for Application permissions
     */
    private void requestAppPermissions(){
        List<String> permissionList = new ArrayList() ;
        List<String> needPermissionList = new ArrayList<String>();
        int  targetSdkVersion  = getApplicationInfo().targetSdkVersion;

        // External storage read and write are asked for only below API 30 (R).
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
            if (!requestPermissionIfMissing(needPermissionList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionList.add("WRITE_EXTERNAL_STORAGE");
            }
            if (!requestPermissionIfMissing(needPermissionList, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                   permissionList.add("READ_EXTERNAL_STORAGE");
            }
        }

        // FOREGROUND_SERVICE is asked for from API 28 (P); the foreground service type permissions
        // and high sampling rate sensors follow from API 33 (TIRAMISU).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(!requestPermissionIfMissing( needPermissionList, Manifest.permission.FOREGROUND_SERVICE))
              permissionList.add("FOREGROUND_SERVICE");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(!requestPermissionIfMissing( needPermissionList, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC))
                permissionList.add("FOREGROUND_SERVICE_DATA_SYNC");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!requestPermissionIfMissing( needPermissionList, Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE))
                permissionList.add("FOREGROUND_SERVICE_CONNECTED_DEVICE");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(!requestPermissionIfMissing( needPermissionList, Manifest.permission.FOREGROUND_SERVICE_HEALTH))
               permissionList.add("FOREGROUND_SERVICE_HEALTH");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(!requestPermissionIfMissing( needPermissionList, "android.permission.HIGH_SAMPLING_RATE_SENSORS"))
               permissionList.add("HIGH_SAMPLING_RATE_SENSORS");
        }
        if(!requestPermissionIfMissing( needPermissionList, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            permissionList.add("REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (!requestPermissionIfMissing(needPermissionList, Manifest.permission.POST_NOTIFICATIONS)) {
                permissionList.add("POST_NOTIFICATIONS");
            }
        }
        // Nothing is requested when every permission is already granted; otherwise the array keeps
        // the order in which the permissions were added, and the results come back under code 124.
        if (needPermissionList.size() > 0) {
            String[] permissions = new String[needPermissionList.size()];
            requestPermissions( needPermissionList.toArray(permissions), PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * When the launched activity returns on API 30 or later and all-files access is still not
     * granted, an error toast is shown; below API 30 the result is ignored.
     */
    private ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    new MyToast(getApplicationContext(), new Handler(getMainLooper()), getString(R.string.error_need_permission));
                }
            }
        }
    });

    /**
     * Returns true when the permission is already granted and adds nothing. When it is missing,
     * the permission is added to the list and the result is shouldShowRequestPermissionRationale:
     * true after an earlier plain denial, false on the first request or after a permanent denial.
     */
    private boolean requestPermissionIfMissing(
             List<String> permissionList, String permission) {
        if (checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission);
            return shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }
    /**
     * Delegates to the helper; onResume ignores the returned value.
     */
    private boolean enableBluetooth() {
        return bluetoothPermissionHelper.enableBluetooth();
    }

    private boolean checkBluetoothPermissions(){
        return bluetoothPermissionHelper.checkPermissions();
    }

    /**
     * Create Directory in the External Storage,
     */

    public void createDirectoryInBackground() {
        // Each call makes a new single-thread executor. shutdown lets the queued directory task
        // finish but refuses any further tasks.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createAppDirectory();
            }
        });
        if(executor!=null) {
            executor.shutdown();
        }
    }

    /**
     * Runs on the executor thread; the error toast gets a Handler on the main looper so that it is
     * shown from the UI thread. createDirectory returns null on failure.
     */
    public void createAppDirectory(){
        FileUtils fileUtils = null;
        fileUtils = new FileUtils(getApplicationContext());
        String file = fileUtils.createDirectory(true, "/PolarH10ECGAnalysis");
        if(file == null){
            new MyToast(getApplicationContext(), new Handler(getMainLooper()),"Error creating directory PolarH10ECGAnalysis");
        }
    }

    /**
     * Process the result of the Permission requests
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Both flags start true, so a result without the storage permissions, such as on API 30
        // and later where they are not requested, counts as granted.
        boolean write_permission_granded = true,
                read_permission_granded = true;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // permissions and grantResults are parallel arrays; empty arrays, which the system
                // delivers when the request is interrupted, leave both flags true and the
                // directory is then created.
                for(int i=0; i<grantResults.length; i++) {
                    if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        if(grantResults[i] !=  PackageManager.PERMISSION_GRANTED)
                            write_permission_granded = false;
                    }
                    if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        if(grantResults[i] !=  PackageManager.PERMISSION_GRANTED)
                            read_permission_granded = false;
                    }
                }

                // For example, if write is granted but read is denied, the storage error toast is
                // shown and no directory is created.
                if(!write_permission_granded || !read_permission_granded){

                    new MyToast(getApplicationContext(),
                            new Handler(getMainLooper()),
                            getString(R.string.error_need_storagerw_permission)
                    );
                }else {
                    createDirectoryInBackground();
                }

                break;
            // Results under code 302 go to the Bluetooth helper first, and checkBluetoothState
            // then reports whatever is still missing.
            case 302:
                     bluetoothPermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
                     checkBluetoothState();
                break;
            case REQUEST_CODE_ALT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                } else {
                    // Permission denied
                    new MyToast(getApplicationContext(), new Handler(getMainLooper()),
                            getString(R.string.error_need_permission));
                }
                break;

            // Shows the error only on API 33 and later when the first result is a denial; empty
            // results are ignored.
            case 456:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        // Permission denied
                        new MyToast(getApplicationContext(), new Handler(getMainLooper()),
                                getString(R.string.error_need_permission));
                    }
                }
                break;
        }
    }

    /**
     * Bluetooth being off takes precedence; the permission message appears only when Bluetooth is
     * on but the helper reports permission not granted.
     */
    protected  void checkBluetoothState(){
        if (!bluetoothPermissionHelper.isBluetoothEnabled()) {
            Toast.makeText(this, getString(R.string.need_to_enable_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (!bluetoothPermissionHelper.isPermissionGranted()) {
            Toast.makeText(this, getString(R.string.need_to_grant_location), Toast.LENGTH_SHORT).show();
        }
    }

    private final BroadcastReceiver fileIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.equals(Intent.ACTION_VIEW)) {
                intent.getScheme();
                getContentResolver();
                String lastPathSegment = intent.getData().getLastPathSegment();
                Log.v("tag", "File intent detected:  : " + intent.getDataString() + " : " + intent.getType() + " : " + lastPathSegment);
            }
        }
    };

    /**
     * Pop up for select .edf file to load
     *
     */

    private void showEdfFileChooser() {
        try {
            // Get the path of the Documents folder
            FileUtils fileUtils = new FileUtils(getApplicationContext());
            File fileDir = fileUtils.getDocumentsDir();
            File appDir = new File(fileDir.getAbsolutePath(), "PolarH10ECGAnalysis");

            ChooserDialog dialog = new ChooserDialog(this);
            dialog
                    .withFilter(false, false, "edf", "EDF", "Edf", "bin")
                    .withStartFile(appDir.getAbsolutePath())
                    .displayPath(true)
                    .enableOptions(true)
                    .withChosenListener(new ChooserDialog.Result() {
                        @Override
                        public void onChoosePath(String path, File pathFile) {
                            Log.v(CLASS_NAME, path);
                            if (path != null && !path.equals("")){
                                MessageEventToMonitorService event;
                                event = new MessageEventToMonitorService(CLASS_NAME, "com.brinodex.polarh10ecganalysis.LOAD_EDF_ANALYZED_ECG");
                                event.sessionId = path;
                                EventBus.getDefault().post(event);
                            }

                        }
                    })
                    .withOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.cancel();
                        }
                    }).show();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * destroy is called only while the service is bound; exceptions are logged and do not stop the
     * caller, which goes on to finish the activity.
     */
    public void stopMonitorService() {
        try {
            logger.log("DestroyMonitorService");
            if(monitorService!=null && isServiceBound) {
                monitorService.destroy();
            }
        }catch (Exception e ) {
            logger.log("Exception"+e.getMessage());
        }
    }

    /**
     * The cast assumes the binder is MonitorService's own MonitorServiceBinder, which holds for a
     * service running in this app's process.
     */
    private ServiceConnection monitorConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MonitorService.MonitorServiceBinder monitorBinder = (MonitorService.MonitorServiceBinder)binder;
            monitorService = monitorBinder.getService();
            isServiceBound = true;
            logger.log("onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className) {
            monitorService = null;
            isServiceBound = false;
            logger.log("onServiceDisconnected");
        }
    };
    /**
     * Starts the service before binding it, so it keeps running after the activity unbinds; on API
     * 26 and later it is started as a foreground service. BIND_ABOVE_CLIENT ranks the service as
     * more important than this client, and BIND_NOT_FOREGROUND keeps the binding from raising it
     * to foreground priority. Called from every onStart, so each start sends the start action
     * again.
     */
    private void bindMonitorService() {

         boolean rc = false;
         try{
             serviceIntent = new Intent(this, MonitorService.class);
             serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");

             if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                 startForegroundService(serviceIntent);
             } else {
                 startService(serviceIntent);
             }
             rc = bindService(serviceIntent, monitorConnection, Context.BIND_ABOVE_CLIENT|Context.BIND_NOT_FOREGROUND);
         }
         catch (Exception e) {
            logger.log("Exception" + e.getMessage());
         }
         // rc stays false both when bindService refuses and when an exception is thrown before it,
         // and both cases log the same error.
         if (!rc) {
            logger.log("ERROR bound to MonitorService");

         }
    }

    /**
     * Shown in answer to the DIALOG_SAVE_ECG_RECORD event; "Yes" asks the service to save the
     * record through SAVE_ECG_RECORD, and "No" only closes the dialog.
     */
    public final void showSaveEcgDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Save ECG Signal");
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setMessage("Do you want save ECG record?");
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageEventToMonitorService monitorMessage;
                monitorMessage = new MessageEventToMonitorService(CLASS_NAME, "com.brinodex.polarh10ecganalysis.SAVE_ECG_RECORD");
                EventBus.getDefault().post(monitorMessage);
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.create().show();
    }

    /**
     *  Asks the user to confirm closing the application
     */
    public void showExitDialog(){
        final String title = "Exiting ECG Analysis for Polar H10";

        String message = "";
        if (appStatus.deviceMachineState == AppStatus.ECGDeviceMachineState.STATE_CAPTURING_DATA) {
            message = getString(R.string.exit_capture_ecg_warning);
        }
        message += getString(R.string.close_question);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.yes_no),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(isServiceBound) {
                                    monitorService.setActivityVisible(false);
                                }
                                stopMonitorService();
                                finish();
                            }

                        })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Handlers for NavigationView
     * @param item
     * @return
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // fragmentClass starts as FragmentECG. Any branch that breaks without setting it to null
        // also replaces the content with a new FragmentECG. That includes reconnect, settings and
        // about, but not when they are blocked during capture.
        Class fragmentClass = FragmentECG.class;
        Intent intent;
        switch(id){
            case R.id.nav_ecgcapture:
                fragmentClass = FragmentECG.class;
                break;
            case R.id.nav_local_historic:
                if(appStatus.machineState == AppStatus.MachineState.CAPTURING_DATA) {
                    new MyToast(getApplicationContext(),
                            new Handler(getMainLooper()),
                            getString(R.string.cannot_do_while_capture));
                    fragmentClass = null;
                    break;
                }

                // For example, mode "2" with DoneImportFilesToCalendar set to 1 opens
                // FragmentSessionsCalendar; mode "1", or an import flag of 0, opens the EDF file
                // chooser and leaves the current fragment in place.
                if (historicShowModeVersion == 2 && getImportDoneFlag()==1){
                    fragmentClass = FragmentSessionsCalendar.class;
                }else {
                    showEdfFileChooser();
                    fragmentClass = null;
                }
                break;
            case R.id.nav_reconnect_polar:
                if(appStatus.machineState == AppStatus.MachineState.CAPTURING_DATA) {
                    new MyToast(getApplicationContext(),
                            new Handler(getMainLooper()),
                            "Stop capture data, to reconnect device");
                    fragmentClass = null;
                    break;
                }
                // REORDER_TO_FRONT brings an existing instance of the scan activity forward
                // instead of stacking a new one.
                intent = new Intent(new Intent(this, ActivityBluetoothNewScan.class));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.nav_settings:
                if(appStatus.machineState == AppStatus.MachineState.CAPTURING_DATA) {
                    new MyToast(getApplicationContext(),
                            new Handler(getMainLooper()),
                            getString(R.string.cannot_open_settings_while_capture));
                    fragmentClass = null;
                    break;
                }
                intent = new Intent(this, ActivitySettings.class);
                startActivity(intent);
                break;
            case R.id.nav_about:
                if(appStatus.machineState == AppStatus.MachineState.CAPTURING_DATA) {
                    new MyToast(getApplicationContext(),
                            new Handler(getMainLooper()),
                            getString(R.string.cannot_open_subscriptions_while_capture));
                    fragmentClass = null;
                    break;
                }
                intent = new Intent(new Intent(this, ActivitySubscriptions.class));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.nav_instagram:
                // Opening the link may fail when no installed app can handle it; the failure
                // becomes a toast and the fragment stays as it is.
                try {
                    Uri uri = Uri.parse("http://instagram.com/example_vendor");
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                    instagramIntent.setPackage("com.instagram.android");
                    startActivity(instagramIntent);
                }catch (Exception e) {
                    new MyToast(getApplicationContext(),
                            new Handler(getMainLooper()),
                            "Unable to open instagram");
                   e.printStackTrace();
                }
                fragmentClass = null;
                break;
            case R.id.nav_exit:
                fragmentClass = null;
                showExitDialog();
                break;
            case R.id.nav_help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/polar-ecg-analysis-help/")));
                fragmentClass = null;
                break;
            case R.id.nav_beat_explorer:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/app/beatexplorer")));
                fragmentClass = null;
                break;
            default:
                fragmentClass = null;
                break;
        }

        // The replace adds no back-stack entry, so Back does not return to the fragment that was
        // replaced here.
        if(fragmentClass!=null) {
            try {
                currentFragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {e.printStackTrace();  }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flContent, currentFragment);
            ft.commit();
        }

        // The drawer is closed for every item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v(CLASS_NAME, "onRotate");
        AppStatus.ECGDeviceConnectionState connectionState = appStatus.connectionState;
    }
    /**
     * From the calendar fragment, Back swaps in a new FragmentECG rather than leaving the
     * activity; otherwise it pops the fragment back stack if it has entries, and falls back to the
     * default behaviour when it has none.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment instanceof FragmentSessionsCalendar) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flContent, new FragmentECG());
            transaction.commit();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 1001 && resultData != null &&  resultCode == RESULT_OK) {
            Uri uri = null;
            if (resultData != null) {
               uri = resultData.getData();
            }
        }

        // Code 1000 is the request code that startImmediateUpdate passes to the update flow. A
        // non-OK result shows the unpack error; an OK result tries to delete the cache directory,
        // printing any failure, and then shows the success toast.
        if (requestCode == 1000) {
            if(resultCode != RESULT_OK) {
                new MyToast(getApplicationContext(),
                        new Handler(getMainLooper()),
                        getString(R.string.error_unpack_files));
            } else {
                try {
                    File cacheDir = getCacheDir();
                    cacheDir.delete();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                new MyToast(getApplicationContext(),
                        new Handler(getMainLooper()),
                        getString(R.string.success_unpack_files));
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding happens on every start; the matching unbind is in onDestroy.
        bindMonitorService();
    }
    @Override
    public void onStop() {

        if(logger!=null) {
            logger.log("***** onStop MainActivity");
        }
        // The service is told the activity is hidden before the bus registration is dropped.
        if(isServiceBound) {
            monitorService.setActivityVisible(false);
        }
        super.onStop();
        unregisterEventBus();
    }
    @Override
    public
    void onDestroy() {

          if(logger!=null) {
              logger.log("***** onDestroy MainActivity");
          }
          if(isServiceBound) {
            monitorService.setActivityVisible(false);
            // One unbind releases every binding onStart made; the started service keeps running.
            unbindService(monitorConnection);
              }
          // Stops any directory creation still queued or running on the executor.
          shutdownExecutor();
          super.onDestroy();
    }

    @Override
    public void onRestart() {
          super.onRestart();
      }

    @Override
    public void onResume() {

        // Registering before CONNECT_ECG is posted means events sent back on the main thread find
        // this activity subscribed. EventBus throws if the same subscriber is registered twice, so
        // each onResume relies on onPause having unregistered it.
        registerEventBus();

        if(isServiceBound) {
            monitorService.setActivityVisible(true);
        }

        connectEcg();

        super.onResume();
        // enableBluetooth runs before checkBluetoothState, so the toast reflects the state after
        // the enable attempt.
        enableBluetooth();

        checkBluetoothState();

        try {

            // For example, "2" parses to 2. Text such as "x" throws NumberFormatException, and a
            // value stored with another type makes getString throw; both cases reset the
            // preference to "1" and write it with commit.
            historicShowMode = preferences.getString("pref_ecg_app_historicshowmode_version2", "1");
            historicShowModeVersion = Integer.parseInt(historicShowMode.toString());

        } catch (Exception e) {
            try {
                //Get configuration data
                historicShowMode = "1";
                historicShowModeVersion = 1;
                preferencesEditor.putString("pref_ecg_app_historicshowmode_version2", historicShowMode);
                preferencesEditor.commit();

            }catch(Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        unregisterEventBus();
        if(isServiceBound) {
            monitorService.setActivityVisible(false);
        }
    }

    /**
     * The check runs asynchronously; its success goes to handleUpdateInfo and its failure is only
     * logged.
     */
    private void checkForAppUpdate() {
        if (appUpdateManager != null) {
            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(this::handleUpdateInfo)
                    .addOnFailureListener(ActivityMain::onUpdateCheckFailure);
        }
    }

    private void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // The flow starts when an update is available and IMMEDIATE is allowed, and starts again
        // when one is in progress.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

            startImmediateUpdate(appUpdateInfo);

        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // An interrupted immediate update is resumed (completeUpdate would only end a flexible one).
            startImmediateUpdate(appUpdateInfo);
        } else {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                // The app is already up to date
                Log.d("UpdateFlow", "No updates available");
            }
        }
    }

    /**
     * Runs the IMMEDIATE flow with request code 1000, routed through intentSenderStarter and
     * intentSenderLauncher; a SendIntentException prints the trace and shows a short toast.
     */
    private void startImmediateUpdate(AppUpdateInfo info) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    info,
                    intentSenderStarter,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                    1000
            );
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            // Provide feedback to the user
            Toast.makeText(this, "Something wrong went wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    private static void onUpdateCheckFailure(Exception e) {
        Log.e("UpdateFlow", "Error checking for updates", e);
    }

    private static void onUpdateSuccess(Void result) {
        Log.d("UpdateFlow", "Update completed successfully");
    }

    private static void onUpdateFailure(Exception e) {
        Log.e("UpdateFlow", "Error completing update", e);
    }
    /**
     * Method for Subscriber of the Messages Publish for the Monitor Service
     *
     * @param event
     */
    @Subscribe(priority=1, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventFromMonitorService event) {
        if(event.appStatus.connectionState != null ) {
           appStatus = event.appStatus;
        }
    }


    /**
     * The SHOW_TOAST action carries its text in sessionId; a null text shows no toast.
     */
    @Subscribe(priority=1, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventToMainActivity event) {

        // Each check is independent, and only one of them can match a given event.
        if (event.action.equals("com.brinodex.iartea.DIALOG_SAVE_ECG_RECORD")) {
            showSaveEcgDialog();
        }
        if (event.action.equals("com.brinodex.iartea.ENABLE_KEEP_SCREEN_ON")) {
            setKeepScreenOn(true);
        }
        if (event.action.equals("com.brinodex.iartea.DISABLE_KEEP_SCREEN_ON")) {
            setKeepScreenOn(false);
        }
        if (event.action.equals("com.brinodex.iartea.SHOW_TOAST")) {
            if(event.sessionId!=null) {
                Toast.makeText(getApplicationContext(), event.sessionId, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_capture, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // If posting the force-analyze request throws, the click falls through to the superclass
        // handler instead of being consumed.
        if (id == R.id.menu_force_analyze) {
            try {
                forceAnalyzeEcg();
                return true;
            } catch (Exception e) {}
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Create a MessageEventToMonitorService for shared data to the Monitor Service
     */
    public void connectEcg(){
        monitorMessage = new MessageEventToMonitorService(CLASS_NAME, "com.brinodex.polarh10ecganalysis.CONNECT_ECG");
        EventBus.getDefault().post(monitorMessage);
    }

    /**
     * Also updates the capturingFlag field. A stored value of the wrong type falls back to
     * defaultFlag, so the update check still runs.
     */
    private int getCapturingFlag(){
        int value = 0;
        try{
            capturingFlag = preferences.getInt("pref_app_flag_capturing_ecg", defaultFlag);
            value = capturingFlag;
        }catch (Exception e){
            capturingFlag = defaultFlag;
            value = capturingFlag;
            e.printStackTrace();
        }
        return value;
    }

    private void setKeepScreenOn(boolean enable) {
        if (enable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * appStatus is set to null explicitly, so the request carries only its action name.
     */
    private void forceAnalyzeEcg() {
        MessageEventToMonitorService event = new MessageEventToMonitorService(CLASS_NAME, "com.brinodex.polarh10ecganalysis.LOAD_EDF_FORCE_ANALYZE_ECG");
        event.appStatus = null;
        EventBus.getDefault().post(event);
    }

    private void registerEventBus(){
        EventBus.getDefault().register(this);
    }
    private void unregisterEventBus(){
        EventBus.getDefault().unregister(this);
    }

    /**
     * apply writes asynchronously, unlike the commit calls in onResume and getImportDoneFlag,
     * which write before returning.
     */
    private void commitPreferences() {
       preferencesEditor.apply();
    }

    /**
     * Returns 0 when preferences are not loaded or the stored value can't be read; a read error
     * also resets the key to 0 with a synchronous commit.
     */
    private int getImportDoneFlag() {
        int value = 0;
        try{
            if(preferences!=null) {
                value = preferences.getInt("DoneImportFilesToCalendar", 0);
            }
        }catch (Exception e){
            e.printStackTrace();
            try {
                if(preferences!=null) {
                    preferences.edit().putInt("DoneImportFilesToCalendar", 0).commit();
                }
            }catch (Exception e2) {}
        }
        return value;

    }
    /**
     * The system exemption prompt opens only when the power service exists and the package is not
     * already exempt from battery optimizations.
     */
    public void requestBatteryOptimizationExemption() {
        Intent intent = new Intent();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
    }

    /**
     * shutdownNow interrupts a running task and drops queued ones; any exception is ignored
     * because the activity is already being destroyed.
     */
    private void shutdownExecutor() {
        if(executor!=null){
            if (executor != null){
                try {
                    executor.shutdownNow();
                }catch (Exception e){
                    //Ignore, fail except if the Activity was finished for other reason
                }

            }
        }
    }

}
