// Stand-in for the in-app billing helper's Purchase (com.android.vending.billing.util, no registry
// serves it). Nothing in the app makes one: the billing stand-in never reports a purchase; only a
// test builds one with this constructor.
package com.android.vending.billing.util;

public class Purchase {

	private final String sku;
	private final String orderId;
	private final int purchaseState;
	private final long purchaseTime;
	private final String developerPayload;

	/** purchaseState 0 is bought. */
	public Purchase(String sku, String orderId, int purchaseState, long purchaseTime,
			String developerPayload) {
		// The real Purchase is parsed from the store's JSON and signature, but here each field is
		// passed in.
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseState = purchaseState;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
