package com.welrenex.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A View representing an Welrenex ad banner.  
 */
public class OCBannerView extends FrameLayout implements View.OnTouchListener {

	/** The width of the ad banner in device-independent pixels. */
	public static final int BANNER_WIDTH = 320;
	/** The height of the ad banner in device-independent pixels. */
	public static final int BANNER_HEIGHT = 50;
	/**
	 * Marker for "no ad chosen". onWindowVisibilityChanged picks a new ad when it sees this value
	 * on becoming visible.
	 */
	public static final String ABOUTBLANK = "about:blank";

	private UrlBuilder urlHelper;
	LoggingWebView webView;
	String currentUrl;
	Context context;
	final ArrayList<OCBannerAdListener> listeners = new ArrayList<OCBannerAdListener>();
	boolean visible;	
	private BroadcastReceiver screenReceiver;
	
	public OCBannerView(Context context){
		this(context, null);
	}

	/**
	 * Creates a new OCBannerView. The dimensions of an ad banner are 
	 * specified by {@link #BANNER_WIDTH} and {@link #BANNER_HEIGHT}.
	 * 
	 * @param context Application context.
	 * @param attrs A set of attributes.
	 */
	public OCBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		urlHelper = new UrlBuilder(this.context);

		// The WebView is always 320x50 dp converted to pixels and centred, whatever size this view
		// itself is given.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AdInfo.dpToPx(BANNER_WIDTH, this.context), AdInfo.dpToPx(BANNER_HEIGHT, this.context));
		params.gravity = Gravity.CENTER;

		webView = new LoggingWebView(this.context);
		webView.setLayoutParams(params);
		webView.setWebViewClient(new BannerWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new BannerChromeClient(this));
		webView.getSettings().setUseWideViewPort(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setOnTouchListener(this);
		addView(webView);
		
		visible = (getVisibility() == View.VISIBLE);
		
		// Registered on the constructor's context. destroy() unregisters it from that same
		// context.
		screenReceiver = new ScreenReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		this.context.registerReceiver(screenReceiver, intentFilter);
		
	}

	void notifyBannerClicked(OCBannerView banner){
		for (OCBannerAdListener listener : listeners){
			listener.onBannerClicked(banner);
		}
	}

	void notifyBannerFailed(OCBannerView banner, int errorCode){
		for (OCBannerAdListener listener : listeners){
			listener.onBannerFailed(banner, errorCode);
		}
	}

	void notifyBannerLoading(OCBannerView banner){
		for (OCBannerAdListener listener : listeners){
			listener.onBannerLoading(banner);
		}
	}

	void notifyBannerLoaded(OCBannerView banner){
		for (OCBannerAdListener listener : listeners){
			listener.onBannerLoaded(banner);
		}
	}
		
	/**
	 * Cleans up this banner view's internal state: unregisters the screen receiver,
	 * drops the listeners, removes the child views and destroys the WebView.
	 */
	public void destroy(){
		try{
			this.context.unregisterReceiver(this.screenReceiver);
		} catch(Exception e){}
		
		
		listeners.clear();
		currentUrl = ABOUTBLANK;
		removeAllViews();
		webView.destroy();
	}
	
	/**
	 * Sets the {@code OCBannerAdListener} for this ad banner.
	 * 
	 * @param listener The OCBannerAdListener to listen for error/success of ad loads.
	 */
	public void setOCBannerAdListener(OCBannerAdListener listener){
		// Listeners only accumulate. Adding the same one twice notifies it twice, and only
		// destroy() removes them.
		listeners.add(listener);
	}
	
	/**
	 * Picks a new banner ad URL. The URL is loaded into the banner when the
	 * banner's window becomes visible.
	 */
	public void loadBannerAd(){
		// Only chooses the URL, with a fresh random UUID on each call. Loading happens in
		// onWindowVisibilityChanged.
		currentUrl = UrlBuilder.getBannerAdUrl(UUID.randomUUID().toString());
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		boolean consumed = false;
		if (view.getId() == webView.getId()) {

			// Only drags are consumed, to stop the page scrolling. Taps still reach the WebView.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				consumed = true; // prevents scrolling WebView within
			}
		}
		return consumed;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility){
		super.onWindowVisibilityChanged(visibility);
		
		// Hiding the window blanks the WebView and resets currentUrl. The next visible transition
		// therefore loads a newly chosen ad. While currentUrl is still null, no ad is chosen here.
		if (visibility == VISIBLE){
			visible = true;
			
			if ((currentUrl != null) && currentUrl.equals(ABOUTBLANK)){
				loadBannerAd();
			}	
		} else {
			visible = false;
			currentUrl = ABOUTBLANK;
		}
		
		webView.loadUrl(currentUrl);
	}

}
