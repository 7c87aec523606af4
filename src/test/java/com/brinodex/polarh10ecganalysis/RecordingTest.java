/*
 * Drives the whole app under Robolectric through recording, viewing historic files and e-mailing
 * ECG reports, plus two small checks on a view and a file helper. Each test presets preferences
 * and starts a Host through launch(), optionally after startServer() has spawned the cloud server
 * child process whose URL is stored as the alternate cloud server. pickHistoric, otherRecording
 * and shown then steer the drawer, write a foreign EDF file and read back the HTML report the web
 * view loaded. RxJava's computation scheduler is replaced by the shared TestScheduler, so
 * time-driven capture only moves when a test advances clock, and tearDown undoes that, ends the
 * server and clears the polar.ecg property.
 */
package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brinodex.utils.FileUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.navigation.NavigationView;
import com.zalletia.BioSignal;
import com.zalletia.EDFParser;
import com.zalletia.EdfRulesTest;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Save a recording, analyse a recording, send the report by e-mail; the cloud server
 * stand-in runs as a child process.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Gives each test its own scratch directory, removed afterwards; the capture test writes its
     * sample text file there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Virtual clock for all computation-scheduler work once launch() installs it; nothing timed on
     * that scheduler runs until advanceTimeBy is called.
     */
    final TestScheduler clock = new TestScheduler();
    /**
     * Null unless the test called startServer(), which is why tearDown checks it before destroying
     * the process.
     */
    Host.Cloud server;
    Host host;
    ActivityMain main;

    @After
    public void tearDown() {
        // Ends a child process that would otherwise outlive the test; the second test has already
        // destroyed it, and destroying a process that is no longer alive does nothing.
        if (server != null) server.process.destroy();
        // Restores RxJava's default schedulers so the TestScheduler handler set in launch() does
        // not carry over into later tests.
        RxJavaPlugins.reset();
        // Removes the capture input path set by the first test; the other tests never set it.
        System.clearProperty("polar.ecg");
    }

    /**
     * Starts the cloud server child process and returns its URL for launch(); the instance is kept
     * so tearDown can end it.
     */
    String startServer() throws Exception {
        server = new Host.Cloud();
        return server.url;
    }

    /** The app on its ECG screen, with a stored sensor and the given alternate cloud server. */
    void launch(String cloudServer) throws ReflectiveOperationException {
        // Presets the stored preferences before the activity exists: the licence counts as
        // accepted, first execution is over, a sensor name and address are stored, the event-note
        // dialog is off, the result e-mail address is the one the e-mail test expects, and the
        // given URL becomes the alternate cloud server. commit() writes synchronously, so the
        // values are in place when Host launches.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("eula_version", 20230515).putBoolean("pref_first_execution", false)
                .putString("pref_ecg_device_name", "Polar H10 ABCD").putString("pref_ecg_MAC", "A0:B1:C2:D3:E4:F5")
                .putString("pref_app_alternate_cloudserver", cloudServer).putBoolean("pref_ecg_app_dialog_event_note", false)
                .putString("pref_ecg_email_send_results", "me@example.org")
                .putInt("DoneImportFilesToCalendar", 1).putString("pref_ecg_app_historicshowmode_version2", "1").commit();
        // Installed before launch so every computation timer the app creates while starting is
        // already driven by clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        host = new Host();
        main = host.launch();
    }

    /** Opens the drawer's historic entry and picks the file in the chooser; waits for its report. */
    WebView pickHistoric(File file) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Calls the activity's drawer handler directly instead of tapping the drawer, then idles
        // so the file chooser dialog is showing.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_local_historic));
        host.idle();
        // The chooser is the latest platform AlertDialog; its content view is a list whose items
        // are File objects, matched with equals below.
        ListView rows = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        int row = 0;
        while (!rows.getItemAtPosition(row).equals(file)) row++;
        // With a null view, the row index is passed as both position and id.
        rows.performItemClick(null, row, row);
        WebView web = main.findViewById(R.id.myWebView);
        // The report loads asynchronously, so waitFor polls until the web view has a URL; shown()
        // then checks which one.
        assertTrue(host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
        return web;
    }

    /** A recording from another recorder in the app folder: 3 s at 200 Hz, -5..5 mV. */
    File otherRecording(short[] data) throws IOException {
        // Fills the caller's array in place with a ramp from -1000 to 990 in steps of 10 that
        // repeats every 200 samples, so one ramp per second; 600 samples give three seconds, and
        // the caller can compare the chart against the same array.
        for (int i = 0; i < data.length; i++) data[i] = (short) (i % 200 * 10 - 1000);
        // Placed in the app's own document folder so the historic chooser lists it beside the
        // app's recordings.
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PolarH10ECGAnalysis/other.edf");
        // Digital range -2047..2047 maps to -5..5 mV, so each digital unit is 10/4094 mV; the
        // -1000 sample, for example, reads as about -2.443 mV.
        Files.write(file.toPath(), EdfRulesTest.edf("mV", "-5", "5", -2047, 2047, 200, 3, data));
        return file;
    }

    /** The report the web view shows: the HTML file beside the recording, through the app's FileProvider. */
    String shown(WebView web, File recording) throws IOException {
        // The report is expected as an HTML file next to the recording, with the same base name.
        File html = new File(recording.getPath().replace(".edf", ".html"));
        // The web view must load the report through the content URI of the app's FileProvider
        // authority, not through a plain file path.
        assertEquals(FileProvider.getUriForFile(host.app, "com.brinodex.polarh10ecganalysis.fileprovider", html).toString(),
                shadowOf(web).getLastLoadedUrl());
        return Files.readString(html.toPath());
    }

    @Test
    public void savingACaptureWritesTheEdfFileAndItsSessionAndShowsTheServerReport() throws Exception {
        // Builds a 130-value pattern within -1500..1500, e.g. i = 0 gives -1500, i = 1 gives -1477
        // and i = 129 gives 1467, and writes it space-separated.
        int[] uv = new int[130];
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < uv.length; i++) text.append(uv[i] = i * 23 % 3001 - 1500).append(' ');
        File ecg = folder.newFile("ecg.txt");
        Files.writeString(ecg.toPath(), text);
        // Set before launch() so the app finds the input file from the start; tearDown removes it.
        System.setProperty("polar.ecg", ecg.getPath());
        launch(startServer());
        MonitorService monitor = host.monitor.get();
        // Capture only starts once the service reports the sensor connection ready.
        assertTrue(host.waitFor(() -> monitor.appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_READY));

        // Start capturing, let two virtual seconds pass, mark an event, then two more seconds; the
        // event becomes the single annotation checked in the XML file and in the report.
        main.findViewById(R.id.startStopButton).performClick();
        host.idle();
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        host.idle();
        main.findViewById(R.id.eventButton).performClick();
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        host.idle();
        // Sample count read before stopping; the saved file must hold this count rounded down to
        // whole 130-sample records.
        int captured = monitor.signal.sampleCount;
        main.findViewById(R.id.startStopButton).performClick();
        host.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebView web = main.findViewById(R.id.myWebView);
        assertTrue(host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));

        File edf = new File(monitor.lastFile);
        String device = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PolarH10ECGAnalysis/PolarH10ABCD").getPath();
        // Expected layout: a folder per device, named with its spaces removed, then year, month
        // and day folders, and a file named from the device, date and time, as in
        // PolarH10ABCD/yyyy/MM/dd/PolarH10ABCD_yyyy-MM-dd_HH-mm-ss.edf.
        assertTrue(edf.getPath(), edf.getPath().matches(device + "/\\d{4}/\\d\\d/\\d\\d/PolarH10ABCD_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.edf"));
        BioSignal read = new EDFParser().loadEdf(new FileInputStream(edf), 1);
        // At least two records of 130 samples must have arrived in the four virtual seconds.
        assertTrue(captured >= 260);
        // Only whole records are written: e.g. 300 captured samples give 2 records, so 260 stored
        // samples.
        assertEquals(captured / 130 * 130, read.sampleCount);
        for (int i = 0; i < read.sampleCount; i++) {
            // The stored pattern repeats every 130 samples; the allowed difference is 6552/65534,
            // about 0.1.
            assertEquals(uv[i % uv.length], read.samples[i], 6552 / 65534.0);
        }
        assertTrue(Files.readString(new File(edf.getPath().replace(".edf", ".xml")).toPath()).contains("<description>UserEvent</description>"));
        // The session table must get a row whose file column is the saved path; try-with-resources
        // closes the cursor.
        try (Cursor rows = new ConfigDBHelper(host.app).getAllSesiones()) {
            assertTrue(rows.moveToFirst());
            assertEquals(edf.getPath(), rows.getString(rows.getColumnIndexOrThrow(ConfigDBHelper.COLUMN_FILE)));
        }
        String report = shown(web, edf);
        // The server's report names the file, lists captured / 130 data records (2 for anything
        // from 260 to 389 samples) and counts the one event.
        assertTrue(report, report.contains(edf.getName()) && report.contains("Data records</th><td>" + captured / 130 + "<")
                && report.contains("Annotations: 1"));
    }

    @Test
    public void aHistoricFileShowsItsTraceAndItsReportAndWithoutServerTheFailure() throws Exception {
        launch(startServer());
        short[] data = new short[600];
        File other = otherRecording(data);
        WebView web = pickHistoric(other);

        // The chart plots every sample of the picked file as one data set.
        LineData chart = ((LineChart) main.findViewById(R.id.chart1)).getData();
        assertEquals(data.length, chart.getEntryCount());
        for (int i = 0; i < data.length; i++) {
            // Each point is the sample in mV, the digital value times 10/4094, since both ranges
            // are centred on zero; e.g. 990 becomes about 2.418.
            assertEquals(data[i] * 10 / 4094f, chart.getDataSetByIndex(0).getEntryForIndex(i).getY(), 1e-4);
        }
        String report = shown(web, other);
        // 600 samples at 200 Hz make three one-second records.
        assertTrue(report, report.contains("other.edf") && report.contains("Data records</th><td>3<"));

        // Kills the server and waits for it to exit, so the forced reanalysis cannot reach it.
        server.process.destroy();
        server.process.waitFor();
        shadowOf(main).clickMenuItem(R.id.menu_force_analyze);
        // The failure text is loaded as inline HTML data rather than as a URL.
        assertTrue(host.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Unable connect to server")));

        // A new ECG screen asks for the last result and shows it again.
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_ecgcapture));
        host.idle();
        WebView again = main.findViewById(R.id.myWebView);
        // The identity check shows that this is a fresh web view, not the old one still holding
        // the page.
        assertTrue(again != web && shadowOf(again).getLastLoadDataWithBaseURL().data.contains("Unable connect to server"));
    }

    @Test
    public void theEmailButtonHandsTheLastReportToASendIntent() throws Exception {
        launch(startServer());
        File other = otherRecording(new short[600]);
        // The report from picking a historic file becomes the last report, which the e-mail button
        // sends.
        String report = shown(pickHistoric(other), other);

        View email = main.findViewById(R.id.emailButton);
        // The button must be visible once a report has been shown.
        assertEquals(View.VISIBLE, email.getVisibility());
        email.performClick();
        host.idle();
        // The send intent is recorded by the application shadow instead of being opened.
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient is the address preset in launch().
        assertArrayEquals(new String[]{"me@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body is the report HTML with its line breaks removed.
        assertEquals(report.replace("\n", ""), mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }

    /** The nested-scrolling web view a report can be shown in: a drag goes to the parent move by move and ends on lifting. */
    @Test
    public void aDragOnTheNestedWebViewHandsTheParentEachMoveAndEndsWhenLifted() {
        // A one-element array so the anonymous parent can add to it.
        int[] parentScrolled = {0};
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Accepting every nested scroll lets the web view start one on its first move.
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                // Sums the vertical distance that the web view leaves unconsumed.
                parentScrolled[0] += dyUnconsumed;
            }
        };
        NestedWebView web = new NestedWebView(parent.getContext());
        parent.addView(web);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger moves up 20 px twice and lifts where it last was: 300 to 280 to 260, 40 px in
        // all.
        int[] fingerY = {300, 280, 260, 260};
        for (int i = 0; i < actions.length; i++) {
            // Events at 0, 10, 20 and 30 ms with x at 0; the down time 0 is shared by the whole
            // gesture.
            web.onTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 0, fingerY[i], 0));
            // After the second move the nested scroll must still be running.
            if (i == 2) assertTrue(web.hasNestedScrollingParent());
        }
        // Both 20 px moves reach the parent unconsumed: 20 + 20 = 40.
        assertEquals(40, parentScrolled[0]);
        // Lifting the finger ends the nested scroll.
        assertFalse(web.hasNestedScrollingParent());
    }

    @Test
    public void aFileThatCannotBeLoadedIsReportedInTheDeviceLanguage() throws Exception {
        Locale locale = Locale.getDefault();
        // Spanish is the default only while launch() runs and is restored in finally even if
        // launch throws; the status text is still expected in Spanish after that.
        Locale.setDefault(new Locale("es"));
        try {
            launch("");
        } finally {
            Locale.setDefault(locale);
        }
        // Waits for a ready sensor connection before opening the chooser.
        assertTrue(host.waitFor(() -> host.monitor.get().appStatus.connectionState == AppStatus.ECGDeviceConnectionState.STATE_READY));
        File broken = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PolarH10ECGAnalysis/broken.edf");
        // An empty file with the .edf extension, which cannot be parsed.
        Files.writeString(broken.toPath(), "");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_local_historic));
        host.idle();
        ListView rows = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        int row = 0;
        while (!rows.getItemAtPosition(row).equals(broken)) row++;
        rows.performItemClick(null, row, row);
        TextView status = main.findViewById(R.id.statusBarText);
        // Loading fails and the status bar shows the message in Spanish.
        assertTrue(host.waitFor(() -> status.getText().toString().equals("No se pueden cargar los datos")));
    }

    @Test
    public void fileUtilsKeepAFolderNamedEdfAndReportAFileNotDeleted() {
        FileUtils files = new FileUtils(RuntimeEnvironment.getApplication());
        // Only the trailing extension changes; the edf folder in the path stays.
        assertEquals("/Documents/edf/rec.xml", files.replaceEdfExtension("/Documents/edf/rec.edf", ".xml"));
        // Deleting a file that does not exist reports false.
        assertFalse(files.deleteFile(false, "PolarH10ECGAnalysis/none.edf"));
    }
}
