/*
 * Immutable holder for a device id, an application id and a status, set once in the constructor
 * and read through package-private getters.
 */
package com.welrenex.android.sdk;

/**
 * The ids and status handed to the terms page when a device is activated.
 */
final class ActivationInfo {
	private final String deviceId;
	private final String applicationId;
	private final String status;

	ActivationInfo(String deviceId, String applicationId, String status) {
		this.deviceId = deviceId;
		this.applicationId = applicationId;
		this.status = status;
	}

	String getDeviceId() {
		return deviceId;
	}

	String getApplicationId() {
		return applicationId;
	}

	String getStatus() {
		return status;
	}
}
