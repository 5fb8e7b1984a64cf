package com.branetra.news.modules.epaper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.branetra.epaper.EpaperProcess;
import com.branetra.news.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExternalEpaperTest {

    private static final String PACKAGE = "com.example.epaper";

    private Application app;

    @Before
    public void setUp() {
        app = EpaperProcess.fresh();
    }

    /** The app as built with externalEpaperPackage set. */
    private Context configured() {
        final Resources own = app.getResources();
        final Resources resources = new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.externalEpaperPackage ? PACKAGE : own.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Test
    public void configuredAppIsStartedWhenInstalled() {
        assertFalse("none configured: the in-app e-paper", ExternalEpaper.open(app));
        assertFalse("configured, not installed: the in-app e-paper", ExternalEpaper.open(configured()));

        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(ExternalEpaper.open(configured()));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
