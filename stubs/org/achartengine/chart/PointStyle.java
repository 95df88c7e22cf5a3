// Stand-in for achartengine's PointStyle (org.achartengine.chart), written for this project from its callers.
package org.achartengine.chart;

/** The mark drawn at each point of a series. */
public enum PointStyle {
	/**
	 * achartengine also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
	 */
	CIRCLE
}
