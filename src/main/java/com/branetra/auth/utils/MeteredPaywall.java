/*
 * Keeps a rolling count of free articles in a private SharedPreferences file whose keys are node
 * ids and whose values are millisecond timestamps. Every public call first drops entries outside
 * the window, so the file's size is always the current count. Both calls are synchronized, so
 * checking and counting happen as one step.
 */
package com.branetra.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.branetra.news.Constants;
import com.branetra.news.utils.log.Log;

import java.util.Map;

/**
 * Free-article meter. Each article read for free is stored with the time it was first opened;
 * entries older than PAYWALL_NUMBER_OF_DAYS drop out of the count. While METERED_PAYWALL_ACTIVE is
 * false nothing is counted and no article is let through by the meter.
 */
public class MeteredPaywall {
	private static final String TAG = "MeteredPaywall";

	private static final String PREFS = "metered_paywall_prefs";
	private static final long DAY_IN_MILLIS = 24L * 60L * 60L * 1000L;

	private static MeteredPaywall instance = null;
	private final SharedPreferences prefs;

	private MeteredPaywall(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static MeteredPaywall getInstance(final Context context) {
		if (instance == null) {
			// The application context is kept, so the long-lived instance holds no Activity.
			instance = new MeteredPaywall(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * An article already counted in the window stays readable. A new one is counted and allowed
	 * while fewer than PAYWALL_MAX_ALLOWED_ARTICLES are counted.
	 *
	 * @param nodeId the article's node id
	 * @return true if the meter lets the article through without a subscription check
	 */
	public synchronized boolean checkArticleAndCountIfAllowed(String nodeId) {
		if (!Constants.METERED_PAYWALL_ACTIVE || TextUtils.isEmpty(nodeId)) {
			return false;
		}

		removeExpired();

		// The stored timestamp is not refreshed on a re-read, so an article leaves the window
		// counted from its first opening.
		if (prefs.contains(nodeId)) {
			Log.d(TAG, "article " + nodeId + " already counted");
			return true;
		}

		// E.g. with a limit of 10 and 9 entries, the article is stored and allowed. With 10
		// entries it is refused, though articles already stored stay readable.
		if (prefs.getAll().size() < Constants.PAYWALL_MAX_ALLOWED_ARTICLES) {
			prefs.edit().putLong(nodeId, System.currentTimeMillis()).commit();
			Log.d(TAG, "article " + nodeId + " counted, " + prefs.getAll().size() + " of " + Constants.PAYWALL_MAX_ALLOWED_ARTICLES);
			return true;
		}

		Log.d(TAG, "free articles used up");
		return false;
	}

	/**
	 * @return the number of articles counted in the last PAYWALL_NUMBER_OF_DAYS days
	 */
	public synchronized int size() {
		removeExpired();
		return prefs.getAll().size();
	}

	private void removeExpired() {
		// DAY_IN_MILLIS is a long, so the product is computed in long. With 30 days the cut-off is
		// now minus 2,592,000,000 ms.
		final long oldest = System.currentTimeMillis() - Constants.PAYWALL_NUMBER_OF_DAYS * DAY_IN_MILLIS;
		SharedPreferences.Editor editor = prefs.edit();
		boolean changed = false;
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			Object value = entry.getValue();
			// Entries not stored as a Long are removed too, so only timestamps are counted.
			if (!(value instanceof Long) || (Long) value < oldest) {
				editor.remove(entry.getKey());
				changed = true;
			}
		}
		if (changed) {
			editor.commit();
		}
	}
}
