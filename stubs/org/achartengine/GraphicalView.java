// Stand-in for achartengine's GraphicalView (org.achartengine), written for this project from its callers.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A view that keeps the data and renderer it was made with and draws them plainly: a line chart
 * as one line per series, a pie chart as one slice per value. Series (or slice) i takes the
 * colour of series renderer i.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer xyRenderer;
	private final CategorySeries categories;
	private final DefaultRenderer pieRenderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.xyRenderer = renderer;
		this.categories = null;
		this.pieRenderer = null;
	}

	GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.dataset = null;
		this.xyRenderer = null;
		this.categories = series;
		this.pieRenderer = renderer;
	}

	/** Draws the chart again from the current data. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (dataset != null) {
			drawLines(canvas);
		} else {
			drawPie(canvas);
		}
	}

	private void drawLines(Canvas canvas) {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		int count = dataset.getSeriesCount();
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		if (minX > maxX) {
			return;
		}
		// Only the y range can come from the renderer; the x range always spans the data, while
		// achartengine also honours the renderer's x-axis min and max.
		if (!Double.isNaN(xyRenderer.getYAxisMin())) {
			minY = xyRenderer.getYAxisMin();
		}
		if (!Double.isNaN(xyRenderer.getYAxisMax())) {
			maxY = xyRenderer.getYAxisMax();
		}
		double spanX = maxX > minX ? maxX - minX : 1;
		double spanY = maxY > minY ? maxY - minY : 1;
		// Lines fill the whole view with no margins, axes, labels or legend, unlike achartengine's
		// charts.
		float width = getWidth();
		float height = getHeight();

		paint.setStyle(Paint.Style.STROKE);
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			if (s < xyRenderer.getSeriesRendererCount()) {
				SimpleSeriesRenderer r = xyRenderer.getSeriesRendererAt(s);
				paint.setColor(r.getColor());
				paint.setStrokeWidth(r instanceof XYSeriesRenderer ? ((XYSeriesRenderer) r).getLineWidth() : 1f);
			}
			float lastX = 0, lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) ((series.getX(i) - minX) / spanX * width);
				float y = (float) (height - (series.getY(i) - minY) / spanY * height);
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, paint);
				}
				lastX = x;
				lastY = y;
			}
		}
	}

	private void drawPie(Canvas canvas) {
		double total = 0;
		int count = categories.getItemCount();
		for (int i = 0; i < count; i++) {
			total += categories.getValue(i);
		}
		if (total <= 0) {
			return;
		}
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		RectF oval = new RectF(left, top, left + size, top + size);

		paint.setStyle(Paint.Style.FILL);
		float start = 0;
		for (int i = 0; i < count; i++) {
			float sweep = (float) (categories.getValue(i) / total * 360.0);
			if (i < pieRenderer.getSeriesRendererCount()) {
				paint.setColor(pieRenderer.getSeriesRendererAt(i).getColor());
			}
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}
}
