/*
 * Shows the account-selection dialog for the license holder on the activity's fragment manager.
 * PremiumAdvantages posts it through runOnUiThread after a successful purchase when several
 * accounts exist and no holder is known.
 */
package com.talmeria.activity.premium;

import com.talmeria.gui.SingleChoiceDialogFragment;
import com.myfitnesscompanion.R;

final class ShowDialogRunnable implements Runnable {
	final PremiumAdvantages activity;

	ShowDialogRunnable(PremiumAdvantages activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Request code 123 matches the one onBillingPurchaseFinished passes to onSelectDialogClick
		// when there is a single account.
		SingleChoiceDialogFragment selectDialogFragment = new SingleChoiceDialogFragment(
			123, activity.getString(R.string.license_license_holder), activity.accountNames, 0);
		selectDialogFragment.show(activity.fragmentManager, "fragment_select");
	}
}
