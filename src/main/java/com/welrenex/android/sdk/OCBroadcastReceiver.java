/*
 * Broadcast receiver that ignores the content of the incoming intent and starts OCService with the
 * ELIGIBILITY_CHECK action, so each alarm runs one check.
 */
package com.welrenex.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm that EligibilityManager.startAlarm sets, and runs the eligibility
 * check again.
 */
public class OCBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent checkIntent = new Intent(context, OCService.class);
		checkIntent.setAction("ELIGIBILITY_CHECK");
		context.startService(checkIntent);
	}
}
