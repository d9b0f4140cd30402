/*
 * Accepts entries that are directories the app can read. When dir is null, name is taken as the
 * whole path.
 */
package com.vallalin.tinyplayer.filters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts readable directories, hidden ones included.
 */
public class StorageDirFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        File file = new File(dir, name);
        return file.isDirectory() && file.canRead();
    }
}
