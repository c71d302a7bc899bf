package com.belderex.retention.apps.android.core.baseutils.tracking;

/**
 * An enumeration for tracking category-identifier
 */
public enum TrackingCategory {
   
   /**
    * tracking-category when in global area of application
    */
   GLOBALE("global"),
   
   /**
    * tracking-category when in product area
    */
   PRODUCT("product"),
   
   /**
    * tracking-category when in click area
    */
   CLICK("click");
   
   /**
    * This string, not the constant name, is sent as the event category, so renaming a constant
    * leaves reports unchanged.
    */
   private String displayName;
   
   private TrackingCategory(String displayName) {
      this.displayName = displayName;
   }
   
   /** @return the human-readable name for the category */
   public String getDisplayName() {
      return displayName;
   }
}
