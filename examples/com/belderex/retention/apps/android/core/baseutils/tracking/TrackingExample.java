/*
 * Runs the tracking library once under Robolectric and prints what reached the Android log. The
 * test gets the shared TrackingSessionManager for the application and initializes GOOGLEANALYTICS
 * and FLURRY with their keys. It raises the activity count and records a page view and three
 * events: one bare, one with a single key-value pair and one with a TrackingContentData record. It
 * then lowers the count and dispatches. Only log lines tagged GoogleAnalytics or FlurryAgent are
 * printed, so the output shows what each framework received.
 */
package com.belderex.retention.apps.android.core.baseutils.tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Example of the tracking library: sets up Google Analytics and Flurry, runs one session with a
 * page view and events, dispatches, and prints what reached the two frameworks' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

   @Test
   public void run() {
      TrackingSessionManager tracking = TrackingSessionManager.getInstance(RuntimeEnvironment.getApplication());
      tracking.initializeFramework(TrackingFramework.GOOGLEANALYTICS, "UA-12345-1");
      tracking.initializeFramework(TrackingFramework.FLURRY, "EXAMPLEFLURRYKEY");
      System.out.println("Google Analytics initialized: " + tracking.isInitialized(TrackingFramework.GOOGLEANALYTICS));
      System.out.println("Flurry initialized: " + tracking.isInitialized(TrackingFramework.FLURRY));

      tracking.incrementActivityCount("wifi");
      tracking.trackPageView("Home");
      tracking.trackEvent(TrackingCategory.GLOBALE, TrackingEvent.APP_LAUNCHED);
      tracking.trackEvent(TrackingCategory.CLICK, TrackingEvent.SEARCH_PERFORMED, TrackingParameterKey.KEYWORDS, "rock");
      tracking.trackEvent(TrackingCategory.PRODUCT, TrackingEvent.DOWNLOAD_STARTED,
            new TrackingContentData("Song", "ringtone", "42"));
      tracking.decrementActivityCount();
      tracking.dispatch();

      // ShadowLog keeps every Log call made during the run, so this filter is what drops lines
      // from other tags.
      for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
         if (item.tag.equals("GoogleAnalytics") || item.tag.equals("FlurryAgent")) {
            System.out.println(item.tag + ": " + item.msg);
         }
      }
   }
}
