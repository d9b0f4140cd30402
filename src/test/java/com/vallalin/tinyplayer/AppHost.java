package com.vallalin.tinyplayer;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it: starts the app from its launcher activity (Robolectric creates the
 * manifest's Application first) and runs the services that the app starts, one instance each, handing
 * them every start command in order.
 */
public class AppHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public ActivityController<tinyPlayer> controller;

    public tinyPlayer launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public tinyPlayer launch(Intent intent) {
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), tinyPlayer.class));
        controller = Robolectric.buildActivity(tinyPlayer.class, intent).setup();
        pump();
        return controller.get();
    }

    /** Runs the main looper and delivers started and stopped services until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                busy = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            while ((intent = app.getNextStoppedService()) != null) {
                busy = true;
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            // a service that called stopSelf() is destroyed, as Android does
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    busy = true;
                    it.remove();
                    service.destroy();
                }
            }
        }
    }

    /** Lets the given time pass on the main looper (delayed posts run), then pumps. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    // ---- media, storage and the passing of time (playback) ----

    private ShadowActivity.IntentForResult forResult;
    private ActivityController<? extends Activity> child;

    /**
     * The host's MediaPlayer (ShadowMediaPlayer) learns each file's length from the file itself, as a
     * decoder does: a RIFF/WAVE file lasts its data chunk's size over its byte rate. Anything else it
     * cannot read, and setDataSource fails as it does on a device without a decoder for it.
     */
    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int ms = wavDurationMs(new File((String) ReflectionHelpers.getField(source, "dataSource")));
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    static int wavDurationMs(File file) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            in.skipBytes(4);
            String riff = new String(id, "US-ASCII");
            in.readFully(id);
            if (!riff.equals("RIFF") || !new String(id, "US-ASCII").equals("WAVE")) {
                return -1;
            }
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("data")) {
                    return byteRate > 0 ? (int) (size * 1000 / byteRate) : -1;
                }
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    size -= 12;
                }
                in.skipBytes((int) (size + (size & 1)));
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Gives the device this folder as its primary external storage: Environment's storage and public
     * folders, and the app's own external files folder, from which the app finds its storage roots.
     */
    public void useStorage(File dir) {
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        // Android keeps an app's external files in <storage>/Android/data/<package>/files; Robolectric
        // makes <public folder>/Android/data/<package>, one level less. "dir/." is dir itself and gives
        // that level back, so the storage root four levels above the app's folder is dir, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(dir.toPath().resolve("."));
    }

    /** The system stops a service (to reclaim memory, say); the next start command creates a new one. */
    public void stopService(Class<? extends Service> type) {
        ServiceController<? extends Service> service = services.remove(type.getName());
        if (service != null) {
            service.destroy();
        }
    }

    /** Lets time pass in short steps; started services are delivered between them, as Android does within milliseconds. */
    public void runFor(long millis) {
        for (long left = millis; left > 0; left -= 250) {
            idleFor(Math.min(250, left));
        }
    }

    /**
     * Lets time pass in 10 ms steps until the condition holds, waiting for background work (AsyncTask runs on
     * real threads) and screen frames. At most 60 s of real time.
     */
    public void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("waited 60 s in vain");
            }
            idleFor(10);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the activity that the player last started for a result, over the paused player, as Android does. */
    public <T extends Activity> T startedForResult(Class<T> type) {
        forResult = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (forResult == null || !forResult.intent.getComponent().getClassName().equals(type.getName())) {
            throw new IllegalStateException("not started for a result: " + type.getName());
        }
        controller.pause();
        child = Robolectric.buildActivity(type, forResult.intent).setup();
        return type.cast(child.get());
    }

    /** Hands the finished activity's result to the player's onActivityResult, then the player resumes. */
    public void deliverResult() {
        ShadowActivity finished = shadowOf(child.get());
        child.pause();
        shadowOf(controller.get()).receiveResult(forResult.intent, finished.getResultCode(), finished.getResultIntent());
        controller.resume();
        child.stop().destroy();
        pump();
    }
}
