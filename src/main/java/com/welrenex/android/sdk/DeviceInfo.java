/*
 * Static readers of device facts from Build, Settings.Secure, TelephonyManager and DisplayMetrics,
 * used to fill event parameters. Most replace a null or empty value with "NotAvailable".
 * getAndroidId passes the system value through as is, and getImei can return whatever the
 * telephony service gives, including null.
 */
package com.welrenex.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

class DeviceInfo
{
	protected DeviceInfo() {}
	
	static String getDeviceSerial()
	{
		// Null, empty and "unknown" in any case count as no serial and give "NotAvailable". Below
		// API 9 the field is not read at all.
		String result = "NotAvailable";
		
		// Only from SDK 9 onwards is a Serial Number available
		if (Build.VERSION.SDK_INT >= 9)
		{
			final String value = Build.SERIAL;
			
			// Check for known "non-serial" values
			if ((value != null) && !("".equalsIgnoreCase(value)) && !("unknown".equalsIgnoreCase(value)))
            {
                result = value;
            } 
		}
		
		return result;
	}
	
    static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
	
    static String getDeviceModel()
    {
        String result = Build.MODEL;
        if (result == null || result.length() == 0)
        {
            result = "NotAvailable";
        }
        return result;
    }
    
    static String getImei(Context context)
    {
    	String result = "NotAvailable";
    	// Unless READ_PHONE_STATE is granted to this process or its caller, the telephony service
    	// is not queried. When it is granted, a null device id is returned unchanged.
    	int permissionStat = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
    	if(permissionStat == PackageManager.PERMISSION_GRANTED)
        {
    		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	result = tm.getDeviceId();
        }
        return result;
    }
    
    /**
     * Returns the screen diagonal in inches.
     */
    static double getScreenDiagonal(Context context) {
    	// Pixels per axis divided by that axis's physical dpi give inches, and Pythagoras gives
    	// the diagonal. For example, 1080x1920 at 480 dpi on both axes is 2.25 by 4.0 inches, and
    	// sqrt(5.0625 + 16) ≈ 4.59.
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	float dpiX = dm.xdpi;
    	float dpiY = dm.ydpi;
    	int width = dm.widthPixels;
    	int height = dm.heightPixels;
    	double widthInches = (double) width/dpiX;
        double heightInches = (double) height/dpiY;

    	return Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0));
    }
    
    static String getManufacturer()
    {
        String result = "NotAvailable";
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.length() != 0)
        {
           result = Build.MANUFACTURER;
        }
        return result;
    }
    
    static String getBuildIncrement()
    {
    	String result = "NotAvailable";
    	if(Build.VERSION.INCREMENTAL != null && Build.VERSION.INCREMENTAL.length() != 0)
    	{
    		result = Build.VERSION.INCREMENTAL;
    	}
    	return result;
    }
    
    static String getCarrierName(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        String result = tm.getNetworkOperatorName();
        // A null or empty operator name becomes "NotAvailable".
        if (result == null || result.length() == 0)
        {
        	result = "NotAvailable";
        }
        return result;
    }
    
    static String getOsVersion()
    {
        String result = "NotAvailable";
        if (Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.length() != 0)
        {
            result = Build.VERSION.RELEASE;
        }
        return result;
    }
}
