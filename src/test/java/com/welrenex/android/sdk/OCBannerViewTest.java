/*
 * Drives OCBannerView through its WebViewClient, window visibility and screen broadcasts,
 * recording each listener callback in order in heard. The first test follows load, page events, a
 * click, screen off and unlock, then destroy. The second shows that visibility alone loads nothing
 * before loadBannerAd, and that a hidden window keeps the banner blank.
 */
package com.welrenex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OCBannerViewTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();

	private OCBannerView banner() {
		OCBannerView banner = new OCBannerView(app);
		banner.setOCBannerAdListener(new OCBannerAdListener() {
			public void onBannerClicked(OCBannerView b) { heard.add("clicked"); }
			public void onBannerFailed(OCBannerView b, int errorCode) { heard.add("failed " + errorCode); }
			public void onBannerLoading(OCBannerView b) { heard.add("loading"); }
			public void onBannerLoaded(OCBannerView b) { heard.add("loaded"); }
		});
		return banner;
	}

	private String lastUrl(OCBannerView banner) {
		return shadowOf(banner.webView).getLastLoadedUrl();
	}

	/**
	 * Idling the main looper lets the banner's registered receiver run before the next assertion.
	 */
	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerLoadsWhenVisibleReportsPageEventsAndFollowsTheScreen() {
		OCBannerView banner = banner();
		banner.loadBannerAd();
		banner.dispatchWindowVisibilityChanged(View.VISIBLE);
		String ad = lastUrl(banner);
		assertTrue(ad, ad.startsWith(UrlBuilder.getBannerAdUrl("")));

		WebViewClient client = shadowOf(banner.webView).getWebViewClient();
		// Start then finish gives loading and loaded; a finish after an error reports only the
		// failure, with ERROR_CONNECT's code -6.
		client.onPageStarted(banner.webView, ad, null);
		client.onPageFinished(banner.webView, ad);
		client.onPageStarted(banner.webView, ad, null);
		client.onReceivedError(banner.webView, WebViewClient.ERROR_CONNECT, "down", ad);
		client.onPageFinished(banner.webView, ad);
		// Any other URL counts as a click: it is opened with an ACTION_VIEW intent and
		// shouldOverrideUrlLoading returns true.
		assertTrue(client.shouldOverrideUrlLoading(banner.webView, "http://example.com/app"));
		assertEquals("[loading, loaded, loading, failed -6, clicked]", heard.toString());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/app", opened.getDataString());

		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(OCBannerView.ABOUTBLANK, lastUrl(banner));
		// Finishing the blank page adds no callback, so heard still has five entries below.
		client.onPageFinished(banner.webView, OCBannerView.ABOUTBLANK);
		// Unlocking loads a new ad URL, different from the first.
		broadcast(Intent.ACTION_USER_PRESENT);
		assertTrue(lastUrl(banner).startsWith(UrlBuilder.getBannerAdUrl("")));
		assertNotEquals(ad, lastUrl(banner));
		assertEquals(5, heard.size());

		// destroy removes the WebView and unregisters the screen receiver.
		banner.destroy();
		assertEquals(0, banner.getChildCount());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
	}

	@Test
	public void noAdIsChosenBeforeLoadBannerAdAndAHiddenWindowBlanksTheBanner() {
		OCBannerView banner = banner();
		banner.dispatchWindowVisibilityChanged(View.VISIBLE);
		// Without loadBannerAd no ad URL is chosen, so becoming visible loads nothing.
		assertNull(lastUrl(banner));
		assertNull(banner.currentUrl);

		banner.loadBannerAd();
		banner.dispatchWindowVisibilityChanged(View.GONE);
		assertEquals(OCBannerView.ABOUTBLANK, lastUrl(banner));
		// Unlocking while the window is hidden leaves the banner blank; only becoming visible
		// loads again.
		broadcast(Intent.ACTION_USER_PRESENT);
		assertEquals(OCBannerView.ABOUTBLANK, lastUrl(banner));

		banner.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertTrue(lastUrl(banner).startsWith(UrlBuilder.getBannerAdUrl("")));
	}
}
