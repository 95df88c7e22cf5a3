/*
 * When the dialog is cancelled, calls ImportExportHealthVault.markCancelled for the activity and
 * then shows the cancelling toast. It does not dismiss or finish anything itself.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * Listener for guarding the closing of the dialog box.
 */
final class HealthVaultCancelListener implements DialogInterface.OnCancelListener {

	final ImportExportHealthVault vault;

	HealthVaultCancelListener(ImportExportHealthVault vault) {
		this.vault = vault;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		ImportExportHealthVault.markCancelled(vault);
		AppUtil.showToast(vault, vault.getString(R.string.cancelling));
	}

}
