/*
 * Orders files by name in reverse alphabetical order, ignoring case, by swapping NameComparator's
 * arguments.
 */
package com.vallalin.tinyplayer.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * The reverse of NameComparator.
 */
public class NameDescComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        return new NameComparator().compare(b, a);
    }
}
