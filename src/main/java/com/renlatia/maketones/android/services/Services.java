/*
 * Static service locator for the main activity. initServices stores the activity, then builds the
 * behavior provider, the API client, a background seek test and the install tracker, in that
 * order. initializeAPI reads the trial parameter from the provider, and getBehaviorProvider
 * rebuilds the provider from mainActivity, so initServices must run before either is used. The
 * remaining static methods fill a banner layout with an ad from one of several networks, or hide
 * it when the provider reports a paid app. State is static and shared process-wide; only admob
 * runs on an instance.
 */
package com.renlatia.maketones.android.services;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.millennialmedia.android.MMAdView;
import com.renlatia.maketones.android.Mobile17Application;
import com.renlatia.maketones.android.R;
import com.renlatia.maketones.android.api.APICredentialsDelegate;
import com.renlatia.maketones.android.api.APIDelegate;
import com.renlatia.maketones.android.api.MakeTonesAPI;
import com.renlatia.maketones.android.api.impl.AsyncMakeTonesAPI;
import com.renlatia.maketones.android.utils.NetUtils;
import com.renlatia.maketones.android.utils.audio.SeekTest;
import com.renlatia.maketones.android.version.BehaviorProvider;
import com.mobileapptracker.MobileAppTracker;
import com.syromex.sdk.AdvertisementType;
import com.syromex.sdk.view.MotilityView;
import com.tapfortap.AdView;

import java.util.ArrayList;
import java.util.List;

public class Services {

	private static MakeTonesAPI makeTonesAPI;

	private static boolean deviceCanSeek = false;

	private static Activity mainActivity;

	private static BehaviorProvider behaviorProvider;

	public static void initServices(Activity activity) {
		mainActivity = activity;
		// Must come before initializeAPI, which calls behaviorProvider.getTrialParameter() and
		// would throw on null.
		initializeBehaviorProvider();
		initializeAPI(activity);
		initializeSeekTest(activity);
		initializeMobileAppTracking(activity);

	}

	private static void initializeBehaviorProvider() {

		if (behaviorProvider == null) {

			try {

				// The provider class name comes from the defaultBehaviorProvider string resource
				// and is created through its no-argument constructor, so the implementation, for
				// example FreeBehaviorProviderImpl, is chosen by resource rather than code.
				behaviorProvider = (BehaviorProvider) Class.forName(
						mainActivity
								.getString(R.string.defaultBehaviorProvider))
						.newInstance();
				behaviorProvider.setContext(mainActivity);
			} catch (Throwable e) {
				// Any failure, including a missing class or a failed cast, ends initServices with
				// a RuntimeException, unlike getBehaviorProvider, which ignores it.
				throw new RuntimeException(e);
			}

		}

	}

	private static void initializeSeekTest(final Context context) {

		// The seek test runs off the calling thread; until it finishes, getDeviceCanSeek returns
		// the default false.
		new Thread() {
			@Override
			public void run() {
				deviceCanSeek = SeekTest.CanSeekAccurately(context
						.getSharedPreferences("SeekPrefs", 0));
			}
		}.start();
	}

	private static void initializeAPI(Context context) {
		// The client is built once per process; later initServices calls reuse it even for a new
		// activity.
		if (makeTonesAPI == null) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			String udid = telephonyManager.getDeviceId();

			// The context must implement APICredentialsDelegate, and when connected it is also
			// cast to APIDelegate below. The activity has to implement both, or a
			// ClassCastException is thrown.
			APICredentialsDelegate delegate = (APICredentialsDelegate) context;

			makeTonesAPI = new AsyncMakeTonesAPI(context, context
					.getString(R.string.apiUser), context
					.getString(R.string.apiPassword), delegate, udid,
					behaviorProvider.getTrialParameter());

			// The session is requested only when NetUtils reports connectivity; an offline start
			// leaves the client without a session request.
			if (NetUtils.hasConnectivity(context, true))
				makeTonesAPI.setSession((APIDelegate) delegate);
		}
	}

	public static MakeTonesAPI getMakeTonesAPI() {
		return makeTonesAPI;
	}

	public static BehaviorProvider getBehaviorProvider() {
		// Lazy fallback for when initServices has not built the provider. Errors here are ignored,
		// so the result can be null; the banner methods catch the resulting NullPointerException.
		if (behaviorProvider == null) {

			try {

				behaviorProvider = (BehaviorProvider) Class.forName(
						mainActivity
								.getString(R.string.defaultBehaviorProvider))
						.newInstance();
				behaviorProvider.setContext(mainActivity);
			} catch (Throwable e) {
			}

		}

		return behaviorProvider;

	}

	public static boolean getDeviceCanSeek() {
		return deviceCanSeek;
	}

	public static void initializeMobileAppTracking(Activity activity) {
		// Each call makes a new tracker and replaces the one held by the application. trackInstall
		// reads that stored instance, so this must run first.
		MobileAppTracker mobileAppTrackerState = new MobileAppTracker(activity
				.getBaseContext());
		((Mobile17Application) activity.getApplication())
				.setMobileAppTrackerState(mobileAppTrackerState);

	}

	public static void trackInstall(Activity activity) {

		MobileAppTracker mobileAppTrackerState = ((Mobile17Application) activity
				.getApplication()).getMobileAppTrackerState();
		// Paid and free installs report different conversion goal ids, and only the paid path sets
		// a revenue value before trackInstall.
		if (Services.getBehaviorProvider().isPaidApp()) {
			mobileAppTrackerState.setRevenue("0.99");
			MMAdView.startConversionTrackerWithGoalId(activity, "18605");
		} else
			MMAdView.startConversionTrackerWithGoalId(activity, "18606");
		mobileAppTrackerState.trackInstall();

	}

	public static void callJustTapForTap(Activity activity,
			LinearLayout llBanner) {

		try {
			if (Services.getBehaviorProvider().isPaidApp()) {
				llBanner.setVisibility(View.GONE);
			} else {

				AdView adView = new AdView(activity);
				DisplayMetrics metrics = activity.getResources()
						.getDisplayMetrics();
				int width = metrics.widthPixels;
				// Keeps a 320x50 aspect at full screen width: a 720-pixel-wide screen gives ratio
				// 2.25 and height (int) 112.5 = 112.
				double ratio = width / 320.0;
				int height = (int) (50.0 * ratio);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, height);
				adView.setLayoutParams(params);
				// Clears any earlier ad, so repeated calls leave one ad view in the banner.
				llBanner.removeAllViewsInLayout();
				llBanner.addView(adView);

			}

		} catch (NullPointerException e) {
		}

	}

	public static void callMotilityBanner(Activity activity,
			LinearLayout llBanner, String keywords) {
		try {
			if (Services.getBehaviorProvider().isPaidApp()) {
				llBanner.setVisibility(View.GONE);
			} else {

				MotilityView yourBannerPlacement = new MotilityView(activity);

				List<AdvertisementType> adTypes = new ArrayList<AdvertisementType>();
				adTypes.add(AdvertisementType.BannerSmall);

				// An empty string requests with no keywords, and otherwise the whole string
				// becomes a single keyword. A null keywords throws here, and the catch below
				// absorbs it, leaving the banner unchanged.
				if (keywords.equals(""))
					yourBannerPlacement.requestAd(null, adTypes, null);
				else {
					List<String> yourKeywords = new ArrayList<String>();
					yourKeywords.add(keywords);
					yourBannerPlacement.requestAd(yourKeywords, adTypes, null);
				}
				llBanner.removeAllViewsInLayout();
				llBanner.addView(yourBannerPlacement);

			}
		} catch (NullPointerException e) {
		}
	}

	public Activity adActivity;

	public void admob() {

		// admob reads the activity and layout back from the application, where
		// generateAdIfIsNecessary stores them just before calling it; adActivity serves only to
		// reach the application.
		Activity activity = ((Mobile17Application) adActivity.getApplication())
				.getAdActivity();
		LinearLayout linLayout = ((Mobile17Application) adActivity
				.getApplication()).getAdLayout();
		com.google.ads.AdView adView = new com.google.ads.AdView(activity,
				AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Unlike the other banner methods, this adds without clearing the layout, so each call
		// appends another ad view.
		linLayout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}

	/* hides the banner in the paid app, otherwise shows an AdMob banner */
	public static void generateAdIfIsNecessary(Activity activity,
			LinearLayout llBanner) {

		try {
			if (getBehaviorProvider().isPaidApp()) {
				llBanner.setVisibility(View.GONE);
			} else {

				// A throwaway instance carries the activity into admob.
				Services serv = new Services();
				serv.adActivity = activity;
				((Mobile17Application) activity.getApplication())
						.setAdLayout(llBanner);
				((Mobile17Application) activity.getApplication())
						.setAdActivity(activity);
				serv.admob();

			}

		} catch (NullPointerException e) {
		}

	}

}
