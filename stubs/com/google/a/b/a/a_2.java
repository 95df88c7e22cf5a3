// Stand-in for the Google Drive client's obfuscated Drive service (com.google.a.b.a.a_2), written for this project from its callers.
// Google Drive can't be reached, so the Drive of an account is a local folder under the app's
// files directory: files/google-drive/<account> (see com.google.a.b.a.a.LocalDrive).
package com.google.a.b.a;

import com.google.a.b.a.a.LocalDrive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** The Drive of the credential's account. */
public class a_2 {
	private final com.google.a.a.a.a.a.b.a.a_2 credential;

	a_2(com.google.a.a.a.a.a.b.a.a_2 credential) {
		this.credential = credential;
	}

	/**
	 * The local folder of the credential's account; without an account the call needs the user
	 * to pick one first.
	 */
	final LocalDrive drive() throws com.google.a.a.a.a.a.b.a.e {
		String account = credential.getAccountName();
		if (account == null || account.length() == 0) {
			throw new com.google.a.a.a.a.a.b.a.e("No Google account chosen", credential.a());
		}
		// Each account name gets its own folder, and no token or network call is involved. Only a
		// null or empty name makes the user pick an account.
		return new LocalDrive(new File(new File(credential.getContext().getFilesDir(), "google-drive"), account));
	}

	/** The files of the Drive. */
	public Files h() {
		return new Files();
	}

	/** Requests for file content. */
	public Requests d() {
		return new Requests();
	}

	/** Lists, creates and updates files. */
	public class Files {

		/** A listing; its query is set with a(String). */
		public e a() {
			return new e(a_2.this);
		}

		/** Creates a folder (or an empty file) from the metadata. */
		public Call a(com.google.a.b.a.a.a_2 body) {
			return new Call(null, body, null);
		}

		/** Creates a file with the metadata and content. */
		public Call a(com.google.a.b.a.a.a_2 body, com.google.a.a.b.h content) {
			return new Call(null, body, content);
		}

		/** Replaces the metadata that body sets and the content of the file with that id. */
		public Call a(String id, com.google.a.b.a.a.a_2 body, com.google.a.a.b.h content) {
			return new Call(id, body, content);
		}
	}

	/** A create or update, done by c(). */
	public class Call {
		private final String id;
		private final com.google.a.b.a.a.a_2 body;
		private final com.google.a.a.b.h content;

		Call(String id, com.google.a.b.a.a.a_2 body, com.google.a.a.b.h content) {
			this.id = id;
			this.body = body;
			this.content = content;
		}

		/** Runs the call and returns the file as stored. */
		public com.google.a.b.a.a.a_2 c() throws IOException {
			String type = content == null ? null : content.getType();
			File file = content == null ? null : content.getFile();
			if (id == null) {
				return drive().insert(body, type, file);
			}
			return drive().update(id, body, type, file);
		}
	}

	/** Makes download requests. */
	public class Requests {

		public Download a(com.google.a.a.b.k url) {
			return new Download(url.toString());
		}
	}

	/** Downloads the content behind a file's download URL: o() fetches it, g() gives it. */
	public class Download {
		private final String url;
		private InputStream stream;

		Download(String url) {
			this.url = url;
		}

		public Download o() throws IOException {
			stream = drive().open(url);
			return this;
		}

		public InputStream g() throws IOException {
			if (stream == null) {
				throw new IOException("Not fetched");
			}
			return stream;
		}
	}
}
