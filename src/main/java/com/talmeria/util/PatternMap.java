/*
 * Maps each date-text regular expression to the pattern that parses it, tested in insertion order.
 * Inside each separator group, patterns with seconds come before those with minutes only, and
 * those before date-only ones. The matching entry for a text therefore carries the full pattern
 * that fits it.
 */
package com.talmeria.util;

import java.util.LinkedHashMap;

/**
 * Date formats that CSV import recognises: each key is a regular expression that a whole
 * lower-cased date text must match, each value the SimpleDateFormat pattern that parses it. Kept in
 * insertion order, so the first matching entry wins (AppUtil.findPatternValue).
 */
final class PatternMap extends LinkedHashMap<String, String> {

	/**
	 * Needed because LinkedHashMap is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	PatternMap() {
		put("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}:\\d{2}", "yyyy-MM-dd HH:mm:ss");
		put("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}", "yyyy-MM-dd HH:mm");
		put("\\d{4}-\\d{1,2}-\\d{1,2}", "yyyy-MM-dd");
		put("\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{2}:\\d{2}", "yyyy/MM/dd HH:mm:ss");
		put("\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{2}", "yyyy/MM/dd HH:mm");
		put("\\d{4}/\\d{1,2}/\\d{1,2}", "yyyy/MM/dd");
		// Dot and dash dates that end in the year are read day first.
		put("\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d{1,2}:\\d{2}:\\d{2}", "dd.MM.yyyy HH:mm:ss");
		put("\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d{1,2}:\\d{2}", "dd.MM.yyyy HH:mm");
		put("\\d{1,2}\\.\\d{1,2}\\.\\d{4}", "dd.MM.yyyy");
		put("\\d{1,2}-\\d{1,2}-\\d{4} \\d{1,2}:\\d{2}:\\d{2}", "dd-MM-yyyy HH:mm:ss");
		put("\\d{1,2}-\\d{1,2}-\\d{4} \\d{1,2}:\\d{2}", "dd-MM-yyyy HH:mm");
		put("\\d{1,2}-\\d{1,2}-\\d{4}", "dd-MM-yyyy");
		// Slash dates that end in the year are read month first. The am/pm forms come before the
		// 24-hour forms; since the input is lower-cased, "pm" is matched as lower case.
		put("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}:\\d{2} ?[ap]m", "MM/dd/yyyy hh:mm:ss a");
		put("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2} ?[ap]m", "MM/dd/yyyy hh:mm a");
		put("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}:\\d{2}", "MM/dd/yyyy HH:mm:ss");
		put("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}", "MM/dd/yyyy HH:mm");
		put("\\d{1,2}/\\d{1,2}/\\d{4}", "MM/dd/yyyy");
		// Month names must be three lower-case letters, because the text is lower-cased before
		// matching.
		put("\\d{1,2} [a-z]{3} \\d{4} \\d{1,2}:\\d{2}", "dd MMM yyyy HH:mm");
		put("\\d{1,2} [a-z]{3} \\d{4}", "dd MMM yyyy");
	}
}
