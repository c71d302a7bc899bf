// Billing stand-in: replaces the in-app billing helper (no app store can be reached here).
package com.renlatia.maketones.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A store that answers unpaid: setup succeeds, nothing is owned and a purchase flow ends
 * cancelled. The store is one per process; only a test's own call of a test hook below lists a
 * price, makes an item owned or picks the answer of the next purchase flow. Setup and inventory
 * answers arrive on the main looper; a purchase flow ends at once, as no store screen opens.
 */
public class IabHelper {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// The stand-in store's account: prices listed and items owned, by sku.
	private static final Map<String, String> prices = new HashMap<String, String>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static Integer nextPurchaseResponse;
	private static String nextPurchasePayload;
	private static int orderCount;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupDone;
	private boolean disposed;

	/** The stand-in store signs nothing, so the public key is not used. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		mainHandler.post(new Runnable() {
			public void run() {
				if (disposed) return;
				setupDone = true;
				logDebug("Setup finished.");
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public boolean subscriptionsSupported() {
		checkSetupDone("subscriptionsSupported");
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/** Owned items are all the account holds; details are given for them and for moreSkus. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase p : owned.values()) {
				inventory.addPurchase(p);
				if (querySkuDetails) addDetails(inventory, p.getSku());
			}
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) addDetails(inventory, sku);
			}
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (disposed) return;
				logDebug("Inventory query finished.");
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	/** Ends unpaid (cancelled) unless a test picked this flow's answer. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		logDebug("Purchase flow for " + sku + " (" + itemType + "), request " + requestCode);
		IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (nextPurchaseResponse == null) {
				result = new IabResult(RESPONSE_USER_CANCELED, "User canceled.");
			} else if (nextPurchaseResponse != RESPONSE_OK) {
				result = new IabResult(nextPurchaseResponse, "Purchase failed.");
			} else {
				String payload = nextPurchasePayload != null ? nextPurchasePayload : extraData;
				purchase = new Purchase(itemType, "standin." + (++orderCount), sku, payload);
				owned.put(sku, purchase);
				result = new IabResult(RESPONSE_OK, "Success.");
			}
			nextPurchaseResponse = null;
			nextPurchasePayload = null;
		}
		listener.onIabPurchaseFinished(result, purchase);
	}

	/** No store screen is ever started, so no activity result belongs to billing. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("Activity result " + requestCode + " is not billing's.");
		return false;
	}

	public void dispose() {
		logDebug("Disposing.");
		setupDone = false;
		disposed = true;
	}

	// ---- Test hooks: only tests call these; the app and the examples never do. ----

	/** The store lists sku at price. */
	public static synchronized void testSetPrice(String sku, String price) {
		prices.put(sku, price);
	}

	/** The account owns sku, bought outside this app's flows (no payload). */
	public static synchronized void testOwn(String sku) {
		owned.put(sku, new Purchase(ITEM_TYPE_INAPP, "standin." + (++orderCount), sku, null));
	}

	/**
	 * The next purchase flow ends with response; RESPONSE_OK reports the purchase, carrying
	 * payload, or the payload the flow was given when payload is null.
	 */
	public static synchronized void testAnswerNextPurchase(int response, String payload) {
		nextPurchaseResponse = response;
		nextPurchasePayload = payload;
	}

	/** Back to an empty store that answers unpaid. */
	public static synchronized void testReset() {
		prices.clear();
		owned.clear();
		nextPurchaseResponse = null;
		nextPurchasePayload = null;
	}

	private static void addDetails(Inventory inventory, String sku) {
		if (prices.containsKey(sku)) inventory.addSkuDetails(sku, new SkuDetails(sku, prices.get(sku)));
	}

	private void checkNotDisposed() {
		if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!setupDone) throw new IllegalStateException("IabHelper is not set up. Can't perform operation: " + operation);
	}

	private void logDebug(String msg) {
		if (debugLogging) Log.d(TAG, msg);
	}
}
