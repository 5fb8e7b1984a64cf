package com.branetra.news.modules.webview;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link WebViewFragment}. The page to show comes as ARG_URL in this activity's intent,
 * where the fragment reads it.
 */
public class WebViewActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return WebViewFragment.newInstance(getIntent().getStringExtra(WebViewFragment.ARG_URL));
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
