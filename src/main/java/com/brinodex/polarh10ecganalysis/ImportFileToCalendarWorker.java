/*
 * Imports recorded sessions once: the worker walks the directory given by the input key
 * "filepath", and for each file ending in .edf or .EDF whose name holds device, date and time
 * separated by underscores, it inserts a session row through ConfigDBHelper. A done flag in the
 * default shared preferences makes later runs return success at once. The flag and the historic
 * show mode version are written only after the walk ends without an exception; if one escapes, the
 * worker still reports success but leaves the flag at 0, so the next run walks the directory
 * again.
 */
package com.brinodex.polarh10ecganalysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ImportFileToCalendarWorker extends Worker {

    public static final String LOG_TAG = "com.brinodex.polarh10ecganalysis.ImportFileToCalendarWorker";


    /**
     * Created in doWork; importDirectory skips inserts while it is null.
     */
    ConfigDBHelper database;

    public ImportFileToCalendarWorker(Context context, WorkerParameters workerParams)
    {
        super(context,workerParams);
    }

    /**
     * Turns the dashes in the time into colons, parses "yyyy-MM-dd HH:mm:ss" and returns
     * "yyyy-MM-dd'T'HH:mm:ss"; a time part "12-30-05" becomes "12:30:05". Returns null when
     * parsing fails, and the default lenient parser rolls out-of-range fields over rather than
     * failing.
     */
    private static String formatSessionTime(String dateStr, String timeStr)
    {
        timeStr = timeStr.replace("-", ":");
        String dateTimeStr = dateStr + " " + timeStr;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date sessionDateTime = sdf.parse(dateTimeStr);
            Calendar session_date_time = Calendar.getInstance();
            session_date_time.setTime(sessionDateTime);
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(session_date_time.getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    // Process all the files  and subdirectories from this directory.
    private void importDirectory(File directory)
    {
        // listFiles returns null when the path is not a readable directory, and that branch of the
        // walk is skipped.
        File[] list = directory.listFiles();
        if (list == null)
            return;
        for (File file : list)
        {
            if (file.isDirectory())
                importDirectory(file);
            else if ((file.getName().endsWith(".edf")) || (file.getName().endsWith(".EDF")))
            {
                // Only the first three underscore-separated parts are read; if the device part
                // itself contains an underscore, date and time come from the wrong parts and the
                // file is skipped when parsing fails.
                String[] fileNameParts = file.getName().split("_");
                if (fileNameParts.length >= 3) {
                    String deviceName = fileNameParts[0];  /* Device Name */
                    String dateStr = fileNameParts[1];
                    // Strips either extension case, so "12-30-05.EDF" becomes "12-30-05".
                    String timeStr = fileNameParts[2].replace(".edf", "");
                    timeStr = timeStr.replace(".EDF", "");
                    String sessionDateTime = formatSessionTime(dateStr, timeStr);
                    if ((sessionDateTime == null) || (sessionDateTime.equals("")))
                        continue;
                    try {
                        // Each file has its own try, so a failed insert is logged and the walk
                        // goes on; the six trailing arguments are all -1.
                        if (database != null)
                        database.insertSession(sessionDateTime, file.getAbsolutePath(),
                                deviceName, -1,-1,-1,-1,-1,-1);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Log.v(LOG_TAG, "Exception: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the key is absent or reading fails; on failure it also tries to write 0 back.
     */
    private int readImportDoneFlag()
    {
        int iDone = 0;
        SharedPreferences prefs = null;
        try
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefs != null) {
                iDone = prefs.getInt("DoneImportFilesToCalendar", 0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (prefs != null) {
                try {
                    // commit blocks until written, which fits here because doWork runs on a
                    // background thread.
                    prefs.edit().putInt("DoneImportFilesToCalendar", 0).commit();
                } catch (Exception ex2) {
                }
            }
        }
        return iDone;
    }

    private void saveImportDoneFlag(int iDone)
    {
        try
        {
            SharedPreferences    prefs       = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefs != null)
            {
                prefs.edit().putInt("DoneImportFilesToCalendar", iDone).commit();
            }
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    private void saveHistoricShowModeVersion( Integer version)
    {
        try
        {
            SharedPreferences    prefs       = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefs != null)
            {
                // Stored as a string, so version 2 is written as "2".
                prefs.edit().putString("pref_ecg_app_historicshowmode_version2", version.toString()).commit();
            }
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        int iDoneFiles = readImportDoneFlag();
        if (iDoneFiles != 0)
            return ListenableWorker.Result.success(); // Already did it!


        String filePath = getInputData().getString("filepath");
        if ((filePath==null) || (filePath.isEmpty()))
        {
            // Result.failure ends this work without a retry and leaves the done flag at 0.
            return ListenableWorker.Result.failure();
        }

        try
        {
            database        = new ConfigDBHelper(getApplicationContext());
            // Creates the table now: its onCreate resets the flags, which must come before they are set below.
            database.getWritableDatabase();
            // read all the files in the folder and add them all to the calendar database
            File directory = new File(filePath);
            if ((directory.exists()) && (directory.isDirectory()))
            {
                importDirectory(directory);
            }
            database.close();
            // Reached only when the walk and close finished without an exception.
            saveImportDoneFlag(1);
            saveHistoricShowModeVersion(2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ListenableWorker.Result.success();
    }
}
