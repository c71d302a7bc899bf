/*
 * Reads three app facts (the installer package, a category from service metadata and the version
 * name), each returning the literal "NotAvailable" when the value is missing or its lookup throws.
 */
package com.welrenex.android.sdk;

import android.content.Context;

final class AppInfo {
	
	static String getInstallerName(final Context context){
		String installerPackageName = null;
		try {
			final String packageName = context.getPackageName();
			installerPackageName = context.getPackageManager().getInstallerPackageName(packageName );
		} catch (final Exception e){}

		// A null installer name and a failed lookup both give "NotAvailable"; a found name is
		// upper-cased.
		return installerPackageName == null ? "NotAvailable" : installerPackageName.toUpperCase();
	}
	
	static String getCategory(final Context context){
		String category = null;

		try {
			// The static metadata may still be null here, and a missing "category" key ends the
			// same way.
			if (OCService.metadata != null) {
				category = OCService.metadata.getString("category");
			}
			if (category == null){
				category = "NotAvailable";
			}
		} catch (final Exception e) {
			e.printStackTrace();
			WelrenexSDK.reportError(context, e);
			category = "NotAvailable";
		}

		return category;
	}
	
	static String getVersionName(final Context context){
		String releaseVersion = "NotAvailable";
		
		try {
			releaseVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final Exception e){}

		return releaseVersion;
	}
}
