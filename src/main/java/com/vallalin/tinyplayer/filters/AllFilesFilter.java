/*
 * Accepts every entry that is not a directory, so a listing shows only files, dotfiles included.
 */
package com.vallalin.tinyplayer.filters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts every file, hidden ones included. Directories are rejected. dir may be null.
 */
public class AllFilesFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return !new File(dir, name).isDirectory();
    }
}
