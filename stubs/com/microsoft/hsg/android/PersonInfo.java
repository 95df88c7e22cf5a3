// Stand-in for the HealthVault SDK's PersonInfo (com.microsoft.hsg.android), written for this project from its callers.
package com.microsoft.hsg.android;

import java.util.List;

/** A person who has authorised the application, with the records they opened to it. */
public class PersonInfo {
	private final String name;
	private final List<Record> records;

	PersonInfo(String name, List<Record> records) {
		this.name = name;
		this.records = records;
	}

	public String getName() {
		return name;
	}

	public List<Record> getRecords() {
		return records;
	}
}
