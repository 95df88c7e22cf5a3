// Stand-in for the Google Drive client's obfuscated file list (com.google.a.b.a.a.g), written for this project from its callers.
package com.google.a.b.a.a;

import java.util.List;

/** One page of a Drive file listing. */
public class g {
	private final List<a_2> files;

	g(List<a_2> files) {
		this.files = files;
	}

	/** The files of this page. */
	public List<a_2> d() {
		return files;
	}

	/** The token of the next page; null, as every listing fits one page. */
	public String e() {
		return null;
	}
}
