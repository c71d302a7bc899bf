// Stand-in for AdMob's com.google.ads.AdView: a solid placeholder banner that logs what it is
// given.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

public class AdView extends TextView {

	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		setBackgroundColor(Color.GRAY);
		setText("AdMob ad");
		Log.d("AdMob", "AdView " + adSize + " for " + adUnitId);
	}

	public void loadAd(AdRequest request) {
		// Fetches nothing, unlike AdMob's AdView, which requests an ad here.
		Log.d("AdMob", "loadAd for " + adUnitId);
	}
}
