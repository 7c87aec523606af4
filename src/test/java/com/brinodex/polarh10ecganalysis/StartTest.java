/*
 * Covers the app's start: what the first launch shows and starts, the two buttons of the licence
 * dialog, the Play Store update check failing without a store, and a permission request that comes
 * back empty. Each test makes its own Host and launches the main activity without presetting
 * preferences, so the licence dialog and help screen appear unless an earlier step in the same
 * test changed the stored state.
 */
package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, licence agreement and update check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstLaunchShowsHelpAndLicenceLaterLaunchesTheEcgScreen() {
        Host host = new Host();
        ActivityMain main = host.launch();

        // The toolbar title must match and every listed drawer entry must be present.
        assertEquals("ECG Analysis for Polar H10", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[]{R.id.nav_ecgcapture, R.id.nav_local_historic, R.id.nav_reconnect_polar, R.id.nav_settings,
                R.id.nav_about, R.id.nav_instagram, R.id.nav_help, R.id.nav_beat_explorer, R.id.nav_exit}) {
            assertNotNull(drawer.findItem(id));
        }
        // With no stored preferences, the help fragment is shown and the licence dialog is up.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FragmentHelp);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        boolean started = false;
        // ORs the check over all started services: the monitor service must have been started with
        // the foreground-start action.
        for (Intent service : shadowOf(host.app).getAllStartedServices()) {
            started |= service.getComponent().getClassName().equals(MonitorService.class.getName())
                    && "ACTION_START_FOREGROUND_SERVICE".equals(service.getAction());
        }
        assertTrue(started);
        // The service must show a foreground notification, main must be bound to it, a permission
        // must have been requested, and the app's document folder appears asynchronously.
        assertNotNull(shadowOf(host.monitor.get()).getLastForegroundNotification());
        assertTrue(main.isServiceBound);
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        File folder = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PolarH10ECGAnalysis");
        assertTrue(host.waitFor(folder::isDirectory));

        // Destroying main must drop exactly one binding, its own.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        host.main.pause().stop().destroy();
        assertEquals(bound - 1, shadowOf(host.app).getBoundServiceConnections().size());
        // The second launch in the same test opens the ECG fragment instead of help.
        assertTrue(host.launch().getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FragmentECG);
    }

    @Test
    public void acceptingTheLicenceStoresItsVersionAndItIsNotAskedAgain() {
        Host host = new Host();
        host.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals(20230515, preferences.getInt("eula_version", 0));

        host.main.pause().stop().destroy();
        // With the dialog record cleared, any dialog on the next launch would be the latest; none
        // must appear.
        ShadowDialog.reset();
        host.launch();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingTheLicenceClosesTheAppAndStopsTheService() {
        Host host = new Host();
        ActivityMain main = host.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(host.monitor.get()).isStoppedBySelf());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("eula_version"));
    }

    @Test
    public void theUpdateCheckAsksThePlayStoreAndWithoutItLogsTheFailureAndTheAppGoesOn() {
        Host host = new Host();
        ActivityMain main = host.launch();
        // Without the Play Store the update check fails and logs an error under UpdateFlow;
        // waitFor polls because the check finishes asynchronously.
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("UpdateFlow").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("Error checking for updates"))));
        // The app keeps running on its help screen.
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FragmentHelp);
    }

    @Test
    public void aCancelledBluetoothPermissionRequestLeavesThePermissionMissing() {
        // Bluetooth is on and scan and connect are granted before launch, so only the result
        // delivered below is left.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Host host = new Host();
        ActivityMain main = host.launch();
        // A cancelled request comes back with no results.
        main.onRequestPermissionsResult(302, new String[0], new int[0]);
        // Empty results count as not granted, and the location-permission message is shown as a
        // toast.
        assertEquals(main.getString(R.string.need_to_grant_location), ShadowToast.getTextOfLatestToast());
    }
}
