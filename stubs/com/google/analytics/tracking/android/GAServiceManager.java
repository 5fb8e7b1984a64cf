/*
 * Stand-in for the hit dispatcher of Google Analytics v3 (com.google.analytics.tracking.android),
 * which no registry serves. The stand-in GoogleAnalytics sends nothing, so there is nothing to
 * dispatch: the period is kept, and a dispatch is only logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

    private static final String TAG = "GAServiceManager";
    private static GAServiceManager sInstance;

    private volatile int mDispatchPeriod = 1800;

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    private GAServiceManager() {
    }

    /** Seconds between dispatches; 0 or less means dispatch by hand only. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mDispatchPeriod = dispatchPeriodInSeconds;
    }

    public int getLocalDispatchPeriod() {
        return mDispatchPeriod;
    }

    public void dispatchLocalHits() {
        Log.d(TAG, "dispatch: hits are kept on the device, nothing is sent");
    }
}
