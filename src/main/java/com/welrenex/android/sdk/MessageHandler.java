/*
 * Turns messages posted to the SDK's Messenger into SDK state and callbacks, switching on the
 * message code. Codes 3 to 5 send the status back to the service as a registration status and hand
 * a status bundle to each result receiver; 6 reports whether a full-screen ad was shown. Codes 7
 * and 8 store pre-fetched placement data and parse its expiry before telling the prefetch
 * listeners of success or failure.
 */
package com.welrenex.android.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Handler() binds to the looper of the thread that constructs WelrenexSDK.
 */
final class MessageHandler extends Handler {
	private WelrenexSDK sdk;
	
	MessageHandler(WelrenexSDK sdk){
		this.sdk = sdk;
	}
	
	@Override
	public final void handleMessage(Message message){
		// A missing "response" key reads as 0.
		final int response = message.getData().getInt("response");
		String reason = message.getData().getString("reason");
		
		// Normalised so the reason put into the eligibility bundle is never null.
		if (reason == null) reason = "";

		final Bundle bundle = new Bundle();
		
		switch (message.what){
		
		case 3: // eligibility check completed
			
			sdk.sendRegistrationStatus(response);
			bundle.putString("status", EligibilityChecker.getStatusName(response));
			bundle.putInt("statusCode", response);
			
			// Only statuses 2 and -1 carry the reason string.
			if ((response == 2)
					|| (response == -1)) {
				bundle.putString("reason", reason);
			}
			
			final String eligibilityBody = message.getData().getString("eligibility_body");
			
			bundle.putString("eligibility_body", eligibilityBody);
			
			sdk.dispatchResult(bundle);
			
			break;

		case 4: // terms accepted
			
			sdk.sendRegistrationStatus(response);
			bundle.putString("status", "Accepted");
			bundle.putInt("statusCode", response);
			sdk.dispatchResult(bundle);
			
			break;

		case 5: // terms declined
			
			sdk.sendRegistrationStatus(response);
			bundle.putString("status", "Declined");
			bundle.putInt("statusCode", response);
			sdk.dispatchResult(bundle);
			break;

		case 6: // full-screen ad completed
			
			final boolean result = message.getData().getBoolean("result");
			
			bundle.putString("status", result ? "fullscreen_ad_finished" : "fullscreen_ad_not_shown");
			
			// Unlike the normalised reason above, this reads the raw value, so the key is added
			// only when the sender supplied it.
			if (message.getData().getString("reason") != null) {
				bundle.putString("reason", message.getData().getString("reason"));
			}

			if (message.getData().getString("adtype") != null) {
				bundle.putString("adtype", message.getData().getString("adtype"));
			}
			
			sdk.dispatchResult(bundle);
			
			break;

		case 7: // full-screen placement pre-fetch response
			
			if (message.getData().containsKey("success")) {
				boolean success = message.getData().getBoolean("success");

				if (message.getData().containsKey("metadata")) {
					// The metadata replaces the stored placement even when success is false; the
					// checks below then require both destinationUrl and expires.
					sdk.interstitialData = message.getData().getBundle("metadata");
				}
				
				if (success 
						&& (sdk.interstitialData != null)
						&& sdk.interstitialData.containsKey("destinationUrl")
						&& sdk.interstitialData.containsKey("expires")) {
					
					String expiresDate = sdk.interstitialData.getString("expires");
					// Expects a day name, day, month name, year, HH:mm:ss and zone, in English
					// whatever the default locale. An unparseable value reports failure.
					SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
					
					try {
						// The expiry is stored only when parsing succeeds; a ParseException leaves
						// the previous value and reports failure.
						sdk.interstitialExpiry = formatter.parse(expiresDate);
						
						sdk.notifyFullScreenPrefetchSuccess(sdk.interstitialData, sdk.interstitialExpiry);
					} catch (ParseException e) {
						sdk.notifyFullScreenPrefetchFailure();
					}
				} else {
					sdk.notifyFullScreenPrefetchFailure();
				}
			} else {
				sdk.notifyFullScreenPrefetchFailure();
			}
			break;

		case 8: // app wall pre-fetch response
			
			if (message.getData().containsKey("success")) {
				boolean success = message.getData().getBoolean("success");
				
				if (success && message.getData().containsKey("url") 
						&& message.getData().containsKey("expires")) {
					// The URL is stored before the date is parsed, so it stays set even when
					// parsing fails and failure is reported.
					sdk.appWallUrl = message.getData().getString("url");
					String expiresDate = message.getData().getString("expires");
					// Same English-locale format as the full-screen case.
					SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
					
					try {
						sdk.appWallExpiry = formatter.parse(expiresDate);
						
						sdk.notifyAppWallPrefetchSuccess(sdk.appWallUrl, sdk.appWallExpiry);
					} catch (ParseException e) {
						sdk.notifyAppWallPrefetchFailure();
					}
				} else {
					sdk.notifyAppWallPrefetchFailure();
				}
			} else {
				sdk.notifyAppWallPrefetchFailure();
			}

			break;
			
		default:
			// Codes outside 3 to 8 fall through to the base Handler.
			super.handleMessage(message);
		}
		
	}
	
}
