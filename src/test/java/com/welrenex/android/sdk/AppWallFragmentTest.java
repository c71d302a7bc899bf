/*
 * Checks that an app wall fragment added from a host's first onCreate, in a process where no SDK
 * singleton exists yet, loads the app wall URL. It also checks that a prefetched URL serves one
 * fragment only, and that each displayed wall reaches the ad server as a display event. Static
 * state is wiped by reflection before the host activity is built.
 */
package com.welrenex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppWallFragmentTest {

	/**
	 * Adds the fragment and runs the commit at once, so its WebView exists and has loaded before
	 * the last URL is read.
	 */
	private static String show(FragmentActivity activity, AppWallFragment fragment) {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return shadowOf(fragment.getWebView()).getLastLoadedUrl();
	}

	/** A host app's first screen: adds the app wall in its onCreate. */
	public static class HostActivity extends FragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Fragment appWall = WelrenexSDK.getInstance(this).getAppWallFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, appWall, "appWall").commit();
		}
	}

	@Test
	public void showsAFreshAppWallInAFreshProcessThenThePrefetchedOnlyOnceAndLogsEachDisplay() throws Exception {
		AdServer.start();
		// a fresh process: no SDK part has run yet
		for (Class<?> type : new Class<?>[] {WelrenexSDK.class, SdkRegistry.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Field urlContext = UrlBuilder.class.getDeclaredField("context");
		urlContext.setAccessible(true);
		urlContext.set(null, null);

		// setup() runs the activity through onCreate, so the fragment HostActivity committed can
		// be found by its tag.
		FragmentActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		AppWallFragment onCreate = (AppWallFragment) activity.getSupportFragmentManager().findFragmentByTag("appWall");
		assertEquals(UrlBuilder.getAppWallUrl(), shadowOf(onCreate.getWebView()).getLastLoadedUrl());
		WelrenexSDK sdk = WelrenexSDK.getInstance(activity);
		String prefetched = AdServer.baseUrl() + "appwall?funnelId=prefetched";
		// A prefetched URL that expires 60000 ms (one minute) from now, so it is still valid for
		// the fragments below.
		sdk.appWallUrl = prefetched;
		sdk.appWallExpiry = new Date(System.currentTimeMillis() + 60000);

		AppWallFragment first = (AppWallFragment) sdk.getAppWallFragment();
		AppWallFragment second = (AppWallFragment) sdk.getAppWallFragment();
		assertEquals(prefetched, show(activity, first));
		// The first fragment took the prefetch, so the second gets the normal app wall URL.
		assertEquals(UrlBuilder.getAppWallUrl(), show(activity, second));

		List<String> expected = new ArrayList<String>();
		expected.add(onCreate.getArguments().getString("funnelId"));
		expected.add(first.getArguments().getString("funnelId"));
		expected.add(second.getArguments().getString("funnelId"));
		List<String> logged = new ArrayList<String>();
		// Poll up to 100 rounds of 50 ms, idling the main looper and rebuilding the list each
		// round, until three display events with these funnel ids arrive.
		for (int i = 0; i < 100 && logged.size() < 3; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			logged.clear();
			for (Map<String, String> event : AdServer.events()) {
				if ("AppWallDisplayStep".equals(event.get("anxe")) && expected.contains(event.get("funnelId"))) {
					logged.add(event.get("funnelId"));
				}
			}
		}
		// Compared as sets, so the order the events arrived in does not matter.
		assertEquals(new HashSet<String>(expected), new HashSet<String>(logged));
	}
}
