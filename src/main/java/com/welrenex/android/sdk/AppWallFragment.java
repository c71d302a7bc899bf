/*
 * Fragment that turns on JavaScript in the inherited WebView and loads the prefetched App Wall
 * URL, or a newly built one when none was passed. It then logs an APP_WALL_DISPLAY funnel step
 * under the funnelId from its arguments.
 */
package com.welrenex.android.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the App Wall in a WebView. Made by {@link WelrenexSDK#getAppWallFragment()}, whose
 * arguments carry the "funnelId" and, when an App Wall was prefetched, its "prefetchedUrl".
 */
public class AppWallFragment extends WebViewFragment {

	public AppWallFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = super.onCreateView(inflater, container, bundle);
		WebView webView = getWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		// Constructing a UrlBuilder stores the activity's application context in a static field,
		// which getAppWallUrl needs to add the app id, token and user id.
		new UrlBuilder(getActivity());

		Bundle args = getArguments();
		String url = args.getString("prefetchedUrl");
		if (url == null) {
			url = UrlBuilder.getAppWallUrl();
		}
		webView.loadUrl(url);

		FunnelData funnelData = new FunnelData();
		funnelData.setFunnelId(args.getString("funnelId"));
		funnelData.setFunnelStep("APP_WALL_DISPLAY");
		EventLogger.logAppWallDisplayStep(funnelData, getActivity());

		return view;
	}
}
