/*
 * Tests the navigation drawer without starting the app's main screen. DrawerHost is a minimal
 * activity that places NavigationDrawerFragment in a container carrying the id the fragment is
 * looked up by, and records every position the fragment reports as selected. One test reads the
 * adapter's rows directly, classifies each by the view it contains, and runs the access check for
 * every position. The other clicks rows in the hosted drawer and flips the list switch to show
 * which rows report a selection and which do not.
 */
package com.branetra.news.modules.navigation;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.ErasmoSettings;
import com.branetra.news.AppProcess;
import com.branetra.news.GlobalSettings;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standins.AccessServer;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    public static class DrawerHost extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
        /**
         * Positions in the order the fragment reported them; the second test compares the list's
         * string form.
         */
        final List<Integer> selected = new ArrayList<Integer>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The container takes R.id.navigation_drawer, so findFragmentById in the test finds
            // the fragment under that id.
            container.setId(R.id.navigation_drawer);
            setContentView(container);
            // commitNow attaches the fragment synchronously, so its ListView already exists when
            // setupActivity returns.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.navigation_drawer, new NavigationDrawerFragment()).commitNow();
        }

        @Override
        public void onNavigationDrawerItemSelected(int position) {
            selected.add(position);
        }
    }

    @Before
    public void setUp() {
        StandIns.start();
        AppProcess.fresh();
    }

    /**
     * The drawer array's rows as the drawer shows them: headers (5, 9, 14), the message (15), the
     * switch (13), the rest sections. Only E-Paper carries a profile: the access check asks the
     * server for it ("epaper", granted here), every other row is let through at once.
     */
    @Test
    public void drawerArrayGivesRowKindsAndProfiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The adapter is built outside any fragment, with null as its second argument; only
        // getCount and getView are used on it.
        NavigationAdapter adapter = new NavigationAdapter(app, null);
        FrameLayout parent = new FrameLayout(app);
        List<String> kinds = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            // A row is classified by the first of these ids it contains, checked in this order; a
            // row with none of them must have a title TextView, or the cast or getText fails.
            kinds.add(row.findViewById(R.id.category) != null ? "header" : row.findViewById(R.id.message) != null ? "message"
                    : row.findViewById(R.id.switchWidget) != null ? "switch" : ((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        assertEquals("[Startseite, Ressorts auswählen, Favoriten, Mein Abo, Hilfe, header, E-Paper, Mediathek, "
                + "Leserreporter, header, Offline lesen, Push-Mitteilungen, Schriftgröße, switch, header, message, "
                + "Impressum, AGB, Datenschutz, Über diese App]", kinds.toString());

        // Grants the "epaper" profile to this device's UDID, so the one check that goes to the
        // server answers allowed.
        AccessServer.grantProfile(ErasmoSettings.getInstance(app).getUdid(), "epaper");
        final List<Integer> allowedAtOnce = new ArrayList<Integer>();
        // An array, so the anonymous callbacks can write to it. null means no answer yet, which
        // tells a pending check apart from a refused one.
        final Boolean[] ePaper = new Boolean[1];
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            Authenticator.getInstance(app).checkSection(position, new Authenticator.OnAuthenticationFinished() {
                @Override
                public void onAllowed(Context context) {
                    if (position == NavigationItems.SECTION_E_PAPER) {
                        ePaper[0] = true;
                    } else {
                        allowedAtOnce.add(position);
                    }
                }

                @Override
                public void onNotAllowed() {
                    // Any refusal, from whatever row, sets this to false, and the null check after
                    // the loop would then fail.
                    ePaper[0] = false;
                }
            });
        }
        // Every row except E-Paper answered inside the loop itself: of the 20 rows listed above,
        // 19 were allowed at once.
        assertEquals(adapter.getCount() - 1, allowedAtOnce.size());
        // Still null right after the loop: the E-Paper answer depends on the server and arrives
        // only while AppProcess.until runs the queued work.
        assertNull(ePaper[0]);
        AppProcess.until(() -> ePaper[0] != null);
        assertTrue(ePaper[0]);
    }

    /** Taps on sections select them; headers and the row the list switch disables do not. */
    @Test
    public void listSwitchDisablesCategoriesRow() {
        GlobalSettings settings = GlobalSettings.getInstance(RuntimeEnvironment.getApplication());
        // Starts with the list switch off and clears any record of the categories row as disabled,
        // so that row begins enabled.
        settings.setStartListEnabled(false);
        settings.removedDisabledNavItem(NavigationItems.SECTION_CATEGORIES);
        DrawerHost host = Robolectric.setupActivity(DrawerHost.class);
        ListView drawer = (ListView) host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        NavigationAdapter adapter = (NavigationAdapter) drawer.getAdapter();

        // Position 5 is the first header; clicking it must not be reported.
        click(drawer, 5);
        click(drawer, NavigationItems.SECTION_CATEGORIES);
        CompoundButton listSwitch = (CompoundButton) adapter.getView(NavigationItems.SECTION_LIST, null, drawer)
                .findViewById(R.id.switchWidget);
        // With the switch checked, the categories row is disabled, so the next click on it goes
        // unreported while E-Paper is still reported.
        listSwitch.setChecked(true);
        click(drawer, NavigationItems.SECTION_CATEGORIES);
        click(drawer, NavigationItems.SECTION_E_PAPER);
        listSwitch.setChecked(false);
        click(drawer, NavigationItems.SECTION_CATEGORIES);

        // Here 1 is the categories section and 6 is E-Paper; the click on categories made while
        // the switch was on is missing from the list.
        assertEquals("[1, 6, 1]", host.selected.toString());
        // The switch ended unchecked, and the stored setting reads false again.
        assertEquals(false, settings.isStartListEnabled());
    }

    private static void click(ListView drawer, int position) {
        // Passes no view and uses the position as the id. The main looper is idled afterwards, so
        // any work the click posted has run before the next click.
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
