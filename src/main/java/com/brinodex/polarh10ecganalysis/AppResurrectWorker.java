/*
 * Background job that restarts MonitorService when the service is not found among the running
 * services. doWork checks the ActivityManager list by class name. If the service is absent, it
 * starts it as a foreground service with the start action. It returns success whenever it
 * completes, whether or not a start was needed.
 */
package com.brinodex.polarh10ecganalysis;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

public class AppResurrectWorker extends Worker {
    
    public AppResurrectWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
    
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many entries as the system will return. A service counts
        // as running when its component class name equals the given class's full name.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // restart monitor service
        if (!isServiceRunning(MonitorService.class)) {
            Context context = getApplicationContext();
            Intent i = new Intent(context, MonitorService.class);
            // As ActivityMain does: from Android 8 a service started from the background must be
            // a foreground service.
            i.setAction("ACTION_START_FOREGROUND_SERVICE");
            ContextCompat.startForegroundService(context, i);
        }
        return ListenableWorker.Result.success();
    }
}
