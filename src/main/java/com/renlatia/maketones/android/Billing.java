/*
 * Builds a billing public key string from fixed text pieces, makes random strings, and caches a
 * boolean flag in the default shared preferences with an expiry time. getCachedSoundcloudEnabled
 * and setCachedSoundcloudEnabled share two preference keys: the setter writes the flag and its
 * expiry in epoch seconds, and the getter returns false once that time has passed.
 */
package com.renlatia.maketones.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renlatia.maketones.android.services.Services;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Billing 
{
	public static String getPubKey()
	{
		String pubkey="";
		if(Services.getBehaviorProvider().isPaidApp())
		{
			// The key is joined in this order: the first literal reversed, then the text from
			// getMiddleBit, then the trailing literal.
			pubkey = reverseString("DITuFNp1YtwWzOEcAjfjVKOuj8RVa21i+6hERUa7GFT1tSblSaL6iQ6j2msd9IKSIFdhDlTzgAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM") + getMiddleBit(true) + "A51AVGkPlz2VfHl7FrHOxuq46Ij244Q8iLwIDAQAB";
		}
		else						
		{
			pubkey = reverseString("DITuFNp1YtwWzOEcAjfjVKOuj8RVa21i+6hERUa7GFT1tSblSaL6iQ6j2msd9IKSIFdhDlTzgAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM") + getMiddleBit(true) + "A51AVGkPlz2VfHl7FrHOxuq46Ij244Q8iLwIDAQAB";
		}
		
		return pubkey;
	}

	private static String getMiddleBit(boolean paid)
	{	
		String s = "AjqEAJKA4tqyDG591HMDKmz5q2CJ7Q23+3oZSE2liiQtjGji3lsycKXoEyaHrkMlBGVG/dH/jH0LsjwobQmjOc+8pHy7cOYEYt7HpssH1p4phBX/qxbaT32Eodyh2ULMIfwskQDAATu3S8CXehfIRudlkcjcvdCrofEl3/QBPyfLltWsn3lTa7Aqx5gBuEU4lSkde6EpWJC1X+BXzCSKJuDMMDNsfwmh/Ay8U0c2Gs";
		return s;
	}
	
	/**
	 * Reverses character by character, e.g. "abc" becomes "cba".
	 */
	private static String reverseString(String str) 
	{
		StringBuffer sb = new StringBuffer(str).reverse();
		return sb.toString();
	}
	
	public static String generateRandomString() 
	{
		SecureRandom sr = new SecureRandom();
		// Takes 130 random bits and writes them in base 32, five bits per digit, so the result has
		// at most 26 characters.
		return new BigInteger(130, sr).toString(32);
	}
	
	public static boolean getCachedSoundcloudEnabled(Activity a)
	{
		Log.d("toneapp", "Checking cache...");
		SharedPreferences sp  = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
		boolean enabled = sp.getBoolean(Constants.CACHE_SOUNDCLOUD_ENABLED, false);
		long now = System.currentTimeMillis() / 1000;
		// With no stored expiry this defaults to 0, so the flag reads false. A time equal to the
		// expiry still counts as valid.
		long timeoutTimestamp = sp.getLong(Constants.WHEN_SOUNDCLOUD_CACHE_CLEARED, 0);
		if(now > timeoutTimestamp)
			enabled = false; //cache expired
		Log.d("toneapp", "... Soundcloud cache says it's " + enabled);
		return enabled;
	}
	
	public static void setCachedSoundcloudEnabled(Activity a, boolean b)
	{
		Log.d("toneapp", "Setting soundcloud enabled cache.");
		int daysToLive = 7;
		boolean soundcloudPromoPeriodActive = ((Mobile17Application) Mobile17Application.getAppContext()).isSoundcloudPromo();
		if(soundcloudPromoPeriodActive)
			daysToLive = 30;
			
		long now = System.currentTimeMillis() / 1000;
		// Seven days gives 604800 seconds. The 30-day promo period gives 2592000 seconds.
		long expires = now + (86400*daysToLive); //1 day = 86400s
		SharedPreferences sp  = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(Constants.CACHE_SOUNDCLOUD_ENABLED, b);
		spe.putLong(Constants.WHEN_SOUNDCLOUD_CACHE_CLEARED, expires);
		spe.commit();
	}
}
