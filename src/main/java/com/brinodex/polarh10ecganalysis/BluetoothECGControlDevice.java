/*
 * Wraps a bound PolarLeService so the rest of the app can connect to, configure and stop an ECG
 * chest strap through plain method calls. Construction starts binding at once, and the
 * ServiceConnection callback later fills polarLeService. Each command method checks that
 * reference, forwards to one service method, and logs failures instead of throwing them.
 * connectDevice classifies the device by its name and hands only Polar H10 devices to the service;
 * on any failure it marks appStatus dead and posts that status on the default EventBus.
 * releaseService and destroyServices unbind, tear the service down and clear the reference.
 */
package com.brinodex.polarh10ecganalysis;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.BioSignal;
import com.brinodex.utils.MyLogApp;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class BluetoothECGControlDevice extends AppCompatActivity  {
    // General class name for debugging purposes
    public static final String TAG_CLASS_NAME = BluetoothECGControlDevice.class.getCanonicalName();
    /**
     * Used for binding and unbinding the service; it is set only by the constructor.
     */
    Context context;
    /**
     * Replaced by the constructor's argument, so the caller and this class share one status
     * object; it is also handed to the service in onServiceConnected.
     */
    public AppStatus appStatus = new AppStatus();


    // Bitwise operations
    public int FLAG_1 = 1;      // 00000001
    public int FLAG_2 = 2;      // 00000010
    public int FLAG_4 = 4;      // 00000100
    public int FLAG_8 = 8;      // 00001000
    public int FLAG_16 = 16;    // 00010000
    public int FLAG_32 = 32;    // 00100000
    public int FLAG_64 = 64;    // 01000000
    public int FLAG_128 = 128;  // 10000000

    // Flags
    public boolean initialized = true;


    public boolean connecting = false;
    public boolean capturing = false;
    public boolean sleeping = false;
    public boolean systemOff = false;


    // State variables
    public int deviceMode = 42;

    public enum DeviceType {
        jArtea0,
        jArtea,
        PolarH10
    }

    public DeviceType deviceType = DeviceType.jArtea;


    boolean connected = false;
    boolean serviceBound = false;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    ActivityBluetoothNewScan.EnumBluetoothType bluetoothType = ActivityBluetoothNewScan.EnumBluetoothType.LOW_ENERGY;

    public int statusCode = -1;
    public int defaultCode = 49;

    private final int maxRetries = 124;


    private String deviceName = null;
    private String deviceAddress = null;
    public PolarLeService polarLeService = null;
    private volatile boolean running;
    /**
     * Field initializers run before the constructor body, so this logger is built while context is
     * still null; bindPolarService replaces it with one built from the real context.
     */
    MyLogApp logger = new MyLogApp(context, TAG_CLASS_NAME);


    /**
     * Binding starts here through bindWithTimeout, which can hold the calling thread for up to 15
     * seconds.
     */
    public BluetoothECGControlDevice(Context context, AppStatus pAppStatus){
        this.context = context;
        this.appStatus = pAppStatus;

        startBinding();
    }

    /**
     * Binding callbacks: the only place polarLeService gets a value, so commands issued before
     * this runs are only logged.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            polarLeService = ((PolarLeService.LocalBinder) service).getService();
            // A failed initialize is only logged, and the service reference is kept, so later
            // commands still reach it.
            if (!polarLeService.initialize(appStatus)) {
                if (logger != null) {
                    logger.writeLog("Error onServiceConnected mPolarLeService");
                }
            }

        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // serviceBound is left true here, so releaseService still unbinds after an unexpected
            // disconnect.
            polarLeService = null;
        }
    };

    /**
     * Only the connection state is copied into the event, and the operation state is always
     * reported as none; the event reaches subscribers of MessageEventToMonitorService on the
     * default bus.
     */
    private void sendBleStatusToMonitorService () {
        // Create new data-to-send message event
        MessageEventToMonitorService dataToSend = new MessageEventToMonitorService(TAG_CLASS_NAME,"com.brinodex.polarh10ecganalysis.UPDATE_DEVICE_STATUS");

        dataToSend.appStatus.setConnectionState(this.appStatus.connectionState);
        dataToSend.appStatus.operationState = AppStatus.OperationState.STATE_NO_OPERATION;

        EventBus.getDefault().post(dataToSend);
        Log.v(TAG_CLASS_NAME,"EventBus->SendBLEStatusToMonitorService");
    }


    private void releaseResources() {

    }



    public void closeDevice(){
        if (logger != null) {
            logger.writeLog("CloseDevice");
        }

        try {
            if (polarLeService != null) {
                polarLeService.closeConnection();
            }
        }
        catch(Exception ex){
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }
        }
    }

    /**
     * Connection fails in three cases: a missing name or address, a non-Polar device type, or an
     * unbound or refusing service. Each of them ends in the dead-state report below; a successful
     * request posts nothing here.
     */
    public void connectDevice(String pDeviceName, String pDeviceAddress, int pDeviceMode, int pDeviceNumberMeasuring, int pDeviceInterval, boolean pAutoconnect){
        boolean error = false;

        deviceMode = pDeviceMode;

        // Is this a new device connection?
        boolean changed = false;
        // A null previous address, a null new name, or a different address (including a null new
        // address, since equals then returns false) counts as a new device. The value is passed to
        // the service as its changed flag.
        if (deviceAddress == null || pDeviceName == null) {
            changed = true;
        } else if (!deviceAddress.equals(pDeviceAddress)) {
            changed = true;
        }
        deviceName = pDeviceName;
        deviceAddress = pDeviceAddress;

        if (logger != null) {
            logger.writeLog("ConnectDevice");
        }

        if (deviceName != null && deviceAddress != null) {

            // The Polar check wins over the jArtea0 check, and any other name falls back to
            // jArtea.
            if (deviceName.contains("Polar H10")) {
                deviceType = DeviceType.PolarH10;
            }
            else {
                if (deviceName.contains("jArtea0")) {
                    deviceType = DeviceType.jArtea0;
                } else {
                    deviceType = DeviceType.jArtea;
                }
            }

            if (deviceType == DeviceType.PolarH10) {
                if (polarLeService != null) {
                    // Takes the text after "Polar H10" plus one separator character, so "Polar H10
                    // ABC123" yields "ABC123". A name ending exactly at the marker makes substring
                    // throw, and nothing here catches that.
                    String polarID = deviceName.substring(deviceName.lastIndexOf("Polar H10") + 9 + 1);
                    if (!polarLeService.connectToDevice(polarID,pDeviceAddress, deviceMode, pDeviceNumberMeasuring, pDeviceInterval, changed, pAutoconnect)){
                        if (logger != null) {
                            logger.writeLog("Can not connect to mBluetoothLeService");
                        }
                        error = true;
                    }
                }
                else {
                    if (logger != null) {
                        logger.writeLog("mPolarLeService not available");
                    }
                    error = true;
                }
            }
            else {
                // jArtea devices have no connection path in this class, so choosing them always
                // reports the dead state.
                error = true;
            }
        }
        else {
            error = true;
        }


        // Sets the shared status before posting, because sendBleStatusToMonitorService reads
        // appStatus.connectionState.
        if (error == true) {
            appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_DEAD);
            appStatus.operationState = AppStatus.OperationState.STATE_NO_OPERATION;
            sendBleStatusToMonitorService();
        }

        return;
    }

    public void bindPolarService() {
        // Rebuilt here because this is the first point where the logger can use the real context.
        logger = new MyLogApp(context, TAG_CLASS_NAME);

        if (polarLeService == null) {
            Intent gattServiceIntent = new Intent(context, PolarLeService.class);
            gattServiceIntent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            // serviceBound keeps bindService's result; when it is false, releaseService skips
            // unbindService.
            serviceBound = context.bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

    }

    /**
     * Like closeDevice, disconnectDevice, sleep, startCapture, stopCapture and systemOff, this
     * swallows and logs any exception and does nothing without a service, so callers never learn
     * whether the command reached the device.
     */
    public void deepSleep(){
        Log.v(TAG_CLASS_NAME,"DeepSleep");
        try {
            if (polarLeService != null) {
                polarLeService.stopCapture();
            }
            else {
                String exceptionMessage = "mPolarLeService not available";
                if (logger != null) {
                    logger.writeLog(exceptionMessage);
                }
            }
        }
        catch (Exception ex){
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }
        }
    }

    /**
     * The two steps have separate try blocks, so a failed unbind still lets the service's
     * onDestroy run, and the reference is cleared in every case.
     */
    public void releaseService() {
        try {
            if (serviceBound)  {
                context.unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception ex) {
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }
        }

        try {
            if (polarLeService != null) {
                polarLeService.onDestroy();
            }
        }
        catch (Exception ex) {
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }
        }
        polarLeService = null;
    }

    /**
     * Errors from releaseService are already caught inside it; this outer catch covers anything it
     * might still throw.
     */
    public void destroyServices() {
        if (logger != null) {
            logger.writeLog("DestroyServices");
        }

        try {
            releaseService();
        }
        catch (Exception ex) {
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }
        }

        releaseResources();

        return;
    }

    public void disconnectDevice(){
        if (logger != null) {
            logger.writeLog("DisconnectDevice");
        }

        try {
            if (polarLeService != null) {
                polarLeService.disconnectDevice();
            }
        }
        catch(Exception ex){
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }
        }
    }

    /**
     * Runs bindPolarService on a one-off worker thread and waits up to 15 seconds for it to
     * finish. bindService returns before onServiceConnected runs, so polarLeService can still be
     * null after this returns.
     */
    public void bindWithTimeout() {

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (polarLeService == null) {
                    bindPolarService();
                }
            }
        });
        executorService.shutdown();
        try {
            executorService.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            if (logger != null) {
                logger.writeLog("Exception\r\n " + e.getMessage());
            }
        }
        finally
        {
            // Interrupts the worker if it is still running after the wait, so the executor never
            // outlives this call.
            executorService.shutdownNow();
        }
    }




    /**
     * Returns the service's counter only when a device name and address have been recorded and the
     * service is bound; otherwise it returns 0.
     */
    public int queryState(){
        int retStatus = 0;

        if (deviceName != null && deviceAddress != null) {
            if (polarLeService != null) {
                retStatus = polarLeService.getCounter();
            }
        }
        else {
            if (logger != null) {
                logger.writeLog("Invalid  pDeviceName, pDeviceAddress");
            }
        }
        return retStatus;
    }

    public void startBinding(){

        bindWithTimeout();

    }

    public void reset(){
        if (polarLeService != null) {
            polarLeService.recoverFromStreamFail();
        }

    }

    /**
     * Neither parameter is passed on; the call only signals the service's setup acknowledgement.
     */
    public void setup(int pCfgRegs, BioSignal pBioSignal){
        if (logger != null) {
            logger.writeLog("Setup");
        }
        try {
            if (polarLeService != null) {
                polarLeService.onSetupAck();
            }
            else {
                Log.v(TAG_CLASS_NAME,"mPolarLeService not available");
            }
        }
        catch (Exception ex) {
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }
        }
    }

    public void sleep(){
        Log.v(TAG_CLASS_NAME,"Sleep");

        try {
            if (polarLeService != null) {
                polarLeService.onConfigured();
            }
            else {
                if (logger != null) {
                    logger.writeLog("mPolarLeService not available");
                }

            }
        }
        catch (Exception ex){
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());

            }

        }



    }

    public void startCapture(){
        Log.v(TAG_CLASS_NAME,"StartCapture");
        try {
            if (polarLeService != null) {
                polarLeService.onStartAck();
            }
            else {
                if (logger != null) {
                    logger.writeLog("mPolarLeService not available");
                }
            }
        }
        catch (Exception ex){

            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }

        }
    }

    public void stopCapture(){
        Log.v(TAG_CLASS_NAME,"StopCapture");
        try {
            if (polarLeService != null) {
                polarLeService.onStopAck();
            }
            else {
                if (logger != null) {
                    logger.writeLog("mPolarLeService not available");
                }
            }
        }
        catch (Exception ex){
            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }
        }

    }

    public void systemOff(){
        Log.v(TAG_CLASS_NAME,"SystemOff");
        try {
            if (polarLeService != null) {
                polarLeService.onReleased();
            } else {
                if (logger != null) {
                    logger.writeLog("mPolarLeService not available");
                }

            }
        }
        catch (Exception ex){

            if (logger != null) {
                logger.writeLog("Exception\r\n " + ex.getMessage());
            }

        }

    }

    /**
     * Both accessors synchronize on this object, and the field is also volatile, so a flag set on
     * one thread is seen on others.
     */
    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }



    @Override
    public void onDestroy() {
        // Services are released before super.onDestroy so the unbind uses the context while this
        // object is still alive.
        destroyServices();
        if (logger != null) {
            logger.writeLog("BluetoothECGControlDevice onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (logger != null) {
            logger.writeLog("BluetoothECGControlDevice onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (logger != null) {
            logger.writeLog("BluetoothECGControlDevice onResume");
        }
    }

    static class ExitOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ends the whole process, not just this screen, when a dialog button using this
            // listener is pressed.
            System.exit(0);
        }
    }
}
