/*
 * Shows the terms page in a full-screen WebView, kept invisible behind a centred spinner until
 * TermsWebViewClient sees the page finish. On creation it reads funnelId and termsVersion from the
 * launching intent and logs a UserActivationStep event with step EULA_REVIEW. It then builds the
 * terms URL from the version and keeps it in termsUrl, against which the web client checks link
 * targets. The page gets JavaScript, DOM storage and a script bridge.
 */
package com.welrenex.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;

public class TermsAndConditionsActivity extends Activity {
	String funnelId;
	String termsUrl;

	/**
	 * A null cc leaves EXTRA_CC null rather than a one-item array; the rfc822 type marks the
	 * content as an email message.
	 */
	static Intent createEmailIntent(String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		intent.setType("message/rfc822");
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Portrait is forced only when no orientation was requested, so an explicit one is kept.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		FrameLayout container = new FrameLayout(this);
		setContentView(container, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));

		container.setBackgroundColor(Color.BLACK);
		
		final LoggingWebView webView = new LoggingWebView(this);
		
		FrameLayout.LayoutParams fillParentParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(fillParentParams);
		webView.setVisibility(View.INVISIBLE);
		
		final ProgressBar progressBar = new ProgressBar(this);
        
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(p);
        progressBar.setIndeterminate(true);
		
		container.addView(webView);
		// Added after the WebView so the spinner draws on top of it.
		container.addView(progressBar);
		
		Intent intent = this.getIntent();
		funnelId = intent.getStringExtra("funnelId");
		String termsVersion = intent.getStringExtra("termsVersion");
		
		EventLogger eventLogger = SdkRegistry.get(this).getEventLogger();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("funnelId", funnelId);
		parameters.put("funnelStep", "EULA_REVIEW");
		eventLogger.logEvent(this, "UserActivationStep", parameters);
		
		webView.setWebViewClient(new TermsWebViewClient(this, webView, progressBar));
		
		new UrlBuilder(this.getApplicationContext());
		termsUrl = UrlBuilder.getTermsUrl(termsVersion);
		webView.loadUrl(termsUrl);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach the JavascriptInterface object through the global name Android.
		webView.addJavascriptInterface(new JavascriptInterface(this), "Android");
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new ConsoleChromeClient(this));

	}
	
	
}
