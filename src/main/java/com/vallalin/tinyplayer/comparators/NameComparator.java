/*
 * Orders files alphabetically by their name alone, not their path, with upper and lower case
 * treated alike.
 */
package com.vallalin.tinyplayer.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * By file name, ignoring case.
 */
public class NameComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
