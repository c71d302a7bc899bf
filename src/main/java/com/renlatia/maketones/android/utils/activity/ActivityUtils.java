/*
 * Passes a result on to the activity's caller by setting it as the activity's result and finishing
 * the activity.
 */
package com.renlatia.maketones.android.utils.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class ActivityUtils {

	/**
	 * Hands a result the activity did not take itself on to the activity's own caller and
	 * closes the activity.
	 */
	public static void dispatchOnActivityResult(Activity activity,
			int requestCode, int resultCode, Intent data) {
		Log.d("mobile17_debug", activity.getClass().getSimpleName()
				+ " hands on result " + resultCode + " of request " + requestCode);
		// setResult must come before finish, because the result is delivered to the caller when
		// the activity finishes.
		activity.setResult(resultCode, data);
		activity.finish();
	}
}
