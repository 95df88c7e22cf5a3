// Stand-in for the in-app billing helper's Inventory (com.android.vending.billing.util, no registry
// serves it): the purchases by SKU. The billing stand-in answers with an empty inventory (unpaid);
// addPurchase is for a test's own call only, nothing in the app calls it.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** For tests only. */
	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
