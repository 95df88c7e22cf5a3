// Stand-in for achartengine's XYMultipleSeriesDataset (org.achartengine.model), written for this project from its callers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of a line chart, in the order added; series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries s) {
		series.add(s);
	}

	public synchronized void removeSeries(XYSeries s) {
		series.remove(s);
	}

	public synchronized int getSeriesCount() {
		return series.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
