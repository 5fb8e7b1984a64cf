/*
 * Seeds the paywall's shared preferences with two article ids mapped to view times and then builds
 * a new MeteredPaywall from them. With PAYWALL_NUMBER_OF_DAYS = N, article 1001 is N+1 days old
 * and so falls outside the window, while 1002 is one day old, which leaves a count of 1. With the
 * meter off, every check, including one for a new id and one for null, returns false and adds
 * nothing.
 */
package com.branetra.auth.utils;

import android.content.Context;

import com.branetra.news.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MeteredPaywallTest {

    /** The count covers the last PAYWALL_NUMBER_OF_DAYS; while the meter is off nothing passes or counts. */
    @Test
    public void countsOnlyRecentArticlesAndLetsNothingThroughWhileOff() {
        Context context = RuntimeEnvironment.getApplication();
        long day = 24L * 60L * 60L * 1000L;
        long now = System.currentTimeMillis();
        // commit writes synchronously, so the entries are in place before getInstance reads them.
        context.getSharedPreferences("metered_paywall_prefs", Context.MODE_PRIVATE).edit()
                .putLong("1001", now - (Constants.PAYWALL_NUMBER_OF_DAYS + 1) * day)
                .putLong("1002", now - day)
                .commit();
        // Clearing the singleton makes getInstance build a new paywall that reads the entries
        // above, instead of returning one left over from an earlier test.
        ReflectionHelpers.setStaticField(MeteredPaywall.class, "instance", null);
        MeteredPaywall paywall = MeteredPaywall.getInstance(context);

        assertEquals(1, paywall.size());
        assertFalse(Constants.METERED_PAYWALL_ACTIVE);
        assertFalse(paywall.checkArticleAndCountIfAllowed("1002"));
        assertFalse(paywall.checkArticleAndCountIfAllowed("1003"));
        assertFalse(paywall.checkArticleAndCountIfAllowed(null));
        assertEquals(1, paywall.size());
    }
}
