package com.talmeria.activity;

import com.myfitnesscompanion.R;

final class HealthVaultInitRunnable implements Runnable {

	final ImportExportHealthVault vault;

	HealthVaultInitRunnable(ImportExportHealthVault vault) {
		this.vault = vault;
	}

	@Override
	public void run() {
		vault.statusControl.setInput(vault.errorMessage);
		// With no user chosen, the prompt text is shown. userName must not be null.
		vault.userControl.setInput( (vault.userName.length() > 0 ? vault.userName : vault.getString(R.string.select_healthvault_user) ) );
	}

}
