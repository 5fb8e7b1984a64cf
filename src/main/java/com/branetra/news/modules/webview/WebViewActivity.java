/*
 * Single-fragment screen with an up button, whose fragment is built from the intent's ARG_URL
 * extra.
 */
package com.branetra.news.modules.webview;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link WebViewFragment}. The page to show comes as ARG_URL in this activity's intent,
 * where the fragment reads it.
 */
public class WebViewActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        // getStringExtra yields null for a missing extra, and that null is passed on to
        // newInstance as is.
        return WebViewFragment.newInstance(getIntent().getStringExtra(WebViewFragment.ARG_URL));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
