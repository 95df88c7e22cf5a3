// Stand-in for achartengine's SimpleSeriesRenderer (org.achartengine.renderer), written for this project from its callers.
package org.achartengine.renderer;

import android.graphics.Color;

/** Holds the colour of one series (or one pie slice). */
public class SimpleSeriesRenderer {
	private int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
