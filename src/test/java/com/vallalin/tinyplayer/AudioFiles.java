/*
 * Builds minimal PCM WAV data in memory: a RIFF header, a 16-byte fmt chunk, a LIST INFO chunk
 * holding the tags, and a data chunk of silence at one byte per sample. The byte form serves tests
 * that stream audio; the file form writes the same bytes under a folder it creates if needed.
 */
package com.vallalin.tinyplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Test data: small valid WAV files (8 kHz, 8-bit mono silence) carrying RIFF INFO tags. */
public final class AudioFiles {
    private AudioFiles() {
    }

    /**
     * Writes dir/name with the given length in ms and INFO tags given as id, value pairs (INAM title, IART
     * artist, IPRD album, ICRD year, ITRK track).
     */
    public static File wav(File dir, String name, int millis, String... tags) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(wav(millis, tags));
        }
        return file;
    }

    /** Such a file's bytes (a stream's, as a server sends them). */
    public static byte[] wav(int millis, String... tags) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        // Tags come as id/value pairs, so an odd count makes tags[i + 1] throw; each value is
        // NUL-terminated and padded to an even length, as RIFF chunks require.
        for (int i = 0; i < tags.length; i += 2) {
            byte[] value = (tags[i + 1] + "\0").getBytes(StandardCharsets.UTF_8);
            info.write(tags[i].getBytes(StandardCharsets.US_ASCII));
            le(info, value.length);
            info.write(value);
            if (value.length % 2 == 1) {
                info.write(0);
            }
        }
        // At 8000 one-byte samples per second, 8 bytes make one ms: 2000 ms gives 16000 bytes.
        int samples = 8 * millis;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // Counts everything after this field: WAVE plus the fmt header and body (4 + 24), the LIST
        // header and INFO id (12), the tags, the data header (8), and the samples plus one pad
        // byte when their count is odd.
        le(out, 4 + 24 + 12 + info.size() + 8 + samples + samples % 2);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16);
        out.write(new byte[]{1, 0, 1, 0});          // PCM, mono
        le(out, 8000);                               // sample rate
        le(out, 8000);                               // byte rate
        out.write(new byte[]{1, 0, 8, 0});          // block align 1, 8 bits
        out.write("LIST".getBytes(StandardCharsets.US_ASCII));
        le(out, 4 + info.size());
        out.write("INFO".getBytes(StandardCharsets.US_ASCII));
        info.writeTo(out);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        le(out, samples);
        // 128 is the midpoint of unsigned 8-bit PCM, i.e. silence; the pad byte is written but not
        // counted in the data size.
        for (int i = 0; i < samples + samples % 2; i++) {
            out.write(128);
        }
        return out.toByteArray();
    }

    /**
     * Writes the low four bytes, least significant first; write keeps only the low 8 bits of each
     * shifted value.
     */
    private static void le(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i));
        }
    }
}
