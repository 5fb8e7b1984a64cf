package com.branetra.news;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.branetra.auth.utils.billing.IabHelper;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;
import standins.AccessServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support, not a test: plays the system's part for the app's background work. Robolectric keeps
 * static fields from test to test in one JVM, so {@link #fresh()} forgets the app's singletons as a
 * new process would; {@link #runUntil} runs the main looper in steps and starts the services the app
 * asked for, as the system would, until a condition holds; {@link #until} and {@link #started} wait
 * so in a test and fail it when the time is up.
 */
public final class AppProcess {

    /**
     * The app's singletons that hold a context or its settings, and the image loaders, whose
     * receivers are registered on the context of the test that made them.
     */
    private static final String[] SINGLETONS = {
            "com.branetra.news.GlobalSettings", "com.branetra.news.modules.push.GCMUtils",
            "com.branetra.news.modules.push.GCMChannelClient", "com.branetra.news.modules.tracking.TrackingUtils",
            "com.branetra.news.modules.download.CachePreferences", "com.branetra.news.utils.cache.Cache",
            "com.branetra.news.utils.network.NetworkUtils", "com.branetra.news.utils.MiscUtils",
            "com.branetra.news.modules.categories.CategoriesSettings", "com.branetra.news.modules.categories.MyTopicSettings",
            "com.branetra.news.modules.tutorial.TutorialSettings", "com.branetra.auth.Authenticator",
            "com.branetra.auth.ErasmoSettings", "com.branetra.auth.utils.MeteredPaywall",
            "com.branetra.epaper.rack.BookAdapter", "com.branetra.epaper.util.ContentRepository",
            "com.branetra.news.utils.image.ImageLab", "com.branetra.news.utils.cache.CustomPicasso",
            "com.squareup.picasso.Picasso", "com.google.android.gms.gcm.GoogleCloudMessaging"};

    /**
     * RUNNING maps a service class name to the controller of its one live instance, in the order
     * first started. STARTS holds the last start id given to that class.
     */
    private static final Map<String, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
    private static final Map<String, Integer> STARTS = new LinkedHashMap<>();

    private AppProcess() {
    }

    /**
     * Forgets the singletons of an earlier test, as a new process of the app would (their objects
     * null, their counts 0), and the activities and services asked for before. The event bus is
     * new too: the screens of an earlier test stay registered on the old one, as no process would
     * keep them. The access stand-in and the billing store are as found at first (unpaid, no
     * tokens, reachable; no purchase), whatever an earlier test granted or bought.
     */
    public static Application fresh() {
        AccessServer.reset();
        IabHelper.clearStore();
        for (String name : SINGLETONS) {
            try {
                // For each listed class, every static field that is not final is cleared: int
                // fields become 0 and fields of reference type become null. Other primitive types,
                // such as long or boolean, and all final fields keep their values.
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
                // A listed class that cannot be loaded, or a field that cannot be set, stops the
                // run with the class name as the message.
                throw new IllegalStateException(name, e);
            }
        }
        // With the default instance set to null, the next request for the default bus builds a new
        // one.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        RUNNING.clear();
        STARTS.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Each get call both returns and removes the next recorded start, so the empty loop drains
        // both queues and ends once both are empty in the same round.
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) {
            // drops the starts of earlier tests
        }
        return app;
    }

    /**
     * Runs the main looper in 50 ms steps and the services the app starts, until the condition
     * holds (true) or the time is up (false).
     */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The wall clock bounds the wait, while each idleFor moves the looper's own clock 50 ms;
        // with only 20 ms of real sleep per round, looper time can run ahead of real time. The
        // condition is checked at least once, so millis 0 gives one round that returns whatever
        // the condition says.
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
        // The condition never holds, so the loop always runs out its time and the false it returns
        // is dropped.
        runUntil(() -> false, millis);
    }

    /** Runs until the condition holds; fails the test after thirty seconds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        if (!runUntil(done, 30000)) {
            fail("timed out waiting");
        }
    }

    /** Waits for the app to start an activity of the given class and returns its intent. */
    public static Intent started(Class<?> type) throws InterruptedException {
        // A one-element array holds the match, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        until(() -> {
            // Every pending activity start is consumed in each round, matching or not. Starts of
            // other classes are dropped, and of several matches the last one is returned.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** True while no service the app started is still at work. */
    public static boolean servicesIdle() {
        // Only intent services leave RUNNING, when startServices destroys them, so a plain service
        // that was started once keeps this false.
        return RUNNING.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
    }

    /**
     * True while the app's background work is done: no service at work, no job of the app's job
     * manager waiting or running.
     */
    public static boolean idle() {
        JobManager jobs = CustomApplication.getInstance().getJobManager();
        // The job manager's private executor and its map of running job holders are read by
        // reflection; both the job count and that map must be empty.
        Object executor = ReflectionHelpers.getField(jobs, "jobConsumerExecutor");
        Map<?, ?> running = ReflectionHelpers.getField(executor, "runningJobHolders");
        return servicesIdle() && jobs.count() == 0 && running.isEmpty();
    }

    /**
     * Hands each service intent the app sent to its service, as the system does: one instance of a
     * service gets its intents in turn; an intent service that is done is destroyed. True if there
     * was an intent to hand on.
     */
    @SuppressWarnings("unchecked")
    public static boolean startServices() {
        boolean started = false;
        Application app = RuntimeEnvironment.getApplication();
        // The first intent for a class creates its instance, and later ones reuse it while it is
        // in RUNNING. Start ids count up per instance from 1, as the system gives them.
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
            started = true;
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = RUNNING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            Service service = entry.getValue().get();
            // An IntentService calls stopSelf with the start id of each intent it finishes, so it
            // is destroyed only once that id equals the last one given. With ids 1 and 2 handed
            // out, finishing intent 1 leaves it running and finishing intent 2 removes it. A later
            // intent then creates a new instance, whose ids start again at 1.
            if (service instanceof IntentService && shadowOf(service).getStopSelfId() == STARTS.get(entry.getKey())) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        return started;
    }
}
