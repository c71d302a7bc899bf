/*
 * Receiver tied to one banner that reacts to two system broadcasts and ignores all others.
 */
package com.welrenex.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Blanks the banner when the screen goes off, and shows a newly chosen ad when the user is back
 * while the banner's window is visible.
 */
final class ScreenReceiver extends BroadcastReceiver {
	private final OCBannerView banner;

	ScreenReceiver(OCBannerView banner) {
		this.banner = banner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			// currentUrl is cleared as well, so the banner's stored URL matches the blank page now
			// showing.
			banner.currentUrl = OCBannerView.ABOUTBLANK;
			banner.webView.loadUrl(OCBannerView.ABOUTBLANK);
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && banner.visible) {
			// loadBannerAd runs before currentUrl is read, so the reload uses whatever URL it
			// leaves there.
			banner.loadBannerAd();
			banner.webView.loadUrl(banner.currentUrl);
		}
	}
}
