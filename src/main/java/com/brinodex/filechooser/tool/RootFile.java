package com.brinodex.filechooser.tool;

// The file chooser's pseudo entry (the ".." row): a folder shown under its own name.

import java.io.File;

public class RootFile extends File {
    private final String name;

    public RootFile(String path, String name) {
        super(path);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public long lastModified() {
        return 0L;
    }
}
