/*
 * Callback pair that reports, per ad type, whether a prefetch succeeded or failed.
 */
package com.welrenex.android.sdk;

/**
 * Hears whether a prefetch succeeded. The type is 1 for the app wall and 0 for the full-screen ad.
 */
public interface AdPrefetchListener {
	void onAdPrefetchSuccess(int type);

	void onAdPrefetchFailure(int type);
}
