/*
 * Accepts readable directories whose names do not start with a dot, and tests the name before
 * touching the disk.
 */
package com.vallalin.tinyplayer.filters;

import java.io.File;

/**
 * Readable directories that are not hidden (names starting with a dot).
 */
public class MediaDirFilter extends StorageDirFilter {

    @Override
    public boolean accept(File dir, String name) {
        return !name.startsWith(".") && super.accept(dir, name);
    }
}
