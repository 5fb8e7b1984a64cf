package com.branetra.auth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.branetra.auth.utils.billing.IabHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import standins.AccessServer;
import standins.StandIns;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the access tests share: a clean start (stand-ins up and empty, no stored token or profiles,
 * an empty store) and waiting while the main looper and the background threads work.
 */
public final class AuthTests {

    private AuthTests() {
    }

    public static Application reset() {
        StandIns.start();
        AccessServer.reset();
        IabHelper.clearStore();
        Application app = RuntimeEnvironment.getApplication();
        // The settings are a process-wide singleton, which would outlive this test's application
        // and keep the preferences of an earlier one.
        ReflectionHelpers.setStaticField(ErasmoSettings.class, "instance", null);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops the starts of earlier tests
        }
        return app;
    }

    /** The access check's stored data, as the app keeps it. */
    public static SharedPreferences erasmoPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("erasmo_prefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper in steps until the condition holds; fails after ten seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the app to start an activity of the given class and returns its intent. */
    public static Intent started(final Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
