package com.belderex.retention.apps.android.core.baseutils.tracking;

/**
 * An enumeration for tracking parameter-identifier
 */
public enum TrackingParameterKey {

   /** custom key for pagetype parameter */
   PAGE_TYPE("pagetype", 1),
   /** custom key for page number parameter */
   PAGE_NO("page", 2), 
   /** custom key for category name parameter */
   CATEGORY_NAME("category", 3),
   /** custom key for genre name parameter */
   GENRE_NAME("genre", 4), 
   /** custom key for userId parameter */
   USER_ID("userId", 5), 
   /** custom key for product no parameter */
   PRODUCT_NO("pno", 6),
   /** custom key for product title parameter */
   PRODUCT_TITLE("title", 7), 
   /** custom key for keyword parameter */
   KEYWORDS("query", 8), 
   /** custom key for device parameter */
   DEVICE("device", 9), 
   /** custom key for country parameter */
   COUNTRY("country", 10),
   /** custom key for launch count */
   LAUNCH_COUNT("launchCount", 11),
   /** custom key for connection information at the user */
   CONNECTION_TYPE("connectionType", 12),
   /** custom key for page title parameter */
   PAGE_TITLE("pagetitle", 13),
   /** custom key who recognized the user*/
   USER_RECOGNITION_TYPE("user recognition", 14),
   /** custom key for tsp parameter */
   TSP("tsp", 15);

   /**
    * Used as the key in Google labels, for example query=rock, and as the parameter key in Flurry
    * events.
    */
   private String displayName;
   /**
    * The custom dimension index given to setCustomDimension; values run from 1 to 15 and each is
    * used only once.
    */
   private int identifier;

   private TrackingParameterKey(final String displayName, final int identifier) {
      this.displayName = displayName;
      this.identifier = identifier;
   }

   /**
    * @return the human-readable name for the parameters
    */
   public String getDisplayName() {
      return displayName;
   }

   /**
    * @return the identifier for the parameter
    */
   public int getIdentifier() {
      return identifier;
   }

}
