package com.vallalin.tinyplayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Test tracks: WAV files of silence in the app's files folder, each as long as the host's MediaPlayer plays it. */
final class TrackFiles {
    private TrackFiles() {
    }

    static ArrayList<String> write(int millis, String... names) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        dir.mkdirs();
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(RadioServer.wav(millis));
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }
}
