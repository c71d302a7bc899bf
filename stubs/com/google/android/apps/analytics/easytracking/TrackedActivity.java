// Stand-in for Google Analytics EasyTracker's TrackedActivity: an Activity that logs its start and
// stop instead of sending them.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.util.Log;

public class TrackedActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("EasyTracker", "activity start: " + getClass().getName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("EasyTracker", "activity stop: " + getClass().getName());
	}
}
