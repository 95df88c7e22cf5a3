/*
 * Row value for the file chooser: a display name, a localized type label that marks a folder, file
 * or parent row, and an absolute path. Instances order themselves by name, ignoring case.
 */
package com.talmeria.activity.filechooser;

/**
 * Provides access to a file item
 * 
 * 
 */
public final class FileEntry implements Comparable {

	private String name;
	private String type;
	private String path;

	/**
	 * Constructs a file item
	 * 
	 * @param dirName
	 *            name of the file
	 * @param dirType
	 *            type of the file-item
	 */
	public FileEntry(final String dirName, final String dirType, final String directoryPath) {
		name = dirName;
		type = dirType;
		path = directoryPath;
	}

	/**
	 * Returns the name of the file
	 * 
	 */
	public String getName() {

		return name;
	}

	/**
	 * Returns the type of the file
	 * 
	 */
	public String getType() {

		return type;
	}

	/**
	 * Gets the absolute path to this file
	 * 
	 */
	public String getPath() {

		return path;
	}

	@Override
	public int compareTo(Object o) {

		if (this.name != null) {

			// Compares lowercased names, so "Notes" and "notes" are equal and "apple" precedes
			// "Banana"; the argument must be a FileEntry or the cast fails.
			return this.name.toLowerCase().compareTo((((FileEntry) o).name.toLowerCase()));
		} else {
			// A null name on this entry is rejected with an exception rather than compared.
			throw new IllegalArgumentException();
		}
	}
}
