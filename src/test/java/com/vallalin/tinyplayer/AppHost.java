package com.vallalin.tinyplayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it: starts the app from its launcher activity (Robolectric creates the
 * manifest's Application first) and runs the services that the app starts, one instance each, handing
 * them every start command in order.
 */
public class AppHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public ActivityController<tinyPlayer> controller;

    {
        // Android gates its behaviour changes by the app's targetSdkVersion (22 here). Robolectric reports them
        // all as enabled; this one, from Android 11 targets on, makes SharedPreferences.Editor.clear() call the
        // change listeners with a null key.
        final long callbackOnClear = 119147584L;
        android.compat.Compatibility.setBehaviorChangeDelegate(new android.compat.Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != callbackOnClear
                        || RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 29;
            }
        });
    }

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

    /**
     * Lets the given time pass as a display does: the launched activity's window is drawn every 16 ms, so
     * view animations and drawer slides run on.
     */
    public void runFrames(long millis) {
        View decor = controller.get().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            idleFor(16);
            decor.draw(canvas);
        }
    }

    /**
     * The launched activity was covered by one it started for a result (so it paused and stopped), and that one
     * has finished: Android restarts the activity, hands it the result after onStart, then resumes it.
     */
    public void returnResult(Intent request, int resultCode, Intent data) {
        controller.pause().stop();
        pump();
        controller.restart();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.resume();
        pump();
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }
}
