/*
 * Robolectric tests of app start-up and the screens around it. Launching MainActivity builds the
 * Services singletons, queues one API call against ApiServer, and fills in the weights, the SKU
 * and the main banner. setUp clears the static Services fields and the IabHelper state so that
 * each test builds its own. AsyncTask work goes into apiCalls instead of running, so a test
 * chooses when an API call runs and then idles the main looper to deliver its result. Other tests
 * cover the ad banners in free and paid mode, the pitch page round trip and the expiry of the
 * Billing cache.
 */
package com.renlatia.maketones.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

import com.renlatia.maketones.android.services.Services;
import com.renlatia.maketones.android.utils.IabHelper;
import com.renlatia.maketones.android.utils.NetUtils;
import com.renlatia.maketones.android.version.BehaviorProvider;
import com.renlatia.maketones.android.version.impl.FreeBehaviorProviderImpl;
import com.syromex.sdk.view.MotilityView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private Mobile17Application app;
	/** API calls the app made; run only where a test runs them. */
	private final List<Runnable> apiCalls = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		// The cast holds only because the test application is Mobile17Application; any other class
		// would throw ClassCastException here.
		app = (Mobile17Application) RuntimeEnvironment.getApplication();
		// Every AsyncTask now hands its background runnable to apiCalls instead of an executor, so
		// no request reaches ApiServer until a test calls run() on it.
		ShadowPausedAsyncTask.overrideExecutor(apiCalls::add);
		// Nulling these static fields makes the next launch build new objects, so nothing built in
		// an earlier test carries over.
		setServices("makeTonesAPI", null);
		setServices("behaviorProvider", null);
		IabHelper.testReset();
	}

	/**
	 * Writes a private static field of Services by reflection. The name must match the declared
	 * field exactly, or getDeclaredField throws and the test fails in setUp.
	 */
	private static void setServices(String field, Object value) throws Exception {
		Field f = Services.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Runs every task already posted to the main looper. This is how the onPostExecute of an API
	 * call that has run reaches the app.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startSetsUpServicesSessionAndBanner() throws Exception {
		ApiServer.start();
		// The session reply should carry these weights, 3 and 5, which the asserts below expect to
		// find on the app.
		ApiServer.setWeights(3, 5);
		ApiServer.setSoundcloudSku("subs");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("start-udid");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(Services.getBehaviorProvider().isPaidApp());
		assertNotNull(app.getMobileAppTrackerState());
		// Launch queues exactly one call and has not run it yet, so no weight or SKU from the
		// server is on the app at this point.
		assertEquals(1, apiCalls.size());
		// run() does the HTTP request on the test thread. The idle that follows delivers the
		// reply, after which the app holds 3, 5 and "subs".
		apiCalls.get(0).run();
		idle();
		assertEquals(3, app.getAppWallWeight());
		assertEquals(5, app.getInterstitialWeight());
		assertEquals("subs", app.getSoundcloudSku());
		LinearLayout banner = main.findViewById(R.id.main_banner);
		// The banner's first child is the Google AdView, and the app keeps this same layout object
		// as its ad layout.
		assertTrue(banner.getChildAt(0) instanceof com.google.ads.AdView);
		assertSame(banner, app.getAdLayout());
	}

	@Test
	public void noSessionWithoutConnectivity() {
		assertTrue(NetUtils.hasConnectivity(app, true));
		assertFalse(NetUtils.hasConnectivity(app, false)); // Robolectric's default network is mobile
		// With no active network, even the call that accepts mobile networks returns false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetUtils.hasConnectivity(app, true));
		// Without connectivity, launch still builds the API object but queues no call.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(Services.getMakeTonesAPI());
		assertTrue(apiCalls.isEmpty());
	}

	@Test
	public void bannersShowInTheFreeBuildAndHideWhenPaid() throws Exception {
		// The ShareActivity only serves as the Context for the layouts made below.
		Activity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		setServices("behaviorProvider", new FreeBehaviorProviderImpl());
		Services.callJustTapForTap(activity, layout);
		assertTrue(layout.getChildAt(0) instanceof com.tapfortap.AdView);
		Services.callMotilityBanner(activity, layout, "");
		assertTrue(layout.getChildAt(0) instanceof MotilityView);
		// A second Motility call on the same layout replaces its child instead of adding one, so
		// the count stays at 1.
		Services.callMotilityBanner(activity, layout, "rock");
		assertEquals(1, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof MotilityView);
		// The Google AdView is appended after the Motility view, at index 1, and the layout stays
		// visible.
		Services.generateAdIfIsNecessary(activity, layout);
		assertTrue(layout.getChildAt(1) instanceof com.google.ads.AdView);
		assertEquals(View.VISIBLE, layout.getVisibility());

		// The anonymous subclass keeps the free behaviour and changes only isPaidApp to true.
		BehaviorProvider paid = new FreeBehaviorProviderImpl() {
			@Override
			public boolean isPaidApp() {
				return true;
			}
		};
		setServices("behaviorProvider", paid);
		// Each pass gives one banner call its own fresh layout. In paid mode every call hides the
		// layout with GONE and adds nothing to it.
		for (int call = 0; call < 3; call++) {
			LinearLayout hidden = new LinearLayout(activity);
			if (call == 0) Services.callJustTapForTap(activity, hidden);
			if (call == 1) Services.callMotilityBanner(activity, hidden, "rock");
			if (call == 2) Services.generateAdIfIsNecessary(activity, hidden);
			assertEquals(View.GONE, hidden.getVisibility());
			assertEquals(0, hidden.getChildCount());
		}
	}

	@Test
	public void launcherOpensPitchPageAndShowsTheAlertItLeft() {
		// With this SKU set before launch, MainActivity starts PitchPageActivity for a result.
		app.setSoundcloudSku(Constants.SKU_SOUNDCLOUD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Constants.PITCH_PAGE_REQUEST_CODE, opened.requestCode);
		assertEquals(PitchPageActivity.class.getName(), opened.intent.getComponent().getClassName());

		// The page is built from the launcher's own intent, as Android would build it.
		PitchPageActivity page = Robolectric.buildActivity(PitchPageActivity.class, opened.intent).setup().get();
		idle();
		page.findViewById(R.id.pitch_page_button_buy).performClick(); // the stand-in store answers unpaid
		assertTrue(page.isFinishing());
		// Handing the page's result back to MainActivity makes it show the cancelled-purchase
		// alert and leaves getIabAlert at 0.
		shadowOf(main).receiveResult(opened.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals(app.getString(R.string.soundcloud_purchase_error_cancelled),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, app.getIabAlert());
	}

	@Test
	public void pitchPageCancelsTransfersAndHandsOnResults() throws Exception {
		// With the "free" SKU, cancel finishes the page with RESULT_OK and starts nothing.
		app.setSoundcloudSku("free");
		PitchPageActivity page = Robolectric.buildActivity(PitchPageActivity.class).setup().get();
		page.findViewById(R.id.pitch_page_button_cancel).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());

		app.setSoundcloudSku(Constants.SKU_SOUNDCLOUD); // billing is set up and does not take the result
		setServices("behaviorProvider", new FreeBehaviorProviderImpl());
		// The transfer extra names the activity that cancel should open next. The data URI and the
		// title should travel with it.
		Intent in = new Intent(app, PitchPageActivity.class).setData(Uri.parse("content://songs/7"))
				.putExtra(Constants.PITCH_PAGE_TRANSFER_PARAM, "ShareActivity")
				.putExtra(Constants.TITLE_PARAM, "Song");
		page = Robolectric.buildActivity(PitchPageActivity.class, in).setup().get();
		idle();
		// With a transfer target, cancel starts ShareActivity for a result with the same data and
		// title, and the page stays open.
		page.findViewById(R.id.pitch_page_button_cancel).performClick();
		IntentForResult share = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
		assertEquals(in.getData(), share.intent.getData());
		assertEquals("Song", share.intent.getStringExtra(Constants.TITLE_PARAM));
		assertFalse(page.isFinishing());

		Intent back = new Intent().putExtra("shared", true);
		// The page passes the result code and intent it gets from ShareActivity on as its own,
		// unchanged, and then finishes.
		shadowOf(page).receiveResult(share.intent, Activity.RESULT_FIRST_USER, back);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(page).getResultCode());
		assertSame(back, shadowOf(page).getResultIntent());
		assertTrue(page.isFinishing());
	}

	@Test
	public void soundcloudCacheHolds7Or30DaysAndExpires() throws Exception {
		// The activity is never set up; it only gives Billing a Context for preferences.
		Activity activity = Robolectric.buildActivity(ShareActivity.class).get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(Billing.getCachedSoundcloudEnabled(activity));
		// Seconds, the unit of the stored expiry.
		long now = System.currentTimeMillis() / 1000;
		Billing.setCachedSoundcloudEnabled(activity, true);
		assertTrue(Billing.getCachedSoundcloudEnabled(activity));
		// The expiry is 7 days ahead, 7 × 86400 = 604800 seconds. The delta of 2 allows for the
		// clock ticking between now and the call.
		assertEquals(now + 7 * 86400, sp.getLong(Constants.WHEN_SOUNDCLOUD_CACHE_CLEARED, 0), 2);
		// nothing in the app sets the promo flag: the test turns it on
		Field promo = Mobile17Application.class.getDeclaredField("soundcloudPromo");
		promo.setAccessible(true);
		promo.set(app, true);
		Billing.setCachedSoundcloudEnabled(activity, true);
		// With the promo flag on, the expiry is 30 × 86400 = 2592000 seconds ahead.
		assertEquals(now + 30 * 86400, sp.getLong(Constants.WHEN_SOUNDCLOUD_CACHE_CLEARED, 0), 2);
		// An expiry one second in the past makes the cached flag read false even though it was set
		// to true.
		sp.edit().putLong(Constants.WHEN_SOUNDCLOUD_CACHE_CLEARED, now - 1).commit();
		assertFalse(Billing.getCachedSoundcloudEnabled(activity));
	}
}
