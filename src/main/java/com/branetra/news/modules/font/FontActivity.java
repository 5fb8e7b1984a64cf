/*
 * A single-fragment activity for the font screen. The base class adds the fragment from
 * createFragment, and onCreate enables the up button.
 */
package com.branetra.news.modules.font;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link FontFragment}.
 */
public class FontActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return FontFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
