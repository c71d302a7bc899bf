// Billing stand-in: replaces the in-app billing helper's product details (no store catalogue here).
package com.renlatia.maketones.android.utils;

/**
 * What the store lists for one sku; the page reads only its price.
 */
public class SkuDetails {
	private String sku;
	private String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + sku + " " + price;
	}
}
