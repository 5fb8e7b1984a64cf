/*
 * Persists the Erasmo authentication and purchase state in the private SharedPreferences file
 * "erasmo_prefs", behind a process-wide singleton. Profile ids are stored directly as boolean keys
 * beside fixed keys such as "token", "valid", "currentProfileName" and the billing keys. Clearing
 * the profile flags therefore means clearing the whole file and writing back what must survive.
 * Every writer uses commit, so the value is on disk when the method returns.
 */
package com.branetra.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.branetra.news.GlobalSettings;
import com.branetra.news.utils.log.Log;

import java.util.Date;
import java.util.Set;

import org.joda.time.DateTime;

public class ErasmoSettings {

    private static final String TAG = "ErasmoSettings";
    private static ErasmoSettings instance = null;
    private final Context mContext;
    private SharedPreferences prefs;
    private static final String PREFS = "erasmo_prefs";
    private static final String KEY_PURCHASE_NEEDS_TO_BE_TRACKED = "keyPurchaseTracked";
    private static final String KEY_PURCHASE_NEEDS_TO_BE_CHECKED_IN = "keyPurchaseCheckedIn";
    private static final String KEY_PURCHASE_NEEDS_TO_BE_CONSUMED = "keyPurchaseConsumed";
    private static final String KEY_PURCHASE_SKUS_TO_BE_CHECKED_IN = "keyPurchaseSkus";
    private static final String KEY_SIGNED_DATA = "keySignedData";
    private static final String KEY_SIGNATURE = "keySignature";
    private static final String KEY_SKU = "keySku";
    private static final String KEY_ABO_READY_MESSAGE_PAYLOAD = "aboReadyPayload";

    private ErasmoSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mContext = context;
    }

    public static ErasmoSettings getInstance(final Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an Activity.
            instance = new ErasmoSettings(context.getApplicationContext());
        }
        return instance;
    }

    public String getUdid() {
        // The udid comes from GlobalSettings rather than this file, so removeAll does not affect
        // it.
        return GlobalSettings.getInstance(mContext).getUuId();
    }

    public boolean isProfileAllowed(final String profile) {
        // A profile counts as allowed only if storeProfiles wrote it; unknown ids default to
        // false.
        return prefs.getBoolean(profile, false);
    }

    public boolean isCacheStillValid() {
        // With no stored expiry, the default of -1 is always in the past, so a fresh install
        // reports an invalid cache.
        long validUntil = prefs.getLong("valid", -1);
        return validUntil > System.currentTimeMillis();
    }

    public void storeToken(final String token) {
        // An empty token is only logged; it is still written.
        if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "storeToken() The token to save is empty.");
        }

        Log.d(TAG, "storeToken()");

        SharedPreferences.Editor e = prefs.edit();
        e.putString("token", token);
        e.commit();
    }

    public String getToken() {
        // Returns "" rather than null when no token exists; the logged key set helps trace a
        // missing token.
        if (TextUtils.isEmpty(prefs.getString("token", ""))) {
            Log.d(TAG, "preferences keys: " + prefs.getAll().keySet());
        }
        return prefs.getString("token", "");
    }

    public void storeCurrentPayload(final String profileName) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("currentPayload", profileName);
        e.commit();
    }

    public String getPayload() {
        return prefs.getString("currentPayload", "");
    }

    public void storeOrderId(final String orderId) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("currentOrderId", orderId);
        e.commit();
    }

    public String getOrderId() {
        return prefs.getString("currentOrderId", "");
    }

    public void updateLastChecked(DateTime dateTime) {
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("keyLastChecked", dateTime.getMillis());
        e.commit();
    }

    public DateTime getLastChecked() {
        final Date defaultValue = new Date();
        // With nothing stored, the current time is returned, so an unset value looks like a check
        // that has just happened.
        return new DateTime(prefs.getLong("keyLastChecked", defaultValue.getTime()));
    }

    public boolean isConsumeProgressStarted() {
        return prefs.getBoolean("consumeState", false);
    }

    public void storeCurrentProfileName(final String profileName) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("currentProfileName", profileName);
        e.commit();
    }

    public String getCurrentProfileName() {
        // Unlike getToken, this defaults to null.
        return prefs.getString("currentProfileName", null);
    }

    public void storeProfiles(final Set<String> profiles) {
        SharedPreferences.Editor e = prefs.edit();

        // 22hrs cache
        long pValidTime = 1000 * 60 * 60 * 22;
        // Add cache, and all profiles
        for (final String pId : profiles) {
            // Flags are only added here, never removed, so callers clear old flags first with
            // removeAllProfiles.
            e.putBoolean(pId, true);
        }
        e.putLong("valid", System.currentTimeMillis() + pValidTime);
        e.commit();
    }

    public void removeAll() {
        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.commit();
    }

    /**
     * Only the token and the current profile name are kept; billing data, SKU, tracking flags,
     * payloads and the temporary token are removed as well. If a kept value was absent, putString
     * with null removes the key instead of storing null.
     */
    public void removeAllProfiles() {
        String token = prefs.getString("token", null);
        String currentProfileName = prefs.getString("currentProfileName", null);

        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.putString("token", token);
        e.putString("currentProfileName", currentProfileName);
        e.commit();
    }

    public void storeBillingData(final String purchaseData, final String signature) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SIGNED_DATA, purchaseData);
        editor.putString(KEY_SIGNATURE, signature);
        editor.commit();
    }

    public boolean isTrackedOrTrackingDisabled() {
        return !prefs.getBoolean(KEY_PURCHASE_NEEDS_TO_BE_TRACKED, false);
    }

    public void needToBeTracked(final boolean state) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PURCHASE_NEEDS_TO_BE_TRACKED, state);
        editor.commit();
    }

    public boolean isPurchaseConsumed() {
        // When the consume flag was never written, its default is whether signed purchase data
        // exists: stored data with no flag reads as not consumed, and no data with no flag reads
        // as consumed.
        return !prefs.getBoolean(KEY_PURCHASE_NEEDS_TO_BE_CONSUMED, !TextUtils.isEmpty(prefs.getString(KEY_SIGNED_DATA, null)));
    }

    public void needsToBeConsumed(final boolean state) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PURCHASE_NEEDS_TO_BE_CONSUMED, state);
        editor.commit();
    }

    public String getPurchaseData() {
        return prefs.getString(KEY_SIGNED_DATA, null);
    }

    public String getSignature() {
        return prefs.getString(KEY_SIGNATURE, null);
    }

    public void storeSelectedSKU(final String sku) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SKU, sku);
        editor.commit();
    }

    public void resetSelectedSKU() {
        final SharedPreferences.Editor editor = prefs.edit();
        // Writing null removes the key, so getSelectedSKU falls back to its null default.
        editor.putString(KEY_SKU, null);
        editor.commit();
    }

    public String getSelectedSKU() {
        return prefs.getString(KEY_SKU, null);
    }

    public void removeBillingData() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SIGNATURE, null);
        editor.putString(KEY_SIGNED_DATA, null);
        editor.commit();
    }

    public void needsToShowAboMessageWithPayload(String payload) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ABO_READY_MESSAGE_PAYLOAD, payload);
        editor.commit();
    }

    public boolean isAboMessageNeededWithPayload(String payloadToCompare) {
        final String currentPayload = prefs.getString(KEY_ABO_READY_MESSAGE_PAYLOAD, "");
        // True only when a non-empty payload is stored and it equals payloadToCompare;
        // resetAboMessageNeeded writes "" to switch it off.
        return !(TextUtils.isEmpty(currentPayload) || !currentPayload.equals(payloadToCompare));
    }

    public void resetAboMessageNeeded() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ABO_READY_MESSAGE_PAYLOAD, "");
        editor.commit();
    }

    private static final String KEY_TMP_TOKEN = "tmpToken";

    public void storeTmpToken(final String token) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(KEY_TMP_TOKEN, token);
        e.commit();
    }

    public String getTmpToken() {
        // Defaults to ""; removeTmpToken removes the key, so this returns "" again afterwards.
        return prefs.getString(KEY_TMP_TOKEN, "");
    }

    public void removeTmpToken() {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(KEY_TMP_TOKEN, null);
        e.commit();
    }
}
