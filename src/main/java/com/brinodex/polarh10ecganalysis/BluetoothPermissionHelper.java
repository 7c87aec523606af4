package com.brinodex.polarh10ecganalysis;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests Bluetooth runtime permissions and asks the user to switch Bluetooth on.
 * Results arrive later through callbacks, so the flags settle only after those run.
 */
public class BluetoothPermissionHelper {
    private final ActivityResultLauncher<Intent> enableLauncher;

    /**
     * Must differ from any other request code the activity uses, or their results would update
     * permissionGranted.
     */
    private static final int REQUEST_CODE = 302;

    private boolean permissionGranted;
    private boolean bluetoothEnabled;
    private Activity activity;

    /**
     * registerForActivityResult must run before the activity is started, so build this during
     * activity creation.
     */
    public BluetoothPermissionHelper(Activity activity) {
        this.activity = activity;

        // Verificar que la actividad es una instancia de AppCompatActivity
        if (!(activity instanceof AppCompatActivity)) {
            throw new IllegalArgumentException("Activity debe ser una instancia de AppCompatActivity");
        }

        // Usar this directamente ya que estamos en la clase
        enableLauncher = ((AppCompatActivity) activity).registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),  // La clase es StartActivityForResult
                result -> this.onEnableResult(result)  // Usar lambda para el callback
        );

    }

    /**
     * API 31+ needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; API 29–30 needs fine location; API 28
     * and below needs coarse location.
     */
    private boolean hasRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // Para Android 10 (API 29) y superiores
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {  // Para Android 12 (API 31) y superiores
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            } else {
                // Android 10 y 11: necesitamos permisos de ubicación precisa
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
        } else {
            // Android 9 (API 28) y anteriores: permisos de ubicación aproximada
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void onEnableResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Bluetooth fue activado correctamente
            bluetoothEnabled = true;
        } else {
            // El usuario rechazó activar Bluetooth
            bluetoothEnabled = false;
        }
    }

    /**
     * Keep these lists identical to hasRequiredPermissions, or the check can never pass.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // Para Android 10 (API 29) y superiores
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {  // Para Android 12 (API 31) y superiores
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        REQUEST_CODE);
            } else {
                // Android 10 y 11: solicitar permisos de ubicación precisa
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE);
            }
        } else {
            // Android 9 (API 28) y anteriores: solicitar permisos de ubicación aproximada
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE);
        }
    }

    /**
     * Returns the state at call time. When the enable dialog is launched it returns false, and the
     * user's answer shows later in isBluetoothEnabled. A missing adapter also launches the dialog.
     */
    public boolean enableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothEnabled = true;
        } else {
            bluetoothEnabled = false;
            try {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableLauncher.launch(enableIntent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return bluetoothEnabled;
    }

    /**
     * Returns false while the permission dialog is open. The activity must forward its result to
     * onRequestPermissionsResult for the flag to change.
     */
    public boolean checkPermissions() {
        if (!hasRequiredPermissions()) {
            permissionGranted = false;
            requestPermissions();
        } else {
            permissionGranted = true;
        }
        return permissionGranted;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public boolean isPermissionGranted() {
        return permissionGranted;
    }

    /**
     * Only results for REQUEST_CODE update the flag. Any single denied permission, or an empty
     * result from a cancelled request, makes it false.
     */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            permissionGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
        }
        return permissionGranted;
    }
}
