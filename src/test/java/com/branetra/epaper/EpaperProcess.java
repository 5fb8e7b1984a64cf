package com.branetra.epaper;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standins.EpaperServer;
import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the e-paper, not a test: a fresh app process (stand-ins up, the process-wide
 * singletons of earlier tests forgotten) and the system's part for the services the app starts.
 */
public final class EpaperProcess {

    /** Classes whose static state lives as long as the app's process. */
    private static final String[] SINGLETONS = {
            "com.branetra.epaper.rack.BookAdapter", "com.branetra.epaper.util.ContentRepository",
            "com.branetra.news.GlobalSettings", "com.branetra.news.modules.tracking.TrackingUtils",
            "com.branetra.news.utils.MiscUtils"};

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
    private static int sStartId;

    private EpaperProcess() {
    }

    public static Application fresh() {
        StandIns.start();
        EpaperServer.listLogin("epaper-app", "epaper-list");
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        if (field.getType() == int.class) {
                            field.setInt(null, 0);
                        } else if (!field.getType().isPrimitive()) {
                            field.set(null, null);
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        RUNNING.clear();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            // drops the starts of earlier tests
        }
        return app;
    }

    /**
     * Runs the main looper in 50 ms steps and the services the app starts (one instance a service,
     * as the system keeps it), until the condition holds (true) or the time is up (false).
     */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startServices();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = RUNNING.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    RUNNING.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, ++sStartId);
        }
    }
}
