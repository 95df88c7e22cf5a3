package com.talmeria.activity;

import com.myfitnesscompanion.R;

final class HealthVaultInitRunnable implements Runnable {

	final ImportExportHealthVault vault;

	HealthVaultInitRunnable(ImportExportHealthVault vault) {
		this.vault = vault;
	}

	@Override
	public void run() {
		vault.statusTextControl.setValue(vault.statusMessage);
		// With no user chosen, the prompt text is shown. selectedUserName must not be null.
		vault.userTextControl.setValue( (vault.selectedUserName.length() > 0 ? vault.selectedUserName : vault.getString(R.string.select_healthvault_user) ) );
	}

}
