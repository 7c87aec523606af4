/*
 * Shows a dialog that lists a folder's entries and lets the user move between folders and pick a
 * file. The `with*` setters only store the filter, the start folder and the listeners, so call
 * them before `show()`. `show()` builds the list and the dialog, then calls `enter()` to fill the
 * adapter. A tap on a folder, or on the ".." row (a `RootFile` for the parent), calls `enter()`
 * again. A tap on a file goes to the `Result` listener and then closes the dialog. `currentDir`,
 * `adapter` and `dialog` are shared by `show()` and `enter()`.
 */
package com.brinodex.filechooser;

// The file chooser dialog: lists a folder's subfolders and matching files; a tap enters a folder or picks a file.

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.brinodex.filechooser.tool.DirAdapter;
import com.brinodex.filechooser.tool.RootFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooserDialog {
    /**
     * Called only for taps on entries that are not folders, with the absolute path and the `File`
     * that was tapped.
     */
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context context;
    private boolean dirOnly = false;
    private boolean allowHidden = false;
    /**
     * Suffixes are given without the dot. A null or empty array lets every file through
     * `hasSuffix`.
     */
    private String[] suffixes = new String[0];
    /**
     * Stays the filesystem root unless `withStartFile` moves it.
     */
    private File currentDir = new File("/");
    private boolean displayPath = false;
    private boolean enableOptions = false;
    private Result result;
    private DialogInterface.OnCancelListener cancelListener;
    private AlertDialog dialog;
    private DirAdapter adapter;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    /**
     * Passing no suffixes gives an empty array, which accepts all files. With `dirOnly` set, files
     * are hidden whatever the suffixes are.
     */
    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.suffixes = suffixes;
        return this;
    }

    /** Starts in the given folder, or in the folder holding the given path when it is not a folder. */
    public ChooserDialog withStartFile(String startFile) {
        File file = new File(startFile);
        // Walks up to the nearest existing folder. For example, "/x/y/a.edf", where a.edf is a
        // file, becomes "/x/y". A relative name with no parent ends at null, and then the root is
        // used.
        while (file != null && !file.isDirectory()) {
            file = file.getParentFile();
        }
        currentDir = file != null ? file : new File("/");
        return this;
    }

    public ChooserDialog displayPath(boolean displayPath) {
        this.displayPath = displayPath;
        return this;
    }

    /** Stored only: this dialog has no options menu. */
    public ChooserDialog enableOptions(boolean enableOptions) {
        this.enableOptions = enableOptions;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public ChooserDialog show() {
        // Starts with no items; `enter()` fills the adapter before the dialog is shown.
        adapter = new DirAdapter(context, null);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = adapter.getItem(position);
            if (file.isDirectory()) {
                // Copies into a plain `File`, so a ".." `RootFile` never becomes `currentDir` with
                // its overridden name and its `isDirectory` that always returns true.
                enter(new File(file.getAbsolutePath()));
            } else {
                if (result != null) {
                    result.onChoosePath(file.getAbsolutePath(), file);
                }
                // `dialog` is assigned in `show()` before the list can receive a tap.
                dialog.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel());
        if (displayPath) {
            // Sets the first title; `enter()` replaces it on every later folder change.
            builder.setTitle(currentDir.getAbsolutePath());
        }
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        // The dialog must exist before `enter()`, because `enter()` sets its title when
        // `displayPath` is on.
        dialog = builder.create();
        enter(currentDir);
        dialog.show();
        return this;
    }

    private void enter(File dir) {
        currentDir = dir;
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // `listFiles` returns null for an unreadable folder; the list then holds only the ".."
        // row.
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                // Hidden folders are skipped as well as hidden files.
                if (entry.isHidden() && !allowHidden) continue;
                if (entry.isDirectory()) {
                    folders.add(entry);
                } else if (!dirOnly && hasSuffix(entry.getName())) {
                    files.add(entry);
                }
            }
        }
        // Sorts by name, ignoring case: "b", "A", "c" become "A", "b", "c". Folders come before
        // files in the list.
        folders.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        List<File> items = new ArrayList<>();
        // The root has no parent, so "/" gets no ".." row.
        if (dir.getParentFile() != null) {
            items.add(new RootFile(dir.getParentFile().getAbsolutePath(), ".."));
        }
        items.addAll(folders);
        items.addAll(files);
        adapter.setItems(items);
        if (displayPath) {
            dialog.setTitle(dir.getAbsolutePath());
        }
    }

    private boolean hasSuffix(String name) {
        if (suffixes == null || suffixes.length == 0) return true;
        for (String suffix : suffixes) {
            // The match is case-sensitive and needs the dot: "edf" matches "rec.edf", but not
            // "rec.EDF" or "recedf".
            if (name.endsWith("." + suffix)) return true;
        }
        return false;
    }
}
