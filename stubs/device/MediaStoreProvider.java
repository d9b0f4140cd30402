/*
 * Stand-in for the device's media library: the media provider behind MediaStore (authority "media"), of which
 * the app uses the audio tables (MediaStore.Audio.Media, .Albums, .Artists). It holds the audio files under the
 * folders it is given, with the tags it reads from each file itself (a WAV's RIFF INFO list, an MP3's ID3v2 text
 * frames; as a device does, a missing title is the file name, a missing album the folder's name, a missing
 * artist "<unknown>"), in an SQLite table whose albums and artists views answer the app's projections,
 * selections and sort orders as given. MediaScannerConnection's "scan_file" call adds, updates or drops a file.
 * Only the members that the app calls.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "oga", "m4a", "aac", "flac", "mid", "midi", "wma", "amr", "opus");
    private static final List<String> ART = Arrays.asList("albumart.jpg", "cover.jpg", "folder.jpg", "cover.png", "folder.png");
    private static final Map<String, String> TAGS = new HashMap<>();
    static {
        String[] pairs = {"INAM", "title", "IART", "artist", "IPRD", "album", "ICRD", "year", "ITRK", "track", "IGNR", "genre",
                "TIT2", "title", "TPE1", "artist", "TALB", "album", "TYER", "year", "TDRC", "year", "TRCK", "track", "TCON", "genre"};
        for (int i = 0; i < pairs.length; i += 2) TAGS.put(pairs[i], pairs[i + 1]);
    }
    private static final Uri[] TABLE_URIS = {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The tables live in memory, so the library starts empty with every provider instance,
        // unlike the device's, which keeps its database on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " _size INTEGER, date_modified INTEGER, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                + " artist_id INTEGER, track INTEGER, year INTEGER, duration INTEGER, album_art TEXT)");
        db.execSQL("CREATE TABLE album_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, UNIQUE (album, artist))");
        db.execSQL("CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear, COUNT(*) AS numsongs, MAX(album_art) AS album_art FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        return true;
    }

    /** Adds every audio file under the folder, as a device's media scan of its storage does. */
    public void addFolder(File folder) {
        addTree(folder);
        notifyChanged();
    }

    private void addTree(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            scanFile(file);
        } else {
            for (File child : children) addTree(child);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = null;
        if (path.size() == 3 && path.get(0).equals("external") && path.get(1).equals("audio")) {
            table = path.get(2).equals("media") ? "audio" : path.get(2).equals("albums") || path.get(2).equals("artists") ? path.get(2) : null;
        }
        // Only the three table URIs are answered; a row URI such as external/audio/media/5 throws
        // here, where the device's provider returns that one row.
        if (table == null) throw new IllegalArgumentException("Unknown URL " + uri);
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) throw new UnsupportedOperationException(method);
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
        notifyChanged();
        return result;
    }

    /** Adds or updates one audio file, or drops it when it is gone or no audio file; returns its URI or null. */
    private Uri scanFile(File file) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (!file.isFile() || !AUDIO.contains(extension)) {
            db.delete("audio", "_data = ?", new String[]{path});
            return null;
        }
        Map<String, String> tags = readTags(file);
        String artist = tags.containsKey("artist") ? tags.get("artist") : MediaStore.UNKNOWN_STRING;
        String album = tags.containsKey("album") ? tags.get("album") : file.getParentFile().getName();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("title", tags.containsKey("title") ? tags.get("title") : name.substring(0, name.length() - extension.length() - 1));
        values.put("artist", artist);
        values.put("album", album);
        values.put("album_id", key("album_keys", "album = ? AND artist = ?", album, artist));
        values.put("artist_id", key("artist_keys", "artist = ?", artist));
        values.put("track", number(tags.get("track")));
        values.put("year", number(tags.get("year")));
        // Only a WAV's data chunk gives a duration here, so other formats get null, where the
        // device's scan measures the length of MP3 and other audio too.
        values.put("duration", number(tags.get("duration")));
        for (String art : ART) {
            for (File sibling : file.getParentFile().listFiles()) {
                if (sibling.getName().equalsIgnoreCase(art)) values.put("album_art", sibling.getAbsolutePath());
            }
        }
        long id = db.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /** The id of the album (album, artist) or artist (artist) row, made on first use. */
    private long key(String table, String where, String... names) {
        ContentValues values = new ContentValues();
        values.put("album_keys".equals(table) ? "album" : "artist", names[0]);
        if (names.length > 1) values.put("artist", names[1]);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = db.query(table, new String[]{"_id"}, where, names, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The leading digits ("3/12" is 3, "2004-05-01" is 2004), or null. */
    private static Integer number(String text) {
        int end = 0;
        while (text != null && end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) end++;
        return end == 0 ? null : Integer.valueOf(text.substring(0, end));
    }

    private void notifyChanged() {
        for (Uri uri : TABLE_URIS) getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, where the device's provider gives MIME types for its audio tables
        // and rows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver throw here, as do delete() and update(), where the device's
        // provider accepts them for media rows within its permission rules.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * The file's tags: title, artist, album, year, track, genre, and duration (ms, of a WAV), as far as present.
     */
    public static Map<String, String> readTags(File file) {
        Map<String, String> tags = new HashMap<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            if (in.read(head) < 12) return tags;
            String magic = new String(head, 0, 4, "ISO-8859-1");
            if (magic.equals("RIFF") && new String(head, 8, 4, "ISO-8859-1").equals("WAVE")) {
                readRiff(in, tags);
            } else if (magic.startsWith("ID3") && head[3] >= 3) {
                readId3(in, head[3], tags);
            }
        } catch (IOException | RuntimeException e) {
            // unreadable or cut short: the tags read so far
        }
        return tags;
    }

    private static void readRiff(RandomAccessFile in, Map<String, String> tags) throws IOException {
        long byteRate = 0;
        while (in.getFilePointer() + 8 <= in.length()) {
            String id = ascii(in);
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            long next = in.getFilePointer() + size + (size & 1);
            if (id.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            } else if (id.equals("data") && byteRate > 0) {
                tags.put("duration", String.valueOf(size * 1000 / byteRate));
            } else if (id.equals("LIST") && ascii(in).equals("INFO")) {
                while (in.getFilePointer() + 8 <= next) {
                    String sub = ascii(in);
                    byte[] value = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(value);
                    in.skipBytes(value.length & 1);
                    put(tags, sub, new String(value, "UTF-8"));
                }
            }
            in.seek(next);
        }
    }

    private static void readId3(RandomAccessFile in, int version, Map<String, String> tags) throws IOException {
        in.seek(6);
        long end = 10 + syncsafe(in.readInt());
        while (in.getFilePointer() + 10 <= end) {
            String id = ascii(in);
            int size = version >= 4 ? syncsafe(in.readInt()) : in.readInt();
            in.skipBytes(2);
            if (id.charAt(0) == 0 || size <= 0) break;
            byte[] frame = new byte[size];
            in.readFully(frame);
            String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
            if (frame.length > 1 && frame[0] >= 0 && frame[0] < 4) {
                put(tags, id, new String(frame, 1, frame.length - 1, Charset.forName(charsets[frame[0]])));
            }
        }
    }

    private static int syncsafe(int value) {
        return (value & 0x7f) | (value >> 8 & 0x7f) << 7 | (value >> 16 & 0x7f) << 14 | (value >> 24 & 0x7f) << 21;
    }

    private static void put(Map<String, String> tags, String id, String value) {
        value = value.replace("\0", "").trim();
        if (TAGS.containsKey(id) && !value.isEmpty()) tags.put(TAGS.get(id), value);
    }

    private static String ascii(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "ISO-8859-1");
    }
}
