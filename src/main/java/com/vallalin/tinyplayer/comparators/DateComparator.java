/*
 * Orders files by last modification time, oldest first, for sorting file listings.
 */
package com.vallalin.tinyplayer.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * By last modification time, oldest first.
 */
public class DateComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        long diff = a.lastModified() - b.lastModified();
        // Only the sign of the long difference is returned, because a cast to int could drop or
        // flip it.
        return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
    }
}
