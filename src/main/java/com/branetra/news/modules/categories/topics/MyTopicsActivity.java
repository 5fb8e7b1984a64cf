/*
 * A single-fragment activity that shows the topics fragment with an up button. The up button and
 * the system back key both go to the fragment's onBackPressed(true) instead of finishing here, so
 * the fragment decides when the activity closes.
 */
package com.branetra.news.modules.categories.topics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts the {@link MyTopicsFragment}. A topic to add comes as EXTRA_ADD_TOPIC in this activity's
 * intent, where the fragment reads it. Back presses go to the fragment, which saves the topics
 * before it closes the activity.
 */
public class MyTopicsActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return MyTopicsFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled as a back press, so both ways out take the same saving path
                // through the fragment.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The cast relies on createFragment having placed a MyTopicsFragment in the container. Any
        // other fragment there would throw a ClassCastException.
        MyTopicsFragment fragment = (MyTopicsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        fragment.onBackPressed(true);
    }
}
