/*
 * Base class for the playback tests: each test calls launch first, fills the service's queue with
 * queue, and drives the on-screen controls through click, text and alpha. Results are read from
 * the player, its tinyService and its message log. Tracks are generated WAVs in the temporary
 * folder's Music directory, so each test starts with no files of its own.
 */
package com.vallalin.tinyplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** What the playback tests share: the host, the launched player, test tracks and the player's own controls. */
abstract class PlayerTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final AppHost host = new AppHost();
    tinyPlayer player;

    /** Starts the app and pulls up its controls drawer, as the user does to reach the controls. */
    void launch() {
        // The controls sit in a SlidingDrawer that is opened so click can reach them; the short
        // idle lets the drawer settle.
        player = host.launch();
        ((SlidingDrawer) player.findViewById(R.id.controls)).open();
        host.idleFor(100);
    }

    File track(String name, int seconds) throws IOException {
        // Seconds are turned into milliseconds, the unit AudioFiles.wav takes.
        return AudioFiles.wav(new File(tmp.getRoot(), "Music"), name, seconds * 1000);
    }

    static ArrayList<String> paths(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        return paths;
    }

    /** Replaces the queue, as the playlist page does. */
    void queue(File... files) {
        // Sends the paths as a string list under "list"; the pump lets the service take them
        // before the next step.
        player.startService(service("ACTION_FILL_LIST").putExtra("list", paths(files)));
        host.pump();
    }

    Intent service(String action) {
        // An explicit intent to tinyService, whose action is the service's full class name plus
        // the given suffix.
        return new Intent("com.vallalin.tinyplayer.tinyService." + action, null, player, tinyService.class);
    }

    tinyService playerService() {
        return host.service(tinyService.class);
    }

    void click(int id) {
        player.findViewById(id).performClick();
        host.pump();
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** 255 marks the active repeat mode's icon. */
    int alpha(int id) {
        return ((ImageView) player.findViewById(id)).getImageAlpha();
    }

    /** The main preferences, which the settings screen writes. */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
    }

    boolean said(String message) {
        // Needs an exact match with a whole logged message, not a substring.
        return player.notifications.messageLog.contains(message);
    }
}
