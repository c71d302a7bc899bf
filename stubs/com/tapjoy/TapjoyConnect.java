// Stand-in for Tapjoy's TapjoyConnect: logs each completed action.
package com.tapjoy;

import android.util.Log;

public class TapjoyConnect {

	private static TapjoyConnect instance;

	public static TapjoyConnect getTapjoyConnectInstance() {
		if (instance == null)
			instance = new TapjoyConnect();
		return instance;
	}

	public void actionComplete(String actionId) {
		Log.d("TapjoyConnect", "actionComplete: " + actionId);
	}
}
