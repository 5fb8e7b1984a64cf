package com.branetra.news;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support, not a test: plays the system's part for the app's background work. Robolectric keeps
 * static fields from test to test in one JVM, so {@link #fresh()} forgets the app's singletons as a
 * new process would; {@link #runUntil} runs the main looper in steps and starts the services the app
 * asked for, as the system would, until a condition holds.
 */
public final class AppProcess {

    /** The app's singletons that hold a context or its settings. */
    private static final String[] SINGLETONS = {
            "com.branetra.news.GlobalSettings", "com.branetra.news.modules.push.GCMUtils",
            "com.branetra.news.modules.push.GCMChannelClient", "com.branetra.news.modules.tracking.TrackingUtils",
            "com.branetra.news.modules.download.CachePreferences", "com.branetra.news.utils.cache.Cache",
            "com.branetra.news.utils.network.NetworkUtils", "com.branetra.news.utils.MiscUtils",
            "com.branetra.news.modules.categories.CategoriesSettings", "com.branetra.news.modules.categories.MyTopicSettings",
            "com.branetra.news.modules.tutorial.TutorialSettings", "com.branetra.auth.Authenticator",
            "com.branetra.auth.ErasmoSettings", "com.branetra.auth.utils.MeteredPaywall",
            "com.google.android.gms.gcm.GoogleCloudMessaging"};

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
    private static final Map<String, Integer> STARTS = new LinkedHashMap<>();

    private AppProcess() {
    }

    /** Forgets the singletons of an earlier test, as a new process of the app would. */
    public static void fresh() {
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        RUNNING.clear();
        STARTS.clear();
    }

    /**
     * Runs the main looper in 50 ms steps and the services the app starts, until the condition
     * holds (true) or the time is up (false).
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

    /** Runs for the given time, for checks that something does not happen. */
    public static void run(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    /** True while no service the app started is still at work. */
    public static boolean servicesIdle() {
        return RUNNING.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
    }

    /**
     * Hands each service intent the app sent to its service, as the system does: one instance of a
     * service gets its intents in turn; an intent service that is done is destroyed.
     */
    @SuppressWarnings("unchecked")
    private static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = RUNNING.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                RUNNING.put(name, controller);
                STARTS.put(name, 0);
            }
            int startId = STARTS.get(name) + 1;
            STARTS.put(name, startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = RUNNING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            Service service = entry.getValue().get();
            if (service instanceof IntentService && shadowOf(service).getStopSelfId() == STARTS.get(entry.getKey())) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }
}
