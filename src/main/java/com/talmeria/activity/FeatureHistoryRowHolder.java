/*
 * Holds the three views of one history row so that a recycled row needs no new lookups.
 */
package com.talmeria.activity;

import android.widget.ImageView;
import android.widget.TextView;

final class FeatureHistoryRowHolder {

	final FeatureHistoryAdapter adapter;
	TextView title;
	TextView text;
	ImageView icon;
	
	FeatureHistoryRowHolder(FeatureHistoryAdapter adapter) {
		this.adapter = adapter;
	}
}
