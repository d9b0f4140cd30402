package com.vallalin.tinyplayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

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
        // -Dtinyplayer.stream=URL (README): the host plays network streams, and has the URL on its clipboard
        // for the radio's "Open URL" dialog (Paste).
        if (System.getProperty("tinyplayer.stream") != null) {
            playStreams();
            ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(android.content.ClipData.newPlainText("stream", System.getProperty("tinyplayer.stream")));
        }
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
            // A service that stopped itself (stopSelf) is destroyed; the next start creates a new one.
            for (String name : new java.util.ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    busy = true;
                    services.remove(name).destroy();
                }
            }
        }
    }

    /** Lets the given time pass on the main looper (delayed posts run), then pumps. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    /**
     * Lets time pass in steps of 100 ms until the condition holds, giving the app's background threads
     * (AsyncTask, loaders) real time to finish; fails after 10 s.
     */
    public void pumpUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in 10 s");
            }
            idleFor(100);
        }
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /**
     * Streams. The host's MediaPlayer (Robolectric's) opens an http(s) source as a device does: it connects and
     * reads what the server sends. A WAV gives its length from its header (data size / byte rate); the player
     * takes 500 ms to buffer it, is then prepared and reports it 100% buffered as it starts. A source it can't
     * connect to, or that is not audio, fails as playback starts (MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO or
     * MEDIA_ERROR_UNSUPPORTED): the shadow has no way to fail a preparation. Other sources go to the provider
     * set before, if any.
     */
    public static void playStreams() {
        final ShadowMediaPlayer.MediaInfoProvider before = (ShadowMediaPlayer.MediaInfoProvider)
                ((Optional<?>) field(ShadowMediaPlayer.class, null, "mediaInfoProvider")).orElse(null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String url = (String) field(DataSource.class, source, "dataSource");
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return before == null ? null : before.get(source);
                }
                int error = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                byte[] body = new byte[0];
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1 && out.size() < (1 << 24); ) {
                            out.write(buffer, 0, n);
                        }
                        body = out.toByteArray();
                    }
                } catch (IOException e) {
                    error = MediaPlayer.MEDIA_ERROR_IO;
                }
                ByteBuffer wav = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                if (body.length < 44 || !new String(body, 0, 4).equals("RIFF") || !new String(body, 8, 4).equals("WAVE")) {
                    ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 500);
                    failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, error);
                    return failing;
                }
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 500);
                info.scheduleEventAtOffset(1, new ShadowMediaPlayer.MediaEvent() {
                    @Override
                    public void run(MediaPlayer player, ShadowMediaPlayer shadow) {
                        MediaPlayer.OnBufferingUpdateListener listener = (MediaPlayer.OnBufferingUpdateListener) field(MediaPlayer.class, player, "mOnBufferingUpdateListener");
                        if (listener != null) {
                            listener.onBufferingUpdate(player, 100);
                        }
                    }
                });
                return info;
            }
        });
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
