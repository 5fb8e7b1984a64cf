package com.branetra.news.modules.navigation;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.branetra.auth.Authenticator;
import com.branetra.news.GlobalSettings;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    public static class DrawerHost extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
        final List<Integer> selected = new ArrayList<Integer>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.navigation_drawer);
            setContentView(container);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.navigation_drawer, new NavigationDrawerFragment()).commitNow();
        }

        @Override
        public void onNavigationDrawerItemSelected(int position) {
            selected.add(position);
        }
    }

    /** Headers (5, 9, 14), the message (15) and the switch (13) carry no section; E-Paper a profile. */
    @Test
    public void drawerArrayGivesRowKindsAndProfiles() {
        NavigationAdapter adapter = new NavigationAdapter(RuntimeEnvironment.getApplication(), null);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        List<Integer> noSection = new ArrayList<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == null) {
                noSection.add(i);
            }
        }
        assertEquals("[5, 9, 13, 14, 15]", noSection.toString());
        assertEquals("Offline lesen", adapter.getItem(NavigationItems.SECTION_OFFLINE));
        assertNotNull(adapter.getView(9, null, parent).findViewById(R.id.category));
        assertNotNull(adapter.getView(15, null, parent).findViewById(R.id.message));
        assertNotNull(adapter.getView(NavigationItems.SECTION_LIST, null, parent).findViewById(R.id.switchWidget));

        Authenticator authenticator = Authenticator.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("epaper", authenticator.transformPositionIdToAuthId(NavigationItems.SECTION_E_PAPER));
        assertEquals("", authenticator.transformPositionIdToAuthId(NavigationItems.SECTION_START));
        assertEquals("", authenticator.transformPositionIdToAuthId(5));
    }

    /** Taps on sections select them; headers and the row the list switch disables do not. */
    @Test
    public void listSwitchDisablesCategoriesRow() {
        GlobalSettings settings = GlobalSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setStartListEnabled(false);
        settings.removedDisabledNavItem(NavigationItems.SECTION_CATEGORIES);
        DrawerHost host = Robolectric.setupActivity(DrawerHost.class);
        ListView drawer = (ListView) host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        NavigationAdapter adapter = (NavigationAdapter) drawer.getAdapter();

        click(drawer, 5);
        click(drawer, NavigationItems.SECTION_CATEGORIES);
        CompoundButton listSwitch = (CompoundButton) adapter.getView(NavigationItems.SECTION_LIST, null, drawer)
                .findViewById(R.id.switchWidget);
        listSwitch.setChecked(true);
        click(drawer, NavigationItems.SECTION_CATEGORIES);
        click(drawer, NavigationItems.SECTION_E_PAPER);
        listSwitch.setChecked(false);
        click(drawer, NavigationItems.SECTION_CATEGORIES);

        assertEquals("[1, 6, 1]", host.selected.toString());
        assertEquals(false, settings.isStartListEnabled());
    }

    private static void click(ListView drawer, int position) {
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
