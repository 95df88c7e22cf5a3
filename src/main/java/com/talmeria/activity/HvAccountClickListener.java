/*
 * Opens a SingleChoiceDialogFragment for the tapped HealthVault control. The view id is passed as
 * the dialog's id, and the account's fragment manager shows it. The title is always the generic
 * select string.
 */
package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.myfitnesscompanion.R;

/**
 * Listener for processing CLICK events of the text-controls of the HealthVault account screen.
 */
final class HvAccountClickListener implements OnTextControlClickListener {

	final ServerMicrosoftHVAccount account;

	HvAccountClickListener(ServerMicrosoftHVAccount account) {
		this.account = account;
	}

	@Override
	public void onTextControlClick(View view) {

		int viewId = view.getId();

		switch (viewId) {

		// Select the HealthVault server region
		case R.id.healthvault_account_servername_textcontrol:
			SingleChoiceDialogFragment newFragment = new SingleChoiceDialogFragment(viewId, account.getString(R.string.select), account.serverNames, account.serverIndex);
			newFragment.show(account.fragmentManager, "fragment_select");
			break;

		// Select the HealthVault record, from the names of the records last loaded
		case R.id.healthvault_account_recordname_textcontrol:
			// HvLoadRecordsTask fills extraStrings in record order, so a picked index also points
			// into account.records.
			newFragment = new SingleChoiceDialogFragment(viewId, account.getString(R.string.select), account.extraStrings, account.recordIndex);
			newFragment.show(account.fragmentManager, "fragment_select");
			break;

		// Other controls are ignored.
		default:

		}
	}
}
