/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), whose push
 * library no registry serves. Holds the result codes the app's code and the stand-in
 * GooglePlayServicesUtil use.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Play services are there and usable. */
    public static final int SUCCESS = 0;
    /** Play services are not installed. */
    public static final int SERVICE_MISSING = 1;
    /** The installed Play services are too old. */
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    /** Play services are installed but disabled. */
    public static final int SERVICE_DISABLED = 3;

    /**
     * No instances can be made here, unlike Play services, whose ConnectionResult objects carry a
     * status code and can be built from one.
     */
    private ConnectionResult() {
    }
}
