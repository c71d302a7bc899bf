package com.welrenex.android.sdk;

/**
 * Carries the device identifier (title) and its type (subtitle) that EventLogger works out into
 * its common parameters anxui and anxut.
 */
final class AdFlowHelper {
	final EventLogger logger;
	String title;
	String subtitle;

	AdFlowHelper(EventLogger logger) {
		this.logger = logger;
	}
}
