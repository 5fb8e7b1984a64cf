/*
 * Tests ExternalEpaper.open and the drawer's e-paper row. configured() wraps the application so
 * that the string resource externalEpaperPackage returns a chosen package, and install() registers
 * that package with a launcher activity in the shadow package manager. open must start that
 * launcher activity only when both conditions hold. The drawer test uses the unwrapped app and
 * must end at the login screen even with the package installed.
 */
package com.branetra.news.modules.epaper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.epaper.EpaperProcess;
import com.branetra.news.AppProcess;
import com.branetra.news.MainActivity;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;
import com.branetra.news.StartPageTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExternalEpaperTest {

    /**
     * Package name that configured() returns for externalEpaperPackage and that install()
     * registers.
     */
    private static final String PACKAGE = "com.example.epaper";

    private Application app;

    @Before
    public void setUp() {
        // Each test gets the application returned by EpaperProcess.fresh, whose package manager
        // and started activities the tests inspect.
        app = EpaperProcess.fresh();
    }

    @After
    public void tearDown() throws Exception {
        // Called after every test, including the one that never launches MainActivity.
        StartPageTests.finish();
    }

    /** The app as built with externalEpaperPackage set. */
    private Context configured() {
        final Resources own = app.getResources();
        // Shares the app's assets, metrics and configuration. Only getString is overridden, so
        // every other lookup behaves as in the app.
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
                // Returning the wrapper itself means code that switches to the application context
                // still sees the overridden resources.
                return this;
            }
        };
    }

    /** Installs an app of the package with a launcher activity; returns that activity. */
    private ComponentName install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without the MAIN/LAUNCHER filter, a launch query for the package would find no activity,
        // even though the package is installed.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    @Test
    public void configuredAppIsStartedWhenInstalled() {
        // A false return means open started nothing, and the next line confirms no activity was
        // queued.
        assertFalse("configured, not installed: the in-app e-paper", ExternalEpaper.open(configured()));
        ComponentName main = install();
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(ExternalEpaper.open(configured()));
        // The started intent must name the registered launcher activity.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void withNoneConfiguredTheDrawerRowLeadsToTheInAppEpaperBehindTheAccessCheck() throws Exception {
        // Here the app's own resources are used, so no external package is configured and the
        // installed app must be ignored.
        StartPageTests.reset();
        install();
        MainActivity main = StartPageTests.launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
        StartPageTests.tapRow(main, NavigationItems.SECTION_E_PAPER);
        // the unpaid reader lacks the e-paper's profile: the login screen, not the installed app
        Intent login = AppProcess.started(AuthActivity.class);
        // The profile is read under a literal extra key, which must match the one the login screen
        // is started with.
        assertEquals("epaper", login.getStringExtra("com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME"));
    }
}
