/*
 * Looks up track tags for local audio files. queryMediaInfo asks the media store by file path and
 * falls back to reading the file's own tags with MediaMetadataRetriever. queryFileInfo adds the
 * duration for scrobbling, and getFileMetadata formats a fuller tag list for display. Every
 * retriever is released in a finally block through release(), and every value passes through
 * known(), so callers get empty strings instead of null or the store's unknown marker.
 */
package com.vallalin.tinyplayer.media;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.vallalin.tinyplayer.util.TimeUtils;
import com.vallalin.tinyplayer.util.UrlUtils;

import java.io.File;

/**
 * Track information of local files, from the media store or else from the file's own tags.
 */
public final class MediaInfoLoader {

    /**
     * Returns artist, album, title and album-art path in that order. Unknown values are empty
     * strings, and a missing title is the file name without its extension, so the result is
     * never null. The art path is only looked up when withArt is set.
     */
    public static String[] queryMediaInfo(Context context, String path, boolean withArt) {
        // Every element starts as an empty string, so any failure below still leaves a complete
        // array that is not null.
        String[] info = new String[]{"", "", "", ""};
        Cursor cursor = null;
        try {
            // Matches the row whose DATA column equals the exact path string; a path written any
            // other way finds no row and takes the tag fallback.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID},
                    MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                info[0] = known(cursor.getString(0));
                info[1] = known(cursor.getString(1));
                info[2] = known(cursor.getString(2));
                if (withArt) {
                    // Column 3 is ALBUM_ID, which a second query on the albums table turns into an
                    // art file path.
                    info[3] = queryAlbumArt(context, cursor.getLong(3));
                }
            } else {
                // Not in the media store (yet): read the tags of the file itself.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // setDataSource throws on a file it cannot read; the outer catch then leaves
                    // the tags empty, and the title falls back to the file name.
                    retriever.setDataSource(path);
                    info[0] = known(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    info[1] = known(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    info[2] = known(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                } finally {
                    release(retriever);
                }
            }
        } catch (Exception e) {
            // The error is only logged, and the method still returns the partly filled array.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (info[2].isEmpty()) {
            // For example, "/music/track01.mp3" with no title tag gets the title "track01".
            info[2] = UrlUtils.stripExtension(new File(path).getName());
        }
        return info;
    }

    /**
     * Returns artist, album, title and duration in ms (as text, empty if unknown) for a scrobbler,
     * or null when there is no file (e.g. while a stream plays).
     */
    public static String[] queryFileInfo(Context context, File file) {
        if (file == null) {
            return null;
        }
        // withArt is false because the scrobbler needs no art, which saves the albums query.
        String[] info = queryMediaInfo(context, file.getPath(), false);
        String duration = "";
        // A separate retriever reads the duration, which the media store query above does not
        // fetch.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            // The duration is text in milliseconds, for example "215000", which
            // ScrobbleBroadcaster turns into seconds.
            duration = known(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        // Element 3, the unused art slot of queryMediaInfo, is replaced here by the duration.
        return new String[]{info[0], info[1], info[2], duration};
    }

    /**
     * The file's tags as "label\n\tvalue" lines for the file properties dialog.
     */
    public static String getFileMetadata(Context context, File file) {
        StringBuilder sb = new StringBuilder();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any exception, including a duration or bitrate that is not numeric, appends "not
            // readable" after the lines already written.
            retriever.setDataSource(file.getPath());
            append(sb, "title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            append(sb, "artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            append(sb, "album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            append(sb, "album artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
            append(sb, "track", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            append(sb, "year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            append(sb, "genre", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The raw duration in milliseconds is formatted for display by
            // TimeUtils.formatDuration.
            append(sb, "duration", duration != null ? TimeUtils.formatDuration(Integer.parseInt(duration)) : null);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The bitrate arrives in bit/s, so "128000" shows as "128 kbit/s"; integer division
            // drops any fraction.
            append(sb, "bitrate", bitrate != null ? (Integer.parseInt(bitrate) / 1000) + " kbit/s" : null);
            append(sb, "mime type", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        } catch (Exception e) {
            sb.append("not readable");
        } finally {
            release(retriever);
        }
        return sb.toString();
    }

    private static String queryAlbumArt(Context context, long albumId) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + " = ?",
                new String[]{String.valueOf(albumId)}, null);
        // Stays empty when no album row matches or the row has no art path.
        String art = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                art = known(cursor.getString(0));
            }
            cursor.close();
        }
        return art;
    }

    /**
     * release() declares IOException from API 29 on.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception is swallowed, so cleanup never replaces the result or the error being
            // handled.
            retriever.release();
        } catch (Exception e) {
        }
    }

    private static void append(StringBuilder sb, String label, String value) {
        // Null or empty tags add no line at all; ("genre", "Jazz") adds "genre", a newline, a tab
        // and "Jazz", then a blank line.
        if (value != null && !value.isEmpty()) {
            sb.append(label).append("\n\t").append(value).append("\n\n");
        }
    }

    /**
     * Null and the media store's "<unknown>" become an empty string.
     */
    private static String known(String value) {
        return value == null || value.equals(MediaStore.UNKNOWN_STRING) ? "" : value;
    }
}
