/*
 * Robolectric tests of TrackingSessionManager that check its effects through the log lines written
 * under the GoogleAnalytics and FlurryAgent tags. Each test starts from a fresh singleton, and
 * most first set up both frameworks with initBoth. They then read the logs with log(), which keeps
 * only the messages from the last line that matches a given prefix onward.
 */
package com.belderex.retention.apps.android.core.baseutils.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.analytics.tracking.android.GAServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingSessionManagerTest {

   private TrackingSessionManager manager;

   @Before
   public void freshManager() throws Exception {
      // The singleton's private static field is set to null by reflection, so getInstance builds a
      // new manager for each test.
      Field instance = TrackingSessionManager.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
      GAServiceManager.getInstance().dispatch(); // hits earlier tests left queued
      manager = TrackingSessionManager.getInstance(RuntimeEnvironment.getApplication());
   }

   private void initBoth() {
      manager.initializeFramework(TrackingFramework.GOOGLEANALYTICS, "UA-1");
      manager.initializeFramework(TrackingFramework.FLURRY, "FLURRYKEY");
   }

   /** Messages the stand-in with this tag logged, from the last one starting with {@code from}. */
   private static List<String> log(String tag, String from) {
      List<String> messages = new ArrayList<String>();
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
         // Each matching line restarts the list, so when from is set the result begins at the last
         // match; when it is null the result holds every message for the tag.
         if (from != null && item.msg.startsWith(from))
            messages.clear();
         messages.add(item.msg);
      }
      return messages;
   }

   @Test
   public void initializeFramework_setsUpEachFrameworkWithAnId() {
      // An empty id returns false and a null id leaves the framework uninitialized, as the next
      // checks confirm.
      assertFalse(manager.initializeFramework(TrackingFramework.GOOGLEANALYTICS, ""));
      manager.initializeFramework(TrackingFramework.FLURRY, null);
      assertFalse(manager.isInitialized(TrackingFramework.GOOGLEANALYTICS));
      assertFalse(manager.isInitialized(TrackingFramework.FLURRY));

      assertTrue(manager.initializeFramework(TrackingFramework.GOOGLEANALYTICS, "UA-1"));
      manager.initializeFramework(TrackingFramework.FLURRY, "FLURRYKEY");
      assertTrue(manager.isInitialized(TrackingFramework.GOOGLEANALYTICS));
      assertTrue(manager.isInitialized(TrackingFramework.FLURRY));
      // Initializing the Flurry side also turns off location reporting.
      assertTrue(log("FlurryAgent", null).contains("setReportLocation false"));
   }

   @Test
   public void activityCount_startsSessionOnFirstAndEndsOnLast() {
      initBoth();
      manager.incrementActivityCount("wifi");
      manager.trackPageView("A");
      // The second increment passes null but does not clear cd12: hit B still carries wifi,
      // without sessionStart.
      manager.incrementActivityCount(null);
      manager.trackPageView("B");
      manager.decrementActivityCount();
      manager.decrementActivityCount();
      // After both decrements bring the count back to 0, the next hit C starts a new session.
      manager.trackPageView("C");

      // Reading from the last view A hit skips hits left over from earlier tests.
      List<String> hits = log("GoogleAnalytics", "queue hit UA-1 view A");
      assertEquals("queue hit UA-1 view A sessionStart anonymizeIp cd12=wifi", hits.get(0));
      assertEquals("queue hit UA-1 view B anonymizeIp cd12=wifi", hits.get(1));
      assertTrue(hits.get(2).startsWith("queue hit UA-1 view C sessionStart"));
      assertEquals(0, manager.getActivityCount());
      List<String> flurry = log("FlurryAgent", null);
      assertTrue(flurry.contains("onStartSession FLURRYKEY"));
      assertTrue(flurry.contains("onEndSession"));
   }

   @Test
   public void pageViewEventsAndCustomValue_reachBoth_andDispatchSendsGoogleQueue() {
      initBoth();
      manager.setCustomTrackingValue(TrackingParameterKey.COUNTRY, "de");
      manager.trackPageView("Home");
      manager.trackEvent(TrackingCategory.PRODUCT, TrackingEvent.DOWNLOAD_STARTED,
            new TrackingContentData("Song", "ringtone", "42"));
      manager.trackEvent(TrackingCategory.CLICK, TrackingEvent.SEARCH_PERFORMED, TrackingParameterKey.KEYWORDS, "rock");
      manager.trackEvent(TrackingCategory.GLOBALE, TrackingEvent.APP_LAUNCHED);
      // Before dispatch the Home hit is only queued, so no line from it onward is a send hit.
      assertFalse(log("GoogleAnalytics", "queue hit UA-1 view Home").toString().contains("send hit"));
      manager.dispatch();

      // Index 0 is the dispatch line itself, so the sent hits start at index 1, in tracking order.
      List<String> sent = log("GoogleAnalytics", "dispatch");
      // The COUNTRY custom value set before the page view travels as cd10.
      assertTrue(sent.get(1).startsWith("send hit UA-1 view Home") && sent.get(1).contains("cd10=de"));
      // Event hits read category|action|label|value; content data becomes title, category and pno
      // joined by commas, and an event without a label shows null.
      assertTrue(sent.get(2).startsWith("send hit UA-1 event product|start download|title=Song, category=ringtone, pno=42|0"));
      assertTrue(sent.get(3).startsWith("send hit UA-1 event click|search performed|query=rock|0"));
      assertTrue(sent.get(4).startsWith("send hit UA-1 event global|app launched|null|0"));
      // Flurry gets pageview and event parameter maps; an event with no parameters maps its own
      // name to its category.
      List<String> flurry = log("FlurryAgent", "onPageView");
      assertEquals("logEvent pageview {pagetitle=Home}", flurry.get(1));
      assertTrue(flurry.get(2).startsWith("logEvent start download {") && flurry.get(2).contains("title=Song")
            && flurry.get(2).contains("category=ringtone") && flurry.get(2).contains("pno=42"));
      assertEquals("logEvent search performed {query=rock}", flurry.get(3));
      assertEquals("logEvent app launched {app launched=global}", flurry.get(4));
   }

   @Test
   public void eventLabelsAndParameters_withoutContentDataContentOrKey() {
      initBoth();
      // With null content data the Google Analytics label is empty and the Flurry map is empty.
      manager.trackEvent(TrackingCategory.PRODUCT, TrackingEvent.DOWNLOAD_FAILED, (TrackingContentData) null);
      // A null value under a key still appears as query=null in both frameworks.
      manager.trackEvent(TrackingCategory.CLICK, TrackingEvent.SEARCH_PERFORMED, TrackingParameterKey.KEYWORDS, null);
      // Without a key, the value alone becomes the Google Analytics label and Flurry gets no
      // parameters.
      manager.trackEvent(TrackingCategory.CLICK, TrackingEvent.JAVASCRIPT, null, "rock");

      List<String> hits = log("GoogleAnalytics", "queue hit UA-1 event product|download failed");
      assertTrue(hits.get(0).startsWith("queue hit UA-1 event product|download failed||0"));
      assertTrue(hits.get(1).startsWith("queue hit UA-1 event click|search performed|query=null|0"));
      assertTrue(hits.get(2).startsWith("queue hit UA-1 event click|javascript|rock|0"));
      List<String> flurry = log("FlurryAgent", "logEvent download failed");
      assertEquals("logEvent download failed {}", flurry.get(0));
      assertEquals("logEvent search performed {query=null}", flurry.get(1));
      assertEquals("logEvent javascript {}", flurry.get(2));
   }
}
