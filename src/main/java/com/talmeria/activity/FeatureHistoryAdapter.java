/*
 * List adapter that shows each SessionSettings as one row with a title, a detail text and an icon.
 * Rows are inflated once and then recycled. A FeatureHistoryRowHolder is cached in each view's
 * tag, so findViewById runs only for newly inflated rows.
 */
package com.talmeria.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmeria.data.SessionSettings;
import com.myfitnesscompanion.R;

import java.util.ArrayList;

final class FeatureHistoryAdapter extends ArrayAdapter<SessionSettings> {

	final FeatureHistory featureHistory;
	private Context context;
	private ArrayList<SessionSettings> items;

	public FeatureHistoryAdapter(FeatureHistory featureHistory, Context context, ArrayList<SessionSettings> items) {
		super(context, R.layout.feature_history_row, items);
		this.featureHistory = featureHistory;
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int i) {
		// Ids are just positions, so they shift whenever items are inserted or removed.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		FeatureHistoryRowHolder holder;

		// A null convertView means there is no row to reuse; a reused row's tag must hold the
		// holder set below.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.feature_history_row, null);

			holder = new FeatureHistoryRowHolder(this);
			holder.icon = (ImageView) view.findViewById(R.id.icon_list_row_icon);
			holder.title = (TextView) view.findViewById(R.id.icon_list_row_title);
			holder.text = (TextView) view.findViewById(R.id.icon_list_row_text);
			view.setTag(holder);
		} else {
			holder = (FeatureHistoryRowHolder) view.getTag();
		}

		SessionSettings item = items.get(position);
		// An empty description hides the title so only the details show; the description must not
		// be null here.
		holder.title.setVisibility(item.getDescription().length()>0?View.VISIBLE:View.GONE);
		holder.title.setText(item.getDescription());
		holder.text.setText(item.getDetails());
		// getCustomId is used directly as a drawable resource id.
		holder.icon.setImageResource(item.getCustomId());

		return view;
	}
}
