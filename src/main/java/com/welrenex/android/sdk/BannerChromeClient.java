/*
 * WebChromeClient for the banner WebView whose only behavior is to return true from
 * onConsoleMessage, which marks each message as handled.
 */
package com.welrenex.android.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * The constructor argument is ignored. Like ConsoleChromeClient for the terms page, it only
 * silences the banner page's console output.
 */
final class BannerChromeClient extends WebChromeClient {
	BannerChromeClient(OCBannerView banner) {}

	// Consumes all console messages so they are not printed.
	@Override
	public final boolean onConsoleMessage(ConsoleMessage cm) {
		return true;
	}
}
