/*
 * Mutable reply holder: the parsing constructor fills the status and the body, while the setters
 * and addHeader let a caller build a reply piece by piece.
 */
package com.welrenex.android.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad server reply: status code, headers and JSON body. The (int, String) form parses the body;
 * an empty or invalid one is an empty JSONObject.
 */
final class ServerResponse {
	private int statusCode;
	private final List<Header> headers = new ArrayList<Header>();
	private JSONObject body;

	ServerResponse() {
	}

	ServerResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		// Starting from an empty object means a null, empty or invalid body still leaves getBody
		// non-null; for example, a body of "oops" gives {}.
		this.body = new JSONObject();
		if (body != null && body.length() > 0) {
			try {
				this.body = new JSONObject(body);
			} catch (JSONException e) {
				// an invalid body stays an empty object
			}
		}
	}

	int getStatusCode() {
		return statusCode;
	}

	void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	void addHeader(Header header) {
		headers.add(header);
	}

	/**
	 * The value of the first header of that name (any case), or null.
	 */
	String getHeader(String name) {
		// Headers keep their insertion order, so among duplicates the first one added wins.
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}

	JSONObject getBody() {
		return body;
	}

	void setBody(JSONObject body) {
		this.body = body;
	}
}
