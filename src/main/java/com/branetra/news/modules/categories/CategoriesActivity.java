package com.branetra.news.modules.categories;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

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
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
