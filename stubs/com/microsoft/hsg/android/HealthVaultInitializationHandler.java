// Stand-in for the HealthVault SDK's HealthVaultInitializationHandler (com.microsoft.hsg.android), written for this project from its callers.
package com.microsoft.hsg.android;

/** Told how HealthVaultService.connect ended. */
public interface HealthVaultInitializationHandler {
	void OnConnected();

	void onError(Exception e);
}
