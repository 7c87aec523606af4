/*
 * Shows a license dialog until the user accepts the current eulaVersion, which is saved as an int
 * in default SharedPreferences. Accepting stores that version and then asks the system for a
 * battery optimization exemption. Declining finishes the activity and posts a
 * DESTROY_MONITOR_SERVICE event. When called from the menu, a longer read-only copy is also shown.
 */
package com.brinodex.polarh10ecganalysis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

public class SimpleEula {
    /**
     * Source of strings, preferences and dialogs, and the screen finished when the license is
     * declined.
     */
    private final Activity activity;
    // Checks whether the user has accepted a license agreement.
    private String eulaKey = "eula_version";
    /**
     * Compared with the stored value; raising it makes anyone who accepted a lower number see the
     * dialog again.
     */
    private int eulaVersion = 20230515; //yyyymmdd

    public SimpleEula(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null if the package lookup fails, after printing the stack trace.
     */
    private PackageInfo getPackageInfo2() {
        PackageInfo pi = null;
        try {
            pi = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Posts over EventBus so the monitor side can shut itself down after a decline.
     */
    public void sendDestroyMonitorRequest() {
        MessageEventToMonitorService event = new MessageEventToMonitorService("SimpleEula", "com.brinodex.polarh10ecganalysis.DESTROY_MONITOR_SERVICE");

        EventBus.getDefault().post(event);
    }

    /**
     * Opens the system exemption request only when PowerManager is available and the app is not
     * already exempt; the "package:" data names this app.
     */
    public void requestBatteryOptimizationExemption() {
        Intent intent = new Intent();
        String pkgName = this.activity.getPackageName();
        PowerManager pm = (PowerManager)this.activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (!pm.isIgnoringBatteryOptimizations(pkgName)){
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkgName));
                this.activity.startActivity(intent);
            }
        }
    }

    /**
     * The two checks are independent: if the license is not yet accepted and the call comes from
     * the menu, both dialogs are shown.
     */
    public void showEula(boolean showBecauseOfRequestFromMenu) {
        PackageInfo versionInfo = getPackageInfo2();

        String eulaKey = this.eulaKey;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // A missing key reads as 0, so a first launch gives 0 < eulaVersion and the dialog
        // appears; after accepting, the stored value equals eulaVersion and the test fails.
        if (prefs.getInt(eulaKey, 0) < this.eulaVersion) {
            try {
                this.activity.getString(R.string.eula_text_polar_devices);
            } catch (Exception e) {
            }
            String message = "" +
                    this.activity.getString(R.string.eula_text_part1) + "\n" +
                    this.activity.getString(R.string.eula_text_part2) + "\n" +
                    this.activity.getString(R.string.eula_text_part3) + "\n" +
                    this.activity.getString(R.string.eula_text_part4) + "\n" +
                    this.activity.getString(R.string.eula_text_part5) + "\n" +
                    this.activity.getString(R.string.eula_text_polar_devices) + "\n" +
                    this.activity.getString(R.string.eula_text_accept);

            // Accept writes the version before dismissing, then asks for the battery exemption;
            // decline stores nothing, so the dialog returns on the next call.
            new AlertDialog.Builder(this.activity).setTitle("End user license agreement").setMessage(message).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Mark this version as read.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(eulaKey, eulaVersion);
                    // commit writes synchronously, so the accepted version is saved before the
                    // exemption screen opens.
                    editor.commit();
                    dialog.dismiss();
                    requestBatteryOptimizationExemption();
                }
            }).setNegativeButton(17039360, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Close the activity as they have declined the EULA
                    activity.finish();
                    // Posted after finish so MonitorService is told to stop even though the
                    // activity is closing.
                    sendDestroyMonitorRequest();
                }
            }).create().show();
        }
        if (showBecauseOfRequestFromMenu) {
            String message2 = "" +
                    this.activity.getString(R.string.eula_text_part1) + "\n" +
                    this.activity.getString(R.string.eula_text_part2) + "\n" +
                    this.activity.getString(R.string.eula_text_part3) + "\n" +
                    this.activity.getString(R.string.eula_text_part4) + "\n" +
                    this.activity.getString(R.string.eula_text_part5) + "\n" +
                    this.activity.getString(R.string.eula_text_polar_devices) + "\n" +
                    this.activity.getString(R.string.eula_text_part6) + "\n" +
                    this.activity.getString(R.string.eula_text_part7) + "\n" +
                    this.activity.getString(R.string.eula_text_part8) + "\n" +
                    this.activity.getString(R.string.eula_text_polar_devices) + "\n" +
                    this.activity.getString(R.string.eula_text_accept);

            // A custom title view replaces the plain title so its padding, size and colors can be
            // set.
            TextView textView = new TextView(this.activity);
            textView.setText("End user license agreement");
            textView.setPadding(20, 30, 20, 30);
            textView.setTextSize(20.0f);
            textView.setBackgroundColor(-16776961);
            textView.setTextColor(-1);


            // Failures while building or showing the dialog are printed, not thrown to the caller.
            try {
                // The only button just dismisses; nothing is written, so reading the license from
                // the menu does not count as accepting it.
                new AlertDialog.Builder(this.activity).setCustomTitle(textView).setMessage(message2).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
