/*
 * Forwards each incoming push intent to the app's intent service. It points the intent at that
 * component and starts the service through the wakeful helper, so the device stays awake until the
 * service finishes the work.
 */
package com.branetra.news.modules.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.branetra.news.utils.log.Log;

/**
 * Receives the GCM messages and hands them to {@link GCMIntentService}, holding a wake lock until
 * the service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "message received");
        // The component is built from the app's own package name, so the same intent, with all its
        // extras, is addressed to the service explicitly.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // RESULT_OK is reported back to the ordered broadcast only after the service has been
        // started.
        setResultCode(Activity.RESULT_OK);
    }
}
