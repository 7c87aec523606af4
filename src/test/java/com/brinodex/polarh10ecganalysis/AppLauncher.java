/*
 * Plays a list of user steps against the app under Robolectric and prints each screen it reaches.
 * Steps come from the steps property split at '|'. Leading pref: and put: steps run before the app
 * exists; every later step is followed by settle() and show(). A stack of activity controllers
 * tracks the open screens, with the main screen at the bottom, and every step acts on top().
 * settle() pushes and pops that stack as the app starts or finishes activities. month keeps the
 * events from the last page step that asked for a month, which later open:N and remove:N steps
 * index.
 */
package com.brinodex.polarh10ecganalysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.bluetooth.le.ScanSettings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the launcher does and shows what it displays: mvn -B test -Dtest=AppLauncher.
 * -Dsteps="step|step|..." plays a user's input, see README; the screen after each step is printed
 * and the last one written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    Host host;
    /**
     * Filled only by a page:YYYY-MM step, so a page:open:N or page:remove:N step needs such a step
     * before it.
     */
    CalendarEvent[] month = new CalendarEvent[0];
    /**
     * The newest screen is first. The bottom entry is ActivityMain's controller, and settle()
     * never pops the last remaining entry.
     */
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void launch() throws Exception {
        // An unset property splits into one empty step, which neither loop acts on: the first loop
        // stops at it and the second skips it.
        String[] steps = System.getProperty("steps", "").split("\\|");
        int next = 0;
        // Only a run of pref: and put: steps at the very start counts here. The same verbs after
        // any other step run once the app is already up.
        for (; next < steps.length && (steps[next].startsWith("pref:") || steps[next].startsWith("put:")); next++) {
            play(steps[next]);
        }
        host = new Host();
        // The phone's Bluetooth is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The app starts after the preferences and copied recordings from the leading steps are in
        // place.
        host.launch();
        screens.push(host.main);
        System.out.println("== launch");
        show();
        for (; next < steps.length; next++) {
            if (steps[next].isEmpty()) continue;
            System.out.println("== " + steps[next]);
            play(steps[next]);
            // Started or finished activities are moved onto or off the stack before the screen is
            // printed, so show() prints the screen the user would see.
            settle();
            show();
        }
        // Only the final screen is saved here; shot:path steps save earlier ones.
        shot("target/screen.png");
    }

    Activity top() {
        return screens.peek().get();
    }

    void play(String step) throws Exception {
        // Only the first colon separates the verb from the argument, so page:open:2 gives the verb
        // page and the argument open:2. A step with no colon has an empty argument.
        String verb = step.split(":", 2)[0], arg = step.contains(":") ? step.split(":", 2)[1] : "";
        // This is the latest dialog even if it was dismissed, so tap, row and show check isShowing
        // before using it. The text and dialog steps do not check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (verb) {
            case "pref":
                // The split happens at the first '=' only, so a value may itself contain '='.
                String[] pair = arg.split("=", 2);
                // commit() writes before the step returns, so the app reads the value as soon as
                // it starts.
                PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                        .edit().putString(pair[0], pair[1]).commit();
                break;
            case "put":
                // A recording copied into the app folder, as a user copies files to the phone.
                File source = new File(arg), folder = new File(org.robolectric.RuntimeEnvironment.getApplication()
                        .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PolarH10ECGAnalysis");
                folder.mkdirs();
                // Files.copy refuses an existing target, so the same file name can be put only
                // once per run.
                Files.copy(source.toPath(), new File(folder, source.getName()).toPath());
                break;
            case "drawer":
                ((NavigationView) top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id(arg), 0);
                break;
            case "menu":
                // This runs the top screen's options-menu item with the named id.
                shadowOf(top()).clickMenuItem(id(arg));
                break;
            case "tap":
                // A view with that name in a showing dialog wins over a view with the same name on
                // the screen beneath it.
                View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(arg)) : null;
                (view != null ? view : top().findViewById(id(arg))).performClick();
                break;
            case "dialog":
                // Any argument other than yes presses the negative button.
                int which = arg.equals("yes") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE;
                // Platform and AppCompat dialogs share no AlertDialog type, so each one needs its
                // own cast to reach getButton.
                if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
                else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
                break;
            case "row":
                int row = Integer.parseInt(arg);
                // The step looks for the first shown ListView in a showing dialog, or else on the
                // top screen.
                ListView list = find((dialog != null && dialog.isShowing() ? dialog.getWindow() : top().getWindow()).getDecorView(), ListView.class);
                if (list != null) {
                    // The row's view comes from the adapter, and the list's item-click listener
                    // gets that view with the row's position and id.
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
                } else {
                    RecyclerView rows = find(top().getWindow().getDecorView(), RecyclerView.class);
                    // A RecyclerView makes view holders only during layout. Measuring it and
                    // laying it out in a 1000x2000 box creates holders for the rows that fit, so
                    // the row asked for must fall inside that box.
                    rows.measure(0, 0);
                    rows.layout(0, 0, 1000, 2000);
                    rows.findViewHolderForAdapterPosition(row).itemView.performClick();
                }
                break;
            case "text":
                // This fills the first shown EditText of the latest dialog, so it needs a dialog
                // to exist.
                find(dialog.getWindow().getDecorView(), EditText.class).setText(arg);
                break;
            case "page":
                // What the sessions calendar page's script does; Robolectric's web view runs no script.
                FragmentSessionsCalendar.WebAppInterface page = (FragmentSessionsCalendar.WebAppInterface)
                        shadowOf((WebView) top().findViewById(R.id.webview_sessions)).getJavascriptInterface("SessionsCalendarAndroidInterface");
                // The interface object is the one the fragment registered under that name, and its
                // methods are called here as the page's script would call them.
                if (arg.startsWith("open:") || arg.startsWith("remove:")) {
                    // N indexes month as printed by the last page:YYYY-MM step.
                    CalendarEvent event = month[Integer.parseInt(arg.split(":")[1])];
                    if (arg.startsWith("open:")) page.loadEvent(event.getId(), event.getStart(), event.getFile());
                    else page.removeEvent(event.getId(), event.getStart(), event.getFile());
                } else {
                    // The page asks with an instant in the month before the one it shows.
                    String json = page.selectEvents(java.time.YearMonth.parse(arg).minusMonths(1) + "-15T12:00:00.000Z");
                    // An empty reply means the month has no events.
                    month = json.isEmpty() ? new CalendarEvent[0] : new Gson().fromJson(json, CalendarEvent[].class);
                    for (int i = 0; i < month.length; i++) {
                        // The printed numbers are the N that later open:N and remove:N steps use.
                        System.out.println("  " + i + ": " + month[i].getStart() + " " + month[i].getAlias() + " " + month[i].getFile());
                    }
                }
                break;
            case "scan":
                // The radio: a sensor advertising under the given name and address.
                String[] sensor = arg.split("@");
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor[1]);
                shadowOf(device).setName(sensor[0]);
                // The result goes to every scan callback registered with the LE scanner, so only a
                // scan the app has already started sees the sensor. The result has no scan record
                // and an RSSI of -60.
                for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, System.nanoTime()));
                }
                break;
            case "allow":
                // The user allows what the permission dialog asks for.
                ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                // The permissions are granted on the application, so later permission checks pass.
                // The all-zero result array means PERMISSION_GRANTED for each one.
                shadowOf(host.app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                // The wait runs for the given number of seconds in 50 ms slices, so wait:2 gives
                // 40 slices. Each slice advances the main looper's clock and also lets 50 ms of
                // real time pass, so work on other threads can progress.
                for (int i = 0; i < Integer.parseInt(arg) * 20; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                }
                break;
            case "shot":
                // The argument is the path of the PNG file to write.
                shot(arg);
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /**
     * Android's part after an input: the looper runs, a started screen of the app opens over the
     * current one and a finished one closes.
     */
    void settle() {
        host.waitFor(() -> true);
        // Each started intent is taken from Robolectric's queue once. Intents aimed at other
        // packages, or without a component, are only printed.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(host.app.getPackageName())) {
                Class<? extends Activity> screen = activityClass(intent);
                // This checks whether a screen of that class is already anywhere on the stack.
                boolean open = screens.stream().anyMatch(controller -> screen.isInstance(controller.get()));
                // The current top screen pauses before another screen opens over it or it is
                // brought back.
                screens.peek().pause();
                if (open) {
                    // The screen is already open (ActivityMain is singleTask): the ones above it close.
                    while (!screen.isInstance(top())) screens.pop().stop().destroy();
                    screens.peek().newIntent(intent).resume();
                } else {
                    // setup() takes the new screen through create, start and resume, with its
                    // intent.
                    screens.push(Robolectric.buildActivity(screen, intent).setup());
                }
            }
            System.out.println("Started: " + intent);
        }
        // Screens that called finish() close from the top down, and the one below each resumes.
        // The last remaining screen is never popped, so show() then prints it marked as finished.
        while (screens.size() > 1 && top().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().resume();
        }
        host.waitFor(() -> true);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    int id(String name) {
        // The name is looked up in the top screen's package; an unknown name gives 0.
        return top().getResources().getIdentifier(name, "id", top().getPackageName());
    }

    /**
     * The search is depth-first with children in order. It returns the first shown view of the
     * type, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    void show() {
        Activity activity = top();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        // On the main screen, show() prints the toolbar title, the fragments and, when the ECG
        // fragment is the content, a fixed set of fields and its web view. Any other screen prints
        // all of its visible text.
        if (activity instanceof ActivityMain) {
            ActivityMain main = (ActivityMain) activity;
            System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
            Fragment content = null;
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                System.out.println("Fragment: " + fragment.getClass().getSimpleName());
                // The last fragment the manager lists is taken as the content.
                content = fragment;
            }
            if (content instanceof FragmentECG) {
                for (int id : new int[]{R.id.statusBarText, R.id.bpmText, R.id.percentText, R.id.zoneText, R.id.pnn50Text,
                        R.id.rmssdText, R.id.batteryIcon, R.id.elapsedTimeText, R.id.startStopButton}) {
                    TextView text = main.findViewById(id);
                    System.out.println("  " + main.getResources().getResourceEntryName(id) + ": " + text.getText());
                }
                texts(main.findViewById(R.id.myWebView));
            }
        } else {
            System.out.println("Title: " + activity.getTitle());
            texts(activity.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // A dialog without the standard message view is printed by its class name instead.
            System.out.println("Dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
        }
    }

    static void texts(View view) {
        if (view instanceof WebView && view.isShown()) {
            // What the web view was given to show (Robolectric draws no page).
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            // The last loaded URL is printed if there is one. Otherwise it is the last HTML passed
            // to loadDataWithBaseURL, with each tag and each whitespace run replaced by a space
            // and the ends trimmed.
            System.out.println("  web: " + (url != null ? url : data == null ? "" : data.data.replaceAll("<[^>]*>|\\s+", " ").trim()));
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    void shot(String file) throws Exception {
        View window = top().getWindow().getDecorView();
        // The bitmap has the window's laid-out size. The native graphics mode set on the class
        // makes drawing into it produce real pixels.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        window.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogWindow = dialog.getWindow().getDecorView();
            // A showing dialog is drawn centred over the screen. For example, a 300x200 dialog on
            // a 720x1280 window (360x640 dp at xhdpi) is shifted by 210 and 540.
            canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f, (window.getHeight() - dialogWindow.getHeight()) / 2f);
            dialogWindow.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Written: " + file);
    }
}
