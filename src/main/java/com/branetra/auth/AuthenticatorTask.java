/*
 * Checks in the background whether the device holds a given Erasmo profile, and passes the boolean
 * to a Callback on the main thread. validateProfile uses the 22-hour profile cache in
 * ErasmoSettings while it is valid. Once the cache has expired, it fetches the profile list with
 * the stored token. If the token is missing or rejected, it requests an anonymous token from the
 * device udid and fetches again. fetchProfiles retries itself at most once after a 401, renewing
 * the token first, and every path answers by reading the profile flags that ErasmoSettings stores.
 */
package com.branetra.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branetra.auth.erasmo.ERASMoRESTClient;
import com.branetra.auth.erasmo.ErasmoResult;
import com.branetra.news.utils.log.Log;

import java.util.Set;

import retrofit.RetrofitError;

public class AuthenticatorTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = "AuthenticatorTask";

	private final Callback mCallback;
	private ErasmoSettings mErasmoSettings;

	public AuthenticatorTask(final Context context, final Callback callback) {
		this.mCallback = callback;
		this.mErasmoSettings = ErasmoSettings.getInstance(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Only the first parameter is used, so execute must be given at least one profile name.
		final String profileName = params[0];
		return validateProfile(profileName);
	}

	@Override
	protected void onPostExecute(Boolean allowed) {
		super.onPostExecute(allowed);
		mCallback.onResult(allowed);
	}

	private boolean validateProfile(final String profileName) {
		boolean profileAllowed;
		final ERASMoRESTClient.Erasmo erasmo = ERASMoRESTClient.getInstance();

		// Cache valid?
		if (mErasmoSettings.isCacheStillValid()) {
			// No network call is made while the cache is valid.
			profileAllowed = mErasmoSettings.isProfileAllowed(profileName);
		} else {
			final String token = mErasmoSettings.getToken();

			// Has no token
			if (TextUtils.isEmpty(token)) {
				// GET TOKEN
				profileAllowed = anonymToken(profileName, erasmo);
			} else {
				// RECEIVE PROFILES
				final boolean fetched = fetchProfiles(token, erasmo, true);
				// A false here covers any non-200 status, a null body and any failure other than a
				// network error; each of these leads to one anonymous-token attempt.
				if (fetched) {
					profileAllowed = mErasmoSettings.isProfileAllowed(profileName);
				} else {
					// Token is not valid -> GET TOKEN
					profileAllowed = anonymToken(profileName, erasmo);
				}
			}
		}
		return profileAllowed;
	}

	/**
	 * Any exception, including a failed anonymous request, yields false. The new token is stored
	 * before the fetch, and firstTry is false, so a 401 on that fetch does not start a renewal.
	 */
	private boolean anonymToken(final String profileName, final ERASMoRESTClient.Erasmo erasmo) {
		boolean profileAllowed = false;
		try {
			final String udid = mErasmoSettings.getUdid();
			final ErasmoResult result = erasmo.anonymous(udid);

			mErasmoSettings.storeToken(result.getAuthToken());
			final boolean fetched = fetchProfiles(result.getAuthToken(), erasmo, false);
			if (fetched) {
				profileAllowed = mErasmoSettings.isProfileAllowed(profileName);
			}
		} catch (Exception e) {
			// We could not validate ...
		}

		return profileAllowed;
	}

	private boolean anonymToken2(final ERASMoRESTClient.Erasmo erasmo) {
		String udid = mErasmoSettings.getUdid();
		try {
			final ErasmoResult result = erasmo.anonymous(udid);

			//check if the response was successful
			final int statusCode = result.getStatusCode();
			// Only status 201 counts as success; any other status or an exception leaves the
			// stored token unchanged and returns false.
			if (statusCode == 201) {
				//store the new auth token
				mErasmoSettings.storeToken(result.getAuthToken());
				Log.w(TAG, result.toString());
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private boolean renewAuthToken(String token, ERASMoRESTClient.Erasmo erasmo) {
		String udid = mErasmoSettings.getUdid();
		try {
			ErasmoResult result = erasmo.renewAuthToken(udid, token);

			//check if the response was successful
			int statusCode = result.getStatusCode();
			if (statusCode == 201) {
				//store the renewed auth token
				mErasmoSettings.storeToken(result.getAuthToken());
				return true;
			}
		} catch (Exception e) {
		}

		//try getting the token via udid
		anonymToken2(erasmo);
		return false;
	}

	private boolean fetchProfiles(String token, ERASMoRESTClient.Erasmo erasmo, boolean firstTry) {
		boolean pValid = false;
		final String udid = mErasmoSettings.getUdid();

		// GET PROFILES FROM ERASMO!
		try {
			ErasmoResult result = erasmo.getProfileIds(udid, token);

			// Token is valid ...
			mErasmoSettings.removeAllProfiles();
			if (result == null) {
				Log.w(TAG, "Error while serialization erasmo response");
			} else {
				// Only 200 stores profiles and restarts the cache window; any other status leaves
				// the flags cleared and returns false.
				switch (result.getStatusCode()) {
					case 200:
						final Set<String> profiles = result.getProfiles();
						mErasmoSettings.storeProfiles(profiles);
						pValid = true;
						break;
					default:
						pValid = false;
						break;
				}
			}
		} catch (final Exception e) {
			if (e instanceof RetrofitError) {
				final RetrofitError e2 = (RetrofitError) e;
				if (e2.getResponse() != null && e2.getResponse().getStatus() == 401) {
					// response 401 -> could not read access rights!
					if (firstTry) {
						// Token is (more or less) invalid, try to renew it

						if (renewAuthToken(token, erasmo)) {
							// The token is read back from settings because renewAuthToken stores
							// the renewed value there instead of returning it.
							token = mErasmoSettings.getToken();
							return fetchProfiles(token, erasmo, false);
						}
					}
				} else if (e2.isNetworkError()) {
					Log.w(TAG, "Error while getting profiles. Offline?", e.getCause());
                    // A network error returns true without clearing, so the caller reads the flags
                    // left by an earlier fetch even though their validity time has passed.
                    return true;
				}
			}

			// Reached after a 401 with no successful renewal and after any other exception; the
			// method then returns false.
			mErasmoSettings.removeAllProfiles();
			Log.w(TAG, "Error while getting profiles, ", e.getCause());
		}

		return pValid;
	}

	public interface Callback {
		public void onResult(boolean allowed);
	}
}
