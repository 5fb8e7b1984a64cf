/*
 * Stand-in for the tracker of Google Analytics v3 (com.google.analytics.tracking.android), which no
 * registry serves. A tracker belongs to one tracking id; fields set on it go into every hit it
 * sends. send() hands the hit to the stand-in GoogleAnalytics, which keeps and logs it instead of
 * sending it.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(String trackingId, GoogleAnalytics analytics) {
        mTrackingId = trackingId;
        mAnalytics = analytics;
        mFields.put(Fields.TRACKING_ID, trackingId);
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    /** Sets a field for all later hits; a null value removes it. */
    public synchronized void set(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            mFields.remove(key);
        } else {
            mFields.put(key, value);
        }
    }

    public synchronized String get(String key) {
        return mFields.get(key);
    }

    /** Sends a hit: the tracker's fields, overlaid with the hit's own. */
    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new HashMap<String, String>(mFields);
        }
        if (params != null) {
            hit.putAll(params);
        }
        mAnalytics.sendHit(hit);
    }
}
