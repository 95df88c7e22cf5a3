// Part of the Google Drive client's stand-in (com.google.a.b.a.*), written for this project from its callers.
// Google Drive can't be reached, so "Drive" is a local folder: each file or folder is an id with a
// metadata file <id>.properties (title, mimeType, description, parents, trashed, created,
// modified) and, for a file, its content in <id>.content.
package com.google.a.b.a.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class LocalDrive {
	private final File root;

	public LocalDrive(File root) {
		this.root = root;
	}

	/**
	 * Lists the files matching a query made of terms joined by " and ", each term
	 * title='…', mimeType='…' or trashed=true|false.
	 */
	public synchronized g list(String query) throws IOException {
		Map<String, String> terms = parseQuery(query);
		List<Properties> matches = new ArrayList<Properties>();
		File[] files = root.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.getName().endsWith(".properties")) {
					continue;
				}
				Properties meta = load(file);
				boolean match = true;
				for (Map.Entry<String, String> term : terms.entrySet()) {
					if (!term.getValue().equals(meta.getProperty(term.getKey()))) {
						match = false;
					}
				}
				if (match) {
					matches.add(meta);
				}
			}
		}
		Collections.sort(matches, new Comparator<Properties>() {
			@Override
			public int compare(Properties a, Properties b) {
				long ca = Long.parseLong(a.getProperty("created"));
				long cb = Long.parseLong(b.getProperty("created"));
				return ca == cb ? 0 : (ca < cb ? -1 : 1);
			}
		});
		List<a_2> result = new ArrayList<a_2>();
		for (Properties meta : matches) {
			result.add(toFile(meta));
		}
		return new g(result);
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> terms = new LinkedHashMap<String, String>();
		// Only "key=value" terms joined by " and " are understood. Drive's other forms, such as
		// "'id' in parents", contains, != or " or ", throw IOException here.
		for (String term : query.split(" and ")) {
			int equals = term.indexOf('=');
			if (equals < 0) {
				throw new IOException("Unsupported query term: " + term);
			}
			String key = term.substring(0, equals).trim();
			String value = term.substring(equals + 1).trim();
			if (!key.equals("title") && !key.equals("mimeType") && !key.equals("trashed")) {
				throw new IOException("Unsupported query term: " + term);
			}
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("\\'", "'");
			}
			terms.put(key, value);
		}
		return terms;
	}

	/** Creates a file (with content) or a folder (content null) from the metadata. */
	public synchronized a_2 insert(a_2 body, String contentType, File content) throws IOException {
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("Cannot create " + root);
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		long now = System.currentTimeMillis();
		Properties meta = new Properties();
		meta.setProperty("id", id);
		meta.setProperty("title", body.title == null ? "Untitled" : body.title);
		meta.setProperty("mimeType", body.mimeType != null ? body.mimeType : (contentType != null ? contentType : "application/octet-stream"));
		meta.setProperty("description", body.description == null ? "" : body.description);
		meta.setProperty("parents", parentIds(body.parents));
		// Nothing here ever sets trashed to true, so the term trashed=true matches no file, while
		// Drive would list the trash.
		meta.setProperty("trashed", "false");
		meta.setProperty("created", String.valueOf(now));
		meta.setProperty("modified", String.valueOf(now));
		if (content != null) {
			copy(content, new File(root, id + ".content"));
		}
		store(meta);
		return toFile(meta);
	}

	/** Changes the metadata that the body sets and, when given, the content. */
	public synchronized a_2 update(String id, a_2 body, String contentType, File content) throws IOException {
		File metaFile = new File(root, id + ".properties");
		if (!metaFile.isFile()) {
			throw new IOException("File not found: " + id);
		}
		Properties meta = load(metaFile);
		if (body.title != null) {
			meta.setProperty("title", body.title);
		}
		if (body.mimeType != null) {
			meta.setProperty("mimeType", body.mimeType);
		} else if (contentType != null) {
			meta.setProperty("mimeType", contentType);
		}
		if (body.description != null) {
			meta.setProperty("description", body.description);
		}
		if (body.parents != null) {
			meta.setProperty("parents", parentIds(body.parents));
		}
		if (content != null) {
			copy(content, new File(root, id + ".content"));
		}
		meta.setProperty("modified", String.valueOf(System.currentTimeMillis()));
		store(meta);
		return toFile(meta);
	}

	/** Opens the content behind a download URL of this Drive. */
	public InputStream open(String url) throws IOException {
		File file;
		try {
			file = new File(new java.net.URI(url));
		} catch (Exception e) {
			throw new IOException("Not a download URL of this Drive: " + url);
		}
		// The URL must name a .content file directly inside root. Any other file: URI is refused,
		// as is one under a subfolder.
		if (!root.getCanonicalFile().equals(file.getParentFile().getCanonicalFile()) || !file.getName().endsWith(".content")) {
			throw new IOException("Not a download URL of this Drive: " + url);
		}
		return new FileInputStream(file);
	}

	private a_2 toFile(Properties meta) {
		a_2 file = new a_2();
		file.id = meta.getProperty("id");
		file.title = meta.getProperty("title");
		file.mimeType = meta.getProperty("mimeType");
		file.description = meta.getProperty("description");
		file.modified = Long.parseLong(meta.getProperty("modified"));
		List<h> parents = new ArrayList<h>();
		for (String parent : meta.getProperty("parents").split(",")) {
			if (parent.length() > 0) {
				parents.add(new h().a(parent));
			}
		}
		file.parents = parents;
		File content = new File(root, file.id + ".content");
		// This is a file: URI into root, not Drive's HTTPS link, so only open() below can read it.
		file.downloadUrl = content.isFile() ? content.toURI().toString() : null;
		return file;
	}

	private static String parentIds(List<h> parents) {
		StringBuilder ids = new StringBuilder();
		if (parents != null) {
			for (h parent : parents) {
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(parent.id);
			}
		}
		return ids.toString();
	}

	private static Properties load(File file) throws IOException {
		Properties meta = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			meta.load(in);
		} finally {
			in.close();
		}
		return meta;
	}

	private void store(Properties meta) throws IOException {
		OutputStream out = new FileOutputStream(new File(root, meta.getProperty("id") + ".properties"));
		try {
			meta.store(out, null);
		} finally {
			out.close();
		}
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
