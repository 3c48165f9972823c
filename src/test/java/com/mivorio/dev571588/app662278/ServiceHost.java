package com.mivorio.dev571588.app662278;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the app's services under Robolectric, which only records bindService
 * and startService: it keeps one running instance of each service, connects bound clients to it, and
 * hands it each started intent (an IntentService's on the calling thread, as its worker would).
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    /** Makes a bindService with an intent equal to one of these connect to its service's running instance. */
    ServiceHost bindable(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            bindIntents.add(intent);
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(type).onBind(intent));
        }
        return this;
    }

    /** The intents the screens bind the player and the cache with. */
    static Intent[] screenBindings() {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent[] {
                new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)};
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) running.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    private boolean isBinding(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper and the started services until neither has anything left to do. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        for (int n = 0; n < 100 && (intent = shadowOf(app).getNextStartedService()) != null; n++) {
            if (isBinding(intent)) {
                continue; // Robolectric records a bindService among the started services too.
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
