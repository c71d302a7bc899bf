/*
 * Static URL factory whose only state is the application context saved by the latest constructor
 * call. Every builder except getBaseUrl and getEventLogUrl reads AppConfig through that context,
 * so a UrlBuilder must have been constructed first. Most URLs share the form deviceUrl builds:
 * base URL, path, then appId, accessToken and userId, with any extra parameters appended.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes the ad server's URLs. The server's base URL is the "baseurl" property of
 * anchosdk.properties. Constructing a UrlBuilder keeps its application context for the static
 * URL makers, which add the app id, the access token and the device's unique user id.
 */
final class UrlBuilder {
	private static Context context;

	UrlBuilder(Context context) {
		// Each construction overwrites the shared context, so all builders use the most recent
		// caller's application context.
		UrlBuilder.context = context.getApplicationContext() != null
				? context.getApplicationContext() : context;
	}

	static String getBaseUrl() {
		return AppConfig.getProperty("baseurl");
	}

	private static String encode(String value) {
		try {
			// String.valueOf turns a null into the text "null" before encoding, so a missing value
			// never throws here.
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch exists only to handle the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The path under the base URL followed by appId, accessToken and userId.
	 */
	private static String deviceUrl(String path) {
		// The base URL is joined to the path with nothing in between, so it must end with a slash;
		// a base ending in / plus the path banner gives base +
		// banner?appId=…&accessToken=…&userId=….
		return getBaseUrl() + path
				+ "?appId=" + encode(AppConfig.getAppId(context))
				+ "&accessToken=" + encode(AppConfig.getAccessToken(context))
				+ "&userId=" + encode(AppConfig.getUniqueUserId(context));
	}

	/** GET: JSON with eligibilityStatus, deviceId, testId, trackId, userExperience.terms. */
	static String getEligibilityCheckUrl() {
		return deviceUrl("eligibility");
	}

	/** PUT: registers the device in the funnel; the token is the test id. */
	static String getRegistrationUrl(String funnelId, String token) {
		return deviceUrl("registration") + "&funnelId=" + encode(funnelId) + "&token=" + encode(token);
	}

	/** GET: JSON with categoryName, status, packageName of the hosting app. */
	static String getAppMetadataUrl() {
		// Unlike deviceUrl, this leaves out userId.
		return getBaseUrl() + "apps/metadata?appId=" + encode(AppConfig.getAppId(context))
				+ "&accessToken=" + encode(AppConfig.getAccessToken(context));
	}

	/** The banner ad page; uuid makes each request distinct. */
	static String getBannerAdUrl(String uuid) {
		return deviceUrl("banner") + "&requestId=" + encode(uuid);
	}

	/** The terms page of the given version. */
	static String getTermsUrl(String version) {
		return deviceUrl("terms") + "&version=" + encode(version);
	}

	/** GET: the app wall placement, JSON with url, expires and ads (an Expires header too). */
	static String getAppWallPlacementUrl() {
		return deviceUrl("placements/appwall");
	}

	/** The app wall page. */
	static String getAppWallUrl() {
		return deviceUrl("appwall");
	}

	/** GET: the interstitial placement, JSON with url, destinationUrl, expires and ad (AdInfo). */
	static String getInterstitialPlacementUrl() {
		return deviceUrl("placements/interstitial");
	}

	/** The event log; EventLogger appends each event's query string. */
	static String getEventLogUrl() {
		return getBaseUrl() + "events";
	}

	static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both count as disconnected.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
