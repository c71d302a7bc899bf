// Stand-in for GoogleAnalytics of the Google Analytics for Android v2 SDK
// (com.google.analytics.tracking.android), which is not served on Maven Central. It holds only the
// members the tracking library calls: it hands out one Tracker per tracking id and logs each
// new tracker to the Android log under the tag "GoogleAnalytics".
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, unlike the real GoogleAnalytics, which uses it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
            Log.i(TAG, "getTracker " + trackingId);
        }
        return tracker;
    }
}
