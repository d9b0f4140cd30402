/*
 * Decides whether a file is playable from its extension alone, compared case-insensitively against
 * a fixed list.
 */
package com.vallalin.tinyplayer.filters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Accepts files the player can play, judged by the extension of name. Directories are rejected.
 * dir may be null; then only the name is judged.
 */
public class MediaFilter implements FilenameFilter {

    private static final List<String> extensions = Arrays.asList("mp3", "m4a", "m4b", "aac", "mp4", "3gp",
            "ogg", "oga", "opus", "flac", "wav", "amr", "mka", "mkv", "webm", "mid", "midi", "xmf", "ota", "imy", "rtttl");

    @Override
    public boolean accept(File dir, String name) {
        // lastIndexOf takes the last dot, so "a.b.MP3" gives "mp3", and a name without a dot is
        // rejected. Locale.US keeps the lowercasing the same in every locale, and the disk check
        // runs last.
        int dot = name.lastIndexOf('.');
        return dot != -1 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.US))
                && !new File(dir, name).isDirectory();
    }
}
