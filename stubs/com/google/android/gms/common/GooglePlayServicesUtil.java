/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), whose
 * push library no registry serves. The push host here is the stand-in GoogleCloudMessaging, which is
 * always there, so availability is always ConnectionResult.SUCCESS. The error helpers still answer
 * for the other codes, as the app's code asks them after a failure.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is never read, unlike Play services, which checks the installed services
        // package.
        return ConnectionResult.SUCCESS;
    }

    /** True for the codes a user can mend (install, update or enable the services). */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A dialog telling the user what to mend, or null for a code the user cannot mend. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "Die Google Play-Dienste sind nicht installiert.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "Bitte aktualisieren Sie die Google Play-Dienste.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "Bitte aktivieren Sie die Google Play-Dienste.";
                break;
            default:
                return null;
        }
        // requestCode is ignored and OK only closes this dialog, unlike Play services, whose
        // dialog leads to installing, updating or enabling the services.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
