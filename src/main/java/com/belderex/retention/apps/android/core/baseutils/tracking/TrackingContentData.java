package com.belderex.retention.apps.android.core.baseutils.tracking;

/**
 * class for TrackingContentData
 * WrapperClass contains the parameter for tracking event
 */
public class TrackingContentData {
   
   /**
    * Fields are set only by the constructor and may hold null; a null prints as the text null in
    * the Google event label.
    */
   private final String ctitle;
   private final String ctype;
   private final String cidentifier;
   
   /**
    * constructor
    * @param title
    * @param contenttype
    * @param identifier
    */
   public TrackingContentData(String title,String contenttype, String identifier){
      this.ctitle = title;
      this.ctype = contenttype;
      this.cidentifier = identifier;
   }

   public String getCtitle() {
      return ctitle;
   }

   public String getCtype() {
      return ctype;
   }

   public String getCidentifier() {
      return cidentifier;
   }   
}
