/*
 * Receives the result of the inventory query started in PremiumAdvantages.onBillingSetupFinished
 * and writes the owned subscription's order id into the activity's orderId. The yearly
 * subscription is checked before the monthly one, so if both are owned the yearly order wins. When
 * an order id is found, it broadcasts a request for that order's license holder, and
 * LicenseHolderReceiver handles the answer.
 */
package com.talmeria.activity.premium;

import android.content.Intent;

import com.android.vending.billing.util.BillingHelper.QueryInventoryFinishedListener;
import com.android.vending.billing.util.Inventory;
import com.talmeria.util.AppUtil;

final class InventoryListener implements QueryInventoryFinishedListener {
	final PremiumAdvantages activity;

	InventoryListener(PremiumAdvantages activity) {
		this.activity = activity;
	}

	@Override
	public void onQueryInventoryFinished(Inventory inventory) {

		activity.orderId = inventory.getPurchase("mfc.subscription.yearly.p1") != null ? inventory.getPurchase("mfc.subscription.yearly.p1").getOrderId() : null;
		if (activity.orderId == null) {
			activity.orderId = inventory.getPurchase("mfc.subscription.monthly.p2") != null ? inventory.getPurchase("mfc.subscription.monthly.p2").getOrderId() : null;
		}
		if (activity.orderId != null) {
			// broadcast message to get license holder for a specific order
			Intent intent = new Intent("com.talmeria.retrieve.license.holder");
			// The order id passes through AppUtil.stripAfterDoubleDot before it is sent;
			// onSelectDialogClick stores the order id in preferences the same way.
			intent.putExtra("com.talmeria.license.orderid", AppUtil.stripAfterDoubleDot(activity.orderId));
			activity.sendBroadcast(intent);
		}
	}
}
