package com.vallalin.tinyplayer;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import device.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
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

    /**
     * The device's media library: the media provider (stand-in in stubs/device) registered for the "media"
     * authority, holding the audio files under the folder, and MediaMetadataRetriever reading the same tags from
     * those files, as a device does.
     */
    public MediaStoreProvider useMediaFolder(File folder) {
        MediaStoreProvider library = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        library.addFolder(folder);
        tagFiles(folder);
        return library;
    }

    private static final Object[] RETRIEVER_KEYS = {"title", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "artist", MediaMetadataRetriever.METADATA_KEY_ARTIST, "album", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "track", MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "year", MediaMetadataRetriever.METADATA_KEY_YEAR,
            "genre", MediaMetadataRetriever.METADATA_KEY_GENRE, "duration", MediaMetadataRetriever.METADATA_KEY_DURATION};

    private static void tagFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                tagFiles(child);
            }
            return;
        }
        Map<String, String> tags = MediaStoreProvider.readTags(file);
        for (int i = 0; i < RETRIEVER_KEYS.length; i += 2) {
            if (tags.containsKey(RETRIEVER_KEYS[i])) {
                ShadowMediaMetadataRetriever.addMetadata(file.getPath(), (Integer) RETRIEVER_KEYS[i + 1], tags.get(RETRIEVER_KEYS[i]));
            }
        }
    }

    /**
     * The device's shared storage is the folder: Environment's external storage, with the app's external files
     * dir under it (Robolectric puts that at <public dir>/Android/data/<package>; the app takes the storage volume
     * four levels up, as on a device).
     */
    public void useStorage(File root) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(root, "Android").toPath());
    }

    /**
     * Lets time pass (10 ms of the device's clock for each 10 ms of real time) while the app's background work
     * (loaders, async tasks, the media scanner's and Picasso's threads) runs and hands back to the main looper,
     * until the condition holds (at most 20 s).
     */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 20 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idleFor(10);
        }
    }

    private ShadowActivity.IntentForResult startedForResult;
    private ActivityController<? extends Activity> resultActivity;

    /** Starts the activity that the app's activity last started for a result, as Android does. */
    @SuppressWarnings("unchecked")
    public Activity runStartedForResult() {
        startedForResult = shadowOf(controller.get()).getNextStartedActivityForResult();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(startedForResult.intent.getComponent().getClassName());
            resultActivity = Robolectric.buildActivity(type, startedForResult.intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        pump();
        return resultActivity.get();
    }

    /** Once that activity has finished: closes it and hands its result to the activity that asked for it. */
    public void deliverResult() {
        ShadowActivity finished = shadowOf(resultActivity.get());
        resultActivity.pause().stop().destroy();
        shadowOf(controller.get()).receiveResult(startedForResult.intent, finished.getResultCode(), finished.getResultIntent());
        pump();
    }
}
