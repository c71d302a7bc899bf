/*
 * Reads orderId and productId from the reply, looking inside a DeviceAPI object when one is
 * present and at the top level otherwise.
 */
package com.renlatia.maketones.android.model;

import android.util.Log;

import com.renlatia.maketones.android.api.JSONResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of saveInAppPurchase: the order and product the server kept. A missing or null key
 * leaves its field null.
 */
public class InAppPurchase implements JSONResponse {
	private String orderId;

	private String productId;

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		Log.d("mobile17_debug", "InAppPurchase received: " + jsonObj);
		// isNull is true for a missing key as well, so only a present, non-null DeviceAPI is
		// unwrapped; if it is not an object, getJSONObject throws and the call ends in onError.
		if (!jsonObj.isNull("DeviceAPI")) {
			jsonObj = jsonObj.getJSONObject("DeviceAPI");
		}
		if (!jsonObj.isNull("orderId")) {
			// optString gives text for non-string values too, so a number 7 is kept as '7'.
			this.setOrderId(jsonObj.optString("orderId"));
		}
		if (!jsonObj.isNull("productId")) {
			this.setProductId(jsonObj.optString("productId"));
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

}
