// Stand-in for the Flurry Analytics SDK's FlurryAgent (com.flurry.android), which is not served on
// Maven Central. It holds only the members the app and the tracking library call; each call writes
// what it was given to the Android log under the tag "FlurryAgent" instead of sending it to Flurry.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    public static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Only logged; the real agent uses this flag to decide whether to report the device location.
     */
    public static void setReportLocation(boolean reportLocation) {
        Log.i(TAG, "setReportLocation " + reportLocation);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
