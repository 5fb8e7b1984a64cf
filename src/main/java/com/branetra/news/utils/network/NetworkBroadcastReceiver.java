/*
 * Template receiver. onReceive first filters out the sticky delivery. It then asks NetworkUtils
 * whether the device is online and the subclass's condition() whether a load is wanted, and calls
 * loadContent() only when both hold.
 */
package com.branetra.news.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branetra.news.utils.log.Log;

/**
 * Registered for connectivity changes while a screen is resumed. When the device is online again
 * and the screen's condition holds, the screen loads its content. The sticky broadcast delivered
 * at registration is no change and is skipped.
 */
public abstract class NetworkBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        // isOnline is checked first, so condition() is not called while offline.
        if (NetworkUtils.getInstance(context).isOnline() && condition()) {
            Log.d(TAG, "online again, loading content");
            loadContent();
        }
    }

    protected abstract boolean condition();

    protected abstract void loadContent();
}
