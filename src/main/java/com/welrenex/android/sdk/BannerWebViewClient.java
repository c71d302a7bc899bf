/*
 * WebViewClient that turns page start, finish, error and link clicks into the banner's notify
 * callbacks. A failed flag stops a page that errored from also being reported as loaded.
 */
package com.welrenex.android.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes the banner page's events to the banner's listeners and opens clicked links outside the
 * banner. The blank page that stands for "no ad" is not reported.
 */
final class BannerWebViewClient extends WebViewClient {
	private final OCBannerView banner;
	/**
	 * Set by onReceivedError and reset at each page start, so it covers only the page that is
	 * loading now.
	 */
	private boolean failed;

	BannerWebViewClient(OCBannerView banner) {
		super();
		this.banner = banner;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		failed = false;
		if (!OCBannerView.ABOUTBLANK.equals(url)) {
			// Cookies are synced before a real ad page loads; the ABOUTBLANK page skips both this
			// sync and the loading callback.
			LoggingWebView.syncCookies(banner.context.getApplicationContext(), url);
			banner.notifyBannerLoading(banner);
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		// A page that failed was already reported through onReceivedError.
		if (!failed && !OCBannerView.ABOUTBLANK.equals(url)) {
			banner.notifyBannerLoaded(banner);
		}
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		failed = true;
		banner.notifyBannerFailed(banner, errorCode);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		banner.notifyBannerClicked(banner);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The banner's context need not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			banner.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {}
		// Returning true keeps the WebView from loading the link itself, even when no activity
		// could open it.
		return true;
	}
}
