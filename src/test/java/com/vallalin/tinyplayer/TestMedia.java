package com.vallalin.tinyplayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test media for the queue, bookmark and favorites tests: small WAV files (8 kHz, mono, 8 bit, silence), and
 * the host's side of MediaPlayer (Robolectric's ShadowMediaPlayer) reading each file's length from its own WAV
 * header, as a device's decoder would. Local files only; any other source fails to open as on a device.
 */
final class TestMedia {
    private TestMedia() {
    }

    static File wav(File dir, String name, int millis) throws IOException {
        dir.mkdirs();
        int rate = 8000;
        int data = rate * millis / 1000;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes()).putInt(data);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            byte[] silence = new byte[data];
            java.util.Arrays.fill(silence, (byte) 0x80);
            out.write(silence);
        }
        return file;
    }

    /** MediaPlayer opens local WAV files with the length their header gives: data size / byte rate. */
    static void useFileLengths() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try (RandomAccessFile file = new RandomAccessFile(pathOf(source), "r")) {
                    byte[] header = new byte[44];
                    file.readFully(header);
                    ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
                } catch (IOException | RuntimeException e) {
                    throw new IllegalArgumentException("Can't open " + source, e);
                }
            }
        });
    }

    private static String pathOf(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
