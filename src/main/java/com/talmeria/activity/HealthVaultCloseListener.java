package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Listener for guarding the closing of the dialog box.
 */
final class HealthVaultCloseListener implements DialogInterface.OnClickListener {

	final ImportExportHealthVault vault;

	HealthVaultCloseListener(ImportExportHealthVault vault) {
		this.vault = vault;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button closes the whole activity; which is ignored.
		vault.finish();
	}

}
