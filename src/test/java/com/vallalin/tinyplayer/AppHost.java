package com.vallalin.tinyplayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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

    /** Destroys the started services that stopped themselves (stopSelf), as Android does; a later start creates them anew. */
    public void destroySelfStopped() {
        java.util.Iterator<ServiceController<? extends Service>> it = services.values().iterator();
        while (it.hasNext()) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
    }
}
