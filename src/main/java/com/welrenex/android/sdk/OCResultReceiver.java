/*
 * Single-method callback through which result bundles reach the registered receivers.
 */
package com.welrenex.android.sdk;

import android.os.Bundle;

/**
 * Receives the status results that WelrenexSDK dispatches (authorization steps, terms answers,
 * full-screen ad results). Register with {@link WelrenexSDK#registerForResults(OCResultReceiver)}.
 */
public interface OCResultReceiver {
	void onResultReceived(Bundle bundle);
}
