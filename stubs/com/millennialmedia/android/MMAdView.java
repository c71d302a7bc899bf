// Stand-in for Millennial Media's MMAdView: logs the conversion goal it is given.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMAdView {

	public static void startConversionTrackerWithGoalId(Context context, String goalId) {
		Log.d("MMAdView", "conversion goal " + goalId + " for " + context.getPackageName());
	}
}
