/*
 * Holds the identifying fields of one ad, filled from a JSON object, and offers a static helper
 * that converts density-independent pixels to screen pixels. Each key is read only when the object
 * has it, so an absent key leaves an int field at 0 and a String field null.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {

    private int id;
    private String type;
    private String destinationUrl;
    private int advertiserId;
    private String advertiserName;
    private int campaignId;
    private String campaignName;
    private int typeId;


    public AdInfo() {

    }

    /**
     * Scales dp by the display's density and adds 0.5 before the int cast, so positive results
     * round to the nearest pixel. For example, 10dp at density 1.5 gives 15.0 + 0.5, which becomes
     * 15, and 3.3dp gives 4.95 + 0.5 = 5.45, which becomes 5.
     */
    public static int dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()) + 0.5f);
    }

    /**
     * Each present key is read with a typed getter, which throws JSONException when the value
     * cannot be converted. For example, "id": "abc" fails, while "id": "12" is read as 12.
     */
    public AdInfo(JSONObject json) throws JSONException {

        if (json.has("id")) {
            id = json.getInt("id");
        }
        if (json.has("type")) {
            type = json.getString("type");
        }
        if (json.has("typeId")) {
            typeId = json.getInt("typeId");
        }
        if (json.has("icon")) {
            json.getString("icon");
        }
        if (json.has("destinationUrl")) {
            destinationUrl = json.getString("destinationUrl");
        }
        if (json.has("title")) {
            json.getString("title");
        }
        if (json.has("advertiserId")) {
            advertiserId = json.getInt("advertiserId");
        }
        if (json.has("advertiserName")) {
            advertiserName = json.getString("advertiserName");
        }
        if (json.has("campaignId")) {
            campaignId = json.getInt("campaignId");
        }
        if (json.has("campaignName")) {
            campaignName = json.getString("campaignName");
        }
    }


    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }


    public String getDestinationUrl() {
        return destinationUrl;
    }


    public int getAdvertiserId() {
        return advertiserId;
    }


    public String getAdvertiserName() {
        return advertiserName;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public int getTypeId() {
        return typeId;
    }
}
