/*
 * A single-fragment activity for the media center. The base class adds the fragment from
 * createFragment, and onCreate enables the up button.
 */
package com.branetra.news.modules.media;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link MediaCenterFragment}.
 */
public class MediaCenterActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return MediaCenterFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
