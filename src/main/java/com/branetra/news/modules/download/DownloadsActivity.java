/*
 * A single-fragment activity for the downloads screen. The base class places the fragment from
 * createFragment, and onCreate adds the up button after the base setup.
 */
package com.branetra.news.modules.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link DownloadFragment}.
 */
public class DownloadsActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return DownloadFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
