/*
 * Checked exception that carries only a message; serialVersionUID is fixed so the serialized form
 * stays stable.
 */
package com.welrenex.android.sdk.exception;

/**
 * The ad server answered a call with a status the SDK cannot use.
 */
public class APIException extends Exception {
	private static final long serialVersionUID = 1L;

	public APIException(String message) {
		super(message);
	}
}
