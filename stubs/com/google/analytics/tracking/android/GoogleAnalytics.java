/*
 * Stand-in for the Google Analytics v3 service (com.google.analytics.tracking.android), which no
 * registry serves. Nothing is sent anywhere: every hit a tracker sends is kept in a list (read with
 * getHits(), emptied with clearHits()) and written to the log. While the app-level opt-out is set,
 * hits are dropped. Dry run is kept as a flag only, since no hit ever leaves the device.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    /** At most this many hits are kept; the oldest go first. */
    private static final int MAX_KEPT_HITS = 1000;

    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private final Logger mLogger = new LogcatLogger();
    private Tracker mDefaultTracker;
    private volatile boolean mDryRun;
    private volatile boolean mAppOptOut;

    /** The one instance; the stand-in needs nothing from the context. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    private GoogleAnalytics() {
    }

    /** The tracker for the given tracking id; the same id gives the same tracker. */
    public synchronized Tracker getTracker(String trackingId) {
        if (trackingId == null || trackingId.length() == 0) {
            throw new IllegalArgumentException("tracking id must not be empty");
        }
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, this);
            mTrackers.put(trackingId, tracker);
            if (mDefaultTracker == null) {
                mDefaultTracker = tracker;
            }
        }
        return tracker;
    }

    public synchronized Tracker getDefaultTracker() {
        return mDefaultTracker;
    }

    public synchronized void setDefaultTracker(Tracker tracker) {
        mDefaultTracker = tracker;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return mDryRun;
    }

    /** While set, hits are dropped. */
    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /** The hits kept so far, oldest first (a copy). */
    public synchronized List<Map<String, String>> getHits() {
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        for (Map<String, String> hit : mHits) {
            copy.add(Collections.unmodifiableMap(new HashMap<String, String>(hit)));
        }
        return copy;
    }

    public synchronized void clearHits() {
        mHits.clear();
    }

    /** Called by Tracker.send: keeps and logs the hit unless the app opted out. */
    void sendHit(Map<String, String> hit) {
        if (mAppOptOut) {
            mLogger.verbose("App opted out, hit dropped: " + hit);
            return;
        }
        synchronized (this) {
            mHits.add(hit);
            while (mHits.size() > MAX_KEPT_HITS) {
                mHits.remove(0);
            }
        }
        mLogger.info("Hit kept, not sent" + (mDryRun ? " (dry run)" : "") + ": " + hit);
    }

    /** Writes to the platform log, leaving out messages below the set level. */
    private static class LogcatLogger implements Logger {
        private static final String TAG = "GoogleAnalytics";
        private volatile LogLevel mLevel = LogLevel.WARNING;

        @Override
        public void verbose(String message) {
            if (mLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) {
                Log.v(TAG, message);
            }
        }

        @Override
        public void info(String message) {
            if (mLevel.ordinal() <= LogLevel.INFO.ordinal()) {
                Log.i(TAG, message);
            }
        }

        @Override
        public void warn(String message) {
            if (mLevel.ordinal() <= LogLevel.WARNING.ordinal()) {
                Log.w(TAG, message);
            }
        }

        @Override
        public void error(String message) {
            Log.e(TAG, message);
        }

        @Override
        public void setLogLevel(LogLevel level) {
            mLevel = level == null ? LogLevel.WARNING : level;
        }

        @Override
        public LogLevel getLogLevel() {
            return mLevel;
        }
    }
}
