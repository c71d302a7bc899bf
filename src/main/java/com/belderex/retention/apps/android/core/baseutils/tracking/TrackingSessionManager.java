package com.belderex.retention.apps.android.core.baseutils.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.belderex.retention.apps.android.core.baseutils.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TrackingSessionManager provides methods for google and flurry tracking
 */
public class TrackingSessionManager {
   
   private final static String TAG = TrackingSessionManager.class.getSimpleName();

   private String flurryTrackingId = null;
   private static TrackingSessionManager instance;
   private Tracker googleTracker;
   /**
    * Frameworks that were set up; a repeated initializeFramework call adds the same entry again,
    * which contains() tolerates.
    */
   private List<TrackingFramework> initialized = new ArrayList<TrackingFramework>();
   /**
    * Started activities, never below 0. It only rises while a Google tracker exists, so with
    * Flurry alone it stays 0.
    */
   private int activityCount = 0;
   private Context context;
   private Integer dispatchIntervalSecs;
   

   /**
    * Private so that callers go through getInstance.
    */
   private TrackingSessionManager(Context context) {
      this.context = context;
   }

   /**
    * Gets amount of running activities.
    * 
    * @return Amount of running activities.
    */
   public int getActivityCount() {
      return activityCount;
   }

   /**
    * Initializes a new tracking framework with specified key.
    * 
    * @param tracker specified tracker framework
    * @param trackingId Tracking key unique ID.
    * @return Tells if initialization was successful.
    */
   public Boolean initializeFramework(TrackingFramework tracker, String trackingId) {
      // For FLURRY this stays false even when the id is accepted; use isInitialized(FLURRY) to
      // check Flurry.
      Boolean successful = false;

      if (tracker != null) {
         switch (tracker) {
            case GOOGLEANALYTICS:
               // A null or empty id leaves the framework uninitialised and returns false.
               if (!TextUtils.isEmpty(trackingId)) {
                  successful = initGoogleTracking(trackingId);
                  if (successful)
                     initialized.add(TrackingFramework.GOOGLEANALYTICS);
               }
               break;
            case FLURRY:
               if (!TextUtils.isEmpty(trackingId)) {
            	   flurryTrackingId = trackingId;
            	   // Turns off location reporting to Flurry before any session is started.
            	   FlurryAgent.setReportLocation(false);
                  initialized.add(TrackingFramework.FLURRY);
               }
               break;
            default:
               successful = false;
               break;
         }
      }
      return successful;
   }

   /**
    * Checks if requested tracking framework was initialized.
    * 
    * @param trackingPartner tracking framework to check for.
    * @return true if it was initialised.
    */
   public Boolean isInitialized(TrackingFramework trackingPartner) {
      Boolean isInitialized = false;
      if (initialized.contains(trackingPartner))
         isInitialized = true;

      return isInitialized;
   }

   private Boolean initGoogleTracking(String trackingId) {
      Boolean successful = false;

      Logger.d(TAG, "GoogleAnalytics initialized with Id:" + trackingId);
      // If no GoogleAnalytics instance is returned, googleTracker keeps its earlier value and that
      // still counts as success.
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
      if (analytics != null) {
         googleTracker = analytics.getTracker(trackingId);
      }
      if (googleTracker != null) {
         googleTracker.setAnonymizeIp(true);
      }

      if (googleTracker == null) {
         Logger.e(TAG, "GoogleAnalytics Tracking are not initialized");
      } else {
         successful = true;
      }

      return successful;
   }

   /**
    * Gets singleton instance of session manager.
    * 
    * @param context context to bind to.
    * @return TrackingSessionManager instance bound to {@code context}.
    */
   public static TrackingSessionManager getInstance(Context context) {
      // The first context passed is kept for the life of the instance; contexts given in later
      // calls are ignored.
      if (instance == null) {
         instance = new TrackingSessionManager(context);
      }
      return instance;
   }

   /**
    * Increments activity count and starts new tracking session if current
    * activity counting is started. If {@code connectionType} is specified it
    * sets the new {@code connectionType}.
    * 
    * @param connectionType to set for google tracking.
    */
   public void incrementActivityCount(String connectionType) {
      if (googleTracker != null) {
         // Only the step from 0 to 1 starts a Google session, so moving between activities stays
         // in one session.
         if (activityCount == 0) {
            if (dispatchIntervalSecs == null) {
               googleTracker.setStartSession(true);
               googleTracker.setAnonymizeIp(true);
               Logger.i(TAG, "GoogleAnalytics - start new tracking session");
            } else {
               googleTracker.setStartSession(true);
               Logger.i(TAG, "GoogleAnalytics - start new tracking session with dispatch interval of: " + dispatchIntervalSecs);
            }
         }
         if (!TextUtils.isEmpty(connectionType)) {
            setCustomTrackingValue(TrackingParameterKey.CONNECTION_TYPE, connectionType);
         }

         activityCount++;
      }
      
      // One Flurry start per call, paired with onEndSession in decrementActivityCount.
      if (this.isInitialized(TrackingFramework.FLURRY) && flurryTrackingId != null) {
    	  FlurryAgent.onStartSession(context, flurryTrackingId);
      }
   }

   /**
    * Sets a new custom tracking dimension for google tracking.
    * 
    * @param key dimension key.
    * @param val dimension value.
    */
   public void setCustomTrackingValue(TrackingParameterKey key, String val) {
      if (googleTracker != null) {
         Logger.i(TAG, "GoogleAnalytics - setCustomDimension:" + key.getIdentifier() + "|" + key.getDisplayName() + "|" + val);
         // key must not be null, as it is dereferenced for logging; its identifier is the
         // dimension index.
         googleTracker.setCustomDimension(key.getIdentifier(), val);
      }
   }

   /**
    * Decrements activity count.
    */
   public void decrementActivityCount() {
      // Clamped so an extra decrement cannot drive the count negative.
      activityCount = Math.max(activityCount - 1, 0);
      if (activityCount == 0)
         if (googleTracker != null) {
            // Once no activity is counted, the next Google hit is flagged as a session start.
            googleTracker.setStartSession(true);
         }
      
      if (this.isInitialized(TrackingFramework.FLURRY) && flurryTrackingId != null) {
    	  FlurryAgent.onEndSession(context);
      }
   }

   /**
    * Sends a new page view tracking for google tracking.
    * 
    * @param pageName name of the tracked page.
    */
   public void trackPageView(String pageName) {
      if (googleTracker != null) {
         Logger.i(TAG, "GoogleAnalytics - Track PageView:" + pageName);
         googleTracker.sendView(pageName);
      }
      
      if (this.isInitialized(TrackingFramework.FLURRY) && flurryTrackingId != null) {
    	  // Flurry gets its own page view call plus a pageview event carrying the name under
    	  // pagetitle.
    	  FlurryAgent.onPageView();
    	  Map<String, String> params = new HashMap<String, String>();
    	  params.put(TrackingParameterKey.PAGE_TITLE.getDisplayName(), pageName);
    	  FlurryAgent.logEvent(TrackingEvent.PAGE_VIEW.getDisplayName(), params);
      }
      
   }

   /**
    * Sends a new event tracking for google tracking.
    * 
    * @param category
    *           category to assign the tracking to
    * @param event
    *           event to track
    * @param cData
    *           tracking details to associate with the event
    */
   public void trackEvent(TrackingCategory category, TrackingEvent event, TrackingContentData cData) {
      if (googleTracker != null) {
         // Stays empty when cData is null; otherwise for example title=Song, category=ringtone,
         // pno=42.
         StringBuilder label = new StringBuilder();
         if (cData != null) {
            label.append(TrackingParameterKey.PRODUCT_TITLE.getDisplayName() + "=" + cData.getCtitle());
            label.append(", " + TrackingParameterKey.CATEGORY_NAME.getDisplayName() + "=" + cData.getCtype());
            label.append(", " + TrackingParameterKey.PRODUCT_NO.getDisplayName() + "=" + cData.getCidentifier());
         }
         Logger.i(TAG, "GoogleAnalytics - Event:" + category.getDisplayName() + "|" + event.getDisplayName() + "|" + label.toString());
         // category and event must not be null; the event value is always 0.
         googleTracker.sendEvent(category.getDisplayName(), event.getDisplayName(), label.toString(), 0L);
      }
      
      // Flurry!
      if (this.isInitialized(TrackingFramework.FLURRY) && flurryTrackingId != null) {
    	  Map<String, String> params = new HashMap<String, String>();
    	  if (cData != null) {
    	     params.put(TrackingParameterKey.PRODUCT_TITLE.getDisplayName(), cData.getCtitle());
    	     params.put(TrackingParameterKey.CATEGORY_NAME.getDisplayName(), cData.getCtype());
    	     params.put(TrackingParameterKey.PRODUCT_NO.getDisplayName(), cData.getCidentifier());
    	  }
          FlurryAgent.logEvent(event.getDisplayName(), params);
      }
      
   }

   /**
    * Sends a new event tracking for google tracking.
    * 
    * @param category category to assign the tracking to
    * @param event event to track
    * @param param tracking data
    * @param content content to be set + to track with the event
    */
   public void trackEvent(TrackingCategory category, TrackingEvent event, TrackingParameterKey param, String content) {
      if (googleTracker != null) {
         if (content == null) {
            // Replaced only when a Google tracker exists, so Flurry gets either the text null or a
            // real null depending on that.
            content = "null";
         }
         // Example: KEYWORDS with rock gives query=rock; with no param the label is just rock.
         String label = (param == null) ? content : param.getDisplayName() + "=" + content;
         Logger.i(TAG, "GoogleAnalytics - Event:" + category.getDisplayName() + "|" + event.getDisplayName() + "|" + label);
         googleTracker.sendEvent(category.getDisplayName(), event.getDisplayName(), label, 0L);
      }
      
      // Flurry!
      if (this.isInitialized(TrackingFramework.FLURRY) && flurryTrackingId != null) {
    	  Map<String, String> params = new HashMap<String, String>();
    	  // Without param, Flurry receives an empty parameter map.
    	  if (param != null) {
    	     params.put(param.getDisplayName(), content);
    	  }
          FlurryAgent.logEvent(event.getDisplayName(), params);
      }
      
   }

   /**
    * Sends a new event tracking for google tracking.
    * 
    * @param category category to assign the tracking to
    * @param event event to track
    */
   public void trackEvent(TrackingCategory category, TrackingEvent event) {
      if (googleTracker != null) {
         Logger.i(TAG, "GoogleAnalytics - trackEvent:" + category.getDisplayName() + "|" + event.getDisplayName());
         googleTracker.sendEvent(category.getDisplayName(), event.getDisplayName(), null, 0L);
      }
      
   // Flurry!
      if (this.isInitialized(TrackingFramework.FLURRY) && flurryTrackingId != null) {
    	  Map<String, String> params = new HashMap<String, String>();
    	  // Example: {"app launched": "global"} for APP_LAUNCHED in GLOBALE.
    	  params.put(event.getDisplayName(), category.getDisplayName());
          FlurryAgent.logEvent(event.getDisplayName(), params);
      }
      
   }

   /**
    * Dispatches pending google tracking data.
    */
   public void dispatch() {
      Logger.d(TAG, "send Tracking Data");
      if (googleTracker != null) {
         // Forces queued Google hits to be sent; skipped when no Google tracker exists.
         GAServiceManager.getInstance().dispatch();
         Logger.i(TAG, "GoogleAnalytics - dispatch tracking data");
      }
   }
}
