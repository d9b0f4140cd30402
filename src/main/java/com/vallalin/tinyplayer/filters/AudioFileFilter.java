/*
 * Lets a recursive walk descend into every directory while keeping only the files MediaFilter
 * counts as playable.
 */
package com.vallalin.tinyplayer.filters;

import java.io.File;

/**
 * Accepts directories, so a folder can be walked recursively, and playable files.
 */
public class AudioFileFilter extends MediaFilter {

    @Override
    public boolean accept(File dir, String name) {
        return new File(dir, name).isDirectory() || super.accept(dir, name);
    }
}
