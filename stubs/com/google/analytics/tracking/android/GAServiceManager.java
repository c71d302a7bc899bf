// Stand-in for GAServiceManager of the Google Analytics for Android v2 SDK
// (com.google.analytics.tracking.android), which is not served on Maven Central. It holds the hits
// trackers queue; dispatch() "sends" them by logging each under the tag "GoogleAnalytics" and
// empties the queue.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GAServiceManager {

    private static GAServiceManager instance;

    private final List<String> queued = new ArrayList<String>();

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    synchronized void queue(String hit) {
        queued.add(hit);
    }

    public synchronized void dispatch() {
        Log.i(GoogleAnalytics.TAG, "dispatch " + queued.size() + " hit(s)");
        for (String hit : queued) {
            Log.i(GoogleAnalytics.TAG, "send hit " + hit);
        }
        queued.clear();
    }
}
