/*
 * Single-fragment screen that always starts a new WeatherFragment with no arguments and, in
 * onCreate after the superclass setup, shows the action bar's up button.
 */
package com.branetra.news.modules.weather;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts the {@link WeatherFragment}.
 */
public class WeatherActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return WeatherFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }
}
