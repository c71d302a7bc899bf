/*
 * Tests PitchPageActivity as MainActivity opens it, with ApiServer supplying the SKU and
 * IabHelper's test hooks deciding what billing reports. open launches the launcher, takes the
 * activity it started for a result and builds the page from that intent. settle then drains the
 * queued API calls and the main looper. launcherAlert hands a closed page's result back to the
 * same launcher and reads the alert it shows. tearDown restores ApiServer's SKU because the server
 * keeps it between tests.
 */
package com.renlatia.maketones.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import com.renlatia.maketones.android.services.Services;
import com.renlatia.maketones.android.utils.IabHelper;

import org.junit.After;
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

/** The pitch page as the launcher opens it, with the API stand-in and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PitchPageActivityTest {

	private Mobile17Application app;
	/**
	 * open keeps main and opened so that launcherAlert can deliver the page's result to the same
	 * launcher with the same intent.
	 */
	private MainActivity main;
	private IntentForResult opened;
	private final List<Runnable> apiCalls = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		app = (Mobile17Application) RuntimeEnvironment.getApplication();
		// API calls are held in apiCalls until settle runs them, as in AppTest.
		ShadowPausedAsyncTask.overrideExecutor(apiCalls::add);
		// Clears both static Services fields so each launch builds its own API object and behavior
		// provider.
		for (String name : new String[] { "makeTonesAPI", "behaviorProvider" }) {
			Field f = Services.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		IabHelper.testReset();
		ApiServer.start();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("pitch-udid");
	}

	@After
	public void tearDown() {
		// ApiServer keeps its SKU across tests, so it is reset to the default here.
		ApiServer.setSoundcloudSku(Constants.SKU_SOUNDCLOUD);
	}

	/** Launches the app with the API handing out sku, and opens the pitch page the launcher asks for. */
	private PitchPageActivity open(String sku) {
		// Set before launch, because the API calls made at launch read it.
		ApiServer.setSoundcloudSku(sku);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher's started-for-result intent is the one that opens the pitch page, and it is
		// kept for launcherAlert.
		opened = shadowOf(main).getNextStartedActivityForResult();
		PitchPageActivity page = Robolectric.buildActivity(PitchPageActivity.class, opened.intent).setup().get();
		settle();
		return page;
	}

	/** Runs the API calls and the main looper until neither has work left. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Running one call or idling can queue further calls, so the loop stops only once the list
		// is empty after an idle. remove(0) runs the calls in the order they were queued.
		while (!apiCalls.isEmpty()) {
			apiCalls.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void click(Activity page, int id) {
		page.findViewById(id).performClick();
		settle();
	}

	/** Hands the closed page's result to the launcher and returns the alert it shows. */
	private String launcherAlert(PitchPageActivity page) {
		// The launcher is only handed a page that has already finished with RESULT_OK. The alert
		// it shows depends on what the page left in the app.
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		shadowOf(main).receiveResult(opened.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void freeTrialEnablesSoundcloudAndReturnsOk() {
		// For "free", the page shows the free description and a button labelled "FREE TRIAL".
		// Clicking it enables the cache and closes the page with RESULT_OK.
		PitchPageActivity page = open("free");
		assertEquals(app.getString(R.string.pitch_page_text_view_description_free), text(page, R.id.pitch_page_description));
		assertEquals(app.getString(R.string.soundcloud_purchase_dialog_yes, "FREE TRIAL"), text(page, R.id.pitch_page_button_buy));
		click(page, R.id.pitch_page_button_buy);
		assertTrue(Billing.getCachedSoundcloudEnabled(page));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}

	@Test
	public void paidSkuIsFetchedPricedAndNothingOwnedKeepsPageOpen() {
		// Gives billing a price for the subscription SKU, so the button shows "$1.99".
		IabHelper.testSetPrice("subsoundcloud", "$1.99");
		// The cache starts enabled. Once the page finds nothing owned it clears the cache and
		// stays open.
		Billing.setCachedSoundcloudEnabled(Robolectric.buildActivity(ShareActivity.class).get(), true);
		PitchPageActivity page = open("subsoundcloud");
		assertEquals(app.getString(R.string.pitch_page_text_view_description_subscription), text(page, R.id.pitch_page_description));
		assertEquals(app.getString(R.string.soundcloud_purchase_dialog_yes, "$1.99"), text(page, R.id.pitch_page_button_buy));
		assertFalse(Billing.getCachedSoundcloudEnabled(page));
		assertFalse(page.isFinishing());
	}

	@Test
	public void purchaseOfOneTimeAndSubscriptionSkuIsSavedAndSucceeds() {
		// One pass uses a one-time SKU and the other a subscription SKU. testReset each round
		// keeps one pass's purchase answer out of the next.
		for (String sku : new String[] { "soundcloud", "subsoundcloud2" }) {
			IabHelper.testReset();
			IabHelper.testAnswerNextPurchase(0, null); // the store reports the purchase with the flow's payload
			PitchPageActivity page = open(sku);
			assertFalse(page.isFinishing());
			click(page, R.id.pitch_page_button_buy);
			assertTrue(Billing.getCachedSoundcloudEnabled(page));
			assertEquals(app.getString(R.string.soundcloud_purchase_success), launcherAlert(page));
		}
	}

	@Test
	public void eachFailedPurchaseLeavesItsAlert() {
		// Each pair holds a billing response code and the alert it should leave. Code 0 comes with
		// a payload that is not the flow's, so a reported success is rejected with the
		// authenticity error.
		int[][] answers = { { 4, R.string.soundcloud_purchase_error_unavailable },
				{ 5, R.string.soundcloud_purchase_error_developer }, { 6, R.string.soundcloud_purchase_error_general },
				{ 7, R.string.soundcloud_purchase_error_owned }, { 1, R.string.soundcloud_purchase_error_cancelled },
				{ 0, R.string.soundcloud_purchase_error_authenticity } };
		for (int[] answer : answers) {
			IabHelper.testReset();
			if (answer[0] == 0) IabHelper.testAnswerNextPurchase(0, "another payload");
			else if (answer[0] != 1) IabHelper.testAnswerNextPurchase(answer[0], null); // 1: the stand-in's own unpaid answer
			PitchPageActivity page = open("soundcloud");
			click(page, R.id.pitch_page_button_buy);
			assertFalse(Billing.getCachedSoundcloudEnabled(page));
			assertEquals(app.getString(answer[1]), launcherAlert(page));
		}
	}

	@Test
	public void restoreShowsNoneThenSavesAnOwnedPurchase() {
		// With nothing owned, restore shows the restore error in an alert and the page stays open.
		PitchPageActivity page = open("soundcloud");
		click(page, R.id.pitch_page_button_restore);
		assertEquals(app.getString(R.string.soundcloud_purchase_error_restore),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(page.isFinishing());

		// Once subsoundcloud is owned, a second restore enables the cache and closes the page, and
		// the launcher shows the restored alert.
		IabHelper.testOwn("subsoundcloud");
		click(page, R.id.pitch_page_button_restore);
		assertTrue(Billing.getCachedSoundcloudEnabled(page));
		assertEquals(app.getString(R.string.soundcloud_purchase_restored), launcherAlert(page));
	}

	@Test
	public void skuOwnedAtFirstQueryEnablesCacheAndCloses() {
		// The owned SKU differs from the "soundcloud" SKU the page offers, yet the first inventory
		// query still enables the cache and closes the page.
		IabHelper.testOwn("subsoundcloud3");
		PitchPageActivity page = open("soundcloud");
		assertTrue(Billing.getCachedSoundcloudEnabled(page));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}
}
