/*
 * Holds one billing setup helper that logs a warning and yields no key, so its callers must accept
 * null.
 */
package com.branetra.auth.utils.billing;

import android.content.Context;

import com.branetra.news.utils.log.Log;

public class MiscUtils {
	private static final String TAG = "MiscUtils";

	/**
	 * The app's licence key for in-app billing is not part of this build, so there is none to
	 * give: the billing helper gets no key and verifies no purchase signature as valid.
	 *
	 * @return null
	 */
	public static String computePublicKey(Context context) {
		Log.w(TAG, "No licence key for in-app billing in this build");
		return null;
	}
}
