// Billing stand-in: replaces the in-app billing helper's inventory (what a store account owns).
package com.renlatia.maketones.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of an inventory query: the owned purchases and the sku details, each by sku.
 */
public class Inventory {
	private Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addSkuDetails(String sku, SkuDetails details) {
		skuDetails.put(sku, details);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** Null when the store listed no details for the sku. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	/** Null when the sku is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
