/*
 * Drives the terms WebView. It reveals the page and hides the spinner when loading finishes, syncs
 * cookies before each page starts and cancels any load that hits an SSL error. Links are routed:
 * mailto opens an email chooser, links to the terms host stay in the view and anything else goes
 * to an external app.
 */
package com.welrenex.android.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

final class TermsWebViewClient extends WebViewClient {
	private TermsAndConditionsActivity activity;
	private LoggingWebView webView;
	private ProgressBar progressBar;

	TermsWebViewClient(TermsAndConditionsActivity activity,
			LoggingWebView webView, ProgressBar progressBar) {
		super();
		this.activity = activity;
		this.webView = webView;
		this.progressBar = progressBar;
	}

	@Override
	public final void onPageFinished(WebView webView, String url) {
		this.webView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		LoggingWebView.syncCookies(activity.getApplicationContext(), url);
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		handler.cancel();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("mailto:")) {
			MailTo mt = MailTo.parse(url);
			Intent i = TermsAndConditionsActivity.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(),
					mt.getCc());
			activity.startActivity(Intent.createChooser(i, "Send Email..."));
			view.reload();
		} else if (isTermsLocation(url)) {
			view.loadUrl(url);
		} else {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {}
		}
		// Returning true for every URL stops the WebView loading on its own; in-view loads happen
		// only through loadUrl above.
		return true;
	}

	private boolean isTermsLocation(String url) {
		// Hosts match case-insensitively, and the scheme must be https or equal the terms URL's
		// own, so with an https terms URL an http link to the same host goes to an external app.
		if (activity.termsUrl == null || url == null) {
			return false;
		}
		Uri terms = Uri.parse(activity.termsUrl);
		Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		boolean schemeOk = "https".equalsIgnoreCase(scheme)
				|| (scheme != null && scheme.equalsIgnoreCase(terms.getScheme()));
		return schemeOk && terms.getHost() != null && terms.getHost().equalsIgnoreCase(target.getHost());
	}
}
