// Stand-in for the HealthVault SDK's Record (com.microsoft.hsg.android), written for this project from its callers.
package com.microsoft.hsg.android;

/** A HealthVault record that a person has authorised the application to use. */
public class Record {
	private final String id;
	private final String name;
	private final String personId;

	Record(String id, String name, String personId) {
		this.id = id;
		this.name = name;
		this.personId = personId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPersonId() {
		return personId;
	}
}
