/*
 * A single-fragment activity for the push settings screen. The base class adds the fragment from
 * createFragment, and onCreate enables the up button.
 */
package com.branetra.news.modules.push;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link GCMFragment}.
 */
public class GCMActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return GCMFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
