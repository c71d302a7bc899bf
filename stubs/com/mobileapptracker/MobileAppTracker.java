// Stand-in for the MobileAppTracker SDK: logs the install it is told of, with the revenue set.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

	private final Context context;
	private String revenue;

	public MobileAppTracker(Context context) {
		this.context = context;
	}

	public void setRevenue(String revenue) {
		this.revenue = revenue;
	}

	public void trackInstall() {
		Log.d("MobileAppTracker", "install of " + context.getPackageName()
				+ (revenue != null ? ", revenue " + revenue : ""));
	}
}
