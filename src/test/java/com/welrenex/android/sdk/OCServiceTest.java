/*
 * Exercises the SDK and OCService together against the local AdServer. The SDK binds to the
 * service through a Robolectric shadow, and drain runs every service intent the SDK starts until
 * none is left. Tests then check the result bundles, prefetch callbacks, started activities,
 * alarms and the events the server logged for this device. The SDK instance and the service's
 * client list are reset around every test.
 */
package com.welrenex.android.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class OCServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Bundle> results = new ArrayList<Bundle>();
	private final List<String> prefetched = new ArrayList<String>();
	private final AdPrefetchListener listener = new AdPrefetchListener() {
		public void onAdPrefetchSuccess(int type) { prefetched.add("ok" + type); }
		public void onAdPrefetchFailure(int type) { prefetched.add("fail" + type); }
	};
	private WelrenexSDK sdk;

	@Before
	public void setUp() throws Exception {
		AdServer.start();
		// Reset the SDK singleton so each test gets a fresh instance that binds anew.
		Field instance = WelrenexSDK.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		OCService.clients.clear();
		sdk = WelrenexSDK.getInstance(app);
		sdk.registerForResults(results::add);
		// Maps OCService's component to the binder of a built service, so the SDK's bind to it
		// gets a working binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OCService.class),
				Robolectric.buildService(OCService.class).create().get().onBind(null));
		drain();
	}

	@After
	public void tearDown() {
		OCService.clients.clear();
	}

	/** The host's part: runs each service intent started, waiting for the service's work. */
	private void drain() throws Exception {
		// Robolectric only records started services, so each recorded intent is run here; a
		// command may start further services, hence the loop until none is queued.
		for (Intent next; ; ) {
			// Waits up to 10 seconds for an empty task on the service's worker, then idles the
			// main looper so replies posted back are handled.
			OCService.worker.submit(() -> { }).get(10, SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			if ((next = shadowOf(app).getNextStartedService()) == null) return;
			Robolectric.buildService(OCService.class, next).create().startCommand(0, 0);
		}
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<String>();
		for (Bundle result : results) statuses.add(result.getString("status"));
		return statuses;
	}

	private int events(String name, String step) {
		int count = 0;
		// Counts only events of this device's user id; a null step matches any funnel step.
		for (Map<String, String> event : AdServer.events()) {
			if (AppConfig.getUniqueUserId(app).equals(event.get("anxuu")) && name.equals(event.get("anxe"))
					&& (step == null || step.equals(event.get("funnelStep")))) count++;
		}
		return count;
	}

	private boolean alarmSet() {
		return !shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty();
	}

	private void authorize() throws Exception {
		sdk.authorize();
		drain();
	}

	@Test
	public void authorizeReportsStepsStoresIdsAndOpensTerms() throws Exception {
		authorize();
		// Four results in order; the last carries status code 4 and the server's eligibility body.
		assertEquals(List.of("Authorizing...", "Binding.", "Attached.", "Eligible"), statuses());
		assertEquals(4, results.get(3).getInt("statusCode"));
		assertTrue(results.get(3).getString("eligibility_body").contains("\"testId\""));
		AdServer.Device device = AdServer.device(AppConfig.getUniqueUserId(app));
		// The server's test id for this device is stored in the SDK preferences.
		assertEquals(device.testId, app.getSharedPreferences("ANCHO_SDK_PREFS", 0).getInt("testId", 0));
		// Eligibility opens the terms page with the server's terms version.
		Intent terms = shadowOf(app).getNextStartedActivity();
		assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals(AdServer.TERMS_VERSION, terms.getStringExtra("termsVersion"));
		AdSdkNetTest.waitFor(() -> events("UserActivationStep", "ELIGIBLE") == 1);
	}

	private TermsAndConditionsActivity termsPage() {
		Intent intent = new Intent(app, TermsAndConditionsActivity.class).putExtra("termsVersion", "1")
				.putExtra("funnelId", "f1");
		return Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
	}

	private WebView webView(TermsAndConditionsActivity page) {
		ViewGroup content = page.findViewById(android.R.id.content);
		// The WebView is the first child of the content view's first child.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void termsPageAcceptAndDecline() throws Exception {
		authorize();
		TermsAndConditionsActivity page = termsPage();
		// Accepting through the JavaScript interface named Android closes the page. Once the work
		// it starts is drained, the fifth result is Accepted, the server marks the device Active
		// and an alarm is set.
		assertEquals(UrlBuilder.getTermsUrl("1"), shadowOf(webView(page)).getLastLoadedUrl());
		((JavascriptInterface) shadowOf(webView(page)).getJavascriptInterface("Android")).accept();
		assertTrue(page.isFinishing());
		drain();
		assertEquals("Accepted", results.get(4).getString("status"));
		assertEquals("Active", AdServer.device(AppConfig.getUniqueUserId(app)).status);
		assertTrue(alarmSet());

		page = termsPage();
		((JavascriptInterface) shadowOf(webView(page)).getJavascriptInterface("Android")).decline();
		drain();
		// Declining reports Declined and cancels the alarm; the two visits log EULA_REVIEW twice
		// and the decline logs INELIGIBLE.
		assertEquals("Declined", results.get(5).getString("status"));
		assertFalse(alarmSet());
		AdSdkNetTest.waitFor(() -> events("UserActivationStep", "EULA_REVIEW") == 2
				&& events("UserActivationStep", "INELIGIBLE") == 1);
	}

	@Test
	public void prefetchFollowsExpiryAndClear() throws Exception {
		authorize();
		sdk.prefetchAppWall(listener);
		sdk.prefetchFullScreenAd(listener);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // the expiry is an English date all the same
		try {
			drain();
		} finally {
			Locale.setDefault(locale);
		}
		// App wall prefetches report type 1, full screen ones type 0.
		assertEquals(List.of("ok1", "ok0"), prefetched);
		assertTrue(sdk.isAppWallPrefetched() && sdk.isInterstitialPrefetched());
		// A second app wall prefetch while one is valid succeeds at once and starts no service.
		sdk.prefetchAppWall(listener);
		assertEquals(3, prefetched.size());
		assertNull(shadowOf(app).getNextStartedService());
		AdSdkNetTest.waitFor(() -> events("AdDeliveryStep", "AD_DELIVERY") == 1);
		sdk.clearAppWallPrefetched();
		sdk.clearInterstitialPrefetched();
		assertFalse(sdk.isAppWallPrefetched() || sdk.isInterstitialPrefetched());
	}

	@Test
	public void showAdsReportAndSendNextIntent() throws Exception {
		authorize();
		results.clear();
		// Pops the terms activity started by authorize, so the next read gets the ad.
		shadowOf(app).getNextStartedActivity();
		sdk.showAppWallAd();
		drain();
		assertEquals(UrlBuilder.getAppWallUrl(), shadowOf(app).getNextStartedActivity().getDataString());
		sdk.prefetchFullScreenAd(listener);
		drain();
		// This PendingIntent is broadcast after the full screen ad, as the NEXT action checked
		// below.
		PendingIntent next = PendingIntent.getBroadcast(app, 0, new Intent("NEXT"), 0);
		sdk.showFullScreenAd(next);
		drain();
		assertEquals(sdk.interstitialData.getString("url"), shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("NEXT", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Each shown ad reports fullscreen_ad_finished; the second names the interstitial type.
		assertEquals(List.of("fullscreen_ad_finished", "fullscreen_ad_finished"), statuses());
		assertEquals("interstitial", results.get(1).getString("adtype"));
		AdSdkNetTest.waitFor(() -> events("AppWallDisplayStep", "APP_WALL_DISPLAY") == 1
				&& events("AdDisplayStep", "AD_DISPLAY") == 1);
	}

	@Test
	public void alarmBroadcastChecksAgainUntilCancelled() throws Exception {
		authorize();
		sdk.sendRegistrationStatus(1);
		drain();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fire the alarm's PendingIntent by hand, then run what it triggers; the check reports
		// Active and the alarm stays set.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		drain();
		assertEquals("Active", results.get(results.size() - 1).getString("status"));
		assertTrue(alarmSet());
		EligibilityManager.cancelAlarm(app);
		assertFalse(alarmSet());
	}

	@Test
	public void eachStatusCode() throws Exception {
		// Codes -1 to 5 except 0; an alarm is started first so each code shows whether
		// handleStatus keeps it. Of these codes only 1 keeps it and only 4 starts an activity.
		for (int code = -1; code <= 5; code++) {
			if (code == 0) continue;
			EligibilityManager.startAlarm(app, false);
			new EligibilityManager(app).handleStatus(code, "1017", "1");
			assertEquals(code == 1, alarmSet());
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(code == 4, started != null);
			// A message with what 3 carries the code and a reason to the SDK; the reason is passed
			// on only for 2 and -1.
			Message message = Message.obtain(null, 3);
			message.getData().putInt("response", code);
			message.getData().putString("reason", "why");
			sdk.messenger.send(message);
			shadowOf(Looper.getMainLooper()).idle();
			Bundle last = results.get(results.size() - 1);
			assertEquals(EligibilityChecker.getStatusName(code), last.getString("status"));
			assertEquals(code == 2 || code == -1, last.containsKey("reason"));
		}
		// Across the codes the server logs FAILED once, ELIGIBLE once and INELIGIBLE three times.
		for (String step : new String[] {"FAILED", "INELIGIBLE", "ELIGIBLE"}) {
			int count = step.equals("INELIGIBLE") ? 3 : 1;
			AdSdkNetTest.waitFor(() -> events("UserActivationStep", step) == count);
		}
	}

	@Test
	public void failuresWhenTheServerIsDown() throws Exception {
		// The server is started again in finally, before the assertions, so other tests find it
		// up.
		AdServer.stop();
		try {
			authorize();
			sdk.prefetchAppWall(listener);
			sdk.showFullScreenAd(PendingIntent.getBroadcast(app, 0, new Intent("NEXT"), 0));
			drain();
		} finally {
			AdServer.start();
		}
		// The fourth result is Failed, with code -1 and a non-empty reason.
		Bundle failed = results.get(3);
		assertEquals("Failed", failed.getString("status"));
		assertEquals(-1, failed.getInt("statusCode"));
		assertTrue(failed.getString("reason").length() > 0);
		assertEquals(List.of("fail1"), prefetched);
		assertEquals("fullscreen_ad_not_shown", results.get(4).getString("status"));
		// The full screen ad is not shown, yet exactly one broadcast is still sent.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void unparseableExpiryIsAFailedPrefetchAnEnglishOneIsReadInAnyLocale() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		try {
			// An expiry the parser cannot read, then an English date under a French default
			// locale. The prefetch calls only start services, which are never run and are cleared
			// afterwards.
			for (String expires : new String[] {"tomorrow", "Fri, 1 Jan 2100 00:00:00 GMT"}) {
				sdk.prefetchAppWall(listener);
				sdk.prefetchFullScreenAd(listener);
				Bundle ad = new Bundle();
				ad.putBoolean("success", true);
				ad.putString("url", "http://127.0.0.1/w");
				ad.putString("destinationUrl", "market://x");
				ad.putString("expires", expires);
				// Replies as the service would send them: what 8 carries the app wall data
				// directly, what 7 nests it under metadata.
				Message wall = Message.obtain(null, 8);
				wall.setData(ad);
				Message full = Message.obtain(null, 7);
				full.getData().putBoolean("success", true);
				full.getData().putBundle("metadata", ad);
				sdk.messenger.send(wall);
				sdk.messenger.send(full);
				shadowOf(Looper.getMainLooper()).idle();
				// Both kinds succeed or fail together for the same expiry.
				assertEquals(sdk.isAppWallPrefetched(), sdk.isInterstitialPrefetched());
			}
		} finally {
			Locale.setDefault(locale);
		}
		shadowOf(app).clearStartedServices();
		// The unreadable expiry fails both prefetches; the year 2100 date makes both succeed.
		assertEquals(List.of("fail1", "fail0", "ok1", "ok0"), prefetched);
		assertTrue(sdk.isAppWallPrefetched());
	}

	@Test
	public void noClientsBoundGetsNoReply() throws Exception {
		authorize();
		// Unregistering the SDK's messenger (what 2) empties the service's client list.
		Message unregister = Message.obtain(null, 2);
		unregister.replyTo = sdk.messenger;
		sdk.serviceMessenger.send(unregister);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(OCService.clients.isEmpty());
		results.clear();
		// An eligibility response with no client bound reaches nobody, so no result arrives.
		Robolectric.buildService(OCService.class, new Intent(app, OCService.class).setAction("SEND_ELIGIBILITY_RESPONSE")
				.putExtra("eligibility", 1).putExtra("body", "{}")).create().startCommand(0, 0);
		drain();
		assertTrue(results.isEmpty());
	}
}
