// Stand-in for the HealthVault SDK's HealthVaultSettings (com.microsoft.hsg.android), written for this project from its callers.
package com.microsoft.hsg.android;

/** The endpoints and application id a HealthVaultService connects with, and its status. */
public class HealthVaultSettings {
	private final HealthVaultService service;
	String serviceUrl;
	String shellUrl;
	String masterAppId;
	boolean multiInstanceAware;

	HealthVaultSettings(HealthVaultService service) {
		this.service = service;
	}

	public HealthVaultService.ConnectionStatus getConnectionStatus() {
		return service.getConnectionStatus();
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public void setShellUrl(String shellUrl) {
		this.shellUrl = shellUrl;
	}

	public void setMasterAppId(String masterAppId) {
		this.masterAppId = masterAppId;
	}

	public void setIsMultiInstanceAware(boolean multiInstanceAware) {
		this.multiInstanceAware = multiInstanceAware;
	}
}
