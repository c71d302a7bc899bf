/*
 * Tells whether the device has a connected network through ConnectivityManager, with a switch for
 * whether a mobile network counts.
 */
package com.renlatia.maketones.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

	/**
	 * True when the active network is connected; a mobile network counts only when allowMobile
	 * is set.
	 */
	public static boolean hasConnectivity(Context context, boolean allowMobile) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		// Example: a connected mobile network with allowMobile false gives false, while a
		// connected wifi network gives true either way.
		return allowMobile || info.getType() != ConnectivityManager.TYPE_MOBILE;
	}
}
