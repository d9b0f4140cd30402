/*
 * Accepts non-directory files whose names do not start with a dot, and runs the cheap name test
 * first.
 */
package com.vallalin.tinyplayer.filters;

import java.io.File;

/**
 * AllFilesFilter without hidden files (names starting with a dot).
 */
public class VisibleFilesFilter extends AllFilesFilter {

    @Override
    public boolean accept(File dir, String name) {
        return !name.startsWith(".") && super.accept(dir, name);
    }
}
