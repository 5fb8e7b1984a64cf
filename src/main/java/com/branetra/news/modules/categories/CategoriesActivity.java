/*
 * Activity whose single fragment is a new CategoriesFragment from newInstance; after the base
 * onCreate, it shows the up button.
 */
package com.branetra.news.modules.categories;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link CategoriesFragment}.
 */
public class CategoriesActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return CategoriesFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
