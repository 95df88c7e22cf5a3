// Stand-in for the in-app billing helper (com.android.vending.billing.util, no registry serves
// it). Setup succeeds, the inventory query answers an empty inventory (nothing bought) and a
// purchase flow fails at once: billing always answers unpaid. Setup and query answer later on the
// main thread, as the real helper does; `a(...)` are the obfuscated names of startSetup and
// queryInventoryAsync.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingHelper {

	public interface OnBillingSetupFinishedListener {
		void onBillingSetupFinished(BillingResult result);
	}

	public interface OnBillingPurchaseFinishedListener {
		void onBillingPurchaseFinished(BillingResult result, Purchase purchase);
	}

	/** Implementers give one of the two names: each default hands over to the other. */
	public interface QueryInventoryFinishedListener {
		default void onQueryInventoryFinished(Inventory inventory) {
			a(inventory);
		}

		default void a(Inventory inventory) {
			onQueryInventoryFinished(inventory);
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The key is dropped, so no purchase is checked against a signature as in the real helper.
	 */
	public BillingHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnBillingSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Setup always reports response 0 here, whatever the device offers. The real
				// helper reports a failure when it can't bind the billing service.
				listener.onBillingSetupFinished(new BillingResult(0, "Setup successful."));
			}
		});
	}

	/** startSetup */
	public void a(OnBillingSetupFinishedListener listener) {
		startSetup(listener);
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new Inventory());
			}
		});
	}

	/** queryInventoryAsync */
	public void a(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(listener);
	}

	/** No purchase can be made: answers at once with a failure and no purchase. */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType,
			OnBillingPurchaseFinishedListener listener, String developerPayload) {
		listener.onBillingPurchaseFinished(new BillingResult(3,
				"Billing is not available on this device. The purchase of " + sku + " failed."), null);
	}

	/** No purchase flow ever runs, so no result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
