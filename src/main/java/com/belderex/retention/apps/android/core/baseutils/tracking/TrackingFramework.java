package com.belderex.retention.apps.android.core.baseutils.tracking;

/**
 * An enumeration for using different tracking-frameworks
 */
public enum TrackingFramework {
   
   /**Framework identifier google analytics*/
   GOOGLEANALYTICS,
   /**Framework identifier Flurry Analytics*/
   FLURRY
}
