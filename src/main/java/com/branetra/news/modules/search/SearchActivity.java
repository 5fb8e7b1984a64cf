/*
 * Turns search intents into SearchFragment instances. createFragment reads the query of the intent
 * that started the activity. onNewIntent receives later searches and swaps in a fresh fragment for
 * each query. Both paths go through getQuery, so an intent that is not ACTION_SEARCH leaves the
 * first fragment without a query and leaves the current fragment untouched.
 */
package com.branetra.news.modules.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

/**
 * The searchable activity: hosts the {@link SearchFragment} and runs the query of each
 * ACTION_SEARCH intent it receives.
 */
public class SearchActivity extends SingleFragmentActionBarActivity {

    private static final String TAG = "SearchActivity";

    @Override
    public Fragment createFragment() {
        String query = getQuery(getIntent());
        if (query == null) {
            return SearchFragment.newInstance();
        }
        return SearchFragment.newInstance(query, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest search rather than the one that
        // started the activity.
        setIntent(intent);

        String query = getQuery(intent);
        if (query != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, SearchFragment.newInstance(query, true)).commit();
        }
    }

    /**
     * @return the query of a search intent, null for any other intent
     */
    private String getQuery(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d(TAG, "search: " + query);
            return query;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
