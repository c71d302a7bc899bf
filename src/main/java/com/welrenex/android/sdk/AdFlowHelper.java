/*
 * Holds the logger it was built with, plus two mutable strings that are filled in later.
 */
package com.welrenex.android.sdk;

/**
 * Carries the device identifier and its type that EventLogger works out into its common
 * parameters anxui and anxut.
 */
final class AdFlowHelper {
	final EventLogger logger;
	String identifier;
	String identifierType;

	AdFlowHelper(EventLogger logger) {
		this.logger = logger;
	}
}
