// Stand-in for achartengine's DefaultRenderer (org.achartengine.renderer), written for this project from its callers.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** Holds the chart-wide settings and the series renderers, in the order added. */
public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	/**
	 * These settings are only stored: nothing here reads them back, and GraphicalView draws no
	 * legend, grid, labels or margins, whereas achartengine's charts use them.
	 */
	private boolean showLegend = true;
	private boolean showGrid;
	private String textTypefaceName;
	private int textTypefaceStyle;
	private float chartTitleTextSize;
	private float labelsTextSize;
	private float legendTextSize;
	private int legendHeight;
	private boolean fitLegend;
	private boolean zoomEnabled;
	private boolean externalZoomEnabled;
	private int axesColor;
	private int labelsColor;
	private int[] margins;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setTextTypeface(String name, int style) {
		this.textTypefaceName = name;
		this.textTypefaceStyle = style;
	}

	public void setChartTitleTextSize(float size) {
		this.chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		this.labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		this.legendTextSize = size;
	}

	public void setLegendHeight(int height) {
		this.legendHeight = height;
	}

	public void setFitLegend(boolean fit) {
		this.fitLegend = fit;
	}

	public void setZoomEnabled(boolean enabled) {
		this.zoomEnabled = enabled;
	}

	public void setExternalZoomEnabled(boolean enabled) {
		this.externalZoomEnabled = enabled;
	}

	public void setAxesColor(int color) {
		this.axesColor = color;
	}

	public void setLabelsColor(int color) {
		this.labelsColor = color;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}
}
