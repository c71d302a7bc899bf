/*
 * Builds each analytics event as a GET URL: device, app and session parameters gathered once in
 * the constructor are merged with per-event values, URL-encoded and appended to the base URL. The
 * URLs wait in pendingUrls, a synchronized list restored from logQueue.data at construction.
 * flushQueue hands the head to an EventLogTask only when the queue is non-empty and the network is
 * connected, and sends one URL per call. saveFailedLogEvents and savePendingUrls write the queue
 * back to that file so unsent events survive a restart. The static log helpers reach the shared
 * instance through SdkRegistry and add only their event-specific parameters.
 */
package com.welrenex.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Collects device and session parameters and queues analytics events as
 * request URLs, which are sent one at a time while the network is available.
 */
public final class EventLogger {
	/**
	 * Prefix of every request URL; buildQueryString appends "?key=value&..." to it.
	 */
	private String baseUrl = null;
    /**
     * Parameters sent with every event. They are filled once in the constructor, extended only by
     * setUserGroup, and copied (never emptied) by logEvent.
     */
    private final Map commonParams;
    /**
     * Minute-precision format. The static block sets it to UTC so that the literal Z suffix
     * matches the time shown.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
    /**
     * Queue of java.net.URL objects still to send. The head is sent first, and failed sends are
     * put back at index 0.
     */
    List pendingUrls;
    final Context context;
    
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    EventLogger(Context context, String baseUrl, String welrenexAppId, String mobileSessionId){
    	this.baseUrl = baseUrl;
        this.context = context;
        String uiValue="NotAvailable";
        String utValue="NotAvailable";
        // Identifier choice: first the telephony device id, when READ_PHONE_STATE is granted and
        // the id is non-empty (type IMEI); otherwise the Android ID (type ANDROID_ID); otherwise
        // both stay "NotAvailable".
        int result=this.context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if(result==PackageManager.PERMISSION_GRANTED){
	        final TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	        final String deviceId = tm.getDeviceId();
	        if (deviceId!=null && deviceId.length()!=0){
	        	uiValue=deviceId;
	        	utValue="IMEI";
	        }
        }
        
        // Fall back to the Android ID when no device ID could be read
        if("NotAvailable".equals(uiValue)){
        	String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        	if (androidId!=null && androidId.length()!=0){
	        	uiValue=androidId;
	        	utValue="ANDROID_ID";
	        }
        }
        
    	AdFlowHelper flowHelper=new AdFlowHelper(this);
        
        // The identifier and its type go into anxui and anxut below.
        flowHelper.identifier = uiValue;
        flowHelper.identifierType = utValue;

        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Size is read once here, so every event carries the width and height seen at
        // construction, even after a rotation.
        int width=display.getWidth();
        int height=display.getHeight();

        commonParams = new HashMap();
        commonParams.put("hostingApplicationId", AppConfig.getAppId(context));
        commonParams.put("anxpt", "Android");
        commonParams.put("model", DeviceInfo.getDeviceModel());
        commonParams.put("brand", DeviceInfo.getManufacturer());
        commonParams.put("serviceProvider", DeviceInfo.getCarrierName(this.context));
        commonParams.put("anxpv", DeviceInfo.getOsVersion());
        commonParams.put("anxui", flowHelper.identifier);
        commonParams.put("anxut", flowHelper.identifierType);
        commonParams.put("anxuu", AppConfig.getUniqueUserId(context));
        commonParams.put("store", welrenexAppId);
        commonParams.put("storeCategory", AppInfo.getCategory(context));
        commonParams.put("anxa", "AnchoSDK");
        commonParams.put("anxw", String.valueOf(width));
        commonParams.put("anxh", String.valueOf(height));
        // Null if the properties file or the key is missing; buildQueryString then sends the text
        // "null".
        commonParams.put("anxv", AppConfig.getProperty("sdkversionstring"));
        commonParams.put("anxd", mobileSessionId);
        double screenDiag = DeviceInfo.getScreenDiagonal(context);
        // Locale.US keeps the decimal separator a dot, and exactly one fraction digit is forced:
        // 4.589 becomes "4.6" and 5.0 stays "5.0".
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        
        commonParams.put("displaySize", nf.format(screenDiag));
        commonParams.put("pixelDensity",""+this.context.getResources().getDisplayMetrics().densityDpi);

        commonParams.put("hostingApplicationVersion", AppInfo.getVersionName(context));
        // Each EventLogger gets a fresh session id and start time, so a new instance begins a new
        // session.
        String sessionId=UUID.randomUUID().toString();
        long sessTs=new Date().getTime();
        commonParams.put("sessionId", sessionId);
        commonParams.put("sessionStart", dateFormat.format(Long.valueOf(sessTs)));
        commonParams.put("platformBuildNumber", DeviceInfo.getBuildIncrement());
        
        // Restore URLs saved from a previous run, or start with an empty queue
        if (pendingUrls==null) 
        {    		
        	// A missing file, an unreadable stream or a wrong stored type all lead to an empty
        	// queue; a file that could not be read is closed and deleted.
        	FileInputStream fis = null;
        	try{
        		
        		// The restored list is wrapped as synchronized and the file is deleted at once, so
        		// the same events are not loaded twice; savePendingUrls writes the file again when
        		// needed.
        		fis = this.context.openFileInput("logQueue.data");
        	
        		ObjectInputStream is = new ObjectInputStream(fis);
        		pendingUrls=Collections.synchronizedList((ArrayList)is.readObject());        	
        	      	
        		fis.close();
        		this.context.deleteFile("logQueue.data");
        	}catch(Exception e){        		
        		pendingUrls = Collections.synchronizedList(new ArrayList());
        		try { if (fis != null) fis.close(); } catch (Exception closeFailed) {}
        		this.context.deleteFile("logQueue.data");
        	}
            
        }

        // Sends the first restored event, if any, as soon as the logger exists.
        flushQueue();
    }
    
    /**
     * Builds the request URL from the base URL and the supplied parameters.
     * Entries are removed from the map as they are appended.
     *
     * @param params parameters to build the query string with.
     * @return the base URL followed by the encoded query string
     */
    private String buildQueryString(final Map params) {
        String url = baseUrl;

        if (params != null) {
            StringBuilder sb = new StringBuilder();
            int pos = 0;

            // Iteration follows HashMap order, so parameter order in the URL is unspecified. Each
            // entry is removed through the iterator, which is allowed during iteration; logEvent
            // passes a per-event copy, so commonParams is untouched.
            for (Iterator i = params.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                String value = (String) params.get(key);

                // A null value is sent as the four letters null, so its key is never dropped.
                if (value == null) {
                    value = "null";
                }

                i.remove();

                // URLEncoder turns spaces into + and reserved characters into %XX, so "a b&c"
                // becomes "a+b%26c". If encoding fails, the raw text is appended.
                try {
                    key = URLEncoder.encode(key, "utf-8");
                    value = URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                	e.printStackTrace();
                } catch (NullPointerException e){
                	e.printStackTrace();
                }

                // The first pair gets ? and the rest get &. For example, {anxe=SDKLaunch, anxr=7}
                // gives baseUrl?anxe=SDKLaunch&anxr=7, in either order.
                sb.append(pos++ == 0 ? String.format("?%s=%s", key, value) :
                        String.format("&%s=%s", key, value));
            }

            url += sb.toString();
        }

        return url;
    }

    private void flushQueue() {
        // Only one URL is handed off per call. The head is removed before the task runs, so it
        // leaves the queue whether or not the send succeeds, unless saveFailedLogEvents puts it
        // back.
        final boolean hasUrls = pendingUrls.size() > 0;

        if ( hasUrls && UrlBuilder.isNetworkConnected(context)) {
            new EventLogTask(this).execute((URL) pendingUrls.remove(0));
        }
    }
    
    /**
     * Puts a URL whose send failed back at the head of the queue, then saves the queue.
     */
    void saveFailedLogEvents(URL failedUrl) {
        // The contains check keeps a URL that is already waiting from being queued twice. Index 0
        // makes it the next URL flushQueue sends.
        if (!pendingUrls.contains(failedUrl)) {
            pendingUrls.add(0, failedUrl);
        }
        savePendingUrls();
    }

    /**
     * Writes the URLs not yet sent to logQueue.data, which the constructor restores on the next
     * start.
     */
    void savePendingUrls() {
        try {
            ObjectOutputStream os = new ObjectOutputStream(
                    this.context.openFileOutput("logQueue.data", Context.MODE_PRIVATE));
            // A plain ArrayList copy is written because the constructor casts the stored object to
            // ArrayList. MODE_PRIVATE replaces the previous file. On failure the error is printed
            // and the queue stays only in memory.
            os.writeObject(new ArrayList(pendingUrls));
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void logSdkLaunch(Context ctx) {
        // With null extra parameters, only the common fields and the per-event fields added in
        // logEvent are sent.
        SdkRegistry.getInstance(ctx).getEventLogger().logEvent(ctx, "SDKLaunch", null);
    }
    
    static void logUserActivationStep(Context ctx, String funnelId, String funnelStep, final String userAge) {
    	EventLogger logger = SdkRegistry.getInstance(ctx).getEventLogger();
    	Map params = new HashMap();
    	params.put("funnelId", funnelId);
    	params.put("funnelStep", funnelStep);
    	// The userAge argument is sent under the key remark.
    	params.put("remark", userAge);
    	logger.logEvent(ctx, "UserActivationStep", params);
    }
    
    static void removePendingUrl(EventLogger logger, URL url) {
    	// Removal uses URL equality; a URL that is not in the queue leaves the queue unchanged.
    	if (logger.pendingUrls.size() > 0) {
    		logger.pendingUrls.remove(url);
    	}
    }
    
    static void logAdDisplayStep(FunnelData funnelData, Context ctx) {
    	EventLogger logger = SdkRegistry.getInstance(ctx).getEventLogger();
    	Map params = new HashMap();
    	params.put("funnelId", funnelData.getFunnelId());
    	params.put("funnelStep", funnelData.getFunnelStep());
    	params.put("adId", funnelData.getAdId());
    	params.put("campaignId", funnelData.getCampaignId());
    	params.put("campaignType", funnelData.getCampaignType());
    	params.put("campaignName", funnelData.getCampaignName());
    	params.put("advertiserId", funnelData.getAdvertiserId());
    	params.put("advertiserName", funnelData.getAdvertiserName());
    	params.put("campaignTypeId", funnelData.getCampaignTypeId());
    	logger.logEvent(ctx, "AdDisplayStep", params);
    }
    
    static void logAdDeliveryStep(String funnelId, String funnelStep, String adCount, String adSequence, String adId, String campaignId, String campaignType, String campaignName, String advertiserId, String advertiserName, String campaignTypeId, Context ctx) {
    	EventLogger logger = SdkRegistry.getInstance(ctx).getEventLogger();
    	Map params = new HashMap();
    	params.put("funnelId", funnelId);
    	params.put("funnelStep", funnelStep);
    	params.put("adCount", adCount);
    	params.put("adSequence", adSequence);
    	params.put("adId", adId);
    	params.put("campaignId", campaignId);
    	params.put("campaignType", campaignType);
    	params.put("campaignName", campaignName);
    	params.put("advertiserId", advertiserId);
    	params.put("advertiserName", advertiserName);
    	params.put("campaignTypeId", campaignTypeId);
    	logger.logEvent(ctx, "AdDeliveryStep", params);
    }
    
    static void logSdkInstall(Context ctx) {
    	SdkRegistry.getInstance(ctx).getEventLogger().logEvent(ctx, "SDKInstall", null);
    }
    
    static void logAppWallDisplayStep(FunnelData funnelData, Context ctx) {
    	EventLogger logger = SdkRegistry.getInstance(ctx).getEventLogger();
    	Map params = new HashMap();
    	params.put("funnelId", funnelData.getFunnelId());
    	params.put("funnelStep", funnelData.getFunnelStep());
    	// Extras are copied after funnelId and funnelStep, so an extra with either name replaces
    	// them. extras stays null until FunnelData.addExtra runs.
    	if (funnelData.extras != null) {
			for (final Iterator nameIterator = funnelData.extras.keySet().iterator(); nameIterator.hasNext(); ) {
				final String name = (String) nameIterator.next();
				params.put(name, funnelData.extras.get(name));
			}
		}
    	logger.logEvent(ctx, "AppWallDisplayStep", params);
    }

    /**
     * Log the event.
     *
     * @param aParams event specific parameters.
     */
    public final void logEvent(Context ctx, String event, Map aParams) {
    	try{
    		Map params=new HashMap();    		
    		// Merge order sets precedence: common values first, then event values, then the fields
    		// put below. So a caller's key such as anxe or anxs is overwritten.
    		params.putAll(commonParams);
    		if(aParams!=null)params.putAll(aParams);
	        // anxs is the runtime class name of the passed context, such as the calling activity's
	        // class.
	        String section=  ctx.getClass().getName();	        
	        params.put("anxs",section);
	        Date today = new Date(); 
	        params.put("mobileDateTime",dateFormat.format(today));	        
	        params.put("anxe", event);	        
		    String eventId=UUID.randomUUID().toString();		    	        
	        params.put("anxi", eventId);
		    Random random = new Random();
		    // anxr is 0 to 99 inclusive. anxsq is only the millisecond part of the current time, 0
		    // to 999, not a running counter.
		    String randomNumberString = random.nextInt(100) + "";		    
	        params.put("anxr", randomNumberString);	 
	        Calendar cal = Calendar.getInstance();
	        params.put("anxsq",cal.get(Calendar.MILLISECOND)+"");
	        
	        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        // Rotation 0 or 180 counts as portrait and 90 or 270 as landscape, measured from the
	        // display's natural rotation. Any other value leaves null, which is sent as "null".
	        int rotation = display.getRotation();	        
	        String orientation = null;
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    orientation = "portrait";
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    orientation = "landscape";
                    break;
            }
            params.put("deviceOrientation", orientation);	        
	        
			// If the URL is malformed, it throws before anything is queued, and the event is
			// dropped after the error is printed. Once this URL is added, flushQueue sends
			// whatever is at the head, which may be an older URL.
			String url=buildQueryString(params);
			URL logUrl=new URL(url);			
			pendingUrls.add(logUrl);				
        	flushQueue(); 
    	}catch(Exception e){
    			    		
    		e.printStackTrace();
    	}    	
    } 
    
    public final void setUserGroup(String value){
        // Events logged after this call carry anxg; URLs already queued keep their old parameters.
        commonParams.put("anxg", value);
    }
    
}
