// Stand-in for Tracker of the Google Analytics for Android v2 SDK
// (com.google.analytics.tracking.android), which is not served on Maven Central. It holds only the
// members the tracking library calls: each view or event becomes a hit (with the session flag,
// IP anonymising and the custom dimensions set so far) that is logged under the tag
// "GoogleAnalytics" and queued in GAServiceManager until dispatch.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private boolean anonymizeIp;
    private boolean startSession;
    private final Map<Integer, String> customDimensions = new TreeMap<Integer, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void setAnonymizeIp(boolean anonymizeIp) {
        this.anonymizeIp = anonymizeIp;
    }

    /** Flags the next hit as the start of a new session. */
    public synchronized void setStartSession(boolean startSession) {
        this.startSession = startSession;
    }

    public synchronized void setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
    }

    public void sendView(String appScreen) {
        send("view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        send("event " + category + "|" + action + "|" + label + "|" + value);
    }

    private synchronized void send(String what) {
        StringBuilder hit = new StringBuilder(trackingId).append(' ').append(what);
        if (startSession) {
            hit.append(" sessionStart");
            startSession = false;
        }
        if (anonymizeIp) {
            hit.append(" anonymizeIp");
        }
        for (Map.Entry<Integer, String> dimension : customDimensions.entrySet()) {
            hit.append(" cd").append(dimension.getKey()).append('=').append(dimension.getValue());
        }
        Log.i(GoogleAnalytics.TAG, "queue hit " + hit);
        GAServiceManager.getInstance().queue(hit.toString());
    }
}
