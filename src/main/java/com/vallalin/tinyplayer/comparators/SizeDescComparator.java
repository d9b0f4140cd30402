/*
 * Orders files largest first by swapping SizeComparator's arguments, so ties fall back to reverse
 * name order.
 */
package com.vallalin.tinyplayer.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * The reverse of SizeComparator.
 */
public class SizeDescComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        return new SizeComparator().compare(b, a);
    }
}
