/*
 * Writes rows of strings to a file as delimiter-separated text, with each non-null field in double
 * quotes. The constructor opens the file and writes a byte order mark, and writeRow adds one line
 * per call. close must come last so that buffered text reaches the file.
 */
package com.talmeria.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class CsvWriter {
	private OutputStreamWriter writer;
	private FileOutputStream fileStream;
	private char escapeChar, quoteChar, delimiter;
	private String lineEnd;

	/**
	 * Construct CsvWriter writing UTF-8 with a byte order mark to the given file.
	 * @param file
	 * @param delimiter
	 */
	public CsvWriter(File file, char delimiter) {
		try {
			fileStream = new FileOutputStream(file);
			   byte[] BOM = new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF};
			   // These bytes go straight to the FileOutputStream before the UTF-8 writer wraps it,
			   // so they are the first bytes in the file.
			   fileStream.write(BOM);
			   fileStream.flush();
			writer = new OutputStreamWriter(fileStream, "UTF-8");
			this.delimiter = delimiter;
			this.quoteChar = '"';
			this.escapeChar = '"';
			this.lineEnd = "\n";
		} catch (Exception ex) {
			Log.e("MFC", "CVSWriter" + ex.getMessage());
			if (fileStream != null) { try { fileStream.close(); } catch (IOException ignored) { } }
			// Any setup failure closes the file and is rethrown unchecked, so no half-built writer
			// is ever returned.
			throw new IllegalStateException("CsvWriter: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Close the CsvWriter
	 * @throws IOException
	 */
	public final void close() throws IOException {
		writer.close();
	}

	/**
	 * Write next row to CSV
	 * @param row
	 */
	public final void writeRow(String[] row) {
		if (row == null) {return;}

		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < row.length; i++) {
				if (i != 0) {
					sb.append(this.delimiter);
				}
				String nextElement = row[i];
				// A null field still gets its delimiter but no quotes, so {"a", null, "b"} with
				// ',' becomes "a",,"b".
				if (nextElement == null) {continue;}
				if (this.quoteChar !=  0) {
					sb.append(this.quoteChar);
				}
				for (int j = 0; j < nextElement.length(); j++) {
					char nextChar = nextElement.charAt(j);
					// Quote and escape are both '"', so a quote inside a field is doubled: say
					// "hi" is written as "say ""hi""".
					if (this.escapeChar !=  0 && nextChar ==  this.quoteChar) {
						sb.append(this.escapeChar).append(nextChar);
					} else if (this.escapeChar !=  0 && nextChar ==  this.escapeChar) {
						sb.append(this.escapeChar).append(nextChar);
					} else {
						sb.append(nextChar);
					}
				}
				if (this.quoteChar != 0)	 {
					;sb.append(this.quoteChar);
				}
			}
			sb.append(this.lineEnd);
			String line = sb.toString(); 
			writer.write(line);
		} catch (IOException ex) {
			// A failed write is only logged; that row is lost and later rows are still written.
			Log.e("MFC", "CVSWriter: writenext(): " + ex.getMessage());
		}

	}
}
