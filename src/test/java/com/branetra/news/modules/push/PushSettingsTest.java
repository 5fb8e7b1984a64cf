/*
 * Opens GCMActivity and checks its list against three sources: the rows drawn, the categories
 * stored in GlobalSettings, and the channels PushChannels holds for the device's token. The list
 * is measured and laid out by hand before its rows are read, because a ListView has no row
 * children until it has been laid out. Row 0 is a header, so the categories start at child 1. A
 * toggle must reach the server, the stored settings and a toast, and a refused toggle rolls its
 * row back.
 */
package com.branetra.news.modules.push;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.news.AppProcess;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.PushCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standins.PushChannels;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The push settings screen shows the app's categories merged with the server's registrations,
 * and a toggle changes the registration on the server and in the settings.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushSettingsTest {

    private GlobalSettings mSettings;

    @Before
    public void setUp() {
        AppProcess.fresh();
        StandIns.start();
        mSettings = GlobalSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void toggleRegistersOnServerAndReopenedScreenShowsServerState() throws Exception {
        ActivityController<GCMActivity> screen = open();
        String token = GlobalSettings.getInstance(screen.get()).getPushRegistrationId();
        // Four adapter items with the header skipped leave the three categories in this order.
        assertEquals(Arrays.asList("Eilmeldungen", "Lokales", "Sport"), titles(screen));

        // Sport on: registered on the server, kept in the settings.
        toggle(screen, 2);
        assertTrue(AppProcess.runUntil(() -> PushChannels.channelsOf(token).contains("sport"), 30000));
        // The server list and the stored flag are polled separately, because the test does not
        // require them to change at the same moment.
        assertTrue(AppProcess.runUntil(() -> enabled("sport"), 30000));
        assertEquals(screen.get().getString(R.string.category_added), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();

        // The server knows sport only: opened again, the screen shows its state and keeps it.
        ActivityController<GCMActivity> again = open();
        // The reopened screen's checks follow the server, which holds only sport; Eilmeldungen
        // shows unchecked and is stored as disabled too.
        assertTrue(AppProcess.runUntil(() -> checks(again).equals(Arrays.asList(false, false, true)), 30000));
        assertFalse(enabled("eilmeldungen"));
        assertEquals(Collections.singletonList("sport"), PushChannels.channelsOf(token));
        again.pause().stop().destroy();
    }

    @Test
    public void toggleRefusedByServerRollsBackRow() throws Exception {
        // Makes the server refuse lokales; offer in the finally block restores it, so later tests
        // see the usual channels.
        PushChannels.withdraw("lokales");
        try {
            ActivityController<GCMActivity> screen = open();
            String token = GlobalSettings.getInstance(screen.get()).getPushRegistrationId();
            toggle(screen, 1);
            String failed = screen.get().getString(R.string.push_settings_could_not_saved);
            assertTrue(AppProcess.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 30000));
            // Eilmeldungen stays checked as it was when the screen opened, and Lokales is back to
            // unchecked after the refusal.
            assertEquals(Arrays.asList(true, false, false), checks(screen));
            assertFalse(enabled("lokales"));
            assertFalse(PushChannels.channelsOf(token).contains("lokales"));
            screen.pause().stop().destroy();
        } finally {
            PushChannels.offer("lokales");
        }
    }

    /**
     * Opens the screen and waits for the category rows and for the screen to know of the push
     * registration (its callback has run; before it, a toggle is refused).
     */
    private ActivityController<GCMActivity> open() throws InterruptedException {
        ActivityController<GCMActivity> screen = Robolectric.buildActivity(GCMActivity.class).setup();
        Fragment fragment = screen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Reads the fragment's private flag by reflection once; the same AtomicBoolean is then
        // re-read on every poll.
        AtomicBoolean registered = ReflectionHelpers.getField(fragment, "mGcmRegistrationFinished");
        // A count of 4 means the header plus the three categories.
        assertTrue(AppProcess.runUntil(() -> registered.get() && list(screen).getAdapter().getCount() == 4, 30000));
        return screen;
    }

    private static ListView list(ActivityController<GCMActivity> screen) {
        return (ListView) screen.get().findViewById(android.R.id.list);
    }

    private static List<String> titles(ActivityController<GCMActivity> screen) {
        ListView list = layout(screen);
        // One less than the child count, because child 0 is the header.
        String[] titles = new String[list.getChildCount() - 1];
        for (int i = 1; i < list.getChildCount(); i++) {
            titles[i - 1] = ((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString();
        }
        return Arrays.asList(titles);
    }

    private static List<Boolean> checks(ActivityController<GCMActivity> screen) {
        ListView list = layout(screen);
        Boolean[] checks = new Boolean[list.getChildCount() - 1];
        for (int i = 1; i < list.getChildCount(); i++) {
            checks[i - 1] = ((CheckBox) list.getChildAt(i).findViewById(R.id.check)).isChecked();
        }
        return Arrays.asList(checks);
    }

    /** Taps the check box of the row (0 = the first category, below the header). */
    private static void toggle(ActivityController<GCMActivity> screen, int row) {
        // The + 1 skips the header: row 2 clicks child 3, the Sport row.
        layout(screen).getChildAt(row + 1).findViewById(R.id.check).performClick();
    }

    private static ListView layout(ActivityController<GCMActivity> screen) {
        ListView list = list(screen);
        // A fixed 720 by 1280 layout makes the list create its row children; all four rows must
        // fit for the helpers to see them.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /**
     * Looks the category up by its stored name; an unknown name fails with an AssertionError
     * carrying that name instead of returning false.
     */
    private boolean enabled(String name) {
        for (PushCategory category : mSettings.getPushSettings()) {
            if (category.getName().equals(name)) {
                return category.isEnabled();
            }
        }
        throw new AssertionError(name);
    }
}
