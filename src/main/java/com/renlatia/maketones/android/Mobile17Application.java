/*
 * Application subclass holding values that screens read and set for the life of the process. These
 * are the ad weights, a soundcloud SKU and promo flag, the pending pitch-page alert, the
 * MobileAppTracker instance, and the layout and activity ads are placed in. onCreate stores the
 * instance in a static field, so code without a Context can reach it through getAppContext. Each
 * value is a plain field with a getter and, except soundcloudPromo, a setter.
 */
package com.renlatia.maketones.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.LinearLayout;

import com.mobileapptracker.MobileAppTracker;

/**
 * Holds what the session reply, the pitch page and the services share for the whole run.
 */
public class Mobile17Application extends Application {

	/**
	 * Null until onCreate runs, so getAppContext returns null if called before the application is
	 * created.
	 */
	private static Context appContext;

	/**
	 * Both weights stay 0 until setAppWallWeight or setInterstitialWeight stores a value.
	 */
	private int appWallWeight = 0;

	private int interstitialWeight = 0;

	private String soundcloudSku = null;

	private boolean soundcloudPromo = false;

	/** String id of the alert the pitch page leaves for its caller; 0 means none. */
	private int iabAlert = 0;

	private MobileAppTracker mobileAppTrackerState;

	/**
	 * The layout and activity ads are placed in; they stay reachable from here until replaced, and
	 * setting null releases them.
	 */
	private LinearLayout adLayout;

	private Activity adActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public int getAppWallWeight() {
		return appWallWeight;
	}

	public void setAppWallWeight(int appWallWeight) {
		this.appWallWeight = appWallWeight;
	}

	public int getInterstitialWeight() {
		return interstitialWeight;
	}

	public void setInterstitialWeight(int interstitialWeight) {
		this.interstitialWeight = interstitialWeight;
	}

	public String getSoundcloudSku() {
		return soundcloudSku;
	}

	public void setSoundcloudSku(String soundcloudSku) {
		this.soundcloudSku = soundcloudSku;
	}

	public boolean isSoundcloudPromo() {
		return soundcloudPromo;
	}

	public int getIabAlert() {
		return iabAlert;
	}

	public void setIabAlert(int iabAlert) {
		this.iabAlert = iabAlert;
	}

	public MobileAppTracker getMobileAppTrackerState() {
		return mobileAppTrackerState;
	}

	public void setMobileAppTrackerState(MobileAppTracker mobileAppTrackerState) {
		this.mobileAppTrackerState = mobileAppTrackerState;
	}

	public LinearLayout getAdLayout() {
		return adLayout;
	}

	public void setAdLayout(LinearLayout adLayout) {
		this.adLayout = adLayout;
	}

	public Activity getAdActivity() {
		return adActivity;
	}

	public void setAdActivity(Activity adActivity) {
		this.adActivity = adActivity;
	}
}
