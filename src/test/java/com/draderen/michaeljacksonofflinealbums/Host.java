package com.draderen.michaeljacksonofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric records but does not do: AudioCacheService is created and its
 * binder handed over for bindService, and each started service is driven through a
 * ServiceController, an IntentService until its worker looper is idle. The main looper is idled
 * after each.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    /** The plain services, which live on between starts. */
    final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();

    Host() {
        // The support library's singleton outlives each test's application, with its receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class).create();
        // Kept among the plain services, so a start taking the plain path reuses this instance,
        // the one whose binder is handed out below, rather than building a second one.
        services.put(AudioCacheService.class, controller);
        cacheService = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Runs every started service, and what they start in turn, until none is left. Robolectric
     * records bindService among them: that intent, without an action, is passed over, as its
     * binder is handed over already.
     */
    void drive() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // An actionless intent for AudioCacheService is taken as the recorded bindService. A
            // real start of it without an action would be passed over too.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                run(intent);
            }
            // Idling after each run delivers what the service posted to the main thread, such as
            // local broadcasts, before the next start is taken.
            idle();
        }
    }

    void run(Intent intent) {
        Class<? extends Service> type;
        try {
            // Only explicit intents work here: the component names the class to build.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
            controller.destroy();
        } else {
            // Plain services are created once, without an intent, and keep their state between
            // starts. Every start uses start id 1.
            services.computeIfAbsent(type, t -> Robolectric.buildService(t).create())
                .withIntent(intent).startCommand(0, 1);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on threads of the app's own. */
    void until(BooleanSupplier condition) {
        // Wall-clock limit of 10 seconds. A condition already true returns at once, without
        // idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }
}
