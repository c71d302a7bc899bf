// Billing stand-in: replaces the in-app billing helper's result (no store can be reached here).
package com.renlatia.maketones.android.utils;

/**
 * The answer of one billing step: a store response code (0 is success) and what it means.
 */
public class IabResult {
	private int response;
	private String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
