package com.welrenex.android.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * The main Welrenex SDK module.
 */
public class WelrenexSDK {
	static {
		// Runs when the class is first loaded. The task is queued on the main looper, so InitTask
		// runs later on the main thread.
		new Handler(Looper.getMainLooper()).post(new InitTask());
	}
	
	private final Context context;
	private final ArrayList<OCResultReceiver> resultReceivers = new ArrayList<OCResultReceiver>();
	
	final ArrayList<AdPrefetchListener> appWallListeners = new ArrayList<AdPrefetchListener>();
	final ArrayList<AdPrefetchListener> adPrefetchListeners  = new ArrayList<AdPrefetchListener>();
	
	final Messenger messenger = new Messenger(new MessageHandler(this));
	
	private final ServiceConnection serviceConnection = new WelrenexServiceConnection(this);

	Messenger serviceMessenger = null;
	
	Date appWallExpiry;
	Date interstitialExpiry;
	
	String appWallUrl;
	Bundle interstitialData;
	
	/**
	 * One instance per process. It keeps the Context from the first getInstance call.
	 */
	private static WelrenexSDK instance;
	
	public static Long getCheckFrequency() {
		return Long.parseLong(AppConfig.getProperty("checkfrequency"));
	}
		
	private WelrenexSDK(Context context){
		this.context = context;
		// Loads the persisted cookie store that createHttpClient attaches to every client.
		CookieSource.getCookieStore(context).load();

		
		final SharedPreferences settings = 
				this.context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		// Defaults to true, so the install is logged once per app data lifetime. The flag is
		// committed as false right after the service start.
		final boolean firstLaunch = settings.getBoolean("firstLaunch", true);

		// Log the app install on first launch
		if (firstLaunch) {
			Intent appInstallIntent = new Intent(this.context, OCService.class);
			appInstallIntent.setAction("LOG_APP_INSTALL");
			this.context.startService(appInstallIntent);
			
			settings.edit().putBoolean("firstLaunch", false).commit();
		}
		
		// A launch is logged on every construction, including the first.
		Intent logAppLaunch = new Intent(this.context, OCService.class);
		logAppLaunch.setAction("LOG_APP_LAUNCH");
		this.context.startService(logAppLaunch);
			
	}
	
		
	/**
	 * Gets the singleton <code>WelrenexSDK</code> instance for the current
	 * context.
	 * 
	 * @param context The application context.
	 * @return The singleton WelrenexSDK instance for this context.
	 */
	public static WelrenexSDK getInstance(Context context){
		// Not synchronized. Later calls ignore their context argument.
		if (instance == null){
			instance = new WelrenexSDK(context);
		}
		
		return instance;
	}
	
	/**
	 * Clears any pre-fetched placement request previously downloaded  for the
	 * App Wall interstitial.
	 */
	public void clearAppWallPrefetched() {
		appWallExpiry = null;
		appWallUrl = null;
	}

	/**
	 * Clears any pre-fetched placement request previously downloaded for the full-screen
	 * interstitial.
	 */
	public void clearInterstitialPrefetched() {
		interstitialExpiry = null;
		interstitialData = null;
	}
	
	/**
	 * Checks eligibility and sends status results to the 
	 * {@link OCResultReceiver}(s) registered with {@link #registerForResults(OCResultReceiver)}. 
	 */
	public final void authorize() {
		
		Bundle statusBundle = new Bundle();
		statusBundle.putString("status", "Authorizing...");
		dispatchResult(statusBundle);
		
		// Starts the eligibility check, then binds to OCService through serviceConnection. Results
		// arrive through MessageHandler and are passed to dispatchResult.
		try {				
			Intent intent = new Intent(context, OCService.class);
			intent.setAction("ELIGIBILITY_CHECK");
			context.startService(intent);

			Intent bindIntent = new Intent(context, OCService.class);
			context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			
			// Dispatched as soon as bindService returns, before the connection is established.
			Bundle bindingBundle = new Bundle();
			bindingBundle.putString("status", "Binding.");
			dispatchResult(bindingBundle);

		} catch (Exception e) {
			reportError(context, e);
			e.printStackTrace();

			Bundle failureBundle = new Bundle();
			failureBundle.putString("status", "Eligibility Check Failed.");
			dispatchResult(failureBundle);
		}
	}
	
	/**
	 * Returns a new instance of an App Wall ad fragment.
	 * @return new instance of an App Wall ad fragment.
	 */
	public Fragment getAppWallFragment(){
		AppWallFragment appWall = new AppWallFragment();
		Bundle args = new Bundle();

		if (isAppWallPrefetched()) {
			args.putString("prefetchedUrl", appWallUrl);
		}
		
		String funnelId = UUID.randomUUID().toString();
		
		args.putString("funnelId",funnelId);
		appWall.setArguments(args);

		// Prefetched app wall data goes to one fragment only. Later fragments see nothing
		// prefetched until another prefetch succeeds.
		clearAppWallPrefetched();
		
		return appWall;
	}

	/**
	 * Gets whether an App Wall ad is pre-fetched and ready for display.
	 * 
	 * @return <code>true</code> if an App Wall request has been pre-fetched and is ready for display.
	 */
	public boolean isAppWallPrefetched() {
		// A missing or past expiry, or a null or empty URL, counts as not prefetched.
		return ((appWallExpiry != null)
				&& appWallExpiry.after(new Date()) 
				&& (appWallUrl != null) 
				&& (appWallUrl.length() > 0));
	}

	/**
	 * Gets whether a full-screen interstitial is pre-fetched and ready to be displayed.
	 *
	 *@return <code>true</code> if an interstitial request has been pre-fetched and is ready for display.
	 */
	public boolean isInterstitialPrefetched() {
		return ((interstitialExpiry != null) 
				&& interstitialExpiry.after(new Date())
				&& (interstitialData != null)
				&& interstitialData.containsKey("url"));
	}
	
	/**
	 * Pre-fetches placement data for the App Wall interstitial.
	 *
	 * @param capListener A listener that will be notified whether the pre-fetch operation succeeded or failed.
	 */
	public void prefetchAppWall(AdPrefetchListener capListener) {
		// Listener type 1 means the app wall and 0 the full-screen ad. On a miss, the listener
		// waits for MessageHandler's case 8 reply.
		if (isAppWallPrefetched() && (appWallExpiry != null)
				&& (new Date()).before(appWallExpiry)) {
			capListener.onAdPrefetchSuccess(1);
		} else {
			adPrefetchListeners.add(capListener);
			Intent intent = new Intent(context, OCService.class);
			intent.setAction("PREFETCH_APP_WALL");
			context.startService(intent);
		}
	}

	/**
	 * Pre-fetches placement data for the full-screen interstitial.
	 * 
	 * @param capListener A listener that will be notified whether the pre-fetch operation succeeded or failed.
	 */
	public void prefetchFullScreenAd(AdPrefetchListener capListener) {
		if (isInterstitialPrefetched() 
				&& (interstitialExpiry != null)
				&& (new Date()).before(interstitialExpiry)) {
			capListener.onAdPrefetchSuccess(0);
		} else {
			// Full-screen callers wait in appWallListeners, the list the notifyFullScreenPrefetch
			// methods drain. Each call starts a request, and one reply notifies every waiting
			// listener.
			appWallListeners.add(capListener);
			Intent intent = new Intent(context, OCService.class);
			intent.setAction("PREFETCH_EXIT_AD");
			context.startService(intent);

		}
	}
	
	/**
	 * Registers a {@link OCResultReceiver} to receive result notifications.
	 * 
	 * @param receiver The <code>OCResultReceiver</code> to send notifications to.
	 */
	public void registerForResults(final OCResultReceiver receiver){
		resultReceivers.add(receiver);
	}
		
	/**
	 * Starts the service with the AD_WALL action.
	 */
	public void showAppWallAd(){
		
		Intent appWallIntent = new Intent(context, OCService.class);
		appWallIntent.setAction("AD_WALL");

		if(isAppWallPrefetched() && (appWallUrl != null)) {
			appWallIntent.putExtra("prefetchedUrl", appWallUrl);
		}

		context.startService(appWallIntent);								
	}

	/**
	 * Starts the service with the EXIT_AD action for a full-screen ad.
	 */
	public void showFullScreenAd() {
		Intent intent = new Intent(context, OCService.class);
		intent.setAction("EXIT_AD");

		// Unlike getAppWallFragment, the show methods leave prefetched data in place.
		if (isInterstitialPrefetched()) {
			intent.putExtra("interstitialData", interstitialData);
		}

		context.startService(intent);
	}

	/**
	 * Starts the service with the EXIT_AD action for a full-screen ad,
	 * passing along the given PendingIntent.
	 */
	public void showFullScreenAd(PendingIntent pendingIntent) {
		Intent intent = new Intent(context, OCService.class);
		intent.setAction("EXIT_AD");
		intent.putExtra("nextIntent", pendingIntent);

		if (isInterstitialPrefetched()) {
			intent.putExtra("interstitialData", interstitialData);
		}

		context.startService(intent);
	}

	/**
	 * Unregisters a {@link OCResultReceiver} for registration results.
	 *
	 * @param receiver The <code>OCResultReceiver</code> to unregister.
	 */
	public void unregisterForResults(final OCResultReceiver receiver){
		resultReceivers.remove(receiver);
	}

	/**
	 * The logged message is null for exceptions created without one.
	 */
	static void reportError(Context context, Throwable error){
		HashMap<String, String> attributes = new HashMap<String, String>();
		
		String errorClass = error.getClass().getSimpleName();
		String errorMessage = error.getMessage();
		
		attributes.put("errorCode", errorClass);
		attributes.put("errorMessage", errorMessage);
		
		SdkRegistry.get(context).getEventLogger().logEvent(context, "Error", attributes);
	}

	/**
	 * Each waiting listener is notified once, then the list is emptied so a later reply skips
	 * them.
	 */
	void notifyFullScreenPrefetchSuccess(Bundle data, Date expiry){
		for (AdPrefetchListener listener : appWallListeners) {
			listener.onAdPrefetchSuccess(0);
		}
		appWallListeners.clear();
	}

	void notifyAppWallPrefetchSuccess(String url, Date expiry){
		for (AdPrefetchListener listener : adPrefetchListeners) {
			listener.onAdPrefetchSuccess(1);
		}
		adPrefetchListeners.clear();
	}

	void notifyFullScreenPrefetchFailure(){
		for (AdPrefetchListener listener : appWallListeners) {
			listener.onAdPrefetchFailure(0);
		}
		appWallListeners.clear();
	}

	void notifyAppWallPrefetchFailure(){
		for (AdPrefetchListener listener : adPrefetchListeners) {
			listener.onAdPrefetchFailure(1);
		}
		adPrefetchListeners.clear();
	}
		
	final void dispatchResult(final Bundle bundle){
		for (OCResultReceiver receiver : resultReceivers){
			receiver.onResultReceived(bundle);
		}
	}
	
	/**
	 * Failures to start the service are only printed and reported, never rethrown.
	 */
	final void sendRegistrationStatus(final int status){
		try {
			
			final Intent intent = new Intent(context, OCService.class);
			intent.setAction("REGISTRATION");
			intent.putExtra("status", status);
			
			context.startService(intent);
			
		} catch (final Exception e){
			e.printStackTrace();
			reportError(context, e);
		}
	}
	
}
