/*
 * A single-fragment activity for the reporter form. The base class adds the fragment from
 * createFragment, and onCreate enables the up button.
 */
package com.branetra.news.modules.reporter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link ReporterFragment}.
 */
public class ReporterActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return ReporterFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
