/*
 * Decides whether the e-paper opens in a separate app. An empty configured package returns false
 * at once. Otherwise the start is handed to MiscUtils, and its failure callbacks clear the result
 * flag that open returns.
 */
package com.branetra.news.modules.epaper;

import android.content.Context;
import android.text.TextUtils;

import com.branetra.news.R;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

/**
 * Opens the e-paper in an app of its own, when one is configured (R.string.externalEpaperPackage,
 * empty for none) and installed. Otherwise the in-app e-paper is used.
 */
public class ExternalEpaper {
    private static final String TAG = "ExternalEpaper";

    /**
     * @return true if the external e-paper app was started
     */
    public static boolean open(Context context) {
        // An empty package string means no external app is configured, so the caller falls back to
        // the in-app e-paper.
        if (TextUtils.isEmpty(context.getString(R.string.externalEpaperPackage))) {
            return false;
        }

        // A one-element array lets the anonymous listener change the result. It starts true, and
        // only the not-installed or failed callbacks set it to false.
        final boolean[] started = {true};
        MiscUtils.getInstance(context).startAppIfInstalled(R.string.externalEpaperPackage,
                new MiscUtils.OnFailedListener() {
                    @Override
                    public void onStartingAppFailed() {
                        Log.w(TAG, "external e-paper could not be started");
                        started[0] = false;
                    }

                    @Override
                    public void onNotInstalled() {
                        Log.d(TAG, "external e-paper not installed");
                        started[0] = false;
                    }
                });
        return started[0];
    }
}
