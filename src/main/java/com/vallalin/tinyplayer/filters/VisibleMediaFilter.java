/*
 * Accepts playable media files unless the name starts with a dot, and tests the name before the
 * extension.
 */
package com.vallalin.tinyplayer.filters;

import java.io.File;

/**
 * MediaFilter without hidden files (names starting with a dot).
 */
public class VisibleMediaFilter extends MediaFilter {

    @Override
    public boolean accept(File dir, String name) {
        return !name.startsWith(".") && super.accept(dir, name);
    }
}
