/*
 * Shows the navigation list, keeps the checked position and reports selections to the host
 * activity through NavigationDrawerCallbacks. The host must implement that interface and call
 * setUp after its layout holds the drawer, because setUp creates the DrawerLayout and
 * ActionBarDrawerToggle references that toggle, isDrawerOpen and the options menu depend on.
 * Disabled positions are kept in GlobalSettings: the click listener ignores them, and the
 * adapter's switch row adds or removes them through onUpdated. The switch row also posts events
 * that change the start page between list and flip.
 */
package com.branetra.news.modules.navigation;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.start.event.OnChangeToListEvent;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

/**
 * The navigation drawer. Its rows come from R.array.navigation_drawer_items through
 * {@link NavigationAdapter}; a row's position is the section id handed to the activity.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationAdapter.OnConfigurationUpdatedCallback {
    private static final String TAG = "NavigationDrawerFragment";

    /**
     * The host activity is set in onAttach and cleared in onDetach. selectItem skips the callback
     * while it is null.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private NavigationAdapter mAdapter;
    private GlobalSettings mSettings;

    /**
     * The row shown as checked. onCreateView re-applies it, so it survives the list view being
     * recreated within this instance. It starts at 0 until setUp or a tap selects another row.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
        // Kept because the click listener and onUpdated read and change the disabled rows through
        // it.
        mSettings = GlobalSettings.getInstance(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a later selection does not call into a detached activity.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer handles the home button, the activity does not.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, and it is returned as the fragment's whole
        // view.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The adapter gets this fragment as its callback, so the switch row reports through
        // onUpdated and disableItem.
        mAdapter = new NavigationAdapter(getActivity(), this);
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Headers, messages and the switch row have no title; disabled rows stay closed
                if (mAdapter.getItem(position) == null || mSettings.getDisabledNavItems().contains(position)) {
                    return;
                }
                selectItem(position);
            }
        });
        // Restores the check mark for the last selected position when the view is created again.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    /**
     * Sets up the drawer and the toggle on the home button, then selects the given section.
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout holding this fragment
     * @param section      the section to show first
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, int section) {
        // This drawer view is the one that selectItem, toggle and isDrawerOpen open and close. It
        // must already exist in the activity's layout, which is why setUp runs after the layout is
        // set.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // getActionBar casts the activity to ActionBarActivity, so every host must be one.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Invalidates the options menu so it is rebuilt for the closed drawer.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The menu tutorial is shown the first time the drawer opens
                if (!TutorialSettings.getInstance(getActivity()).didShowTutorial(MiscUtils.TUTORIAL_MENU)) {
                    MiscUtils.getInstance(getActivity()).openTutorialScreen(MiscUtils.TUTORIAL_MENU, new Handler());
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Sync the toggle's state once the layout has been restored
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Making the toggle the drawer's listener means its overridden open and close callbacks
        // run on every drawer change.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The start section is selected as if tapped, so the host receives it through the
        // callback. This call does not pass through the click listener's check for disabled rows.
        selectItem(section);
    }

    /**
     * Records the position, then checks the row, closes the drawer and notifies the host. Each
     * step is skipped while its view or callback is missing, so it also works before onCreateView
     * or after onDetach.
     */
    private void selectItem(int position) {
        Log.d(TAG, "selected: " + position);
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, when there is no drawer layout yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Opens the drawer if it is closed, closes it otherwise.
     */
    public void toggle() {
        // Does nothing until setUp has stored the drawer layout.
        if (mDrawerLayout == null) {
            return;
        }
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only after setUp, hence the null checks here and in
        // onOptionsItemSelected.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer. Other items fall
        // through to the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the list/flip switch row. The adapter greys the linked row while the start list is
     * enabled (the switch on, disable false), so the row is disabled together with its colour.
     * The start page follows the switch at once.
     */
    @Override
    public void onUpdated(int index, boolean disable) {
        // With disable true, the index leaves the disabled set and the flip start page is
        // requested. With false, the index is stored through disableItem and the list is
        // requested. Example: turning the switch on calls onUpdated(i, false), so taps on row i
        // are then ignored by the click listener.
        if (disable) {
            mSettings.removedDisabledNavItem(index);
            EventBus.getDefault().post(new OnChangeToFlipEvent());
        } else {
            disableItem(index);
            EventBus.getDefault().post(new OnChangeToListEvent());
        }
    }

    @Override
    public void disableItem(int index) {
        // The position is stored in GlobalSettings, where the click listener checks it before
        // selecting.
        mSettings.addDisabledNavItem(index);
    }

    private ActionBar getActionBar() {
        // Casts the host to ActionBarActivity to reach the support action bar.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
