/*
 * Supplies a list view from an in-memory list of ListItem objects. addItem appends to that list,
 * and each position indexes into it. getView either builds a new ListItemView from the item or
 * refills a recycled one.
 */
package com.talmeria.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom adapter for list items.
 */
public final class ListItemAdapter extends BaseAdapter 
{
	private List<ListItem> items = new ArrayList<ListItem>();
	private Context context;

	/**
	 * Constructs a list item adapter for the list view.
	 */
	public ListItemAdapter(Context context) 
	{
		this.context = context;
	}

	/**
	 * Adds a new item to the adapter.
	 */
 	public final void addItem(ListItem item)
	{
		this.items.add(item);
	}
	
 	/**
 	 * {@inheritDoc}
 	 */
	@Override
	public final int getCount() 
	{
		return items.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object getItem(int position) 
	{
		return items.get(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long getItemId(int position) 
	{
		// Returns the item's own id rather than its position, so the id stays with the item
		// wherever it sits in the list.
		return items.get(position).getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		ListItemView itemView;
		
		// Without a view to recycle, the row is built directly from the item at this position.
		if (convertView == null) 
		{
			ListItem item = items.get(position);
			itemView = new ListItemView(context, item);
			itemView.setPadding(-1, 15, -1, 15);
		}
		else 
		{
			// A recycled row still shows an earlier item. Its title, subtitle, bold style and icon
			// are overwritten with this position's values.
			itemView = (ListItemView) convertView;
			itemView.setTitle(items.get(position).getTitle());
			itemView.setSubtitle(items.get(position).getSubtitle(), items.get(position).isBold());
			itemView.setIcon(items.get(position).getIcon());
			itemView.setPadding(-1, 15, -1, 15);
		}
		
		return itemView;
	}
}
