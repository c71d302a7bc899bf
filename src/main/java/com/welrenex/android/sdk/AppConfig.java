/*
 * Resolves the SDK's app id, access token and per-install user id, reads a bundled properties
 * file, and fetches app metadata from the server. The id and token each prefer a value stored in
 * the ANCHO_SDK_PREFS preferences and fall back to the manifest meta-data, checking the ocm- key
 * before the plain one. Each lookup catches its own failures and reports them as "NotAvailable" or
 * null rather than throwing, except fetchAppInfo, which lets a JSONException reach its caller.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class AppConfig {
    private AppConfig() {
    }

    static String getAppId(Context context) {
    	String appIDReturn="NotAvailable";
    	final SharedPreferences prefs=context.getSharedPreferences("ANCHO_SDK_PREFS", 0);    	
    	// -1 means "no stored id". An exception while reading the preference, such as a value
    	// stored under this key with another type, also leaves it at -1.
    	int secret= -1;
    	try{    		
    		secret=prefs.getInt("ANCHO_PREFS_SECRET_APP_ID", -1);
    	}catch(Exception e){    		
    	}
    	
    	// Fall back to the application id from the manifest meta-data
    	if(secret==-1){    		
    		try {
	            PackageManager pm = context.getPackageManager();
	            ApplicationInfo ai;
				ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// Bundle.getInt returns 0 for a missing key, so 0 means "try the next key". With
				// neither key present the result is "0", not "NotAvailable". A null metaData
				// throws, is caught, and leaves "NotAvailable".
				int appId = ai.metaData.getInt("ocm-application-id");
		        if (appId == 0) {
		            appId = ai.metaData.getInt("application-id");
		        }
		        appIDReturn=String.valueOf(appId);
            } catch (Exception e){
				
			}    
	    }else{    		
    		appIDReturn=String.valueOf(secret);
    	}
        return appIDReturn;
    }

    static String getProperty(String prop) {
        final Properties properties = new Properties();
        try {
        	// The root path is tried first. getResource returns null when that file is absent,
        	// which switches the lookup to the assets path.
        	String propFileLoc="/anchosdk.properties";
        	URL propUrl = AppConfig.class.getResource(propFileLoc);
        	if(propUrl==null){
        		propFileLoc="/assets/anchosdk.properties";
        		propUrl = AppConfig.class.getResource(propFileLoc);
        	}
        	// If neither resource exists the stream is null and load throws. The exception is
        	// printed, and the empty Properties make this method return null. Each call reads the
        	// file again.
        	InputStream in = AppConfig.class.getResourceAsStream(propFileLoc);
            properties.load(in);
            in.close();
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        
        return properties.getProperty(prop);
    }

    static String getAccessToken(Context context) {
    	String returnString=null;
    	final SharedPreferences prefs=context.getSharedPreferences("ANCHO_SDK_PREFS", 0);    	
    	// The string "-1" means "nothing stored", matching the int sentinel in getAppId.
    	String secret="-1";
    	try{    		
    		secret=prefs.getString("ANCHO_PREFS_SECRET_ACCESS_TOKEN", "-1");
    	}catch(Exception e){    		
    	}
    	
    	// Fall back to the access token from the manifest meta-data
    	if("-1".equals(secret)){    		
    		try {
    		
	            PackageManager pm = context.getPackageManager();
	            ApplicationInfo ai = null;
					ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					returnString = ai.metaData.getString("ocm-access-token");
		            // With neither meta-data key present the result stays null. Only an exception,
		            // such as a null metaData, yields "NotAvailable".
		            if(returnString==null){
		            	returnString = ai.metaData.getString("access-token");
		            }
					
            } catch (Exception e) {
            	returnString="NotAvailable";
			}    
	    }else{    		
    		returnString=secret;
    	}
        

        return returnString;
    }


    /**
     * Synchronized on AppConfig.class, so two callers cannot both find the file missing and write
     * different ids. The first call writes a random 36-character UUID string into the app's
     * private files dir, and later calls read it back, so the id lasts until app data is cleared.
     * Any I/O failure returns "NotAvailable".
     */
    static synchronized String getUniqueUserId(Context context)
    {
    	File file = new File(context.getFilesDir(), "UniqueUserId");
        String result = "NotAvailable";
        try
        {
            if (!file.exists())
            {
                /*
                 * Write a unique ID to the file if it does not already exist
                 */
                FileOutputStream fout = new FileOutputStream(file);
                UUID uuid = UUID.randomUUID();
                String fileOut = uuid.toString();
                fout.write(fileOut.getBytes());
                fout.close();
            }

            RandomAccessFile raf = new RandomAccessFile(file, "r");
            // The whole file is read into one array, so its length must fit in an int. The bytes
            // are decoded with the platform default charset.
            final byte[] buffer = new byte[(int) raf.length()];
            raf.readFully(buffer);
            raf.close();

            final String value = new String(buffer);
            result = value;
        }
        catch (Exception ex) {/* ignore */}
        return result;
    }
    
    static Bundle fetchAppInfo(Context context) throws JSONException{
    	String appCategory = null;
		String appStatus = null;
		String appPackageName = null;
    	new UrlBuilder(context);
    	String url = UrlBuilder.getAppMetadataUrl();
    	HttpHelper httph = new HttpHelper(context);
    	ServerResponse sr = httph.get(url);
    	// Only an exact 200 reads the body. A key missing from the JSON becomes "NotAvailable", so
    	// the Bundle always holds all three keys.
    	if(sr.getStatusCode() == 200){
    		JSONObject body = sr.getBody();
    		appCategory = body.has("categoryName") ? body.getString("categoryName") : null;
    		if (appCategory == null){
    			appCategory = "NotAvailable";
    		}
    		appStatus = body.has("status") ? body.getString("status") : null;
    		if (appStatus == null){
    			appStatus = "NotAvailable";
    		}
    		appPackageName = body.has("packageName") ? body.getString("packageName") : null;
    		if (appPackageName == null){
    			appPackageName = "NotAvailable";
    		}
		} else{
			// Empty/default values are passed
			appCategory = "NotAvailable";
			appStatus = "NotAvailable";
			appPackageName = "NotAvailable";			
		}
    	Bundle appInfo = new Bundle();
    	appInfo.putString("category", appCategory);
    	appInfo.putString("status", appStatus);
    	appInfo.putString("packageName", appPackageName);
    	return appInfo;    	
    }
    
    
}
