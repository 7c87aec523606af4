/*
 * Writes each message to the verbose Android log under the tag given at construction. writeLog
 * also appends a line holding the current date, the tag and the text to a file in the context's
 * files folder; when no context was given, it only writes to the log.
 */
package com.brinodex.utils;

// The app's logger: log goes to android.util.Log, writeLog also appends to files/applog.txt.

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class MyLogApp {
    private String tag;
    private Context context;

    public MyLogApp(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }
    public MyLogApp(String tag) {
        this(null, tag);
    }
    public void log(String text) {
        Log.v(tag, text);
    }
    public void writeLog(String text) {
        log(text);
        if(context == null) {
            return;
        }
        // The writer opens in append mode and closes on every call, so earlier lines stay and each
        // call's line reaches the file before it returns. An I/O or other error goes to the log
        // and is not thrown to the caller.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "applog.txt"), true)) {
            writer.write(new Date() + " " + tag + ": " + text + "\n");
        } catch (Exception e) {
            Log.v(tag, "writeLog failed: " + e.getMessage());
        }
    }
}
