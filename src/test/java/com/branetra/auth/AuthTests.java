/*
 * Static helpers for the auth tests. reset starts StandIns before building the fresh application
 * it returns, and the tests call it first in their setup. erasmoPrefs opens the private
 * preferences file that the access check writes, which lets tests read or rewind the cache expiry
 * stored under valid.
 */
package com.branetra.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.branetra.news.AppProcess;

import org.robolectric.RuntimeEnvironment;

import standins.StandIns;

/**
 * What the access tests share: a clean start (stand-ins up, a fresh app process as
 * {@link AppProcess#fresh()} makes it: no stored token or profiles, the access stand-in unpaid, an
 * empty store) and the access check's stored data.
 */
public final class AuthTests {

    private AuthTests() {
    }

    public static Application reset() {
        StandIns.start();
        return AppProcess.fresh();
    }

    /** The access check's stored data, as the app keeps it. */
    public static SharedPreferences erasmoPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("erasmo_prefs", Context.MODE_PRIVATE);
    }
}
