package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.myfitnesscompanion.R;

/**
 * Listener for processing CLICK events of text-controls.
 */
final class HealthVaultClickListener implements OnTextControlClickListener {

	final ImportExportHealthVault vault;

	HealthVaultClickListener(ImportExportHealthVault vault) {
		this.vault = vault;
	}

	@Override
	public void onTextControlClick(View view) {

		// collect arguments to pass on to fragment dialog
		int viewId = view.getId();

		switch (viewId) {

		// Select Monitor
		case R.id.import_export_healthvault_monitor_textcontrol:
			// The monitor picker has no preselection; the user picker below reuses selectedPosition.
			SingleChoiceDialogFragment newFragment = new SingleChoiceDialogFragment(viewId, vault.getString(R.string.select), vault.monitorNames, -1);
			newFragment.show(vault.fragmentManager, "fragment_select");
			break;

		// Select User
		case R.id.import_export_healthvault_user_textcontrol:
			newFragment = new SingleChoiceDialogFragment(viewId, vault.getString(R.string.select), vault.labels, vault.selectedPosition);
			newFragment.show(vault.fragmentManager, "fragment_select");
			break;

		default:

		}

	}
}
