// Stand-in for the Google Drive client's obfuscated file listing (com.google.a.b.a.e), written for this project from its callers.
package com.google.a.b.a;

import java.io.IOException;

/** Lists the Drive files that match a query such as "title='x' and mimeType='y' and trashed=false". */
public class e {
	private final a_2 drive;
	private String query = "trashed=false";
	private String pageToken;

	e(a_2 drive) {
		this.drive = drive;
	}

	/** Sets the query. */
	public e a(String query) {
		this.query = query;
		return this;
	}

	/** Sets the page to fetch; every listing fits one page, so null is the only page. */
	public e b(String pageToken) {
		this.pageToken = pageToken;
		return this;
	}

	/** Runs the listing. */
	public com.google.a.b.a.a.g c() throws IOException {
		// Any page token throws here, while the real listing sends the token to fetch the next
		// page.
		if (pageToken != null) {
			throw new IOException("Unknown page token: " + pageToken);
		}
		return drive.drive().list(query);
	}
}
