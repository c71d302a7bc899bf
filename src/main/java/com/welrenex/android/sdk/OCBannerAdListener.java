package com.welrenex.android.sdk;

/**
 * Listener for the ad loads and clicks of an {@link OCBannerView}, set with
 * {@link OCBannerView#setOCBannerAdListener(OCBannerAdListener)}.
 */
public interface OCBannerAdListener {
	/** The user clicked a link in the banner; the link opens outside the banner. */
	void onBannerClicked(OCBannerView banner);

	/** The banner's ad failed to load, with the WebView's error code. */
	void onBannerFailed(OCBannerView banner, int errorCode);

	/** The banner started loading an ad. */
	void onBannerLoading(OCBannerView banner);

	/** The banner finished loading an ad. */
	void onBannerLoaded(OCBannerView banner);
}
