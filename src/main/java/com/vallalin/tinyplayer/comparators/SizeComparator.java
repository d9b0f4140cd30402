/*
 * Orders files by byte length, smallest first; equal lengths, such as two folders, fall back to
 * case-insensitive name order.
 */
package com.vallalin.tinyplayer.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * By length, smallest first. Equal lengths, such as folders, fall back to name order.
 */
public class SizeComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        long diff = a.length() - b.length();
        return diff < 0 ? -1 : (diff > 0 ? 1 : new NameComparator().compare(a, b));
    }
}
