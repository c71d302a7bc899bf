/*
 * Ad kinds, each paired with the string identifier that getBannerByType maps back to its constant.
 */
package com.syromex.sdk;

public enum AdvertisementType {

    BannerSmall("banner"), BannerNotification("bannerNotification"), TextNotification("notification"), AdIcon("dropicon"), RichMedia("richMedia"),
    DialogAd("dialogAd"), BannerFullsize("fullsizeBanner");
    
    private String identifier;
    
    private AdvertisementType(String identifier) {
        this.identifier = identifier;
    }; 
    
    public String getIdentifier() {
        return identifier;
    }
    
    
    /**
     * Linear search on exact, case-sensitive identifiers; "dropicon" gives AdIcon, but "DropIcon",
     * an unknown string or null gives null.
     */
    public static AdvertisementType getBannerByType(String type) {

        for (AdvertisementType bannerType : AdvertisementType.values()) {
            if (bannerType.identifier.equals(type)) {
                return bannerType;
            }
        }
        return null;
    }
    
    
}
