// Stand-in for achartengine's XYMultipleSeriesRenderer (org.achartengine.renderer), written for this project from its callers.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the settings of a line chart: axis range, titles, labels and the x text labels. */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private double yAxisMin = Double.NaN;
	private double yAxisMax = Double.NaN;
	private String xTitle = "";
	private String yTitle = "";
	private int xLabels;
	private int yLabels;
	private float xLabelsAngle;
	private Paint.Align xLabelsAlign;
	private Paint.Align yLabelsAlign;
	private float axisTitleTextSize;
	private boolean panX;
	private boolean panY;
	private final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();

	public void setYAxisMin(double min) {
		this.yAxisMin = min;
	}

	/** NaN when not set. */
	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double max) {
		this.yAxisMax = max;
	}

	/** NaN when not set. */
	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setXTitle(String title) {
		this.xTitle = title;
	}

	public void setYTitle(String title) {
		this.yTitle = title;
	}

	public void setXLabels(int count) {
		this.xLabels = count;
	}

	public void setYLabels(int count) {
		this.yLabels = count;
	}

	public void setXLabelsAngle(float angle) {
		this.xLabelsAngle = angle;
	}

	public void setXLabelsAlign(Paint.Align align) {
		this.xLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align) {
		this.yLabelsAlign = align;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void setAxisTitleTextSize(float size) {
		this.axisTitleTextSize = size;
	}

	public void setPanEnabled(boolean x, boolean y) {
		this.panX = x;
		this.panY = y;
	}
}
