/*
 * Covers the help screen, exit, outside links and the older scan screen, with each test building
 * its own Host. launchEcgScreen stores the licence and first-run preferences before the Host and
 * activity exist, so the app opens past those screens; the help test skips that step and gets the
 * help fragment. select opens a drawer entry and idles, and dialogMessage reads the latest
 * dialog's message. request makes a WebResourceRequest proxy that answers only isForMainFrame,
 * which is all the help page's error handler is given.
 */
package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Help screen, exit, outside links and the older scan screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test, either directly or through launchEcgScreen.
     */
    private Host host;

    /**
     * Without the licence preferences the app opens on the help fragment.
     */
    @Test
    public void helpShowsItsTextAsksTheServerAndItsButtonOpensTheEcgScreen() {
        host = new Host();
        ActivityMain main = host.launch();
        Fragment help = main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        WebView view = help.getView().findViewById(R.id.webviewHelp);
        ShadowWebView page = shadowOf(view);
        assertTrue(page.getLastLoadData().data.contains("ECG Analysis for Polar H10 Help"));
        assertEquals("https://samplevendor.example/polarh10/helpolarecganalysis.php", page.getLastLoadedUrl());
        // A missing image of the page changes nothing; an error of the page itself brings back the
        // built-in text, not the page over plain http.
        ShadowWebView.LoadData builtIn = page.getLastLoadData();
        page.getWebViewClient().onReceivedHttpError(view, request(false), null);
        // An error on a non-main-frame request leaves the page as it is.
        assertSame(builtIn, page.getLastLoadData());
        page.getWebViewClient().onReceivedHttpError(view, request(true), null);
        assertEquals("https://samplevendor.example/polarh10/helpolarecganalysis.php", page.getLastLoadedUrl());
        // A main-frame error loads the built-in text anew while the recorded URL stays the https
        // one.
        assertNotSame(builtIn, page.getLastLoadData());

        help.getView().findViewById(R.id.button_ecg_analysis).performClick();
        host.idle();
        // The help button puts FragmentECG in the dashboard container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_dashboard) instanceof FragmentECG);
    }

    @Test
    public void exitAsksThenStopsTheServiceAndCloses() {
        ActivityMain main = launchEcgScreen();
        select(main, R.id.nav_exit);
        assertEquals(main.getString(R.string.close_question), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(main.isFinishing());
        // Confirming exit makes the monitor stop itself.
        assertTrue(shadowOf(host.monitor.get()).isStoppedBySelf());
    }

    @Test
    public void whileCapturingExitWarnsAndStopsTheCapture() {
        // Stored before launch, so the monitor connects to this sensor on start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_ecg_device_name", "Polar H10 ABCD").putString("pref_ecg_MAC", "A0:9E:1A:00:AB:CD").commit();
        ActivityMain main = launchEcgScreen();
        // CONNECTED is accepted as well as READY before starting the capture.
        assertTrue(host.waitFor(() -> host.monitor.get().appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_CONNECTED
                || host.monitor.get().appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_READY));
        main.findViewById(R.id.startStopButton).performClick();
        host.idle();
        assertTrue(host.monitor.get().isCapturing());

        select(main, R.id.nav_exit);
        // The warning is followed by more text, so only its start is compared.
        assertTrue(dialogMessage().startsWith(main.getString(R.string.exit_capture_ecg_warning)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(host.monitor.get().isCapturing());
        // The default of -1 makes the check prove the flag was written as 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_app_flag_capturing_ecg", -1));
        assertTrue(main.isFinishing());
    }

    @Test
    public void outsideLinksOpenInTheirAppsAndAMissingInstagramAppGivesAToast() {
        // A browser activity with a VIEW filter for http and https, so the web links resolve.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
        ActivityMain main = launchEcgScreen();
        // Clears activities started during launch, so each check sees only the entry just
        // selected.
        shadowOf(main).clearNextStartedActivities();
        // Robolectric now throws ActivityNotFoundException for intents no activity resolves, which
        // the app turns into the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        select(main, R.id.nav_instagram);
        assertEquals("Unable to open instagram", ShadowToast.getTextOfLatestToast());
        // The failed start left no started activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        // Once its package has an activity with the web filter, the same entry starts it.
        packages.addActivityIfNotPresent(instagram);
        packages.addIntentFilterForActivity(instagram, web);
        select(main, R.id.nav_instagram);
        assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getPackage());

        select(main, R.id.nav_help);
        assertEquals("https://app-vendor.example/polar-ecg-analysis-help/", shadowOf(main).getNextStartedActivity().getDataString());
        select(main, R.id.nav_beat_explorer);
        assertEquals("https://app-vendor.example/app/beatexplorer", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * The older scan screen lists only the matching device from two preset results, keeps scanning
     * after a stop and restart, and stores the tapped device.
     */
    @Test
    public void theOlderScanScreenOpensScansAndSelectsAnH10() {
        host = new Host();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice h10 = adapter.getRemoteDevice("A0:9E:1A:00:AB:CD");
        shadowOf(h10).setName("Polar H10 ABCD");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Headphones");
        // Preset results are delivered when the screen starts its scan.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(h10, null, -60, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -40, 0));

        ActivityBluetoothScan scan = Robolectric.buildActivity(ActivityBluetoothScan.class).setup().get();
        assertEquals(ActivityBluetoothScan.ScanState.SCANNING, scan.scanState);
        ListView devices = scan.findViewById(R.id.devicesfound_list);
        // The other device's result is left out of the list.
        assertEquals(1, devices.getCount());
        assertTrue(((String) devices.getItemAtPosition(0)).startsWith("Polar H10 ABCD"));
        // Stopped after 10 s and started again, the search still runs its own 15 s.
        ToggleButton toggle = scan.findViewById(R.id.tbtnScanDevices);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        toggle.performClick();
        toggle.performClick();
        // 20 s after the first start but 10 after the restart, inside the 15 s a search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(ActivityBluetoothScan.ScanState.SCANNING, scan.scanState);

        // Clicking the first row selects it and closes the screen.
        devices.performItemClick(null, 0, 0);
        host.idle();
        assertEquals("Polar H10 ABCD", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_ecg_device_name", ""));
        assertTrue(scan.isFinishing());
    }

    /**
     * Answers isForMainFrame with the given flag and every other method with null.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    /**
     * The preferences are committed before the Host so the app reads them at launch.
     */
    private ActivityMain launchEcgScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("eula_version", 20230515).putBoolean("pref_first_execution", false).commit();
        host = new Host();
        return host.launch();
    }

    private void select(ActivityMain main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        host.idle();
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
