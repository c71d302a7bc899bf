/*
 * Runnable whose run forces android.os.AsyncTask to be class-loaded on whichever thread runs it,
 * and prints the error if the class is missing.
 */
package com.welrenex.android.sdk;

/**
 * Posted on the main looper when WelrenexSDK loads. Loads AsyncTask on the main thread, so the
 * SDK's tasks (EventLogTask) hand their results to the main thread whichever thread starts them.
 */
final class InitTask implements Runnable {
	@Override
	public final void run() {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
