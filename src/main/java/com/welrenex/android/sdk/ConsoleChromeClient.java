package com.welrenex.android.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * The constructor argument is ignored. The class only silences page console output.
 */
final class ConsoleChromeClient extends WebChromeClient {
	ConsoleChromeClient(TermsAndConditionsActivity activity) {}

	// Consumes all console messages so they are not printed.
	@Override
	public final  boolean onConsoleMessage(ConsoleMessage cm) {
		return true;
	}
}
