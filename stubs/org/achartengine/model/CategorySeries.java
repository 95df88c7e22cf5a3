// Stand-in for achartengine's CategorySeries (org.achartengine.model), written for this project from its callers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Named values of a pie chart, in the order added; slice i is drawn with series renderer i. */
public class CategorySeries {
	/**
	 * Stored only; achartengine also offers getTitle and getCategory.
	 */
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public synchronized void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public synchronized void clear() {
		categories.clear();
		values.clear();
	}

	public synchronized int getItemCount() {
		return values.size();
	}

	public synchronized double getValue(int index) {
		return values.get(index);
	}
}
