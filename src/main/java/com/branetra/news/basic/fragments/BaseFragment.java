/*
 * Logs the creation and destruction of each subclass fragment under the name its getName()
 * returns. getName is called from inside super.onCreate and super.onDestroy, so it must not depend
 * on state a subclass sets up only after calling super.onCreate.
 */
package com.branetra.news.basic.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.news.utils.log.Log;

/**
 * Base of the app's support fragments. Each subclass names itself through getName(), which is
 * used to log its lifecycle.
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    /**
     * @return the name of the fragment, usually its TAG
     */
    protected abstract String getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: " + getName());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: " + getName());
        super.onDestroy();
    }
}
