package com.belderex.retention.apps.android.core.baseutils.tracking;

/**
 * An enumeration for tracking event-identifier
 */
public enum TrackingEvent {

   /** tracking event for pageview */
   PAGE_VIEW("pageview"),
   /** tracking event when app was launched */
   APP_LAUNCHED("app launched"),
   /** tracking event when app was installed */
   APP_INSTALLED("app installed"),
   /** tracking event on closing a session */
   END_SESSION("session closed"),
   /** tracking event on starting a new download */
   DOWNLOAD_STARTED("start download"),
   /** tracking event when a download was completed */
   DOWNLOAD_COMPLETE("download complete"),
   /** tracking event when a download has failed */
   DOWNLOAD_FAILED("download failed"),
   /** tracking event when a download was canceled */
   DOWNLOAD_CANCELED("download canceled"),
   /** tracking event when a preview is started */
   PRELISTEN_STARTED("start preview"),
   /** tracking event when a session is started */
   START_SESSION("session started"),
   /** tracking event when a product was shared */
   SHARE_PRODUCT("product shared"),
   /** tracking event when product is used as wallpaper */
   USE_AS_WALLPAPER("use product as wallpaper"),
   /** tracking event when product is used as ringtone */
   USE_AS_RINGTONE("use product as ringtone"),
   /** tracking event when product is used as notification tone */
   USE_AS_NOTIFICATION("use product as notification"),
   /** tracking event when product is used as Alarm tone */
   USE_AS_ALARM("use product as alarm"),
   /** tracking event when an app is rated */
   APP_RATED("application was rated"),
   /** Tracking event when the rating reminder is stopped */
   RATING_REMINDER_STOPPED("rating reminder stopped"),
   /** Tracking event for JavaScript Event */
   JAVASCRIPT("javascript"),
   /** tracking event when a product was sent */
   SEND_PRODUCT("product send"),
   /** tracking event when a search was executed */
   SEARCH_PERFORMED("search performed"),
   /** Start of the purchaseflow on GooglePlay for a subscription */
   GOOGLE_PURCHASE_FLOW_STARTED("google_subscription_purchase_flow_strated"),
   /** Cancel of the purchaseflow on GooglePlay for a subscription */
   GOOGLE_PURCHASE_FLOW_CANCELED("google_subscription_purchase_flow_canceled"),
   /** Completion of the purchaseflow on GooglePlay for a subscription */
   GOOGLE_PURCHASE_FLOW_COMPLETED("google_subscription_purchase_flow_completed");


   /**
    * constructor
    * 
    * @param displayName
    *           human-readable name for the event
    */
   private TrackingEvent(final String displayName) {
      // The display name is what Google Analytics receives as the event action and Flurry as the
      // event name, so editing a string changes what is reported for that event.
      this.displayName = displayName;
   }

   /** human-readable name */
   private String displayName;

   /** @return the human-readable name of the event */
   public String getDisplayName() {
      // In the two-argument trackEvent, Flurry also gets this name as its single parameter key,
      // with the category name as the value.
      return this.displayName;
   }
}
