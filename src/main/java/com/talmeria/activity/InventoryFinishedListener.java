/*
 * Receives the result of a billing inventory query and moves Start to state 7 when AppUtil finds
 * purchased items in it, or to state 17 otherwise.
 */
package com.talmeria.activity;

import com.android.vending.billing.util.BillingHelper;
import com.android.vending.billing.util.Inventory;
import com.talmeria.util.AppUtil;

final class InventoryFinishedListener implements BillingHelper.QueryInventoryFinishedListener {
	final Start start;

	InventoryFinishedListener(Start start) {
		this.start = start;
	}

	@Override
	public final void a(Inventory inventory) {
		//BILLING START
		boolean purchased = AppUtil.checkPurchasedItems(start, inventory, false);
		//BILLING END

		if (!purchased) {
			start.handleState(17);
		} else {
			start.handleState(7);
		}
	}
}
