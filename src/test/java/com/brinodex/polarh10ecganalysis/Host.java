/*
 * Sets up a new app process for one test. The constructor first clears library singletons left by
 * earlier tests, then creates the services and registers their binders before any activity exists,
 * so the bindService calls an activity makes at launch find them. launch starts ActivityMain the
 * way a launcher does; idle runs only main-looper work already due, while waitFor also moves the
 * looper clock and sleeps in real time so the app's own threads progress. Cloud is separate from
 * the app: it starts a server program in its own JVM and returns once that server accepts
 * connections.
 */
package com.brinodex.polarh10ecganalysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The part of Android that Robolectric leaves to the test: external storage is mounted, the
 * manifest's start-up provider runs, the app's services are created and their binders handed to the bindService calls the app makes, the
 * launcher intent starts ActivityMain, and the main looper runs.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created but never started; only its binder is used.
     */
    final ServiceController<PolarLeService> polar;
    final ServiceController<MonitorService> monitor;
    /**
     * Null until launch is called.
     */
    ActivityController<ActivityMain> main;

    Host() {
        // Must run before anything below makes EventBus, WorkManager or startup instances, or they
        // would come from the previous test.
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creating the androidx startup provider runs the initializers the manifest lists for it.
        Robolectric.buildContentProvider(InitializationProvider.class).create("com.brinodex.polarh10ecganalysis.androidx-startup");
        polar = Robolectric.buildService(PolarLeService.class).create();
        // Registered under this exact intent, action included, so a bindService with the same
        // intent receives the service's binder.
        bind(new Intent(app, PolarLeService.class).setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"), polar.get().onBind(null));
        Intent start = new Intent(app, MonitorService.class).setAction("ACTION_START_FOREGROUND_SERVICE");
        monitor = Robolectric.buildService(MonitorService.class, start);
        // One binder serves both intents, with and without the start action, so every bind reaches
        // the same service.
        IBinder binder = monitor.get().onBind(start);
        bind(start, binder);
        bind(new Intent(app, MonitorService.class), binder);
        // Runs onCreate, then onStartCommand with the start intent, flags 0 and start id 1.
        monitor.create().startCommand(0, 1);
        idle();
    }

    /**
     * Each test is a new app process: the library singletons that outlive a Robolectric test are
     * dropped.
     */
    private static void freshProcess() {
        // Sets four kinds of library statics to null or empty so each library builds new state for
        // this Application.
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // The next EventBus.getDefault makes a new bus with no subscribers left over from
            // earlier activities.
            bus.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field startup = AppInitializer.class.getDeclaredField("sInstance");
            startup.setAccessible(true);
            // Lets the startup initializers run again for the new Application.
            startup.set(null, null);
            // Both WorkManager instances are cleared so WorkManager is set up again.
            for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
                Field workManager = WorkManagerImpl.class.getDeclaredField(name);
                workManager.setAccessible(true);
                workManager.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test's setup at once.
            throw new IllegalStateException(e);
        }
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    ActivityMain launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, ActivityMain.class));
        // setup takes the activity through create, start and resume.
        main = Robolectric.buildActivity(ActivityMain.class, launcher).setup();
        idle();
        return main.get();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper, its clock and the app's own threads run until the condition holds (10 s
     * at most).
     */
    boolean waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms looper time and a 50 ms real sleep: 10 s on the looper clock at
        // most; the condition is checked after each idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /**
     * The cloud server stand-in, run as its own program on a free port of 127.0.0.1.
     */
    static final class Cloud {
        final Process process;
        final String url;

        Cloud() throws Exception {
            int port;
            // Port 0 makes the OS choose a free port; closing the socket leaves it for the server.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            // The JVM runs the server's source file directly, with the path taken relative to the
            // working directory and the port as its argument.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloudserver/CloudServer.java", "" + port)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            url = "http://127.0.0.1:" + port;
            // Up to 300 tries 100 ms apart, about 30 s; the first connection that succeeds shows
            // the server is listening.
            for (int i = 0; i < 300; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    return;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("cloud server stand-in did not start");
        }
    }
}
