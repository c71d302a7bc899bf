/*
 * Mutable holder of one funnel step's ad and campaign fields plus optional free-form extras, which
 * the EventLogger helpers copy into event parameters. Fields left unset are null and reach the URL
 * as the text "null".
 */
package com.welrenex.android.sdk;

import java.util.HashMap;

final class FunnelData {
	private String funnelId;
	private String funnelStep;
	private String adId;
	private String campaignId;
	private String campaignType;
	private String campaignName;
	private String advertiserId;
	private String advertiserName;
	private String campaignTypeId;
	/**
	 * Stays null until the first addExtra call, so readers must check it before iterating. Keys
	 * and values added through addExtra are Strings.
	 */
	HashMap extras;
	
	public final String getFunnelId() {
		return this.funnelId;
	}
	
	public final void setFunnelId(String value) {
		this.funnelId = value;
	}
	
	/**
	 * The map is created on first use, and a repeated name replaces the earlier value.
	 */
	public final void addExtra(String name, String value) {
		if (extras == null) {
			extras = new HashMap();
		}
		extras.put(name, value);
	}
	
	public final String getFunnelStep() {
		return this.funnelStep;
	}
	
	public final void setFunnelStep(String value) {
		this.funnelStep = value;
	}
	
	public final String getAdId() {
		return this.adId;
	}
	
	public final void setAdId(String value) {
		this.adId = value;
	}
	
	public final String getCampaignId() {
		return this.campaignId;
	}
	
	public final void setCampaignId(String value) {
		this.campaignId = value;
	}
	
	public final String getCampaignType() {
		return this.campaignType;
	}
	
	public final void setCampaignType(String value) {
		this.campaignType = value;
	}
	
	public final String getCampaignName() {
		return this.campaignName;
	}
	
	public final void setCampaignName(String value) {
		this.campaignName = value;
	}
	
	public final String getAdvertiserId() {
		return this.advertiserId;
	}
	
	public final void setAdvertiserId(String value) {
		this.advertiserId = value;
	}
	
	public final String getAdvertiserName() {
		return this.advertiserName;
	}
	
	public final void setAdvertiserName(String value) {
		this.advertiserName = value;
	}
	
	public final String getCampaignTypeId() {
		return this.campaignTypeId;
	}
	
	public final void setCampaignTypeId(String value) {
		this.campaignTypeId = value;
	}
}
