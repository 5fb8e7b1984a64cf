/*
 * Checks in the background whether the stored WKSSO account grants a profile, and hands the
 * boolean to a Callback on the main thread. While the cache in WKSSOSettings is valid, it is read
 * directly. Otherwise the saved username and password are sent to isValid. The product in the
 * reply is turned into profile flags that are cached for 22 hours.
 */
package com.branetra.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branetra.auth.wksso.WKSSORESTClient;
import com.branetra.auth.wksso.WKSSOResult;
import com.branetra.news.utils.log.Log;

import java.util.HashSet;
import java.util.Set;

public class WeserKurierAuthenticatorTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = "WeserKurierAuthenticatorTask";

	private final Callback mCallback;
	private WKSSOSettings mWKSSOSettings;

	public WeserKurierAuthenticatorTask(final Context context, final Callback callback) {
		this.mCallback = callback;
		this.mWKSSOSettings = WKSSOSettings.getInstance(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// execute needs at least one argument; only the first is read.
		final String profileName = params[0];
		return validateProfile(profileName);
	}

	@Override
	protected void onPostExecute(Boolean allowed) {
		super.onPostExecute(allowed);
		mCallback.onResult(allowed);
	}

	private boolean validateProfile(final String profileName) {
		final WKSSORESTClient.WKSSO erasmo = WKSSORESTClient.getInstance();

		// Cache valid?
		final boolean profileAllowed;
		if (mWKSSOSettings.isCacheStillValid()) {
			profileAllowed = mWKSSOSettings.isProfileAllowed(profileName);
		} else {
			final boolean fetched = fetchProfiles(erasmo);
			if (fetched) {
				profileAllowed = mWKSSOSettings.isProfileAllowed(profileName);
			} else {
				// Any failed fetch, including missing credentials, answers false without
				// consulting older flags, because fetchProfiles has cleared them.
				profileAllowed = false;
			}
		}

		return profileAllowed;
	}

	private boolean fetchProfiles(WKSSORESTClient.WKSSO erasmo) {
		mWKSSOSettings.getUdid();
		final String username = mWKSSOSettings.getUsername();
		final String password = mWKSSOSettings.getPassword();

		boolean success = false;

		// GET PROFILES FROM WKSSO!
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			try {
				WKSSOResult result = erasmo.isValid(username, password, "news");

				if (result == null) {
					Log.w(TAG, "Error during WKSSO response");
				} else {
					Log.d(TAG, "SSO result message: " + result.getMessage());

					Set<String> profiles = new HashSet<>();
					// State "OK" with product "news" grants {news}, and "newsepaper" grants {news,
					// epaper}; any other state or product gives an empty set.
					if (result.getState().equals("OK")) {
						if (result.getProd().equals("news")) {
							profiles.add("news");
						} else if (result.getProd().equals("newsepaper")) {
							profiles.add("news");
							profiles.add("epaper");
						}
					}

					// An empty set still counts as success and starts a fresh 22-hour window, so
					// every profile reads as denied until it expires. The order is: clear, rewrite
					// the account, then store the new flags.
					mWKSSOSettings.removeAllProfiles();
					mWKSSOSettings.storeCurrentAccount(username, password);
					mWKSSOSettings.storeProfiles(profiles);
					success = true;
				}
			} catch (final Exception e) {
				// An exception clears the flags and the method returns false.
				mWKSSOSettings.removeAllProfiles();
				Log.w(TAG, "Error while getting profiles, ", e.getCause());
			}
		} else {
			success = false;
			mWKSSOSettings.removeAllProfiles();
		}

		return success;
	}

	public interface Callback {
		public void onResult(boolean allowed);
	}

}
