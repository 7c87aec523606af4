/*
 * Checks, under Robolectric through the Host helper, that recordings in the app's documents folder
 * are imported into the sessions table once. It also checks that the calendar page's interface
 * lists, opens and deletes sessions, and that the resurrect worker starts MonitorService only when
 * none is listed as running. record() writes a synthetic EDF file into the dated folder layout.
 * startImported() sets preferences and then waits until pref_ecg_app_historicshowmode_version2
 * reads 2. One test runs a local server from Host.Cloud, which stopCloud ends after it.
 */
package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.zalletia.EDFParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Import of recordings into the calendar, the sessions calendar and the service restart.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    // The page asks for March 2024 with an instant in the month before (Java adds one month).
    static final String MARCH_2024 = "2024-02-15T12:00:00.000Z";
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * This is the same folder that AppLauncher's put: step copies recordings into.
     */
    final File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PolarH10ECGAnalysis");
    /**
     * Only the test that needs a server sets this; every other test leaves it null.
     */
    Host.Cloud cloud;

    @After
    public void stopCloud() {
        if (cloud != null) cloud.process.destroy();
    }

    File record(String date) {
        // A date of 2024-03-05_10-20-30 gives
        // PolarH10ABCD/2024/03/05/PolarH10ABCD_2024-03-05_10-20-30.edf inside the folder.
        File file = new File(folder, "PolarH10ABCD/" + date.substring(0, 10).replace('-', '/') + "/PolarH10ABCD_" + date + ".edf");
        file.getParentFile().mkdirs();
        float[] samples = new float[1300];
        // The samples are 1300 values, zero except for a 1000 at every 130th sample, which gives
        // 10 spikes.
        for (int i = 0; i < samples.length; i += 130) samples[i] = 1000;
        assertTrue(new EDFParser().saveToFile(new EDFParser().fromSamples(samples, 130, -32767, 32767, -32767, 32767), file));
        return file;
    }

    Host startImported() {
        // These preferences are committed before the Host is built, so the app finds them from its
        // first read.
        preferences.edit().putInt("eula_version", 20230515).putBoolean("pref_first_execution", false).commit();
        Host host = new Host();
        // The test fails if waitFor gives up before the preference reads 2.
        assertTrue(host.waitFor(() -> "2".equals(preferences.getString("pref_ecg_app_historicshowmode_version2", ""))));
        return host;
    }

    Fragment openCalendar(Host host) {
        ActivityMain main = host.main.get();
        MenuItem historic = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_local_historic);
        // This selects the local historic drawer entry as a tap would. The idle then lets the
        // fragment change run before the content is read.
        main.onNavigationItemSelected(historic);
        host.idle();
        return content(host);
    }

    static Fragment content(Host host) {
        return host.main.get().getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    static FragmentSessionsCalendar.WebAppInterface page(WebView web) {
        return (FragmentSessionsCalendar.WebAppInterface) shadowOf(web).getJavascriptInterface("SessionsCalendarAndroidInterface");
    }

    static CalendarEvent[] events(FragmentSessionsCalendar.WebAppInterface page, String month) {
        String json = page.selectEvents(month);
        // An empty reply means no events, so the method returns an empty array for it.
        return json.isEmpty() ? new CalendarEvent[0] : new Gson().fromJson(json, CalendarEvent[].class);
    }

    /** The page's script calls the app on a thread of the web view, not on the main thread. */
    static void onPageThread(Runnable call) throws InterruptedException {
        // join makes the call finish before the test goes on. Anything the call posts to the main
        // thread runs at the next host.idle().
        Thread script = new Thread(call);
        script.start();
        script.join();
    }

    int sessions(Host host) {
        try (Cursor all = new ConfigDBHelper(host.app).getAllSesiones()) {
            return all.getCount();
        }
    }

    @Test
    public void importRegistersEachRecordingOnceAndSwitchesToTheCalendar() throws Exception {
        record("2024-03-05_10-20-30");
        record("2024-03-20_08-00-00");
        Host host = startImported();
        // The import ran once and gave one session for each of the two recordings.
        assertEquals(1, preferences.getInt("DoneImportFilesToCalendar", 0));
        assertEquals(2, sessions(host));

        // A later start of the service queues no second import: a new recording stays out.
        record("2024-03-25_09-00-00");
        WorkManager workManager = WorkManager.getInstance(host.app);
        // This snapshot of the unique work's state is compared after the service is created again.
        // Equal state means no new ImportFileToCalendar work was queued, so the third recording
        // stays out.
        Object imports = workManager.getWorkInfosForUniqueWork("ImportFileToCalendar").get();
        Robolectric.buildService(MonitorService.class).create();
        assertEquals(imports, workManager.getWorkInfosForUniqueWork("ImportFileToCalendar").get());
    }

    @Test
    public void importOfAnEmptyFolderKeepsTheCalendarAfterItsFirstUse() {
        Host host = startImported();
        ActivityMain main = host.launch();
        // With nothing imported, the calendar must still open and return no events for March.
        assertEquals(0, events(page(openCalendar(host).getView().findViewById(R.id.webview_sessions)), MARCH_2024).length);
        // Back from the calendar returns to the ECG fragment, and the calendar must open again
        // after that.
        main.onBackPressed();
        host.idle();
        assertTrue(content(host) instanceof FragmentECG);
        assertTrue(openCalendar(host) instanceof FragmentSessionsCalendar);
    }

    @Test
    public void calendarListsTheMonthOpensOneSessionAndRemovesAnother() throws Exception {
        cloud = new Host.Cloud();
        // The server address is stored before the app starts.
        preferences.edit().putString("pref_app_alternate_cloudserver", cloud.url).commit();
        File first = record("2024-03-01_00-00-00");
        File other = record("2024-03-31_23-59-59");
        // An empty .html result next to the second recording must be deleted together with it.
        File otherResult = new File(other.getPath().replace(".edf", ".html"));
        assertTrue(otherResult.createNewFile());
        Host host = startImported();
        host.launch();

        WebView web = openCalendar(host).getView().findViewById(R.id.webview_sessions);
        assertEquals("https://appassets.androidplatform.net/assets/sessionscalendar.html", shadowOf(web).getLastLoadedUrl());
        FragmentSessionsCalendar.WebAppInterface page = page(web);
        // March holds both sessions, newest first: index 0 is the 23:59:59 one and index 1 is the
        // first of March.
        CalendarEvent[] march = events(page, MARCH_2024);
        assertEquals(2, march.length);
        assertEquals("2024-03-31T23:59:59", march[0].getStart());
        assertEquals(other.getAbsolutePath(), march[0].getFile());
        assertEquals("PolarH10ABCD", march[1].getAlias());

        // Removing asks for confirmation. After the positive button, the page is told by id to
        // drop the event, and the row, the recording and its result are all gone.
        onPageThread(() -> page.removeEvent(march[0].getId(), march[0].getStart(), march[0].getFile()));
        host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("javascript:removeEventsCalendar('" + march[0].getId() + "')", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(1, events(page, MARCH_2024).length);
        assertEquals(1, sessions(host));
        assertFalse(other.exists());
        assertFalse(otherResult.exists());

        // Opening a session switches to the ECG fragment. Its report, for example
        // PolarH10ABCD_2024-03-01_00-00-00.html, must become the monitor's lastResult and be shown
        // in the result web view.
        onPageThread(() -> page.loadEvent(march[1].getId(), march[1].getStart(), march[1].getFile()));
        host.idle();
        assertTrue(content(host) instanceof FragmentECG);
        String report = first.getName().replace(".edf", ".html");
        assertTrue(host.waitFor(() -> host.monitor.get().lastResult.endsWith(report)));
        host.idle();
        WebView result = content(host).getView().findViewById(R.id.myWebView);
        assertTrue(shadowOf(result).getLastLoadedUrl().endsWith(report));
        // The report written beside the recording must mention the recording's file name.
        assertTrue(Files.readString(new File(first.getParent(), report).toPath()).contains(first.getName()));
    }

    // Robolectric records each bindService as a started service too: the starts are what the binds leave over.
    static int starts(Host host) {
        // For example, one start and two binds give 3 started entries minus 2 bound connections,
        // which is 1.
        return shadowOf(host.app).getAllStartedServices().size() - shadowOf(host.app).getBoundServiceConnections().size();
    }

    @Test
    public void resurrectWorkerStartsTheServiceWhenItIsNotRunning() {
        // Robolectric's ActivityManager lists no running service, as after the system stopped it.
        Host host = new Host();
        // The test waits until exactly one start beyond the binds has been recorded.
        assertTrue(host.waitFor(() -> starts(host) == 1));
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        // The newest started intent is the one to check.
        Intent start = started.get(started.size() - 1);
        assertEquals(MonitorService.class.getName(), start.getComponent().getClassName());
        // Started as ActivityMain starts it, as a foreground service.
        assertEquals("ACTION_START_FOREGROUND_SERVICE", start.getAction());
    }

    @Test
    public void resurrectWorkerLeavesARunningServiceAlone() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), MonitorService.class);
        // Listing MonitorService as running is what the worker finds when it checks for the
        // service.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(List.of(running));
        Host host = new Host();
        // WorkManager's log line naming the worker shows that the worker has run, so the
        // zero-starts check below comes after that run.
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("WM-WorkerWrapper").stream().anyMatch(log -> log.msg.contains("AppResurrectWorker"))));
        assertEquals(0, starts(host));
    }
}
