// Billing stand-in: replaces the in-app billing helper's purchase record (nothing is bought from a real store).
package com.renlatia.maketones.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bought item: its order, sku, item type ("inapp" or "subs") and the developer payload the
 * purchase flow was given. The original JSON is the record as the store hands it on; the
 * stand-in store cannot sign, so the signature is empty.
 */
public class Purchase {
	private String itemType;
	private String orderId;
	private String sku;
	private String developerPayload;
	private String originalJson;
	private String signature = "";

	public Purchase(String itemType, String orderId, String sku, String developerPayload) {
		this.itemType = itemType;
		this.orderId = orderId;
		this.sku = sku;
		this.developerPayload = developerPayload;
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", orderId);
			json.put("productId", sku);
			json.put("itemType", itemType);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("developerPayload", developerPayload == null ? "" : developerPayload);
			originalJson = json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + "): " + originalJson;
	}
}
