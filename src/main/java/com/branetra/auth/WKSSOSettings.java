/*
 * Keeps the WeserKurier sign-on state in the private SharedPreferences file "wksso_prefs", as a
 * singleton. It stores the account's username and password, the current profile name, a 22-hour
 * validity time under "valid", and one boolean key per allowed profile. It mirrors ErasmoSettings,
 * except that removeAllProfiles preserves the credentials instead of a token, so
 * WeserKurierAuthenticatorTask can send them again on the next fetch.
 */
package com.branetra.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.branetra.news.GlobalSettings;

import java.util.Date;
import java.util.Set;

import org.joda.time.DateTime;

public class WKSSOSettings {

    private static final String TAG = "WKSSOSettings";
    private static WKSSOSettings instance = null;
    private final Context mContext;
    private SharedPreferences prefs;
    private static final String PREFS = "wksso_prefs";

    private WKSSOSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mContext = context;
    }

    public static WKSSOSettings getInstance(final Context context) {
        if (instance == null) {
            instance = new WKSSOSettings(context.getApplicationContext());
        }
        return instance;
    }

    public String getUdid() {
        return GlobalSettings.getInstance(mContext).getUuId();
    }

    public boolean isProfileAllowed(final String profile) {
        // Missing profile keys read as false.
        final boolean allowed = prefs.getBoolean(profile, false);
        return allowed;
    }

    public boolean isCacheStillValid() {
        long validUntil = prefs.getLong("valid", -1);
        // "valid" is the same key as KEY_VALID_UNTIL; the unset default of -1 keeps the cache
        // invalid.
        return validUntil > System.currentTimeMillis();
    }

    public void updateLastChecked(DateTime dateTime) {
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("keyLastChecked", dateTime.getMillis());
        e.commit();
    }

    public DateTime getLastChecked() {
        final Date defaultValue = new Date();
        // Returns the current time when nothing was stored.
        return new DateTime(prefs.getLong("keyLastChecked", defaultValue.getTime()));
    }

    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    public void storeCurrentAccount(final String userName, final String password) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(KEY_USERNAME, userName);
        e.putString(KEY_PASSWORD, password);
        e.commit();
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, null);
    }

    private static final String KEY_CURRENT_PROFILE_NAME = "currentProfileName";

    public void storeCurrentProfileName(final String profileName) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(KEY_CURRENT_PROFILE_NAME, profileName);
        e.commit();
    }

    public String getCurrentProfileName() {
        return prefs.getString(KEY_CURRENT_PROFILE_NAME, null);
    }

    public void storeProfiles(final Set<String> profiles) {
        SharedPreferences.Editor e = prefs.edit();

        // 22hrs cache
        long pValidTime = 1000 * 60 * 60 * 22;
        // Add cache, and all profiles
        for (final String pId : profiles) {
            // Flags are only added here, so removeAllProfiles must run first for the stored set to
            // equal profiles.
            e.putBoolean(pId, true);
        }
        e.putLong(KEY_VALID_UNTIL, System.currentTimeMillis() + pValidTime);
        e.commit();
    }

    /**
     * Static finals are initialized when the class loads, before any instance exists, so using
     * this constant in storeProfiles above is fine.
     */
    private static final String KEY_VALID_UNTIL = "valid";

    public void removeAll() {
        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.commit();
    }

    /**
     * Clears every key, then writes back the profile name, username and password; a null value
     * removes that key instead.
     */
    public void removeAllProfiles() {
        String currentProfileName = prefs.getString(KEY_CURRENT_PROFILE_NAME, null);
        String userName = prefs.getString(KEY_USERNAME, null);
        String password = prefs.getString(KEY_PASSWORD, null);

        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.putString(KEY_CURRENT_PROFILE_NAME, currentProfileName);
        e.putString(KEY_USERNAME, userName);
        e.putString(KEY_PASSWORD, password);
        e.commit();
    }
}
