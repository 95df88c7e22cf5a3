// Stand-in for Google Analytics v3's MapBuilder (no registry serves GA v3): builds the map of a
// hit from the values it is given. The trackers send nothing, so the map goes nowhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder set(String key, Object value) {
		map.put(key, value == null ? null : String.valueOf(value));
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		// The keys here are plain names, while GA's MapBuilder keys its hits by its Fields
		// constants.
		return new MapBuilder().set("hitType", "event").set("category", category)
				.set("action", action).set("label", label).set("value", value);
	}

	public static MapBuilder createException(String description, Boolean fatal) {
		return new MapBuilder().set("hitType", "exception").set("description", description)
				.set("fatal", fatal);
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation,
			Double revenue, Double tax, Double shipping, String currencyCode) {
		return new MapBuilder().set("hitType", "transaction").set("transactionId", transactionId)
				.set("affiliation", affiliation).set("revenue", revenue).set("tax", tax)
				.set("shipping", shipping).set("currencyCode", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku,
			String category, Double price, Long quantity, String currencyCode) {
		return new MapBuilder().set("hitType", "item").set("transactionId", transactionId)
				.set("name", name).set("sku", sku).set("category", category).set("price", price)
				.set("quantity", quantity).set("currencyCode", currencyCode);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
