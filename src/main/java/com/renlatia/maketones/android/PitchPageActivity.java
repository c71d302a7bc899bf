/*
 * Presents a purchase offer page and runs its in-app billing. It first picks the sku to sell:
 * "free" during a promo, otherwise a sku cached on the application, otherwise one fetched from the
 * API. A free sku gets a free-trial button; a paid sku sets up the billing helper and queries the
 * inventory for every known sku. The inventory result fills the price into the buy button, caches
 * whether any sku is owned and, during a restore, saves the found purchase to the server. The buy
 * button launches a one-off or subscription purchase flow whose result is checked against a fresh
 * random payload before being saved. Shared flags tie these asynchronous callbacks together, and
 * onActivityResult must pass results to the helper so purchases complete.
 */
package com.renlatia.maketones.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.renlatia.maketones.android.api.APIDelegate;
import com.renlatia.maketones.android.model.InAppPurchase;
import com.renlatia.maketones.android.model.SoundcloudSku;
import com.renlatia.maketones.android.services.Services;
import com.renlatia.maketones.android.utils.IabHelper;
import com.renlatia.maketones.android.utils.IabResult;
import com.renlatia.maketones.android.utils.Inventory;
import com.renlatia.maketones.android.utils.NetUtils;
import com.renlatia.maketones.android.utils.Purchase;
import com.renlatia.maketones.android.utils.SkuDetails;
import com.renlatia.maketones.android.utils.activity.ActivityUtils;
import com.tapjoy.TapjoyConnect;

import java.util.Arrays;

/**
 * Acts as the API delegate for the sku lookup started in onCreate; onResults resumes page setup
 * once that lookup answers.
 */
public class PitchPageActivity extends TrackedActivity implements APIDelegate<SoundcloudSku> {

	// The helper object
	private IabHelper iabHelper;
	private static String TAG = "mobile17_IAB";
	private TextView descriptionView;
	private Button buyButton;
	private String payload;
	private String soundcloudPrice;
	
	/**
	 * Every sku checked in inventory queries; the first owned one in this order is taken as the
	 * user's purchase, so "soundcloud" wins over subscriptions when several are owned.
	 */
	private String[] skus = { "soundcloud", "subsoundcloud", "subsoundcloud2", "subsoundcloud3" , "subsoundcloud4" };
	/**
	 * Lets the anonymous listeners below reach the activity without qualifying this.
	 */
	private Activity activity = this;
	/**
	 * Set only after a successful inventory query; until then paid buy and restore clicks do
	 * nothing.
	 */
	private boolean iabRequestComplete = false;
	/**
	 * Tells the next inventory result to save the found purchase or show a restore error; cleared
	 * after that result.
	 */
	private boolean isAttemptingRestore = false;
	/**
	 * Holds the outcome of the last inventory scan, purchase or save callback.
	 */
	private boolean isSoundcloudEnabled;
	/**
	 * Chooses between the "restored" and "success" alerts when the server save returns.
	 */
	private boolean isRestoreInProgress = false;
	private ProgressDialog progress;
	/**
	 * When it equals "ShareActivity", leaving the page opens ShareActivity instead of finishing.
	 */
	private String transferParam;
	/**
	 * Either "free", a store sku, or null until the API lookup answers.
	 */
	private String sku = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.pitch_page);
		
		Bundle bundle = getIntent().getExtras();
		// Extras may be absent entirely, so the bundle is checked before the key.
		if ( bundle != null && bundle.containsKey(Constants.PITCH_PAGE_TRANSFER_PARAM) ) {
			transferParam = bundle.getString(Constants.PITCH_PAGE_TRANSFER_PARAM);
		}

		buyButton = ((Button) findViewById(R.id.pitch_page_button_buy));
		descriptionView = ((TextView) findViewById(R.id.pitch_page_description));
		
		// A running promo overrides any cached sku.
		if ( ((Mobile17Application) Mobile17Application.getAppContext()).isSoundcloudPromo() ) {
			sku = "free";
		} else {
			sku = ((Mobile17Application) Mobile17Application.getAppContext()).getSoundcloudSku();
		}
		
		// With no sku yet the dialog stays up while the API is asked; onResults then continues
		// with initPitchPage.
		if ( sku == null ) {
			showProgress();
			//CALL API FOR SKU
			try {
				Services.getMakeTonesAPI().getSoundcloudSku(this);
			} catch (NullPointerException nle) { /* Ignore */ }
		} else {
			// The free path hides this dialog at once; the paid path hides it when the inventory
			// query finishes.
			showProgress();
			initPitchPage();
		}
		
	}

	@Override
	public void onResults(SoundcloudSku skuObj) {
		// A null result keeps whatever sku was already set.
		if ( skuObj != null ) {
			sku = skuObj.getSku();
		}
		
		initPitchPage();
	}

	@Override
	public void onError(Throwable e) {
		// Ignore
	}
	
	/**
	 * Expects sku to be set; wires the page for either the paid or the free case and attaches the
	 * button handlers in both.
	 */
	private void initPitchPage() {

		if (!sku.equals("free")) {
			
			// "soundcloud" is the one-off product; any other paid sku is described as a
			// subscription.
			if ( sku.equals("soundcloud") ) {
				descriptionView.setText(R.string.pitch_page_text_view_description);
			} else {
				descriptionView.setText(R.string.pitch_page_text_view_description_subscription);
			}

			// The helper exists only for paid skus, which is why onActivityResult and dispose
			// check it for null.
			iabHelper = new IabHelper(this, Billing.getPubKey());
			iabHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d(TAG, "Problem setting up in-app billing: " + result);
						return;
					}

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					// Passing true asks for sku details as well, so the listener can read the
					// price of the current sku.
					iabHelper.queryInventoryAsync(true, Arrays.asList(skus), mGotInventoryListener);
				}
			});
		} else {
			
			// Uses the same format string as the priced button, with the literal "FREE TRIAL" in
			// place of a price.
			String buyStr = String.format(getString(R.string.soundcloud_purchase_dialog_yes), "FREE TRIAL");
			buyButton.setText(buyStr);
			
			if ( ((Mobile17Application) Mobile17Application.getAppContext()).isSoundcloudPromo() ) {
				descriptionView.setText(R.string.pitch_page_text_view_description_free_promo);
			} else {
				descriptionView.setText(R.string.pitch_page_text_view_description_free);
			}
			
			hideProgress();
		}


		//--------- Flurry Analytics ---------//

		FlurryAgent.logEvent("Viewed_Page_Pitch_Page");

		//--------- end Flurry ---------//

		//Show cancel button
		Button cancelButton = (Button)findViewById(R.id.pitch_page_button_cancel);
		cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("User_Chose_To_Cancel_Soundcloud_Purchase");
				//--------- end Flurry ---------//
				transferActivities();

			}
		});

		//HOOK BUY BUTTON INTO THE BUY FLOW
		buyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("User_Chose_To_Purchase_Soundcloud");
				// The sku is appended to the event name, giving one event per product.
				FlurryAgent.logEvent("Button_Purchase_Soundcloud_" + sku);
				//--------- end Flurry ---------//
				if ( iabRequestComplete && !sku.equals("free") ) {

					// Paid purchases start only after inventory is known; before that the click is
					// ignored.
					onSoundcloudPurchaseClicked();
				} else if ( sku.equals("free") ) {
					
					// A free sku needs no store: the feature is marked enabled in the cache and
					// the page closes with RESULT_OK.
					Billing.setCachedSoundcloudEnabled(activity, true);
					goToHome();
				}
			}
		});

		//Show restore purchase button
		Button restoreButton = (Button)findViewById(R.id.pitch_page_button_restore);
		restoreButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("User_Chose_To_Restore_Soundcloud_Purchase");
				//--------- end Flurry ---------//

				if ( iabRequestComplete ) {
					
					// Both flags are set before re-querying: the inventory listener reads the
					// first, InAppPurchaseImpl the second.
					setAttemptingRestore(true);
					setRestoreInProgress(true);
					triggerQueryInventoryAsync();
				}
			}
		});
	}

	/**
	 * Each call makes a new dialog and overwrites the reference, so hideProgress dismisses only
	 * the latest.
	 */
	private void showProgress() {
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage(getString(R.string.sending));
		progress.show();
	}

	private void hideProgress() {
		Log.d(TAG, "hideProgress");

		// Clearing the reference makes later calls do nothing.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase flow returns here; the helper consumes results it recognizes, and the rest
		// go to ActivityUtils.
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The billing helper is only created for paid skus
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...

			ActivityUtils.dispatchOnActivityResult(this, requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		Log.d(TAG, "Destroying helper.");
		// Releases the billing helper when one was created.
		dispose();
	}


	// We're being destroyed. It's important to dispose of the helper here!
	public void dispose() {
		if (iabHelper != null) {
			iabHelper.dispose();
		}
	}
	
	private void goToHome() {
		Intent resultIntent = new Intent();
		// Reports success with an empty result intent, then closes the page.
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	private void transferActivities() {
		// The original data and extras are forwarded so ShareActivity receives the same input this
		// page was started with.
		if ( transferParam != null && transferParam.equals("ShareActivity") ) {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.setData(getIntent().getData());
			intent.putExtras(getIntent().getExtras());
			startActivityForResult(intent, Constants.NEXT_STEP_REQUEST);
		} else {
			goToHome();
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Serves both the initial query and restore queries; the shared flags decide what happens
		// after the scan.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("Billing_Error_Failed_to_Query_Inventory");
				//--------- end Flurry ---------//
				Log.d(TAG, "Failed to query inventory: " + result);
				((Mobile17Application)activity.getApplication()).setIabAlert(R.string.soundcloud_purchase_error_store);
				// On failure an alert is left on the application for later display and the page is
				// left at once.
				transferActivities();
				return;
			}
			
			// Without details for the current sku the button keeps its layout text.
			SkuDetails skuDetails = inventory.getSkuDetails(sku);
			if ( skuDetails != null ) {
				soundcloudPrice = skuDetails.getPrice();
				String buyStr = String.format(getString(R.string.soundcloud_purchase_dialog_yes), soundcloudPrice);
				buyButton.setText(buyStr);
			}

			Log.d(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own.
			 */
			Purchase purchase = null;
			isSoundcloudEnabled = false;
			// Stops at the first owned sku, keeping its purchase for a possible restore save.
			for ( int i=0; i<skus.length; i++ ){
				Purchase p = inventory.getPurchase(skus[i]);
				if ( p != null ){
					Log.d(TAG, "User has purchased sound cloud before: " + skus[i]);
					purchase = p;
					isSoundcloudEnabled = true;
					break;
				}
			}
			
			Log.d(TAG, "User is " + (isSoundcloudEnabled ? "SOUNDCLOUD ENABLED" : "NOT SOUNDCLOUD ENABLED"));

			Log.d(TAG, "Initial inventory query finished.");

			iabRequestComplete = true;

			// During a restore a found purchase is sent to the server; otherwise the user sees the
			// restore error.
			if (isAttemptingRestore) {
				if (isSoundcloudEnabled) {
					String orderId = purchase.getOrderId();
					String productId = purchase.getSku();
					String purchaseData = purchase.getOriginalJson();
					String dataSignature = purchase.getSignature();
					saveInAppPurchase(orderId, productId, purchaseData, dataSignature);
				} else {
					alert(activity.getString(R.string.soundcloud_purchase_error_restore));
				}
				isAttemptingRestore = false;
			}

			// Owning any sku caches the feature as enabled and leaves the page immediately, even
			// on first load.
			if (isSoundcloudEnabled) {
				Billing.setCachedSoundcloudEnabled(activity, true);
				transferActivities();
			} else {
				Billing.setCachedSoundcloudEnabled(activity, false);
			}

			hideProgress();
		}

	};

	// Launches the purchase flow for the current sku
	public void onSoundcloudPurchaseClicked() {
		Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

		// A fresh payload per click; the purchase listener compares the returned payload with this
		// value.
		payload = Billing.generateRandomString();

		// "soundcloud" is bought as an in-app item; every other sku uses the "subs" type, which
		// needs subscription support.
		if ( sku.equals("soundcloud") ) {
			iabHelper.launchPurchaseFlow(this, sku, Constants.IN_APP_REQUEST_CODE, mPurchaseFinishedListener, payload);
		} else {
			if (!iabHelper.subscriptionsSupported()) {
				alert("Subscriptions not supported on your device yet. Sorry!");
			} else {
				iabHelper.launchPurchaseFlow(this, sku, "subs", 
						Constants.IN_APP_REQUEST_CODE, mPurchaseFinishedListener, payload);
			}
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Zero means no error found yet; each later check runs only while it is zero, so the
			// first matching branch wins. Example: a response of 7 picks the owned message and
			// skips the rest.
			int alertMsg = 0;

			// This branch also marks the feature enabled, yet still leaves through the alert path
			// without saving.
			if (result.getResponse() == 7) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("Billing_Error_Already_Owned");
				//--------- end Flurry ---------//
				isSoundcloudEnabled = true;
				alertMsg = R.string.soundcloud_purchase_error_owned;
			}
			
			if ( alertMsg == 0 && result.getResponse() == 4 ) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("Billing_Error_Item_Unavailable");
				//--------- end Flurry ---------//
				alertMsg = R.string.soundcloud_purchase_error_unavailable;
			}
			
			if ( alertMsg == 0 && result.getResponse() == 5 ) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("Billing_Error_Developer_Error");
				//--------- end Flurry ---------//
				alertMsg = R.string.soundcloud_purchase_error_developer;
			}
			
			if ( alertMsg == 0 && result.getResponse() == 6 ) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("Billing_Error_Result_Error");
				//--------- end Flurry ---------//
				alertMsg = R.string.soundcloud_purchase_error_general;
			}
			
			// Any failure not matched above gets the cancelled message.
			if ( alertMsg == 0 && result.isFailure() ) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("Billing_Error_Cancelled");
				//--------- end Flurry ---------//
				alertMsg = R.string.soundcloud_purchase_error_cancelled;
			}

			// Reached only for successful results, so purchase is read only when no error was
			// found.
			if ( alertMsg == 0 && !verifyDeveloperPayload(purchase) ) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("Billing_Error_Wrong_Payload");
				//--------- end Flurry ---------//
				alertMsg = R.string.soundcloud_purchase_error_authenticity;
			}

			// Any error is stored on the application for later display and the page returns home.
			if ( alertMsg != 0 ) {
				((Mobile17Application)activity.getApplication()).setIabAlert(alertMsg);
				goToHome();

			} else if ( purchase.getSku().equals(sku) ) {
				//--------- Flurry Analytics ---------//
				FlurryAgent.logEvent("Purchase_Soundcloud_" + sku);
				//--------- end Flurry ---------//
				//--------- Tap Joy Event ---------//
				TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
				//--------- end Tap Joy Event ---------//
				Billing.setCachedSoundcloudEnabled(activity, true);

				// Only a purchase of the offered sku is saved; a different sku falls through with
				// nothing done.
				String orderId = purchase.getOrderId();
				String productId = purchase.getSku();
				String purchaseData = purchase.getOriginalJson();
				String dataSignature = purchase.getSignature();
				saveInAppPurchase(orderId, productId, purchaseData, dataSignature);
			}
		}
	};

	/**
	 * Sends the purchase to the server; without connectivity, or on a NullPointerException, it
	 * only logs. The shared delegate is reused, with its dialog replaced on every call.
	 */
	private void saveInAppPurchase(String orderId, String productId, String purchaseData, String dataSignature) {

		if ( NetUtils.hasConnectivity(activity, true) ) {
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(activity.getString(R.string.loading));
			progressDialog.show();
			if ( inAppPurchaseObj == null ) {
				inAppPurchaseObj = new InAppPurchaseImpl();
			}
			inAppPurchaseObj.setProgressDialog(progressDialog);

			try {
				Services.getMakeTonesAPI().saveInAppPurchase(inAppPurchaseObj, orderId, productId, purchaseData, dataSignature, "pitch-on-download");
			} catch (NullPointerException npe) {
				// Ignore for now
				Log.d(TAG, "Failed to hit API to save in-app purchase NullPointerException.");
			}

		} else {
			// Ignore for now
			Log.d(TAG, "Failed to hit API to save in-app purchase no network connectivity.");
		}
	}

	/**
	 * Shows a one-button dialog and also logs the message as an error.
	 */
	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(activity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.e(TAG, "**** ALERT: " + message);
		AlertDialog dlg = bld.create();
		dlg.show();
	}

	private InAppPurchaseImpl inAppPurchaseObj;

	/**
	 * Receives the server answer for a saved purchase and dismisses the dialog handed to it before
	 * the call.
	 */
	private class InAppPurchaseImpl implements APIDelegate<InAppPurchase> {

		private ProgressDialog progressDialog;

		@Override
		public void onResults(InAppPurchase inAppPurchase) {
			progressDialog.dismiss();
			// On success the page posts the matching alert and closes with RESULT_OK.
			isSoundcloudEnabled = true;

			if (isRestoreInProgress) {
				((Mobile17Application)activity.getApplication()).setIabAlert(R.string.soundcloud_purchase_restored);

			} else {
				((Mobile17Application)activity.getApplication()).setIabAlert(R.string.soundcloud_purchase_success);
			}

			isRestoreInProgress = false;

			goToHome();
		}

		@Override
		public void onError(Throwable ex) {
			progressDialog.dismiss();
			// On error the feature still counts as enabled and the restore flag is cleared, but
			// the page stays open.
			isSoundcloudEnabled = true;
			isRestoreInProgress = false;
			// Ignore for now
			Log.d(TAG, "Exception saving in-app purchase: " + ex.toString());
		}

		public void setProgressDialog(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}
	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		// Comparing from the stored payload means a null returned payload simply fails the check.
		String pPayload = p.getDeveloperPayload();
		Log.d(TAG, "returned payload: " + p.getDeveloperPayload() + ", should match: " + payload);

		if ( payload.equals(pPayload) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Re-queries without the details flag, reusing the same listener and its restore handling.
	 */
	public void triggerQueryInventoryAsync() {
		iabHelper.queryInventoryAsync(mGotInventoryListener);
	}

	public void setRestoreInProgress(boolean restoreInProgress) {
		this.isRestoreInProgress = restoreInProgress;
	}

	public void setAttemptingRestore(boolean attemptingRestore) {
		this.isAttemptingRestore = attemptingRestore;
	}
}
