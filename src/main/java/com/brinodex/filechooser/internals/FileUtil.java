package com.brinodex.filechooser.internals;

// The file chooser's file helpers: only the size text DirAdapter shows.

import java.text.DecimalFormat;

public class FileUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String getReadableFileSize(long size) {
        if (size <= 0) return "0 B";
        int group = Math.min(UNITS.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + UNITS[group];
    }
}
