// Stand-in for achartengine's XYSeriesRenderer (org.achartengine.renderer), written for this project from its callers.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** Holds how one line series is drawn: colour, line width and point marks. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private float lineWidth = 1f;
	private PointStyle pointStyle;
	private boolean fillPoints;

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}
}
