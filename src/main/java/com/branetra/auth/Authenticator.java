/*
 * Decides whether a navigation section or an article may be opened, and reports the answer through
 * OnAuthenticationFinished. On first use it turns the navigation drawer string array into a table
 * with one profile id per position. checkSection looks up the id for a position and treats an
 * empty id as open access. Any other id goes to an AsyncTask that checks it against a server or
 * against cached profile flags. The article overload asks MeteredPaywall first and falls back to
 * that check only when the paywall returns false.
 */
package com.branetra.auth;

import android.content.Context;
import android.text.TextUtils;

import com.branetra.auth.utils.MeteredPaywall;
import com.branetra.news.R;

import java.util.Arrays;
import java.util.List;

public class Authenticator {
	private static final String TAG = "Authenticator";

	/**
	 * AUTH_MODE selects the branch in checkSection: 1 runs the Erasmo task, 2 refuses outright, 3
	 * runs the WeserKurier task, and any other value allows everything.
	 */
	public static final int AUTH_MODE = 1;

	private Context mContext;
	/**
	 * Holds one profile id per drawer position, with the same length as the array resource; ""
	 * means the section needs no authentication.
	 */
	private String[] mProfileMapping;
	private static Authenticator instance;

	private Authenticator(Context appContext) {
		this.mContext = appContext;

		final String[] navigationProfileMappings = mContext.getResources().getStringArray(R.array.navigation_drawer_items);
		final int navSize = navigationProfileMappings.length;
		mProfileMapping = new String[navSize];
		for (int i = 0; i < navSize; ++i) {
			// Each item is split on "|" and must have exactly three fields, the third being the
			// profile id. For "a|b|c" the id is "c". "a|b|" yields only two fields because split
			// drops trailing empty strings, so that item maps to "".
			final List<String> itemConf = Arrays.asList(navigationProfileMappings[i].split("\\|"));
			// Items whose first field starts with "*" or "#" always map to "", so they never
			// trigger a check.
			if (itemConf.size() != 3 || (itemConf.get(0).startsWith("*") || itemConf.get(0).startsWith("#"))) {
                mProfileMapping[i] = "";
            } else {
				mProfileMapping[i] = itemConf.get(2);
			}
		}
	}

	/**
	 * The instance is built lazily, once, with the application context, so the mapping reflects
	 * the resources as they were read on the first call.
	 */
	public static Authenticator getInstance(final Context context) {
		if (instance == null) {
			instance = new Authenticator(context.getApplicationContext());
		}
		return instance;
	}

    /**
     * position must lie in 0..length-1 of the drawer array; -1 or a larger value throws
     * ArrayIndexOutOfBoundsException, which is why checkSection keeps -1 away from here.
     */
    public String transformPositionIdToAuthId(int position) {
        return mProfileMapping[position];
    }

    public void checkSection(final int position, final OnAuthenticationFinished callback, final String nodeId) {
		// When the paywall returns true the caller is allowed at once with no profile check;
		// otherwise the ordinary section check decides.
		if (MeteredPaywall.getInstance(mContext).checkArticleAndCountIfAllowed(nodeId)) {
			callback.onAllowed(mContext);
		} else {
			checkSection(position, callback);
		}
	}

	/**
	 * Checks for a subscription with the given resource Id.
	 *
	 * @param position which section the consumer wants to access
	 * @param callback allows to retrieve the result of authentication
	 */
	public void checkSection(final int position, final OnAuthenticationFinished callback) {
		switch (AUTH_MODE) {
			case 1:
				final AuthenticatorTask.Callback onErasmoResponse = new AuthenticatorTask.Callback() {

					@Override
					public void onResult(boolean allowed) {
						if (allowed) {
							callback.onAllowed(mContext);
						} else {
							callback.onNotAllowed();
						}
					}
				};
				// fallback for articles, not mapped
				String idToQuery = mContext.getResources().getString(R.string.erasmo_profile_article);

				// All resources, except articles
				if (position != -1) {
					idToQuery = transformPositionIdToAuthId(position);
				}

				// An empty id is answered synchronously on the calling thread. A non-empty id is
				// answered later from the task's onPostExecute, on the main thread.
				if (TextUtils.isEmpty(idToQuery)) {
					// if original ID is empty, means no auth required!
					// Otherwise, we must check auth
					onErasmoResponse.onResult(true);
				} else {
					// The queried profile name is saved before the task starts, so ErasmoSettings
					// holds it while the check runs.
					ErasmoSettings.getInstance(mContext).storeCurrentProfileName(idToQuery);
					new AuthenticatorTask(mContext, onErasmoResponse).execute(idToQuery);
				}
				break;
			case 2:
				callback.onNotAllowed();
				break;
			case 3:
				final WeserKurierAuthenticatorTask.Callback onWKSSOResponse = new WeserKurierAuthenticatorTask.Callback() {

					@Override
					public void onResult(boolean allowed) {
						if (allowed) {
							callback.onAllowed(mContext);
						} else {
							callback.onNotAllowed();
						}
					}
				};
				// fallback for articles, not mapped
				String idToQueryWKSSO = mContext.getResources().getString(R.string.weserkurier_profile_article);

				// All resources, except articles
				if (position != -1) {
					idToQueryWKSSO = transformPositionIdToAuthId(position);
				}

				if (TextUtils.isEmpty(idToQueryWKSSO)) {
					// if original ID is empty, means no auth required!
					// Otherwise, we must check auth
					onWKSSOResponse.onResult(true);
				} else {
					new WeserKurierAuthenticatorTask(mContext, onWKSSOResponse).execute(idToQueryWKSSO);
				}
				break;
			default:
				callback.onAllowed(mContext);
				break;
		}
	}


	/**
	 * Exactly one of these is called per checkSection call; onAllowed receives the application
	 * context, not the caller's.
	 */
	public interface OnAuthenticationFinished {
		public void onAllowed(Context context);
		public void onNotAllowed();
	}
}
