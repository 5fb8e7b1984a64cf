/*
 * A single-fragment activity for the favourites overview. The base class adds the fragment from
 * createFragment, and onCreate then enables the up button.
 */
package com.branetra.news.modules.favourites;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link FavouritesOverviewFragment}.
 */
public class FavouritesActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return FavouritesOverviewFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
