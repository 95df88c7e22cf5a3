// Stand-in for the Google Drive client's obfuscated file (com.google.a.b.a.a.a_2), written for this project from its callers.
package com.google.a.b.a.a;

import java.util.List;

/** A Drive file or folder: the metadata sent with a call, or the one a call returns. */
public class a_2 {
	String id;
	String title;
	String description;
	String mimeType;
	List<h> parents;
	String downloadUrl;
	long modified;

	/** Sets the title. */
	public a_2 c(String title) {
		this.title = title;
		return this;
	}

	/** Sets the description. */
	public a_2 a(String description) {
		this.description = description;
		return this;
	}

	/** Sets the MIME type. */
	public a_2 b(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	/** Sets the folders the file is in. */
	public a_2 a(List<h> parents) {
		this.parents = parents;
		return this;
	}

	/** The id. */
	public String e() {
		return id;
	}

	/** The title. */
	public String g() {
		return title;
	}

	/** The URL the content is downloaded from; null for a folder. */
	public String d() {
		return downloadUrl;
	}

	/** The time of the last change. */
	public Time f() {
		return new Time(modified);
	}

	/** A point in time. */
	public static final class Time {
		private final long millis;

		Time(long millis) {
			this.millis = millis;
		}

		/** Milliseconds since 1970. */
		public long a() {
			return millis;
		}
	}
}
