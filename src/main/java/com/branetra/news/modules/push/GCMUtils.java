/*
 * Wraps GCM registration for the app: it checks Play Services availability, registers with GCM on
 * a background AsyncTask, stores the returned id in GlobalSettings and reports the outcome through
 * OnGCMRegistrationFinished. getRegistrationId reads the stored id back and treats it as missing
 * when the stored app version differs from the installed versionCode.
 */
package com.branetra.news.modules.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.branetra.news.GlobalSettings;
import com.branetra.news.utils.log.Log;

import java.io.IOException;

public class GCMUtils {
    private static final String TAG = "GCMUtils";

    private static GCMUtils instance;
    private Context mContext;

    /**
     * Lazy singleton that keeps the application context of the first caller; the contexts of later
     * callers are ignored.
     */
    public static GCMUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GCMUtils(context.getApplicationContext());
        }
        return instance;
    }

    public GCMUtils(Context appContext) {
        mContext = appContext;
    }

    /**
     * Calls onFailure synchronously with the Play Services status code when services are
     * unavailable. Otherwise the outcome arrives later from the AsyncTask.
     */
    public void handleGCMInit(OnGCMRegistrationFinished onGCMRegistrationFinished) {
        int resultCode = arePlayServicesSupportedByDevice();
        if (resultCode == ConnectionResult.SUCCESS) {
            registerInBackground(onGCMRegistrationFinished);
        } else {
            onGCMRegistrationFinished.onFailure(resultCode);
        }
    }

    public int arePlayServicesSupportedByDevice() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
    }

    /**
     * Returns "" when no id is stored or when the id was stored under a different app version. For
     * example, stored version 41 with installed versionCode 42 gives "", so callers can treat ""
     * as needing registration.
     */
    public String getRegistrationId() {
        GlobalSettings appSettings = GlobalSettings.getInstance(mContext);
        String registrationId = appSettings.getPushRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        int registeredVersion = appSettings.getAppVersion();
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Throws a RuntimeException if the package manager cannot find this app's own package.
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void registerInBackground(final OnGCMRegistrationFinished callback) {
        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Runs on a background thread, since register blocks on the network.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    msg = gcm.register("YOUR_GCM_SENDER_ID");
                    // The id is stored before the callback runs, so onSuccess handlers can already
                    // read it through GlobalSettings.
                    GlobalSettings.getInstance(mContext).storePushRegistrationId(msg);
                } catch (IOException ex) {
                    // A null id tells onPostExecute that registration failed.
                    msg = null;
                    Log.e(TAG, "Error while gcm registration", ex);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String regId) {
                // Runs on the main thread; a null or empty id is reported with result code 500,
                // not a Play Services status code.
                if (TextUtils.isEmpty(regId)) {
                    callback.onFailure(500);
                } else {
                    callback.onSuccess();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Receives one of the two calls at the end of each registration attempt.
     */
    public interface OnGCMRegistrationFinished {
        void onSuccess();
        void onFailure(int resultCode);
    }
}
