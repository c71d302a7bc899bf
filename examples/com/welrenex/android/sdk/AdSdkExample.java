/*
 * Runs the ad SDK inside a test activity and prints the SDK's results and the pages it opens. In
 * onCreate, HostScreen builds a column of buttons, a log text, a banner and an empty frame, then
 * gets the shared WelrenexSDK, registers for results and authorizes. Its listener callbacks write
 * lines to the log. run binds OCService to a directly built instance, shows the screen, accepts
 * the terms page if one opened, taps each button and prints what the banner and app wall fragment
 * loaded. runServices runs between steps so every service intent is handled before the next one.
 */
package com.welrenex.android.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/**
 * The ad SDK in a host app's screen: it authorizes, prefetches and shows the ads. The test method
 * does the host's part (ad server stand-in, permissions, service intents and binding, the pages
 * opened) and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {

	/** A host app's screen using the SDK. */
	public static class HostScreen extends FragmentActivity
			implements OCResultReceiver, AdPrefetchListener, OCBannerAdListener {
		/**
		 * Shared SDK instance, set in onCreate; the click listeners and onAdPrefetchSuccess read
		 * it.
		 */
		WelrenexSDK sdk;
		/**
		 * Gets one line per callback through show; run prints its whole text at the end.
		 */
		TextView log;
		LinearLayout layout;
		/**
		 * Read by run and clicked in the order prefetch, app wall, wall here, full screen.
		 */
		Button prefetch, appWall, fullScreen, wallHere;
		OCBannerView banner;
		/**
		 * Given a generated id so the app wall fragment can be added into it and found again by
		 * that id in run.
		 */
		FrameLayout wallFrame;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			log = new TextView(this);
			// button adds each one to layout at once, so the four buttons sit above the log,
			// banner and frame.
			prefetch = button("Prefetch ads");
			appWall = button("App wall");
			fullScreen = button("Full-screen ad");
			wallHere = button("App wall here");
			layout.addView(log);
			banner = new OCBannerView(this);
			banner.setOCBannerAdListener(this);
			banner.loadBannerAd();
			layout.addView(banner);
			wallFrame = new FrameLayout(this);
			wallFrame.setId(View.generateViewId());
			layout.addView(wallFrame);
			setContentView(layout);

			sdk = WelrenexSDK.getInstance(getApplicationContext());
			// Registered before authorize is called, so a receiver is in place when the authorize
			// result is delivered.
			sdk.registerForResults(this);
			sdk.authorize();

			prefetch.setOnClickListener(v -> {
				sdk.prefetchAppWall(this);
				sdk.prefetchFullScreenAd(this);
			});
			appWall.setOnClickListener(v -> sdk.showAppWallAd());
			wallHere.setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
					.add(wallFrame.getId(), sdk.getAppWallFragment()).commit());
			// The PendingIntent reopens HostScreen with action BACK_FROM_AD; run prints an
			// intent's action when it has no data string.
			fullScreen.setOnClickListener(v -> sdk.showFullScreenAd(PendingIntent.getActivity(this, 0,
					new Intent(this, HostScreen.class).setAction("BACK_FROM_AD"), 0)));
		}

		private Button button(String text) {
			Button button = new Button(this);
			button.setText(text);
			layout.addView(button);
			return button;
		}

		/**
		 * Writes to the on-screen log and prints with an indent so the line sits under run's ==
		 * lines.
		 */
		private void show(String line) {
			log.append(line + "\n");
			System.out.println("   screen: " + line);
		}

		@Override
		public void onResultReceived(Bundle bundle) {
			show("result " + bundle.getString("status")
					+ (bundle.containsKey("statusCode") ? " (" + bundle.getInt("statusCode") + ")" : "")
					+ (bundle.containsKey("reason") ? " reason: " + bundle.getString("reason") : ""));
		}

		@Override
		public void onAdPrefetchSuccess(int type) {
			show((type == 1 ? "app wall" : "full-screen ad") + " prefetched: "
					+ (type == 1 ? sdk.isAppWallPrefetched() : sdk.isInterstitialPrefetched()));
		}

		@Override
		public void onAdPrefetchFailure(int type) {
			show((type == 1 ? "app wall" : "full-screen ad") + " prefetch failed");
		}

		public void onBannerClicked(OCBannerView b) { show("banner clicked"); }
		public void onBannerFailed(OCBannerView b, int errorCode) { show("banner failed " + errorCode); }
		public void onBannerLoading(OCBannerView b) { show("banner loading"); }
		public void onBannerLoaded(OCBannerView b) { show("banner loaded"); }
	}

	/**
	 * The Robolectric application of this test; shadowOf(app) records the activities and services
	 * started through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		AdServer.start();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		// A bind to OCService is answered with the binder of an instance built and created here,
		// since Robolectric runs no real service on bindService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OCService.class),
				Robolectric.buildService(OCService.class).create().get().onBind(null));

		System.out.println("== HostScreen opens (authorize)");
		HostScreen screen = Robolectric.buildActivity(HostScreen.class).setup().get();
		// The window manager's part, left out by Robolectric: the screen's window is shown (the banner loads).
		((ViewRootImpl) screen.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
		// Runs the work queued by authorize in onCreate, which may start the terms page.
		runServices();

		// Only the first started activity taken is checked; the terms page is handled only when
		// the SDK opened it.
		Intent termsIntent = shadowOf(app).getNextStartedActivity();
		if (termsIntent != null && TermsAndConditionsActivity.class.getName().equals(termsIntent.getComponent().getClassName())) {
			TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, termsIntent)
					.setup().get();
			ViewGroup content = terms.findViewById(android.R.id.content);
			// The WebView is taken as the first child of the first child of the content frame;
			// another layout would throw ClassCastException here.
			WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			System.out.println("== TermsAndConditionsActivity shows " + shadowOf(page).getLastLoadedUrl());
			System.out.println("   the user taps Accept (window.Android.accept())");
			((JavascriptInterface) shadowOf(page).getJavascriptInterface("Android")).accept();
			// Handles whatever the accept call started.
			runServices();
		}

		// Prefetch is tapped first, so the app wall and full-screen taps come after a prefetch.
		for (Button button : new Button[] {screen.prefetch, screen.appWall, screen.wallHere, screen.fullScreen}) {
			System.out.println("== the user taps \"" + button.getText() + "\"");
			button.performClick();
			runServices();
			LinkedList<String> opened = new LinkedList<String>();
			// Each taken intent goes to the front of the list, reversing the order in which they
			// were taken before printing; an intent prints its data string if it has one, else its
			// action.
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				opened.addFirst("   opens " + (next.getDataString() != null ? next.getDataString() : next.getAction()));
			}
			opened.forEach(System.out::println);
		}

		System.out.println("== the banner shows " + shadowOf(screen.banner.webView).getLastLoadedUrl());
		// Looks the fragment up by the frame's id, where the wall-here tap added it.
		AppWallFragment wall = (AppWallFragment) screen.getSupportFragmentManager().findFragmentById(screen.wallFrame.getId());
		System.out.println("== the app wall fragment shows " + shadowOf(wall.getWebView()).getLastLoadedUrl());
		System.out.println("== HostScreen shows:\n" + screen.log.getText());
	}

	/**
	 * Runs each service intent the SDK starts (and the bind intent Robolectric records with them),
	 * waiting for the service's work, until none is left.
	 */
	private void runServices() throws Exception {
		for (Intent next; ; ) {
			// Waits at most ten seconds for an empty task on OCService.worker, so the test stops
			// with TimeoutException rather than hanging if the worker is stuck.
			OCService.worker.submit(() -> { }).get(10, SECONDS);
			// Idling after the wait runs what the service's work posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			if ((next = shadowOf(app).getNextStartedService()) == null) return;
			// Intents without an action are still run, just not printed.
			if (next.getAction() != null) System.out.println("   service: " + next.getAction());
			// Each intent gets a new OCService instance, created and started with flags and start
			// id 0.
			Robolectric.buildService(OCService.class, next).create().startCommand(0, 0);
		}
	}
}
