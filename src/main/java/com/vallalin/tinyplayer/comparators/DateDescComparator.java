/*
 * Orders files newest first by passing the two files to DateComparator in swapped order.
 */
package com.vallalin.tinyplayer.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * The reverse of DateComparator.
 */
public class DateDescComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        return new DateComparator().compare(b, a);
    }
}
