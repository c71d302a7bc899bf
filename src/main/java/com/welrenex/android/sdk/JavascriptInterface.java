/*
 * Bridge exposed to the terms page's JavaScript. Accept and decline each send one Message through
 * the SDK's messenger, with the resulting status under "response", and then finish the activity.
 */
package com.welrenex.android.sdk;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

/**
 * The terms page's window.Android. Accept and decline reach the SDK's MessageHandler (what 4 and
 * 5, with the status to register) and close the page.
 */
final class JavascriptInterface {
	private TermsAndConditionsActivity activity;

	JavascriptInterface(TermsAndConditionsActivity activity) {
		this.activity = activity;
	}

	@android.webkit.JavascriptInterface
	public void accept() {
		// Accepting makes the device Active (1).
		answer(4, 1);
	}

	@android.webkit.JavascriptInterface
	public void decline() {
		// Declining leaves the device Unregistered (3).
		answer(5, 3);
	}

	private void answer(int what, int status) {
		Message message = Message.obtain(null, what);
		Bundle data = new Bundle();
		data.putInt("response", status);
		message.setData(data);

		try {
			// A failed send is printed and reported, but the activity still finishes below, so the
			// page never stays open after an answer.
			WelrenexSDK.getInstance(activity.getApplicationContext()).messenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
			WelrenexSDK.reportError(activity, e);
		}

		activity.finish();
	}
}
